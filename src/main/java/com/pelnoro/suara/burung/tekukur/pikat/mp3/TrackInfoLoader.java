package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that get an item's track info in the background. The activity keeps the running
 * one, so cancelling the progress dialog cancels it; a cancelled task calls no listener.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}

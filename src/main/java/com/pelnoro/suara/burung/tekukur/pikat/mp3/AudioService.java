/*
 * Service that owns one MediaPlayer at a time and moves it through Preparing, Playing, Paused and
 * Stopped. Start intents for PLAY, PAUSE, STOP, NEXT and PREVIOUS arrive in onStartCommand, and
 * the Playlist given through setPlaylist picks indexes and keeps a copy of the state. play
 * releases any earlier player, builds a new one and prepares it (synchronously for assets,
 * asynchronously otherwise), and onPrepared starts it. onCompletion asks the playlist for the next
 * track and stops when there is none.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a Playlist on a MediaPlayer. Driven by start intents in the app's
 * audio.action family; every change is announced by a broadcast with category DEFAULT.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Where the next prepared track starts when resume playback is set.
     */
    public int resumePosition;
    /**
     * Cleared after one use in onPrepared, so only the next prepared track seeks to
     * resumePosition.
     */
    private boolean resumePlayback;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Starts as Stopped; every change goes through setState, so the broadcast and the playlist
     * copy stay in step.
     */
    private PlaybackState state = PlaybackState.Stopped;

    public String getPlayAction()     { return "com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.PLAY"; }
    public String getPauseAction()    { return "com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.PAUSE"; }
    public String getStopAction()     { return "com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.STOP"; }
    public String getPreviousAction() { return "com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.PREVIOUS"; }
    public String getNextAction()     { return "com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.NEXT"; }

    public PlaybackState getPlaybackState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused()  { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    public boolean hasTrack()  { return currentItem != null; }
    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * A remote or live item is playing.
     */
    public boolean isStreaming() { return isPlaying() && currentItem.isRemote(); }

    public String getNowPlayingText() { return (currentItem != null) ? currentItem.title : ""; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, OFF is reported and setRepeatMode has nothing to change.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder()
    {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public void setResumePlayback(boolean resumePlayback) { this.resumePlayback = resumePlayback; }

    /**
     * The player's position in ms, or -1 before the track is prepared or with no track.
     */
    public int getPosition()
    {
        // The state check keeps calls away from a player that is null after stop or still
        // preparing.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and broadcasts POSITION_CHANGED; ignored otherwise.
     */
    public void seekTo(int ms)
    {
        if (isPlaying() || isPaused())
        {
            player.seekTo(ms);
            sendBroadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.SEEK_POSITION", ms));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Service Overrides
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * START only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action) && playlist != null)
        {
            // -1 when the intent names no track. Example: -1 fails isValidIndex, so next(MANUAL)
            // moves the playlist and its new current index is used; if next returns false, -1 is
            // passed on to play unchanged.
            int index = intent.getIntExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TRACK_INDEX", -1);
            // With no track chosen, the first in play order is taken
            if (!playlist.isValidIndex(index) && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                index = playlist.getCurrentIndex();
            }

            // A paused player holding the same track resumes where it was instead of being
            // rebuilt; a different track, or any other state, goes through play.
            if (isPaused() && AudioItem.areEqual(currentItem, playlist.getItem(index)))
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            // PAUSE is ignored unless playing, so a track that is still preparing is not paused.
            if (isPlaying())
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action) && playlist != null)
        {
            // moved receives whether the playlist had a track to move to; false leaves everything
            // as it is.
            moved(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        else if (getPreviousAction().equals(action) && playlist != null)
        {
            moved(playlist.previous());
        }
        // A killed service is not recreated just to resume; playback restarts only through a new
        // start intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releases the player and broadcasts Stopped before the service goes away.
        stop();
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Playback
    /**
     * An asset item is prepared at once; a remote or live item is prepared asynchronously and
     * starts in onPrepared.
     */
    private void play(int index)
    {
        // Any earlier player is released first, so a previous track never keeps playing alongside
        // the new one.
        releasePlayer();
        currentItem = playlist.getItem(index);
        if (currentItem == null)
        {
            // A null item ends playback instead of building a player for nothing.
            stop();
            return;
        }
        // The index is stored only once an item exists, so a failed lookup leaves the playlist's
        // position unchanged.
        playlist.setCurrentIndex(index);

        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and the new title are announced before any data is read, so listeners learn of
        // the switch even if preparation fails.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.NOW_PLAYING_TEXT", currentItem.title));
        sendBroadcast(newBroadcast("TRACK_CHANGED"));

        try
        {
            if (currentItem.isAsset())
            {
                // The folder is joined as the activity's track-info code does
                String folder = playlist.folder;
                // Example: folder "birds" and uri "a.mp3" open "birds/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player holds its own reference to the data once setDataSource returns, so
                // the descriptor can be closed before prepare.
                afd.close();
                player.prepare();
                // No prepared listener is set on this path, so onPrepared is called here by hand
                // and runs exactly once.
                onPrepared(player);
            }
            else
            {
                // Set only on the asynchronous path; onPrepared then starts playback when the
                // source is ready.
                player.setOnPreparedListener(this);
                player.setDataSource(currentItem.uri);
                player.prepareAsync();
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught here; its text becomes the ERROR broadcast's message.
            error(e.toString());
        }
    }

    /**
     * After NEXT or PREVIOUS: the new current track plays, but while stopped only the selection
     * moves, and Stopped is announced again so the list redraws it.
     */
    private void moved(boolean hasTrack)
    {
        if (hasTrack)
        {
            if (isStopped())
            {
                // setState does not skip unchanged states, so this sends STATE_CHANGED again
                // without starting anything.
                setState(PlaybackState.Stopped);
            }
            else
            {
                play(playlist.getCurrentIndex());
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (resumePlayback)
        {
            // Seeks before start, so the resumed track begins at resumePosition rather than at
            // zero.
            mp.seekTo(resumePosition);
            resumePlayback = false;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what follows by its repeat mode and order; with nothing left, stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // TRACK_ENDED, not the MANUAL reason that NEXT passes, tells the playlist the advance was
        // automatic.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        error("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not then call
        // onCompletion, which would advance to another track.
        return true;
    }

    /**
     * Stopped is announced before the message, which the activity shows as the track title.
     */
    private void error(String message)
    {
        // stop releases the failed player and clears the current item.
        stop();
        sendBroadcast(newBroadcast("ERROR")
                .putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE", message));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Nulled after release, so a second call does nothing.
            player = null;
        }
    }

    /**
     * The playlist's state follows the service's, so its row marker shows it.
     */
    private void setState(PlaybackState state)
    {
        this.state = state;
        if (playlist != null)
        {
            playlist.playbackState = state;
        }
        // PLAYER_TYPE is sent as the ordinal of PodcastPreferences.getPlayerType, so receivers
        // must map it back with the same enum order.
        sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.STATE", state.name())
                .putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.PLAYER_TYPE",
                        PodcastPreferences.getPlayerType(this).ordinal()));
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every controller button and as the adapter's selection and
 * context-menu listener, so row taps come back through onItemClick and long presses through
 * onCreatePlaylistContextMenu.
 */
public class Audio262058 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request code for startActivityForResult when the system write-settings screen is opened;
     * onActivityResult acts only on this code and passes everything to the base class as well.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the playlist context menu. Each entry's item id carries the track position,
     * and onContextItemSelected switches on the group id; ringtone, notification and alarm use 1,
     * 2 and 3, the same numbers later passed as permissionType and as the runtime permission
     * request code.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;
    /**
     * One resolver shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentResolver sParentResolver = new AndromoActivity.ParentResolver();

    private int toolbarColor;
    private String statusText;
    // Service binder elements
    private AudioService audioService;
    // Package broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection's callbacks and cleared in onStop; onStart skips binding the
     * cache service while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A fresh task is started on each cache-service connection and cancelled in onStop, because an
     * AsyncTask instance can execute only once.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    // These fields are used to persist track information state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means the progress dialog is up or about
     * to be; it is saved as a parcelable so the fetch target survives recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running details fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; each result path sets it back to null.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared with a stream item's URI by hasNewHtml; when they are equal, the remote status
     * query is skipped and the details dialog opens with an empty status. Volatile so a value
     * written on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager rather than being built directly from the
     * array resources; it decides whether onStop saves, onRestart reloads and the refresh menu
     * item exists.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts playback at track 0 and then
     * clears the flag; onCreate always starts it false.
     */
    private boolean refreshOnResume;
    /**
     * Set while the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu existed, so
     * onCreateOptionsMenu can start the spinner once refreshMenuItem is found; it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is meant to be visible; refreshTrackInfoViews does nothing
     * without it, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaybackBinding binding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo and it is later passed when the
     * app name is looked up for share text.
     */
    int themeColor = -1;
    // Stash the requested permission type and track index
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the previous
     * toast rather than making another one.
     */
    private Toast toast = null;
    // Active/inactive colors for the music controller buttons
    private int activeColor = 0xDFFFFFFF;
    /**
     * applyThemeColors, called at the end of onCreate, replaces both values.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding stops onStart from issuing a second bindService while one is still in flight;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All four start enabled and nothing here changes them; each one gates both adding its
     * context-menu entry and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so posts from task callbacks run there,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Binder for the AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Reconciles playlists once the bind completes. If the service's non-empty playlist
        // isSameAs this one, the activity adopts the service's object so both share one current
        // index and the adapter is repointed; if the service has none, the activity's playlist is
        // handed up. A different non-empty service playlist is left alone. The seek bar and
        // blinker are refreshed before this and the mode icons after.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the cast expects every binder
            // delivered here to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Start the blinker if the playback is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // audioService was just assigned, so this test in effect waits only for the activity's
            // own playlist to exist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so send the activity's playlist up to it
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Deferred playback request: start from the first track now that a service is
                // available.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }

            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference, so code that
        // tests audioService != null can still reach it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at this activity's cache file. If another file is loaded, this
        // file is recorded as pending and the loaded one is saved; if the same file is loaded, the
        // pending name is cleared; if nothing is loaded, this file is loaded at once. A
        // CacheSyncTask then checks every playlist item against the cache.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if ("Audio262058_cache.dat".length() > 0) {
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    // A different cache is loaded: save it first, then switch to the pending file name
                    if (!"Audio262058_cache.dat".equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = "Audio262058_cache.dat";
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                } else {
                    // No cache is loaded yet
                    cacheService.loadCache("Audio262058_cache.dat");
                }
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, cacheService and audioService through this reference,
            // so it has to be set before execute.
            cacheSyncTask.activity = Audio262058.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            binding = null;
        }
    };
    // Blinks the current time text view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the current-time text between visible and invisible; stopBlinking forces
        // it visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {

        // Polls the service position once a second while it is playing. A position of -1 shows
        // "0:00"; once isPlaying turns false the loop stops rescheduling itself, and updateSeekBar
        // starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own queue, so it stops with the view and needs
                        // no separate handler.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio262058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activities come from an array resource rather than being hard-coded.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is ignored;
     * canWriteSettings reads the real grant. If the grant was given and a request is stashed, the
     * flow continues to the storage-permission step with it; if not, the stash is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // Check storage permission and fire off what was called for
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Runs for every request code, so results meant for the base class still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; clicks from views without a matching id do nothing.
        if (view != null) {
            int viewId = view.getId();
            // Tap the "Play" button
            if (viewId == R.id.play) {
                // Play always hands the activity's playlist to the service first, so Play switches
                // playback to this list even when another list was playing. The play intent
                // carries the current index (0 without a playlist) and player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Tap the "Pause" button
            else if (viewId == R.id.pause) {
                // Pause, stop, prev and next go to the service as started-service intents using
                // action strings the service provides, not as direct method calls.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            // Tap the "Stop" button
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            // Tap the "Prev" button
            else if (viewId == R.id.prev) {
                // If playing, use the service
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                // This is not the running playlist, so only move the selection
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Tap the "Next" button
            else if (viewId == R.id.next) {
                // If playing, use the service
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                // This is not the running playlist, so only move the selection
                else {
                    if (playlist != null) {
                        // MANUAL tells the playlist that the user moved, not that a track ended.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Tap the "Shuffle" button
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast. The mode is read from preferences, not from the
                // playlist object.
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Tap the "Repeat" button
            else if (viewId == R.id.indicator_repeat) {

                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result;

        // The item id is the track position given to menu.add, and the group id selects the
        // action; -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one shape: when system settings are
                // already writable, go straight to the storage-permission step with type 1, 2 or
                // 3; otherwise open the write-settings flow first, which resumes through
                // onActivityResult.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                            // Breaks out of the switch so the write-settings request below is
                            // skipped.
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                // Shares the item's "listening to" text as plain text through the system chooser;
                // a missing playlist or item gives an error toast and no intent.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // onPrepareDialog() starts getting the track info for this item
                            pendingInfoItem = audioItem;
                            // onPrepareDialog reads pendingInfoItem and starts the matching fetch,
                            // so pendingInfoItem must be set before this call.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads the item with autoplay. With the cache service bound it is called
                // directly, and the third argument matches the AUTOPLAY extra of the fallback
                // path; without it, AudioCacheService is started with a DOWNLOAD intent.
                // Non-downloadable items and live streams are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the autoplay download but with autoplay off; the break after the direct
                // call skips the intent fallback.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancels a download only when the cache service is bound and the cache reports
                // this URI as DOWNLOADING; the CANCEL intent goes to FileDownloader through the
                // cache service's context. Queued items are left untouched.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (cacheService.cache != null
                                    && fromUri != null && fromUri.length() > 0) {
                                CacheItem.CacheStatus state = cacheService.cache.getStatus(fromUri);
                                if (state != CacheItem.CacheStatus.QUEUED && state == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", fromUri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Both groups start playback at the chosen position.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this list and the chosen row is
                // its current track, so a long press on another row cannot pause the one that is
                // playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart from the beginning. For the service's current track it seeks to 0 and
                // zeroes the cached progress; for any other row it only zeroes the cached
                // progress, which needs the cache service. The list is redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changedHighlight;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changedHighlight = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changedHighlight = true;
                        } else {
                            changedHighlight = false;
                        }

                        if (changedHighlight) {
                            // Force the adapter to update
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly through the bound cache service or else
                // through a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                // Unknown groups return the base result at once, skipping the true result set
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controller stub is inflated before its buttons are looked up, the
        // list is set up before the playlist is built, and the theme colors are applied last, once
        // every controller view exists.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio262058_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Configure the music controller buttons' click handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Prepare the file list for use
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Setup the linear layout manager so we can restore the list position later
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept so refreshListAdapter can scroll to the saved position and
        // savePlaylistState can read the first fully visible row.
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // True if the track info dialog was showing or being prepared
        boolean trackInfoShowingExists = false;

        // Restore the prior state
        if (savedInstanceState != null) {
            // Chained assignment: both locals take the saved flag. A saved pending item also
            // counts below, so a details fetch that was in progress changes the maxAge passed to
            // loadPlaylist just as a visible dialog does.
            trackInfoShowingExists = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState character for
            // character, or the values come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                trackInfoShowingExists = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // refreshOnResume is cleared on every create, so deferred playback never carries over from
        // an earlier instance.
        refreshOnResume = false;

        // While the manager is still loading, nothing is built here; the activity waits for its
        // broadcast and only re-derives the flags on a fresh launch, starting the spinner if the
        // manager is expanding.
        if (!Audio262058_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Load the saved playlist; accept any age while the track info is showing
                needRefreshAction = true;
                // One day, passed as MAX_AGE_MILLISECS. With the track info dialog showing or being
                // fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoShowingExists ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the array resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same path expandPlaylist uses, so playlists built either way carry the same
                // path.
                playlistBuilder.path = "Audio262058/playlist_743691_622955_262058";
                playlistBuilder.status = Playlist.PlaylistBuilder.BuilderStatus.BUILDING;

                // Read the files, titles, descriptions and track types array parameters
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio262058_track_files);
                String[] titles = resources.getStringArray(R.array.Audio262058_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio262058_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio262058_track_types);

                // items stays null when the arrays don't line up, and the builder still produces a
                // playlist.
                playlistBuilder.items = null;
                playlistBuilder.status = Playlist.PlaylistBuilder.BuilderStatus.BUILDING;

                // The arrays must all have the same size; each index makes one audio item
                build:
                {
                    // Every index makes one track, so the four arrays must have equal length. With
                    // five files and four titles nothing is added, yet the block still stamps a
                    // timestamp and marks the builder READY with null items.
                    if (files != null && titles != null && descriptions != null && trackTypes != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == trackTypes.length) {

                        playlistBuilder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, n = files.length; i < n; ++i) {
                            // Leaving through the label skips the timestamp and the READY status
                            // below.
                            if (playlistBuilder.status == Playlist.PlaylistBuilder.BuilderStatus.CANCELLED) {
                                break build;
                            }

                            String paramValue = files[i];
                            // valueOf throws IllegalArgumentException when a track-type string is
                            // not a constant name of AudioItemType.
                            AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);

                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = paramValue;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem audioItem = itemBuilder.build();

                            playlistBuilder.items.add(audioItem);
                        }
                    }

                    playlistBuilder.timestamp = System.currentTimeMillis();

                    // Playlist is ready
                    playlistBuilder.status = Playlist.PlaylistBuilder.BuilderStatus.READY;
                }

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Order and repeat come from the saved preferences, so the user's last choices
                // apply to a freshly built list.
                playlistBuilder.order = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                // refreshListAdapter below needs the playlist, so it must be built first.
                playlist = playlistBuilder.build();

                refreshListAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; only a fresh launch
            // recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio262058_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.setup(this, layout);

        // Save the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current rotation in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady applies the colors
        // again with the swatch's foreground once that is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;

        // Managed dialogs are created once per id and then reused until removeDialog;
        // onPrepareDialog runs on every showDialog.
        switch (dialogId) {

            case DIALOG_TRACK_INFO: {
                // Create the track info dialog view
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept because refreshTrackInfoViews fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);

                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not restored
                // after recreation.
                result = alertBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Handle cancelling the dialog the same way as pressing the button
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // The progress dialog shown while details load; it is indeterminate because the fetch
            // reports no progress.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog, so
                        // the next showDialog creates it again and onPrepareDialog starts a new
                        // fetch. With no task running, cancel only closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(dialogId);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins share to the toolbar with the black share icon.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; it is captured so
        // startRefreshAnimation can swap in a progress view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the refresh animation was requested before the menu existed, start it now
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Base-class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any details fetch so its listener cannot open dialogs on a destroyed activity;
        // audioService is dropped so later callbacks see no service.
        super.onDestroy();

        // Cancel asynchronous track info request
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        // This menu item only shows a toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (itemId == R.id.refresh) {
            // Saves the list position, then asks the manager to expand the playlist again; the
            // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (itemId == R.id.repeat_mode_all) {
            // The repeat submenu sets the mode without a toast and reports unhandled when there is
            // no playlist.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }

        } else if (itemId == R.id.share) {
            // Builds the share text. With a service track it uses the now-playing text unless it
            // is empty or the "no track" placeholder, then appends the URI for remote items: title
            // "Song" and URI u give the listening_to text for "Song", then " u". Without a service
            // track it uses the current playlist item, and as a last resort the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;

        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle submenu items change the mode but leave handled false, so the base class
            // also sees the item.
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            handled = false;

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            handled = false;

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else {
            handled = false;
        }

        // The base class is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and the playback info, so refreshListAdapter can scroll back
        // to it later.
        super.onPause();

        // Save the current list position
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; onPrepareDialog calls it too.
     */
    void refreshTrackInfoViews() {

            // Nothing is filled unless the dialog is marked showing and its view has been
            // inflated. Each optional field shows or hides its heading, divider and text together,
            // so an empty value leaves no blank heading.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title falls back to the "no title" string instead of hiding the
                // row, so the title row is always shown.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist (optional field)
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the album (optional field)
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the year (optional field)
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast text (optional field)
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the description text (optional field)
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is posted rather than applied now, so it runs
                        // after the new text has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the details dialog this refills the views; for the progress dialog it starts the
        // fetch for pendingInfoItem, choosing a remote status query, an asset read or a URL read.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are queried for remote status only when their URI differs from
                // lastBadHtml; otherwise the details dialog opens at once with an empty status.
                if (item.type.isLiveStream()) {

                    if (hasNewHtml(item.uri)) {
                        // Query the stream server for its status
                        pendingInfoItem = item;

                        ShoutcastInfoListener resultListener = new ShoutcastInfoListener() {

                            @Override
                            public void onShoutcastInfo(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }
                        };

                        // The remote task's result goes to showTrackInfo, which posts the dialog
                        // switch through the handler.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(resultListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastStatus.none());
                    }
                } else {
                    pendingInfoItem = item;
                    // The listener posts its work to the handler, so the dialog and the trackInfo
                    // fields are touched only on the handler's thread.
                    TrackInfoListener resultListener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final String title, final String artist, final String album,
                                                final String year) {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty metadata title falls back to the item's title.
                                        // Description comes from the item, the stream status is
                                        // cleared and the scroll returns to the top.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened by file descriptor at folder/name when the playlist has a
                    // folder, for example folder "tracks" and URI "a.mp3" give "tracks/a.mp3";
                    // otherwise at the bare name.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultListener);
                        infoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String folderName = playlist.folder;
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // openFd throws IOException when the asset can't be opened; the fetch
                            // is dropped and the progress dialog removed without showing any
                            // details.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Every other non-stream URI is read by the URL task.
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(resultListener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed; the removal is posted rather than done inside the prepare callback.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int menuItemId;

        // Checks the submenu entries that match the current shuffle and repeat modes, read from
        // preferences each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleMenuItem = shuffleMenu.findItem(menuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any repeat value other than the three known ones checks "off".
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(menuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // The request code is the permission type from requestStoragePermission: 1 ringtone, 2
            // notification, 3 alarm. An empty grant array means the request was cancelled, and
            // nothing is set.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stash is cleared for every request code, including ones passed on to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status from the manager triggers a new
        // expansion; SAVED reloads the saved file.
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistManagerStatus status = Audio262058_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Same one-day limit as onCreate uses on its normal path.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated with a retained instance; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror the reads in onCreate; the pending item is written only when a fetch is in
        // progress.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info showing flag and the scroll position of the track info view
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The controller title is saved so onCreate can put it back before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player service once; serviceBinding stays set until onStop, so repeated starts
        // issue no second bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when absent, and onStop nulls them after
            // unregistering, so each start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start the set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date with the service reference held from the last connection,
        // if any.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio262058_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view also makes the next updateSeekBar set the title from the
        // service again, since it only does that while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch background, and the controller keeps its current color; the
        // foreground goes to applyThemeColors, where -1 also falls back to the theme.
        if (backgroundColor != -1) {
            // Apply the swatch background color to the music controller
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id so onContextItemSelected can find the
        // track. Track info is offered only when the item exists, and the ringtone entry only on
        // devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String buildNowPlayingText(AudioItem audioItem) {

        String tokens;
        if (audioItem != null) {
            tokens = audioItem.title;
            // Worked example: title "Song", artist "A", no album, year "2001" gives "Song (A,
            // 2001)"; with only an album "B" it gives "Song (B)". Remote items then get a space
            // and their URI.
            if (tokens != null && tokens.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Prepare the "(artist, album, year)" substring
                if (hasArtist || hasAlbum || hasYear) {
                    tokens += " (";
                    if (hasArtist) {
                        tokens += artist;
                        if (hasAlbum) {
                            tokens += ", " + album;
                        }

                        if (hasYear) {
                            tokens += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tokens += album;
                        if (hasYear) {
                            tokens += ", " + year;
                        }
                    } else if (hasYear) {
                        tokens += year;
                    }

                    tokens += ")";
                }

                if (audioItem.isRemote()) {
                    if (tokens.length() > 0) {
                        tokens += " ";
                    }

                    tokens += audioItem.uri;
                }
            } else {
                // An untitled item uses its URI alone, with no metadata; with no URI either, the
                // text is empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    tokens = audioItem.uri;
                } else {
                    tokens = "";
                }
            }
        } else {
            tokens = "";
        }

        // The result is always wrapped in the listening_to format, even when the tokens are empty.
        return getString(R.string.listening_to, tokens);
    }

    private void expandPlaylist() {
        // Registers a skeleton playlist with path, source, modes and owner but no items as the
        // manager's current playlist, then passes the resource ids of the four track arrays, the
        // save file name and save-after-expanding so the manager can build and store the full
        // list.
        Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio262058_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio262058/playlist_743691_622955_262058";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.order = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The skeleton goes through the manager's static setter rather than as an intent extra.
        Audio262058_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio262058_track_files);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio262058_track_titles);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio262058_track_descriptions);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio262058_track_types);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.FILENAME",
                "Audio262058_playlist.json");
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    private void refreshListAdapter() {

        if (recyclerView != null) {

            // The first call creates the adapter with this activity as all three listeners; later
            // calls only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by savePlaylistState, or row 0 when none was saved.
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Start with the last used mode
        Playlist.RepeatMode repeatMode = null;

        // The preference file and keys are shared with setRepeatMode and setShuffleMode, so
        // choices persist across launches.
        SharedPreferences prefs = getSharedPreferences("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf never returns null and throws on an unknown name, so the fallbacks below are
            // reached only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        // Start with the last used mode
        Playlist.PlaylistOrder shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
            shuffleMode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.order;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistOrder();
                } else {
                    shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while trying to keep the service's current track. If
        // the service already has a playlist that differs from the activity's current one and is
        // not isSameAs newPlaylist, nothing is changed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();

                Playlist currentPlaylist = playlist;
                boolean playlistMatches;
                // A shared object counts as a match at once; otherwise every field is compared.
                if (currentPlaylist == servicePlaylist) {
                    playlistMatches = true;
                } else if (currentPlaylist instanceof Playlist) {
                    playlistMatches = ObjectUtils.equal(servicePlaylist.path, currentPlaylist.path)
                            && ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                            && ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
                            && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                            && ObjectUtils.equal(servicePlaylist.order, currentPlaylist.order)
                            && ObjectUtils.equal(servicePlaylist.createdAt, currentPlaylist.createdAt)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                } else {
                    playlistMatches = false;
                }

                if (!playlistMatches) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index when the item there is still the service's current
                    // item; otherwise the new list is searched, first for an equal item, then for
                    // a URI equal ignoring case.
                    if (trackIndex == -1
                            || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Look for the exact item first
                            if (newPlaylist.items != null && audioItem != null) {
                                int trackCount = newPlaylist.items.size();
                                for (int i = 0; i < trackCount; i++) {
                                    if (audioItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            // Then look for an item with the same URI
                            if (trackIndex == -1) {
                                String audioUri = audioItem.uri;
                                if (newPlaylist.items != null && audioUri != null) {
                                    int trackCount = newPlaylist.items.size();
                                    for (int i = 0; i < trackCount; i++) {
                                        // Worked example: the service plays "b.mp3", and the new
                                        // list holds "B.MP3" at index 4 with no exactly equal
                                        // item; the URI pass picks index 4.
                                        if (audioUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that is still -1 or out of range leaves newPlaylist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the right
                // playing or paused highlight.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist; the resume position is zeroed each
            // time.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void savePlaylistState() {

        if (layoutManager != null) {

            // -1 (no row fully visible, or an empty list) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save the current list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    // The playback state name and current index are stored only when a playlist
                    // exists; commit writes synchronously.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Despite the name, this is true whenever the service's playlist isSameAs this one, even
        // if it is paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on which; the cancel listener covers back
        // presses and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {

        // Stash the parameters so they can be used when the settings screen returns
        pendingPermissionType = permissionType;
        // Stashed because the answer arrives later in onActivityResult, after the system settings
        // screen closes.
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only OK opens the settings screen; every other button and cancelling clear the
                // stash.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI scopes the settings screen to this app's write-settings
                        // toggle.
                        intent.setData(Uri.parse("package:com.pelnoro.suara.burung.tekukur.pikat.mp3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void requestStoragePermission(int permissionType, int trackIndex) {

        // Stash the parameters so the permission result can set the ringtone later
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Without storage permission, it either explains first or requests directly; the request
        // code is the permission type, which onRequestPermissionsResult maps back to a ringtone
        // type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stashed type is used because this callback runs after the
                                // dialog closes.
                                ActivityCompat.requestPermissions(Audio262058.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // We already have the necessary permission
            switch (permissionType) {
                // With the permission already granted, the ringtone is set at once and the stash
                // is cleared.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {

        // Read-only storage is refused here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The track index must be valid; an invalid one gives the "could not get selected
            // item" toast.
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // Live streams can't be stored as a sound, and a ringtone can't be set on a
                    // device without a phone radio; each case gives its own toast.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The toast names the kind of sound through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String trackTitle) {

        // statusText is saved and restored with the instance state, so the title survives
        // recreation even before the view exists.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {

        // Shuffle on only recolors the current drawable; every other mode resets the drawable and
        // uses the inactive color.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the plain repeat icon in the
            // active color, and OFF uses it in the inactive color.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Modes come from preferences, so the icons match the stored choices rather than the
        // playlist object.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible. Pause shows only when the caller says playing
        // and the service is on this list.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {

        // Looked up anew on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is on this list; otherwise it is disabled
            // and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view reference was dropped by onStop or
                    // playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, and the bar shows 0 and "0:00"; an
                    // unknown duration of -1 likewise shows "0:00".
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while playing; the STATE_CHANGED
                    // Playing broadcast calls this method again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only if it is still on this list, but the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause visibility is refreshed only on the enabled path.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // Used when playback stops: zeroes the bar and time text without asking the service.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag stops a second schedule when both the connection and a Paused
            // broadcast ask for blinking.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Removes the pending tick and leaves the time visible; it needs currentTimeView to have
        // been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        // True when there is no TelephonyManager or the phone type isn't PHONE_TYPE_NONE, so
        // devices without a phone radio answer false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, start the animation when it becomes available
        if (refreshMenuItem != null) {
            // With the menu item present the spinner starts now; otherwise the request is recorded
            // for onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred request, so a menu created later does not start a spinner for
        // finished work.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.SAVE", null,
                this, Audio262058_PlaylistManager.class);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.FILENAME",
                "Audio262058_playlist.json");
        // The playlist travels through the manager's static setter, not as an intent extra, so it
        // must be set before the service starts.
        Audio262058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int trackIndex) {

        // The activity's index is set first; the item is then read from the adapter's playlist,
        // which refreshListAdapter keeps pointing at the same list.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(trackIndex);
        }

        // Nothing happens without an item at that index or without a service reference.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Update the displayed text
            trackTitleView = null;
            // Not bound yet: the play intent also serves as the bind intent, and
            // onServiceConnected refreshes the controls; when bound, the seek bar is refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean canWriteSettings() {
        // The WRITE_SETTINGS permission is granted through the system settings on Android M and up
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.action.LOAD", null,
                this, Audio262058_PlaylistManager.class);
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.FILENAME",
                "Audio262058_playlist.json");
        // The manager receives the save file name and the maximum age to accept for the stored
        // list.
        intent.putExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void applyThemeColors(int appThemeForegroundColor) {

        // The active color is the swatch's foreground color, or the toolbar theme's text color
        if (appThemeForegroundColor == -1) {
            // A theme resource id of 0 means the toolbar theme attribute is missing, and
            // activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTitleTextAppearance(this, toolbarTheme));
            }
        } else {
            activeColor = appThemeForegroundColor;
        }

        // inactiveColor starts equal to activeColor and is replaced only when the toolbar theme
        // resolves.
        inactiveColor = activeColor;

        int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTitleTextAppearance(this, currentTheme), activeColor);
        }

        ImageView imageView;

        // Play, pause, prev, next and the time and title texts use the active color; shuffle and
        // repeat start inactive until updateModeIcons recolors them by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastStatus status) {
        // none() is compared by reference. With a real status, the title gets a blank line and the
        // stream's own title when that is non-empty; the status block lists online or offline,
        // current and unique listeners, peak, max and bitrate, one per line.
        if (status != null && status != ShoutcastStatus.none()) {
            String nl = System.getProperty("line.separator");
            if (status.getTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + status.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // online is a number: any non-zero value reads as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(status.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners)).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(nl)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(nl)
                    .append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Streams carry no artist, album or year, so those rows are blanked and hidden by
        // refreshTrackInfoViews.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Cleared at once so a cancel or state save after this point finds no fetch in progress.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed before the details are filled and the details
                    // dialog is shown, on the handler's thread.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null URI different from lastBadHtml; while lastBadHtml is null, every
        // non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The fetch is over: no task to cancel and no item to fetch again after a state save.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * New track info is shown from the top of the dialog.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    private boolean isCachedFileExisting(String uri) {
        // Maps the URI to its cache path and checks the file; CacheSyncTask calls this from its
        // background thread.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        // Pushes the mode to the service and the activity's playlist, updates the icon and
        // persists it under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText) {

        // The activity's list is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list gets the same mode; on SHUFFLE it copies the activity's shuffle order
        // when the sizes fit or the service list is null or empty, so both follow one sequence,
        // and otherwise shuffles on its own.
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service's playlist
                boolean importedPlaylist = false;
                // Worked example: an activity order of 10 entries is copied onto a 10-item service
                // list, but a 12-item service list shuffles by itself.
                if (playlist != null
                        && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {

                    // A new list is made, so later changes to one order do not alter the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    importedPlaylist = true;
                }

                if (!importedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pelnoro.suara.burung.tekukur.pikat.mp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Persisted under PLAYLIST_MODE, which getPlaylistMode reads back.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelnoro.suara.burung.tekukur.pikat.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED install the new list, NOT_LOADED falls
     * back to expanding from resources, and an ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Called when the playlist loading, saving or expanding completed
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service is moved to the new list only when it exists and holds no playlist or
            // one isSameAs the activity's old list; a service playing some other list is left
            // alone.
            boolean updateServicePlaylist = true;

            String action = intent.getAction();
            if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }

                // Retrieve values defined by shared preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

                // The loaded list is reached through the manager's static getter, and its modes
                // are overwritten from preferences so the user's choices survive a reload.
                Playlist newPlaylist = Audio262058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // applyPlaylistToService tries to keep the service's current track; the
                    // setPlaylist below then applies when the service was free or already on this
                    // list.
                    applyPlaylistToService(playlist);
                    refreshListAdapter();
                    updateModeIcons();
                    // The freshly loaded list is saved again at once through the manager.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Controls are refreshed for the new list, and a paused service on this list
                    // starts the blinker.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the array resources.
                expandPlaylist();

            } else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateServicePlaylist = false;
                }

                // Retrieve values defined by shared preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio262058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshListAdapter();
                    updateModeIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager handed back no playlist.
                stopRefreshAnimation();

            } else if (!"com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pelnoro.suara.burung.tekukur.pikat.mp3.Audio262058.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must hold a PlaylistManagerStatus name; valueOf throws on any
                // other string. PLAYLIST_SAVED needs no reaction.
                String status = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus statusEnumeration = PlaylistManagerStatus.valueOf(status);

                    switch (statusEnumeration) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controller from AudioService broadcasts; every broadcast is ignored unless the
     * service's playlist isSameAs this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while this activity's playlist is the playing playlist
            if (isPlayingThisPlaylist()) {
                if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateText = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.STATE");
                    intent.getIntExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws on a missing
                    // or unknown one.
                    switch (AudioService.PlaybackState.valueOf(playbackStateText)) {
                        // Preparing shows the service's title and the pause button, stops blinking
                        // and zeroes the bar ahead of the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped zeroes the bar, shows play and blanks the title unless it is
                        // already the "no track" text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing goes through updateSeekBar, which sets the new duration and
                        // restarts the one-second progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // After any state change the list is redrawn so each row's playing or paused
                    // marker follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string; otherwise, while the service is
                    // stopped and the title is not already "no track", the title is blanked.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        // Clear the title while the service is stopped
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }

                    setTrackTitle(titleText);
                } else if (!"com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelnoro.suara.burung.tekukur.pikat.mp3.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs nothing here; an ERROR broadcast puts its message in the
                    // title when one is given.
                    String errorMessage = intent.getStringExtra("com.pelnoro.suara.burung.tekukur.pikat.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache entry with storage and
     * with playback, returning whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads the activity's playlist and services
         * through it.
         */
        Audio262058 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean saveCache = false;

            // Does nothing without both a playlist and a bound cache service, and returns false.
            if (activity.playlist != null && activity.cacheService != null) {

                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as present, since the check only needs to read
                // files.
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Read once per run, so a policy change during the loop takes effect on the next
                // sync.
                boolean canAutoDownload = NetworkPolicy.canAutoDownload();
                if (activity.audioService != null) {

                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem;
                    // When the service is on another list, the current-item match doesn't matter:
                    // every status change below that uses it also needs playingThisPlaylist.
                    if (playingThisPlaylist) {
                        currentPlaylistItem = activity.audioService.getCurrentItem();
                    } else {
                        currentPlaylistItem = AudioItem.emptyItem();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioItemUrl = item.uri;

                            boolean itemIsCurrent;
                            // URIs are compared after normalizeUri and ignoring case, so small
                            // spelling differences in the same URI still match.
                            if (currentPlaylistItem != null && item.uri != null && currentPlaylistItem.uri != null) {
                                itemIsCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentPlaylistItem.uri));
                            } else {
                                itemIsCurrent = false;
                            }

                            if (activity.cacheService.contains(audioItemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);

                                // A completed download whose file is gone is no longer completed
                                if (cacheItem.completed && !(hasStorage && activity.isCachedFileExisting(audioItemUrl))) {
                                    activity.cacheService.setCompleted(audioItemUrl, false);
                                    saveCache = true;
                                }

                                CacheItem.CacheStatus cacheState = cacheItem.state;
                                // Queued items start downloading when the policy allows, skipping
                                // non-downloadable items and live streams; a PLAYING or STREAMING
                                // status left on any item other than the service's current one is
                                // reset to STOPPED.
                                if (canAutoDownload && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheStatus.PLAYING
                                        || cacheState == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !itemIsCurrent)) {
                                    activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.STOPPED);
                                    saveCache = true;
                                }
                            }

                            // Mark the current item with the service's playback state
                            if (playingThisPlaylist && itemIsCurrent) {
                                // The service's current item gets STREAMING, PLAYING or PAUSED
                                // from the service's state; a stopped service leaves its status as
                                // it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.STREAMING);
                                        saveCache = true;
                                    } else {
                                        activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.PLAYING);
                                        saveCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.PAUSED);
                                    saveCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completed-file check runs; playback statuses are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String audioItemUrl = listItem.uri;
                            if (activity.cacheService.contains(audioItemUrl)
                                    && activity.cacheService.getItem(audioItemUrl).completed
                                    && !(hasStorage && activity.isCachedFileExisting(audioItemUrl))) {
                                activity.cacheService.setCompleted(audioItemUrl, false);
                                saveCache = true;
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed to the Boolean that onPostExecute casts back.
            return saveCache;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled run or an unchanged cache causes no redraw.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

package com.ixlerel.dev739608.app942202;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Besides its lifecycle role, the activity is the listener for three things: onClick handles the
 * player control buttons, onItemClick plays a tapped row, and onCreateItemContextMenu builds each
 * row's menu. In that menu the item id carries the row index and the group id carries the action.
 */
public class Audioplayer_1601407749_6f7b3efae5
        extends AndromoActivity
        implements View.OnClickListener, AudioItemAdapter.OnItemClickListener,
        AudioItemAdapter.OnItemContextMenuListener {

    /** Current color of the toolbar. */
    private int themeColor;

    /** Theme id of the app, or -1 while it is not yet known. */
    int themeId = -1;

    private static boolean initialFlag = true;

    /** Inter-process communication with {@link AudioService}. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Inter-process communication with {@link SetRingtoneService}. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Inter-process communication with {@link Audioplayer_1601407749_6f7b3efae5_PlaylistManager}. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager for this activity. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
     * still hold the old instance after onStop has unbound and set serviceBound to false.
     */
    private AudioService audioService;

    /** When "true" it indicates that the audio service is bound. */
    private boolean serviceBound = false;

    /** When "true" it indicates that binding to the audio service is pending. */
    private boolean bindingPending = false;

    /** Main playlist shown in the list. */
    private Playlist playlist;

    private AudioCacheControl audioCacheControl;

    /** When "true" it indicates that the cache service is bound. */
    private boolean audioCacheBound;

    /**
     * When set, CacheSyncTask and the cache menu actions call it directly. When it is null, the
     * menu actions fall back to starting AudioCacheService with an intent that carries the track
     * uri.
     */
    private AudioCacheService audioCacheService;

    /**
     * Built when the activity object is built, which Android does on the main thread. Runnables
     * posted to it from metadata callbacks therefore run where dialogs may be shown or removed.
     */
    private final Handler handler = new Handler();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Both onStart and playTrackAt bind with this connection. bindingPending is set before each
     * bind so that onStart does not issue a second bind while the first is still outstanding.
     */
    private final ServiceConnection localServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's service field with get(). The steps below
            // check audioService for null before they use it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Refreshing as soon as the service is known lets the seek bar, the time texts and the
            // play and pause buttons show the service's real state, not the idle state set in
            // onStart.
            refreshPlayerUi();
            // restart blinker when activity is recreated
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {

                // The running flag keeps a second postDelayed from starting a parallel blink loop
                // when the activity reconnects while playback is already paused.
                if (blinker != null && !blinker.running) {
                    blinker.handler.postDelayed(blinker.task, blinker.interval);
                    blinker.running = true;
                }
            }
            // There are three outcomes. A service with no list, or an empty one, adopts this list.
            // A service playing the same list, by isSame, makes the activity switch to the
            // service's own instance. A service playing some other list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                if (audioList == null || audioList.size() == 0) {
                    // retryCount is reset and autoresume turned off each time the service is
                    // handed a list from here, the same as in playTrackAt and the cache menu
                    // actions.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSame(audioList)) {
                    // Taking the service's object rather than copying fields means index changes
                    // made by the service show up in the adapter without any further syncing. That
                    // is why the adapter is pointed at the same instance.
                    playlist = audioList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioList);
                    }
                }
                // A row index from the AutoPlayTrack extra wins over pendingAutoPlay. Both are
                // cleared once used, so a later reconnect does not restart playback. For example,
                // AutoPlayTrack 2 plays the third row, and autoPlayTrack then goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn after the list is settled, so their colors and icons
            // match the modes that getShuffleMode and getRepeatMode now report.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so code that reads
            // it, such as isPlayingPlaylist, still sees an object.
            serviceBound = false;
        }

    };

    /**
     * Connection to AudioCacheService. On connect it points the cache at the shared file, asks for
     * this player's own cache file to be merged into it, and starts a CacheSyncTask that repairs
     * the cache states of the rows.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            audioCacheBound = true;

            // switch the cache service to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            // The cache is switched only when the wanted file differs from the current one. If a
            // cache is loaded and the current file has a name, that file is saved and its map
            // entry cleared before the switch with false. An unnamed current file is switched with
            // true, and a service with no cache at all is switched with false.
            String cacheFile = "audio_cache.dat";
            boolean notFound = false;
            if (cacheFile.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(cacheFile, true);
                        }
                        else {
                            cacheService.saveFile(cacheService.currentFile);
                            AudioCacheService.putMap(cacheService.currentFile, null);
                            cacheService.switchCache(cacheFile, false);
                        }
                    }
                }
                else {
                    cacheService.switchCache(cacheFile, false);
                }
            }

            // merge the cache file of this player into the shared one
            String playerCacheFile = "Audioplayer_1601407749_6f7b3efae5_cache.dat";
            if (playerCacheFile.length() > 0) {
                // A true value under notfound_ plus the file name, kept in the cache service's own
                // preferences, suppresses the merge request for that file.
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_".concat(String.valueOf(playerCacheFile)), false);
                }
                if (!notFound && !playerCacheFile.equals(cacheService.currentFile)) {
                    // The merge runs in AudioCacheLoader, started through the cache service's
                    // context with the file name and the MERGE_AND_DELETE extra set to true. It is
                    // skipped when the player's file is already the current cache file.
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.ixlerel.dev739608.app942202.extra.FILENAME", playerCacheFile);
                    intent.putExtra("com.ixlerel.dev739608.app942202.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // A new sync task is created on every connect and keeps a reference to this activity.
            // onStop cancels it and clears the field, so only one task is tracked at a time.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1601407749_6f7b3efae5.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the cache service's flags are reset here. audioCacheService keeps its old
            // reference until the next connect.
            audioCacheBound = false;
            audioCacheControl = null;
        }

    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The result comes entirely from the shared checker, given this activity and the fixed key
        // string.
        return parentChecker.check(this, "material");
    }

    /** Stores the default play mode. */
    private PlayMode playerType = PlayMode.STREAM;

    /** Contains the index of the track passed by "AutoPlayTrack" extra. */
    private int autoPlayTrack = -1;

    /** Current {@link TextView} to display the status text. */
    private TextView titleView;

    /** Current {@link TextView} to display the current time in a text format. */
    private TextView currentTimeView;

    /** Current {@link TextView} to display the total time in a text format. */
    private TextView totalTimeView;

    /** Current {@link SeekBar} that the seek progress is displayed in. */
    private SeekBar seekBar;

    /** Last value set as status text. */
    private String statusText;

    /** Toast used to show short messages. */
    private Toast toast = null;

    /**
     * Both colors start with the same value. applyThemeColor replaces them from the toolbar theme
     * or swatch, and the shuffle and repeat indicators use the pair to show on versus off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Type of the ringtone/notification/alarm action for a track.
     * Stored as long as the given action is waiting for a permission.
     */
    private int pendingType = -1;

    /**
     * Track index for the ringtone/notification/alarm action.
     * Stored as long as the given action is waiting for a permission.
     */
    private int pendingPosition = -1;

    /** Rotation value of the display. */
    private int displayRotation = -1;

    /**
     * Both are assigned in onCreate. The list helpers reach the adapter through
     * recyclerView.getAdapter(), and saveScroll and restoreScroll go through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** "true" when showing ringtone menu item. */
    private boolean showRingtoneMenu = true;

    /** "true" when showing notification sound menu item. */
    private boolean showNotificationMenu = true;

    /** "true" when showing alarm sound menu item. */
    private boolean showAlarmMenu = true;

    /** "true" when a share item is available for the context menu. */
    private boolean showShareMenu = true;

    /** "true" when a share item is available for the action bar. */
    private boolean showShareOption = true;

    /**
     * "true" when time {@link TextView} is to be shown. It indicates the previous state of the
     * view when blinking the time text.
     */
    private boolean timeViewVisible = false;

    /**
     * The runnable used as blinker if playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the current-time view between visible and invisible. timeViewVisible
        // holds the state to apply next, so calls in turn make the blink. The Blinker's handler
        // and interval decide when this runs.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeViewVisible ? View.VISIBLE : View.INVISIBLE);
                timeViewVisible = !timeViewVisible;
            }
        }
    });

    /** The runnable used to update the progress. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once per run. A value of -1 shows as 0:00 in the text.
            // The runnable reposts itself every 1000 ms only while the service reports playing, so
            // the loop ends by itself on pause or stop, and refreshPlayerUi starts it again.
            if (audioService != null && seekBar != null) {

                // getCurrentPosition is in the same unit as the seek bar maximum, which
                // refreshPlayerUi sets from getDuration, so the progress maps straight onto the
                // bar.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Returns listening text based on the audio item's title, artist, album and year values.
     * @param item The {@link AudioItem} to examine.
     * @return The resulting text.
     */
    private String getListeningText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts only, then appends the uri
        // for remote items. For example, title Song, no artist, album Live and year 1999 give
        // "Song (Live, 1999)", and a remote item with uri u gives "Song (Live, 1999) u". With no
        // title the bare uri is used. The result always goes through the listening_to format
        // string.
        String result = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                boolean artist = false;
                boolean album = false;
                boolean year = false;

                if (item.artist != null && item.artist.length() > 0) artist = true;
                if (item.album != null && item.album.length() > 0) album = true;
                if (item.year != null && item.year.length() > 0) year = true;

                // The parentheses appear only when at least one part exists. Each branch starts
                // from the first part present, so no leading comma is ever written.
                if (artist || album || year) {
                    text += " (";
                    if (artist) {
                        text += item.artist;
                        if (album) {
                            text += ", " + item.album;
                        }
                        if (year) {
                            text += ", " + item.year;
                        }
                    }
                    else if (album) {
                        text += item.album;
                        if (year) {
                            text += ", " + item.year;
                        }
                    }
                    else if (year) {
                        text += item.year;
                    }
                    text += ")";
                }
                // The uri is added only for remote items. Its separating space is added only when
                // text is non-empty, which holds in this branch because a title was present.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                result = text;
            }
            else {
                // A titled item never reaches here. An untitled item with no uri leaves the result
                // empty before formatting.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks if writing to external storage is permitted and sets the track if so.
     * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param position Current track position.
     */
    private void setWithStoragePermission(int type, int position) {
        // The type and position are stored first because the permission answer and the rationale
        // dialog arrive later through callbacks. Those callbacks receive only a request code or a
        // button.
        pendingType = type;
        pendingPosition = position;
        // Checked on every call, so a permission granted earlier skips straight to setting the
        // sound.
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        // Any value other than PERMISSION_GRANTED starts the request, either directly or after the
        // rationale dialog.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the request is made only after OK in the
            // explanation dialog. In both paths the menu type, 1, 2 or 3, is used as the request
            // code, so onRequestPermissionsResult can tell the three actions apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read at click time rather than from type. A later
                                // call made before the click would therefore change which code is
                                // sent.
                                ActivityCompat.requestPermissions(Audioplayer_1601407749_6f7b3efae5.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, clears the stored action,
                                // so no stale position is left for a later result to pick up.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or an outside touch is treated like cancel and
                        // clears the stored action.
                        pendingType = -1;
                        pendingPosition = -1;
                    }

                };
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, l, cl);

            }
            else {
                // With no rationale advised, the system dialog is requested at once, using type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // The menu passes type 1, 2 or 3, but setRingtoneOrSound expects a RingtoneManager
            // type (1, 2 or 4). Alarm (3) therefore becomes TYPE_ALARM here, and again in
            // onRequestPermissionsResult.
            switch (type) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the action runs, so a later permission or settings result cannot
            // repeat it.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /** Loads the playlist from its file if it is not older than the given age. */
    private void loadPlaylistFile(long maxAge) {
        // Asks the playlist manager service to load this player's JSON file. Results come back as
        // playlist manager broadcasts, which PlaylistManagerReceiver handles: a loaded list is
        // adopted, and a failed load triggers an expand.
        Intent intent = new Intent("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.FILENAME",
                "Audioplayer_1601407749_6f7b3efae5_playlist.json");
        // maxAge is in milliseconds. The callers pass 86,400,000 for one day, or 0 from onCreate
        // when track info is showing or pending.
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** The texts shown in the Track Info dialog. */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** "true" while the Track Info dialog is being displayed. */
    boolean showingTrackInfo;

    /** The layout inflated to be displayed in the dialog. */
    private View trackInfoView;

    /**
     * Saved in onSaveInstanceState and restored in onCreate. isDifferentHtml treats a uri equal to
     * this value as not different, and that makes live-stream track info skip its Shoutcast
     * lookup.
     */
    volatile String lastBad7Html;

    /** The audio item that has its metadata to be retrieved. */
    AudioItem gettingTrackItem;

    /** The task used for getting the metadata. */
    MetadataTask metadataTask;

    /**
     * Vertical scroll offset of the track info dialog. It is kept across recreation and applied
     * again, after layout, once the description has been filled in.
     */
    int trackInfoScrollY;

    /** Shows the Track Info dialog for the given item. */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Clearing the task and the item first marks the lookup as finished. onSaveInstanceState
        // then stores no pending item, and the progress dialog's cancel listener finds no task to
        // cancel.
        metadataTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            // Posted to the handler so that dialog changes happen on the main thread, whichever
            // thread the metadata listener calls from. The progress dialog is removed before the
            // info dialog is shown.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog. The next info request
                    // therefore builds it again and runs onPrepareDialog for it, which is what
                    // starts a new lookup.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }});
        }
    }

    /** Prepares the texts of the Track Info dialog. */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With non-empty Shoutcast info, the current song is added to the title after a blank
        // line, and the server details become five lines: status, current and unique listeners,
        // peak, maximum and bitrate. Otherwise the title is the item's own and the Shoutcast text
        // is empty, which hides that section.
        String shoutcastText;
        // Compares by reference against the value returned by ShoutcastInfo.empty(), so only that
        // exact object, or null, counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle =
                    info.getSongTitle().length() > 0 ? (item.title
                            + lineSeparator
                            + lineSeparator
                            + info.getSongTitle())
                            : item.title;
            shoutcastText =
                    getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            // Reached for null info, for the empty() value, and for the failed asset open that
            // passes null.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always reset to empty here, so onPrepareDialog keeps those
        // three sections hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // AudioItemAdapter.OnItemClickListener implementation
    @Override
    public void onItemClick(int pos) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored before any
        // playback call.
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // AudioItemAdapter.OnItemContextMenuListener implementation
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // the group tells the action, the id is the index in the list
        if (playlist != null) {
            // Entries exist only for valid rows. The info entry needs a non-null item, and the
            // ringtone entry also needs a phone radio. The groups are 6 for info, 1 ringtone, 2
            // notification, 3 alarm and 4 share, and onContextItemSelected decodes them.
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The radio check hides the ringtone entry on devices whose TelephonyManager
                // reports PHONE_TYPE_NONE.
                if (showRingtoneMenu && hasPhoneRadio()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /** "true" while a configuration change retains this activity. */
    private boolean activityRetained;

    /** Toolbar menu item used to show progress while a playlist expansion is running. */
    private MenuItem refreshMenuItem;

    /** "true" when progress is to be shown as soon as the {@link MenuItem} is ready. */
    private boolean startProgressWhenReady;

    /** Marks that the refresh action is needed. */
    private boolean needRefreshAction;

    /** Marks that the playlist is expandable. */
    private boolean playlistIsExpandable;

    /** Marks that autoplay should occur when the playlist is ready. */
    private boolean pendingAutoPlay;

    /** Shows progress in the refresh item, or marks it to be shown when the item is ready. */
    private void startRefreshProgress() {
        // Before the options menu exists, refreshMenuItem is null. The request is then remembered
        // in startProgressWhenReady and replayed by onCreateOptionsMenu. Once the spinner is
        // shown, the flag goes back to false.
        boolean waiting = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
        }
        else {
            waiting = true;
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Stops showing progress in the refresh item.
     */
    private void stopRefreshProgress() {
        // Also clears the deferred flag, so a menu created later does not show a stale spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, play and pause buttons of the player.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop sets the field to null. If no
        // service exists, or it plays another list, the controls are reset to an idle state and
        // the rows redrawn. Otherwise the bar is enabled and, once the player is prepared, scaled
        // to the duration and moved to the position.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            // This branch also covers the window before onServiceConnected, so onStart shows 0:00,
            // no_track and the play button until the service arrives.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            // Until the player is prepared, the duration and position are not read. The bar stays
            // enabled at 0 and keeps its previous maximum.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached, no text was set, or the
                // no_track text is showing. A newer status or error text set by a broadcast is
                // kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means no position is known, and it is shown as 0 and 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows as 0:00 in the total-time text, though the seek bar
                // maximum was already set from the same call.
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTimeText(TimeUtils.formatTime(totalDuration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-per-second progress loop. The loop reposts itself only while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every refresh. A user drag seeks the service only while
            // this list is the one playing, but the current-time text follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by the progress loop and the
                    // broadcasts, so those never cause a seek.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeUtils.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Compares the given HTML address with the last bad one.
     * @param html The HTML to compare with the stored value.
     * @return true while html is different from the stored one.
     */
    private boolean isDifferentHtml(String html) {
        // A null uri counts as not different, so it never starts a Shoutcast lookup. For example,
        // with lastBad7Html null and uri u the result is true, and with lastBad7Html equal to u it
        // is false.
        return html != null && !html.equals(lastBad7Html);
    }

    /** Saves the playlist to its file. */
    private void savePlaylist() {
        // The manager receives only the file name in the intent. The list object itself is handed
        // over first through the static setLoadedPlaylist, so that call must come before
        // startService.
        Intent intent = new Intent("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.FILENAME",
                "Audioplayer_1601407749_6f7b3efae5_playlist.json");
        // Any list previously set through setLoadedPlaylist, for example by expandPlaylist, is
        // replaced by the activity's current list.
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the user for the permission to write system settings, which is needed
     * before a ringtone or sound can be set.
     */
    private void requestWriteSettings(int type, int position) {
        // Stores the action, then explains why the permission is needed. OK opens the system
        // write-settings screen for this package with request code 50, and onActivityResult
        // resumes the stored action when the permission is now granted. Cancel or dismissal clears
        // it.
        pendingType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS is only reached on Android 6.0 and later,
                        // because canWriteSettings returns true below that and this method is then
                        // never called.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev739608.app942202"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }

        };
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, l, cl);

    }

    /** Shows a dialog that explains why a permission is requested. */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both OK and Cancel. The callers tell the buttons apart by the
        // which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Modification of the shuffle mode which affects the shuffle indicator in the UI. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is shuffled first. The service's list then copies that order when
        // the sizes match or it has no items, so both lists play in the same order. Otherwise the
        // service list shuffles on its own. For example, both lists of 5 share one order, while a
        // service list of 4 gets its own shuffle.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is read fresh, so after applyPlaylist it may be the very object in
        // playlist. In that case it is shuffled once above and then given a copy of its own order.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (audioPlaylist.items == null || audioPlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == audioPlaylist.items.size()) {
                            // A new ArrayList is made so the two lists do not share one order
                            // list.
                            audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }
                // Also reached when the activity has no list or no order yet.
                if (!shuffled) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name. getStoredShuffleMode reads it back
                // with valueOf, so a renamed constant would make an old saved value throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Modifies the shuffle indicator in the UI. */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other non-shuffle mode reset the shuffle icon and use the inactive
        // color. SHUFFLE only recolors the current drawable with the active color.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // No drawable is set for SHUFFLE, so the icon set by the other branches, or by the
                // layout, is kept.
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Modification of the repeat mode which affects the repeat indicator in the UI. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode reaches the service through its setRepeatMode rather than by editing its list,
        // and reaches the activity's list directly. It is then stored under REPEAT_MODE as the
        // enum name, like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Modifies the repeat indicator in the UI. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
        // the active color, and ALL_TRACKS the plain icon in the active color. Unknown modes look
        // like OFF.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the shuffle and repeat indicators from the current modes. */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Assigns a new playlist to be controlled by the service. When the service plays
     * another version of the same playlist, the current track is searched in the new list.
     */
    private void applyPlaylist(Playlist playlist) {
        // When the service already holds a list that differs from the activity's current one, the
        // new list is used only if isSame matches. The service's playing track is then found in
        // it, first through the list's current index, then by equals over all items, then by a
        // case-insensitive uri match. The new list also takes the service's player state.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist audioList = audioService.getPlaylist();
        if (audioList != null) {
            Playlist.checkState();
            Playlist current = this.playlist;
            boolean equal = true;
            // The activity's list (this.playlist, since the parameter shadows the field) is
            // compared field by field with the service's list. Any difference, or no current list,
            // counts as changed.
            if (current != audioList) {
                if (current != null) {
                    if (!ObjectUtils.equal(audioList.name, current.name)
                            || !ObjectUtils.equal(audioList.id, current.id)
                            || !ObjectUtils.equal(audioList.expandMode, current.expandMode)
                            || !ObjectUtils.equal(audioList.folder, current.folder)
                            || !ObjectUtils.equal(audioList.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(audioList.timestamp, current.timestamp)
                            || !ObjectUtils.equal(audioList.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(audioList.version, current.version)
                            || !ObjectUtils.equal(audioList.items, current.items)
                            || !ObjectUtils.equal(audioList.shuffleOrder, current.shuffleOrder)) {
                        equal = false;
                    }
                }
                else {
                    equal = false;
                }
            }
            if (!equal) {
                // A list that is not the same list leaves the service untouched and returns before
                // setPlaylist.
                if (!audioList.isSame(playlist)) {
                    return;
                }

                // find the track played by the service in the new list
                int index = audioList.getCurrentIndex();
                if (index == -1 || !AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        if (playlist.items != null) {
                            for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                if (currentItem.equals(playlist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        // The uri comparison ignores case and is tried only when equals found no
                        // match.
                        if (index == -1) {
                            String trackUri = currentItem.uri;
                            if (playlist.items != null && trackUri != null) {
                                for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                    if (trackUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An unmatched track leaves index at -1, which isValidIndex rejects, so the list
                // keeps its own current index.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            // copy the service-side state
            playlist.playerState = audioService.getState();
        }
        // Also reached when the service had no list at all, and the list is then handed over
        // without any track matching.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Shows a short {@link Toast} with the required text, reusing the previous one.
     */
    private void showToast(String text) {
        // One Toast is kept and only its text replaced, so quick messages update the visible toast
        // instead of queueing several. Null or empty text is ignored.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        Audioplayer_1601407749_6f7b3efae5.this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Default {@link SharedPreferences} used by this activity. */
    private SharedPreferences getPrefs() {
        // The shuffle and repeat settings share this file. It is separate from getPreferences,
        // which keeps the scroll row, player state and track per activity.
        return getSharedPreferences("com.ixlerel.dev739608.app942202.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode, first from the saved activity data, then from the list
     * or the player.
     * @return The repeat mode, otherwise defaults to "OFF".
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getStoredRepeatMode falls back to OFF when nothing is saved, so the list and service
        // fallbacks below apply only if the preferences object is null.
        Playlist.RepeatMode result = getStoredRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns the shuffle mode, first from the saved activity data, then from the list
     * or the player.
     * @return The shuffle mode, otherwise defaults to "SEQUENTIAL".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value falls back to SEQUENTIAL, so the list and service
        // branches apply only when the preferences object is null.
        Playlist.ShuffleMode result = getStoredShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Returns the activity-scale repeat mode.
     * @return The repeat mode of this activity.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Returns the activity-scale shuffle mode.
     * @return The shuffle mode of this activity.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Restores the saved list scroll position from the preferences.
     */
    private void restoreScroll() {
        // Reads the row saved by saveScroll, or 0 when none was saved. setupAdapter calls it every
        // time the list is replaced.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the current list index and player state in the preferences.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored, not a partly shown one, so restoring does not
            // land on a row cut off at the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView returns NO_POSITION when no row is fully visible. It is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and the current track index are stored only when a
                    // list exists. The row index is stored in every case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns "true" when the current list is the one played by the service. */
    private boolean isPlayingPlaylist() {
        // isSame decides, not reference equality, so a reloaded copy of the playing list still
        // counts as playing.
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Returns whether the write settings are permitted. */
    private boolean canWriteSettings() {
        boolean has = false;
        // Below Android 6.0 (API 23) there is no write-settings grant to check, so true is
        // returned and the flow goes straight to the storage step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            has = Settings.System.canWrite(this);
        }
        else {
            has = true;
        }
        return has;
    }

    /** Returns "true" when the phone has a radio for making calls. */
    private boolean hasPhoneRadio() {
        // Defaults to true when no TelephonyManager is available. Otherwise PHONE_TYPE_NONE means
        // no radio, and ringtone entries and actions are then refused.
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Returns "true" if the external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts here, so read-only storage is treated as unavailable for
        // setting sounds. CacheSyncTask accepts read-only storage too.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /** Returns "true" when the given cached file exists. */
    private boolean cachedFileExists(String fileName) {
        // The cache directory comes from the cache service, so the result is false while that
        // service is not connected, or when the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Handles the cache and playback groups of the context menu.
     * @param item The {@link MenuItem} that was clicked.
     * @param position Absolute list position.
     * @return "true" if the action is to be counted as a user event.
     */
    private boolean handlePlaylistActivityContextMenu(MenuItem item, final int position) {
        // Group ids pick the action: 16 pause, 17 stop, 18 restart from zero, 11 download then
        // play, 19 delete the cached file, 12 download only, 13 cancel a download, and 14 or 15
        // play the row. Only a started download-and-play and the play groups return true.
        switch (item.getGroupId()) {
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the service's current track in the
                    // playing list. For any other row they do nothing.
                    boolean playingCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                return false;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                return false;
            // Restart acts on the playing row by seeking to 0 and also resets its saved progress.
            // For another row, only the saved progress in the cache is reset, and only while the
            // cache service is connected.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingCurrent = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // Seeking to 0 and resetting the cache progress to 0 together make the row
                        // show no resume point.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return false;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only items that are downloadable and not live streams qualify. Others fall
                    // through to return false without a message.
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Separate request codes for the play and restore PendingIntents keep them
                        // from replacing each other. getService reuses an existing PendingIntent
                        // when the request code and intent match.
                        int id = RequestCodes.next();
                        String title = audioItem.title;

                        Intent audioIntent = new Intent(
                                "com.ixlerel.dev739608.app942202.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.TRACK_INDEX", position);
                        // Player type 0 is sent on this play request, as on the play button and in
                        // onStart.
                        audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.TITLE", title);
                        }

                        // this is how the service will restore its playlist
                        Intent listRestoreIntent = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.buildLoadIntent(this,
                                "Audioplayer_1601407749_6f7b3efae5_playlist.json");
                        PendingIntent listRestorePending = PendingIntent.getService(this, RequestCodes.next(), listRestoreIntent, 0);
                        audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.PLAYLIST_LOAD_INTENT", listRestorePending);

                        // Flags of 0 create or reuse the PendingIntent. It is handed to the cache
                        // service as the intent for autoplay, carrying the row index, the list id,
                        // the manager's action prefix and the restore intent.
                        PendingIntent playIntent = PendingIntent.getService(this, id, audioIntent, 0);
                        if (playIntent != null) {
                            // A connected cache service is called directly. Otherwise an intent
                            // carries the uri, the autoplay flag and the play PendingIntent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playIntent);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev739608.app942202.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            return true;
                        }
                        // message: could not start audio service
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            // Delete needs only an item, and works whether or not the cache service is connected
            // by falling back to a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev739608.app942202.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                return false;
            // Download-only mirrors download-then-play but sends AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev739608.app942202.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev739608.app942202.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                return false;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // cancel a queued or running download
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        // A cancel is sent to FileDownloader only for QUEUED or DOWNLOADING items.
                        // It carries the uri, the current time and the current cache file name.
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.State state = cacheService.cache.getItem(uri).state;
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.ixlerel.dev739608.app942202.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixlerel.dev739608.app942202.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixlerel.dev739608.app942202.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixlerel.dev739608.app942202.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return false;
            case 14:
            case 15:
                playTrackAt(position);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item ID is the position of the track in the list
        int itemId = item.getItemId();
        // The id carries the row index. An id of -1 means no row, and the item goes straight to
        // the superclass.
        if (itemId != -1) {

            int groupId = item.getGroupId();
            // Info stores the item and shows progress dialog 3. onPrepareDialog then starts the
            // metadata lookup for that item.
            if (groupId == 6) {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // The cache and playback groups are handled first. Only a true result counts as a user
            // event.
            if (handlePlaylistActivityContextMenu(item, itemId)) {
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            Intent audioIntent = null;
            switch (groupId) {
                case 1:
                    if (showRingtoneMenu) {
                        // Each set action needs two grants in order: write settings, checked here,
                        // and then storage, checked in setWithStoragePermission. The menu type 1,
                        // 2 or 3 is carried through both steps.
                        if (canWriteSettings()) {
                            setWithStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String title = getListeningText(audioItem);
                                // Falls back to naming the app when the listening text is empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppConfig.getAppName(this, themeId));
                                }
                                audioIntent = new Intent(Intent.ACTION_SEND);
                                audioIntent.setType("text/plain");
                                audioIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                // message: could not get selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // message: no playlist available
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (audioIntent != null) {
                            startActivity(audioIntent);
                        }
                    }
                    return true;
                // Groups 11 to 19 were already handled above. They are consumed here even when the
                // handler returned false.
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Play hands the activity's list to the service and starts it at the list's
                // current index, or 0 without a list. Without a service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The index sent is the list's current one, which prev, next and row taps may
                    // have moved while nothing was playing.
                    int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.TRACK_INDEX", trackId);
                    audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // When another list is playing, or none is, prev and next only move this list's
                // selection and redraw the rows, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                // Manual advance is passed to next, and the service decides how to move when it
                // handles the NEXT action.
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Inter-process communication with {@link AudioService}. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's local broadcasts for state, position, now-playing text and
            // errors, while TRACK_CHANGED needs no work.
            String action = intent.getAction();
            // Any broadcast is dropped unless this activity's list is the one the service plays,
            // so state from a different list never reaches these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev739608.app942202.broadcast.STATE_CHANGED".equals(action))    {
                String stateName = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev739608.app942202.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing counts as playing for the buttons, resets the time and its blink,
                    // and shows the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is cleared, unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi restarts the once-per-second progress loop, which
                        // stopped when playback paused or stopped.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused starts the blinking time display. Preparing, Stopped and Playing stop
                    // it through resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // restart blinker
                        if (blinker != null && !blinker.running) {
                            blinker.handler.postDelayed(blinker.task, blinker.interval);
                            blinker.running = true;
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so row views that depend on playback
                // state are refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev739608.app942202.broadcast.POSITION_CHANGED".equals(action)) {
                // The position broadcast updates the bar and text directly, without waiting for
                // the next tick of the progress loop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev739608.app942202.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeUtils.formatTime(position));
                }
            }
            else if ("com.ixlerel.dev739608.app942202.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A real text is replaced with empty
                // when the service is already stopped and something other than no_track is
                // showing.
                if (newText != null && newText.length() != 0) {
                    // clear the text when the player is stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            }
            else if ("com.ixlerel.dev739608.app942202.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev739608.app942202.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String text = intent.getStringExtra("com.ixlerel.dev739608.app942202.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /** Inter-process communication with {@link SetRingtoneService}. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev739608.app942202.SetRingtoneService.RINGTONE_SET".equals(action))    {
            }
            else if ("com.ixlerel.dev739608.app942202.SetRingtoneService.ERROR".equals(action))    {
            }
        }
    }

    /** Returns the name of the type of sound to set. */
    private String getSetTypeName(int type) {
        int textId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted. The menu's alarm type 3 must
                // be turned into TYPE_ALARM before reaching this method, or it throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(textId);
    }

    /**
     * Sets the track as ringtone, notification or alarm sound, unless the external storage
     * is not mounted, the track is a live stream or a ringtone is set on a device without
     * phone radio.
     */
    private void setRingtoneOrSound(int position, int type) {
        // The checks run in order: storage, list, valid index, live stream, phone radio. Each
        // failure shows a long toast and stops. The storage and live-stream messages name the
        // sound through getSetTypeName, so type must already be a RingtoneManager constant.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            // message: no playlist available
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the list gives null here and the could-not-get-item toast, for example
        // a stale stored position after the list changed.
        AudioItem audioItem = playlist.isValidIndex(position)
                ? playlist.getItem(position)
                : null;
        if (audioItem == null) {
            // message: could not get selected item
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be set as any sound type. Only RINGTONE is also refused on devices
        // without a phone radio.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSetTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
        else if (!hasPhoneRadio() &&
                type == RingtoneManager.TYPE_RINGTONE)  {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
        }
        else {
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type. Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
            Intent audioIntent = new Intent(this, SetRingtoneService.class);
            audioIntent.putExtra("com.ixlerel.dev739608.app942202.SetRingtoneService.AUDIO_ITEM", audioItem);
            audioIntent.putExtra("com.ixlerel.dev739608.app942202.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            audioIntent.putExtra("com.ixlerel.dev739608.app942202.SetRingtoneService.RINGTONE_TYPE", type);
            startService(audioIntent);
        }
    }

    /** Inter-process communication with {@link Audioplayer_1601407749_6f7b3efae5_PlaylistManager}. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before playlist is replaced, because it compares against
                // the old list. It is true when a service instance exists and has either no list
                // or the old one.
                boolean isPlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSame(playlist));
                // The modes are read before the new list is assigned and then forced onto it, so
                // the modes saved in the file are overridden by the stored preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is: sync with the service, rebuild the adapter, redraw the
                    // indicators, then save. The expand path below does not save, because its
                    // intent already asks the manager to save after expanding.
                    applyPlaylist(playlist);
                    setupAdapter();
                    updateIndicators();
                    savePlaylist();
                    // When the service had no list or the old one, it is given the new list
                    // outright, even if applyPlaylist declined it.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();

                    // restart blinker when the player is paused
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {

                        if (blinker != null && !blinker.running) {
                            blinker.handler.postDelayed(blinker.task, blinker.interval);
                            blinker.running = true;
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, it is rebuilt through an expand request, which
                // also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with a load, the playing check must run before playlist is reassigned.
                boolean isPlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    updateIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was available.
                stopRefreshProgress();
            }
            else if ("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs action, which ends the refresh spinner. An
                    // unknown status name makes valueOf throw.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when enabled, and removed
        // from the menu otherwise.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. Keeping refreshMenuItem lets
        // startRefreshProgress attach a spinner, and a deferred spinner request is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items are set from the current modes each time the menu opens, since
        // indicator taps may have changed the modes since the last opening.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Replies to selecting one of the options menu items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // callSuper stays true for unhandled ids and for the shuffle items, so those also reach
        // the superclass. The repeat items reach it only when no list exists, since they then do
        // nothing here.
        boolean callSuper = true;
        switch (item.getItemId()) {
            // This screen is the player itself, so going to the current track only shows a
            // message.
            case R.id.goto_current_track:
                // we are already on the same activity - simply show a message
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG)
                        .show();
                callSuper = false;
                break;
            case R.id.share:
                String title = "";
                // A prepared service builds the text from its now-playing text, adding the uri of
                // a remote current item. Otherwise the list's current item is described. An empty
                // result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem audioItem =  audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = getListeningText(audioItem);
                }
                // Covers the case with no prepared service and no current index, and a now-playing
                // text equal to no_track.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppConfig.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                callSuper = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                callSuper = false;
                break;
            // Shuffle items change the mode without a toast, since the checked radio item already
            // shows the choice.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            // The repeat items work only with a list present. Unlike shuffle, the menu action is
            // then consumed here.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    callSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    callSuper = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    callSuper = false;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt, so restoreScroll in
                // setupAdapter can return to it.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                callSuper = false;
                break;
            default:
                break;
        }
        return !callSuper || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same manager instance registers and unregisters all three receivers in onStart and
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1601407749_6f7b3efae5_activity_title);

        // insert player controls above the recycler view
        ViewStub playerContainer = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) lets the
        // inflated view keep whatever id its own layout gives it. If inflation returns null, the
        // stub is hidden.
        if (playerContainer != null) {
            playerContainer.setLayoutResource(R.layout.music_controls);
            playerContainer.setInflatedId(ViewStub.NO_ID);
            View playerView = playerContainer.inflate();
            if (playerView == null) {
                playerContainer.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields, and updatePlayPauseButtons uses the same fields, looking
        // them up only while null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setup list view
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved once and later used to name the app in share texts.
        if (themeId == -1) {
            themeId = AppConfig.getThemeId(this);
        }

        // Marks the track info dialog as showing or pending across recreation.
        boolean trackInfoPending;

        // Restores the track info texts, the pending lookup, the status title and the refresh menu
        // flags that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // A saved null is restored as null, which isDifferentHtml never matches against a real
            // uri.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // see if there was a track whose info we were in the process of requesting
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // A saved pending item means a lookup was cut off by recreation. It then counts as
                // if the info dialog were showing, which selects the 0 age limit below.
                trackInfoPending = true;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // get intent used for starting this activity
        Intent intentObj = getIntent();
        if (intentObj != null) {
            // AutoPlayTrack names a row to start once the service and the list are ready. -1 means
            // none.
            autoPlayTrack = intentObj.getIntExtra("AutoPlayTrack", -1);
            intentObj.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only a row from the intent can trigger autoplay here.
        pendingAutoPlay = false;

        // When the manager is already loading, no new load starts. The list arrives by broadcast,
        // and only the expand spinner is resumed.
        boolean active = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.isLoading(this);

        if (!active) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The file may be at most one day old: 24 × 60 × 60 × 1000 = 86,400,000 ms. When
                // track info is showing or pending, the limit passed is 0.
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylistFile(maxAge);
            }
            else {
                // build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name and the id match those used in expandPlaylist, so both paths produce
                // lists with the same identity fields.
                expander.name = "Audioplayer_1601407749_6f7b3efae5/playlist_0";
                expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.STARTED;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audioplayer_1601407749_6f7b3efae5_track_files);
                String[] titles = res.getStringArray(R.array.Audioplayer_1601407749_6f7b3efae5_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audioplayer_1601407749_6f7b3efae5_track_descriptions);
                String[] types = res.getStringArray(R.array.Audioplayer_1601407749_6f7b3efae5_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.STARTED;
                fill: {
                    // The four arrays are parallel, so item i takes element i of each. If any
                    // lengths differ, items stays null. For example, 3 files, 3 titles, 3
                    // descriptions and 2 types add no items.
                    if (files != null && titles != null && descriptions != null && types != null &&
                            files.length == titles.length &&
                            files.length == descriptions.length &&
                            files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0, n = files.length; i < n; ++i) {
                            // The labelled block lets a CANCELLED expander state skip stamping the
                            // time and marking the expander FINISHED.
                            if (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED) {
                                // work is stopped
                                break fill;
                            }
                            // valueOf throws for a type string that is not an AudioItem.Type
                            // constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = files[i];
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            expander.items.add(builder.build());
                        }
                    }
                    // Also reached when the arrays did not match, so the expander is stamped and
                    // finished with no items.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.FINISHED;
                }
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the stored preferences, as for lists that are loaded or
                // expanded.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name becomes the list id, the same as in expandPlaylist.
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept. On a fresh start they are worked out
            // again from whether the list is expandable.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expand resumes the spinner, or defers it until the menu exists.
            if (Audioplayer_1601407749_6f7b3efae5_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colors from the toolbar theme. onToolbarSwatchReady
        // later passes the title text color instead.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so that onCreate treats the info request as still open.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        // Written even when null, and restored as null.
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // get the current y scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The texts are saved whether or not the dialog is showing, so a restored dialog shows the
        // same content without a new lookup.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate and the options menu resume the refresh item and its spinner
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // save latest status text
        outState.putString("StatusText", statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is the track info dialog, built around an inflated layout kept in
            // trackInfoView for onPrepareDialog and for saving the scroll position. OK or cancel
            // clears showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(Audioplayer_1601407749_6f7b3efae5.this).
                        inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audioplayer_1601407749_6f7b3efae5.this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing the flag stops onSaveInstanceState from storing
                                        // a scroll offset for a closed dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog progressDialog = new ProgressDialog(Audioplayer_1601407749_6f7b3efae5.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task exists. It cancels the task, drops the
                        // pending item and removes the dialog, so the next info request builds it
                        // again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, artist, album, year, Shoutcast and description, shows its heading, divider
        // line and text only when its text is non-empty, and is hidden with GONE otherwise. The
        // title falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string rather than a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        // restore the previous scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known. It is applied only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
                return;
            }
        }
        else if (id == 3) {
            // Preparing the progress dialog starts the lookup for gettingTrackItem. Live streams,
            // assets and other items take different tasks, and each task's listener passes its
            // result to showTrackInfo.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                // For a live stream, a uri different from lastBad7Html fetches Shoutcast info. A
                // matching uri shows the dialog at once with empty info.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
                        metadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackItem = trackItem;
                MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(ShoutcastInfo info) {
                        showTrackInfo(trackItem, info);
                    }
                };
                // Assets are read through an AssetFileDescriptor opened from the app's assets.
                if (trackItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(fileListener);
                    task.item = trackItem;
                    metadataTask = task;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist.folder;
                        // For example, folder audio and uri a.mp3 give audio/a.mp3, while a null
                        // or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog shows with null info rather
                        // than staying on the progress dialog.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item, neither a live stream nor an asset, is read from its uri by
                // UrlMetadataTask.
                UrlMetadataTask task = new UrlMetadataTask(fileListener);
                task.item = trackItem;
                metadataTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next pass of the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the menu types that setWithStoragePermission passed to
            // requestPermissions. PERMISSION_GRANTED in the first slot runs the action for the
            // stored position. Alarm is passed on as TYPE_ALARM.
            case 1:
                // An empty grantResults array, which the system sends when the request is
                // interrupted, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including request codes handled by the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /** {@link AsyncTask} that syncs the download cache with the current playlist. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task holds the activity explicitly and reads its playlist and services from the
         * background thread.
         */
        Audioplayer_1601407749_6f7b3efae5 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Only this null check uses the local copy. The loops below read activity.playlist
            // again.
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;
            // Without a list or a connected cache service, nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Unlike isExternalStorageMounted, read-only storage counts as mounted here,
                // because only the cached files' existence is checked.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // With a service, each row is also compared with the service's current item,
                    // or AudioItem.empty() when another list plays, so the playing states can be
                    // corrected.
                    boolean playingList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem = playingList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel ends the scan early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String uri = trackItem.uri;
                        // Uris are normalized and compared ignoring case, so differently written
                        // forms of one address match.
                        boolean equalTrack = audioItem != null &&
                                trackItem.uri != null &&
                                audioItem.uri != null &&
                                AudioItem.normalizeUri(trackItem.uri)
                                        .equalsIgnoreCase(
                                                AudioItem.normalizeUri(audioItem.uri));

                        // Only rows the cache tracks get their file state and download state
                        // repaired.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem ci  = activity.audioCacheService.getItem(uri);
                            // A cached item whose file is gone, or whose storage is unmounted, is
                            // marked unavailable.
                            if (ci.cached) {
                                if (!(storageMounted && activity.cachedFileExists(ci.fileName))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    listChanged = true;
                                }
                            } else if (ci.state == CacheItem.State.DOWNLOADED) {
                                // A DOWNLOADED item not yet marked cached becomes available when
                                // its file exists, and is reset to NONE otherwise.
                                if (storageMounted && activity.cachedFileExists(ci.fileName)) {
                                    activity.audioCacheService.setAvailable(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.State cacheState = ci.state;
                            // Queued, downloadable, non-live items are requested again while
                            // online.
                            if (online && cacheState == CacheItem.State.QUEUED) {
                                if (trackItem.isDownloadable()
                                        && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(trackItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.State.PLAYING
                                    || cacheState == CacheItem.State.STREAMING)
                                    && (!playingList || !equalTrack)) {
                                // PLAYING or STREAMING marks left on rows that are not the
                                // service's current track become STOPPED.
                                activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                listChanged = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while it plays and PAUSED
                        // while paused. A stopped track keeps its mark.
                        if (playingList && equalTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(
                                        uri,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.State.STREAMING
                                                : CacheItem.State.PLAYING);
                                listChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file availability repair runs. Rows with a file
                    // present, or not in the DOWNLOADED state, are skipped by continue.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci  = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (storageMounted && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (ci.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean, which onPostExecute casts back.
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled by
            // onStop.
            if (!isCancelled() && listChanged
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Used for refreshing the cache status icons. */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sets the status text and shows it in the title view.
     * @param title The new title.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no view exists, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        // onStop and playTrackAt set titleView to null, which forces a fresh lookup here.
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Shows the total time of the track. */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Shows the current time of the track. */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Stops blinking of the current time and shows it. */
    private void resetTimeBlink() {
        // Does nothing until currentTimeView has been looked up by setCurrentTimeText. Once it
        // has, it stops the blinker and leaves the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the {@link RecyclerView} with the elements of the current
     * playlist and starts a pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its three listeners. Later calls only
        // give it the new list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioItemAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            if (adapter != null) {
                ((AudioItemAdapter) adapter).setPlaylist(playlist);
            }
        }
        // Every list change returns to the row saved by saveScroll.
        restoreScroll();

        // Autoplay needs both a list and a service. When the service is not yet bound, the pending
        // request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean playing;
            // Autoplay starts only when the service is stopped, or paused on a different list. A
            // list the service is playing, or has paused itself, is left alone.
            if (autoPlayTrack >= 0) {
                boolean lastPlaylist = playlist.isSame(audioService.getPlaylist());
                playing = audioService.isStopped()
                        || audioService.isPaused() && !lastPlaylist;
                if (playing) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean lastPlaylist = playlist.isSame(audioService.getPlaylist());
                playing = audioService.isStopped()
                        || audioService.isPaused() && !lastPlaylist;
                if (playing) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, pendingAutoPlay is not touched.
                return;
            }
            // Reached after either autoplay branch, whether or not playback started.
            pendingAutoPlay = false;
        }
    }

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1601407749_6f7b3efae5_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Applies the active and inactive colors to the player controls. */
    private void applyThemeColor(int themeColorFromMaterial) {
        // -1 means derive the colors from the theme. The active color is the contrast color of the
        // toolbar style's primary color, and it is left unchanged when the theme has no toolbar
        // style.
        if (themeColorFromMaterial == -1) {
            int styleResId = DisplayUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                themeColorFromMaterial = DisplayUtils.getContrastColor(DisplayUtils.getPrimaryColor(this, styleResId));
                activeColor = themeColorFromMaterial;
            }
        }
        else {
            activeColor = themeColorFromMaterial;
        }

        // The inactive color starts equal to the active one and is derived from the toolbar's
        // primary color together with the active color when a toolbar style exists.
        inactiveColor = activeColor;
        int toolbarStyleResId = DisplayUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            inactiveColor = DisplayUtils.getInactiveColor(DisplayUtils.getPrimaryColor(this, toolbarStyleResId), activeColor);
        }

        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start inactive. updateShuffleIndicator and updateRepeatIndicator switch
        // them to active for modes that are on.
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A color of -1 leaves the controls' background unchanged. The title text color is then
        // passed to applyThemeColor, and a -1 there makes it derive from the theme.
        if (color != -1) {
            // background for the player controls
            themeColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }

        // Runs even when the swatch color is -1, so the control colors are always reapplied.
        applyThemeColor(titleTextColor);
    }

    /** Starts expanding the playlist, which is saved to its file afterwards. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1601407749_6f7b3efae5_PlaylistManager.class);
        // An empty expander with this list's name, modes and id is built and handed over through
        // setLoadedPlaylist, because the intent carries only resource ids and the file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audioplayer_1601407749_6f7b3efae5/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // This replaces any list set earlier by savePlaylist.
        Audioplayer_1601407749_6f7b3efae5_PlaylistManager.setLoadedPlaylist(expander.build());
        // The manager receives the four track array resource ids, the same arrays onCreate reads
        // for lists that are not expandable.
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1601407749_6f7b3efae5_track_files);
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1601407749_6f7b3efae5_track_titles);
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1601407749_6f7b3efae5_track_descriptions);
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1601407749_6f7b3efae5_track_types);
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.FILENAME",
                "Audioplayer_1601407749_6f7b3efae5_playlist.json");
        // The manager is asked to save after expanding, so PLAYLIST_EXPANDED handling skips
        // savePlaylist.
        intent.putExtra("com.ixlerel.dev739608.app942202.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /** Starts playing the selected track. */
    private void playTrackAt(int trackIndex) {

        // The index is set on the activity's list first, so the service receives a list that
        // already points at the track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter item only confirms that the row exists. When it returns null, or there is no
        // service, nothing is sent.
        AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        // retryCount and autoresume are reset as in the other paths that hand the service a list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // titleView is reset so the next setTrackTitle looks it up again.
            titleView = null;
            // While not bound, the PLAY intent is also used to bind, and bindingPending keeps
            // onStart from binding again before onServiceConnected. When bound, the controls
            // refresh at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(audioIntent,
                        localServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!serviceBound && !bindingPending) {
            // The START action with player type 0 binds, creating the service when needed through
            // BIND_AUTO_CREATE.
            bindingPending = true;
            Intent audioIntent = new Intent(
                    "com.ixlerel.dev739608.app942202.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev739608.app942202.extra.PLAYER_TYPE", 0);
            bindService(audioIntent,
                    localServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not already, and cacheServiceConnection starts
        // the sync task on connect.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so registrations stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app942202.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app942202.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app942202.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app942202.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev739608.app942202.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev739608.app942202.Audioplayer_1601407749_6f7b3efae5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // Shows the idle controls until the service connects. A full refresh follows in
        // onServiceConnected.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable list, the manager's stored status decides the next step:
        // EXPANDED triggers a new expand, and SAVED reloads the file when it is under one day old
        // (86,400,000 ms).
        if (playlistIsExpandable) {
            AdHelper.refresh();

            // Other statuses leave the current list as it is.
            PlaylistStatus result = Audioplayer_1601407749_6f7b3efae5_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreScroll has a row even when the process is later ended.
        saveScroll();

        // Reset on every pause.
        activityRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list unless the manager already reports SAVED.
        if (playlistIsExpandable
                && Audioplayer_1601407749_6f7b3efae5_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }

        // Cancelling sets the task's isCancelled flag, which its scan loop and onPostExecute
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services are unbound and the binding flags reset, so onStart binds again.
        // audioService itself stays set until onDestroy.
        if (serviceBound) {
            unbindService(localServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // The cache connection is unbound only while bound, and onServiceDisconnected is not
        // relied on to clear the flag.
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped, and the helper methods look them up again because they check for
        // null.
        titleView = null;
        seekBar = null;

        // Clears both the spinner and the deferred flag.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running metadata lookup is cancelled, so its listener does not post dialog changes
        // after the activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;

        // Cleared only here, after which every check on audioService sees null.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention for a configuration change. onPause resets the flag.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** {@link ImageButton} used to play currently selected track of the playlist. */
    private ImageButton playButton;

    /** {@link ImageButton} used to pause the playback. */
    private ImageButton pauseButton;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettings. On return, a granted permission
            // continues with the storage step for the stored action, and a refusal drops it.
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set, since cancelling the explanation dialog
                    // clears them.
                    if (pendingType != -1 && pendingPosition != -1) {
                        setWithStoragePermission(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        // Every request code, including 50, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Toggles between play and pause buttons, dependent on the passed parameter and on
     * whether the current playlist is playing or not.
     * @param play When true, the pause button is shown if the current playlist is playing.
     */
    private void updatePlayPauseButtons(boolean play) {
        // The requested state is shown only while this list is the one playing. For example, true
        // while another list plays becomes false, so play is shown and pause hidden.
        play = play  && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}

/*
 * Runs an audio playlist screen. It builds or loads a playlist, plays it through a bound
 * AudioService, manages downloads through a bound AudioCacheService, and keeps the controls, seek
 * bar and list rows in step with broadcasts. onCreate either builds a fixed playlist from resource
 * arrays or, when those arrays are expandable, asks Audio621267_PlaylistManager for a saved copy;
 * the loaded or expanded list comes back through PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * live updates arrive only between those two calls. Playback requests go out as startService
 * intents carrying a track index, and state comes back through AudioServiceReceiver and a
 * one-second polling runnable.
 */
package com.lanrimex.lagurockbaratoffline;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is the click listener for every control button and is also the PlaylistAdapter's
 * item and context-menu listener. Every tap on a button or row therefore lands in onClick,
 * onItemSelected or populateContextMenu here, and any new control must be routed through those
 * methods.
 */
public class Audio621267
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker is shared by every instance of this activity and is consulted only by
     * isParentReachable. Keeping it static means it outlives a single activity instance across
     * recreation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * These fields hold the contents of the track info dialog (id 2). onSaveInstanceState writes
     * them to the bundle and onCreate reads them back, so the dialog can be refilled after a
     * rotation. loadTrackInfo always sets artist, album and year to empty strings, which hides
     * those sections in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means the brand label has not been resolved yet. onCreate fills it from Branding, and the
     * share paths use it to name the brand when no track text is available.
     */
    int labelRes = -1;
    /**
     * True while the track info dialog is open. loadTrackInfo sets it, and the dialog's OK and
     * cancel listeners clear it. onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The row whose information is being fetched for the progress dialog (id 3). When it is
     * non-null in a restored bundle, the fetch was still running at recreation, so onCreate treats
     * the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and loadTrackInfo clears it once a result arrives.
     */
    TrackInfoTask loadingTask;
    /**
     * hasNewHtml compares a live stream's location against this value. When they are equal, the
     * network fetch is skipped and the dialog opens with an empty result. The field is volatile so
     * a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These two fields remember which sound action (1 ringtone, 2 notification, 3 alarm) and which
     * row are waiting on a permission; -1 means nothing is pending. Every path through the
     * permission dialogs and result callbacks resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingListIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it survives an onStop unbind. It
     * is null until the first bind completes, which is why every use is null-checked.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The activity's own playlist. onServiceConnected replaces it with the service's instance when
     * the two are the same list, and PlaylistManagerReceiver replaces it when the manager delivers
     * a loaded or expanded list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    private AudioCacheListener pendingLoader;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the current
     * toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Both colors keep their initial value until applyThemeColors resolves a toolbar theme.
     * primaryColor tints the main controls and the active shuffle or repeat indicator; accentColor
     * tints an inactive indicator.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true only once the connection callback runs. serviceBindRequested
     * records that bindService was already called, so onStart does not bind twice and onStop knows
     * an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from bindService's return value in onStart, then set again in onServiceConnected. It is
     * cleared on disconnect and by the unbind in onStop.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each flag gates one context-menu entry. Each is checked both when the menu is built and
     * again when the selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blinker tick, so the current time text alternates between visible and
     * invisible while the player is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity. Posts made
     * through it therefore run on that thread's looper, which is the UI thread, and so may touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop. Its loop checks isCancelled for each row, so a cancel ends
     * the scan early.
     */
    private CacheUpdateTask cacheTask;
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * True when the track arrays need expansion by the playlist manager. In that case the playlist
     * is loaded, saved and refreshed through the manager's service instead of being built locally,
     * and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
     * onServiceConnected or updatePlaylistView, whichever first has both a playlist and a service,
     * and reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification. It asks for track 0 to
     * start once both the playlist and the service are available.
     */
    private boolean startPlaylistOnConnect;
    private boolean retainingInstance;
    /**
     * Held only when the refresh item stays in the menu. startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * replays it, and the bundle carries it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean refreshNeeded;

    /**
     * Connects the activity to AudioService. On connect it adopts or hands over the playlist,
     * starts any pending auto-play, and repaints controls and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Repaints the seek bar, times and title straight away. At this point
            // isCurrentPlaylistPlaying still compares the activity's own list with the service's
            // list.
            refreshPlaybackState();

            // AudioServiceReceiver starts blinking only on a Paused broadcast. A pause that
            // happened before binding is therefore picked up here, so a paused track of this
            // playlist blinks as soon as the screen reconnects.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service holds a non-empty list that isSameAs this one, the activity adopts
            // the service's instance so both share the current index and state. When the service
            // list is null or empty, the service is given this list instead. A different non-empty
            // service list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;

                        // A zero start position and a cleared resume flag make the next play
                        // request start the track from its beginning.
                        audioService.startPosition = 0;
                        audioService.setResumeFlag(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFlag(false);
                }

                // An explicit auto-play index takes precedence over starting at track 0. Both
                // flags are cleared so updatePlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaylistOnConnect = false;
                }
                else if (startPlaylistOnConnect) {
                    playTrack(0);
                    startPlaylistOnConnect = false;
                }
            }

            // Repaints the indicators from the saved modes now that the service is known. The
            // preference value wins over both the playlist and the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service. On connect it switches the service to the shared cache file,
     * then hands the per-activity cache file name to startMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");

            cacheService.startMergeAndDelete("Audio621267_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader belongs to the lost connection and is dropped with it.
            pendingLoader = null;
        }
    };

    private SeekBar seekBar;
    /**
     * Each tick flips the current time view's visibility. stopBlinking stops the ticks and leaves
     * the view visible, so the text never stays hidden after a pause ends.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. It stops rescheduling itself
     * as soon as isPlaying is false, so refreshPlaybackState restarts it, either directly or
     * through a Playing broadcast. A position of -1 means the service has no position yet; the
     * label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the names from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the content layout; its IDs are looked up throughout this class.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: the controls stub is inflated and buttons wired first, then the list is
     * set up, saved state is restored, the launch intent is read, and only then does it choose
     * where the playlist comes from. The services are not bound until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio621267_activity_title);

        ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout. onToolbarSwatchReady
            // can then find the controls bar by R.id.music_controls.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // This local value is true when the info dialog was open or a fetch was pending. It keeps
        // a saved pendingItem from forcing the field itself to true.
        boolean showingTrackInfo;
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // adapter refreshes skip a full relayout.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.labelRes == -1) {
            this.labelRes = Branding.getLabelRes(this);
        }

        if (savedInstanceState != null) {
            // Get any saved instance state other than playlist state
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            // The stored location is read back under the same LastBad7Html key that
            // onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means the progress dialog was fetching information. It counts as an
            // open info dialog for the reload decision below.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text before any service binds keeps the last known status on
            // screen instead of a blank.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // When the extra is missing, -1 leaves auto-play off.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // A fresh launch from the launcher gives true. A rotation (non-null bundle) or a tap from
        // the notification gives false, so playback is not restarted in those cases.
        this.startPlaylistOnConnect = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built from the resource arrays. When the manager is busy, its broadcast
        // will deliver the list later, so only the flags are set and the refresh spinner shown.
        if (!Audio621267_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621267_track_types, R.array.Audio621267_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Loads with a 24 hour limit. While a track
                // info dialog was open or being fetched when the activity was recreated, 0 is
                // passed instead.
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // The fixed list uses the same name and ID as the shell that expandPlaylist
                // builds, so both paths give playlists with the same identity fields.
                // updatePlaylistView then binds it to the list and may start auto-play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio621267/playlist_1";
                builder = builder.addTracks(this, R.array.Audio621267_track_files, R.array.Audio621267_track_titles, R.array.Audio621267_track_descriptions, R.array.Audio621267_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.updatePlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes these flags. A recreation keeps the values restored
            // from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621267_track_types, R.array.Audio621267_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio621267_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the contentAdLayout container.
        AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));

        // The string "window" is the window service name. The rotation read here is recorded once
        // per creation.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the primary color from the toolbar theme instead of
        // using a saved one.
        this.applyThemeColors(-1);
    }

    /**
     * A savedColor of -1 takes the toolbar theme's control color as primary; any other value is
     * used as primary directly. The accent starts equal to primary and is replaced by the theme's
     * secondary color when the theme resolves. Playback buttons, title and times get primary; the
     * shuffle and repeat indicators get accent, and updateShuffleIndicator and
     * updateRepeatIndicator later retint them by mode.
     */
    private void applyThemeColors(int savedColor) {
        if (savedColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            this.primaryColor = savedColor;
        }

        this.accentColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int savedColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsView = this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(savedColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent can be reached for this activity under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Always returns "audio_event". Callers here invoke it without using the value.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a repeated onStart does not bind again while a bind is still
        // pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // player type extra travel with the bind intent.
            Intent startIntent = new Intent("com.sampledev.lagurockbaratoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // bindService returns whether binding started. That result marks the cache as bound
            // before the connection callback arrives, so a second onStart does not bind again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent
        // inside this process. The null checks and onStop's reset keep each one registered at most
        // once.
        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.sampledev.lagurockbaratoffline.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.sampledev.lagurockbaratoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.sampledev.lagurockbaratoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Uses whatever service reference is held. On the first start it is still null, so the
        // controls show the idle state until onServiceConnected repaints them.
        this.refreshPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio621267_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio621267_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds even when only a bind request is outstanding, since the connection is already
        // registered with the system at that point.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views makes the next refreshPlaybackState look them up again, and
        // a null title view forces the title to be rewritten from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (this.loadingTask != null) {
            this.loadingTask.cancel(true);
            this.loadingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager an empty playlist shell carrying this activity's name, ID and modes, then
     * sends EXPAND with the four track array resource IDs and the save file name.
     * SAVE_AFTER_EXPANDING asks for the result to be written to that file. A PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621267_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio621267/playlist_1";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist origPlaylist = builder.build();

        Audio621267_PlaylistManager.setCurrentPlaylist(origPlaylist);

        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621267_track_files);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621267_track_titles);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621267_track_descriptions);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621267_track_types);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", "Audio621267_playlist.json");
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. After that it handles a pending auto-play or start-of-list request
     * once both a playlist and a service exist.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621267));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            // Example: auto-play track 2 with the service stopped plays track 2. With the service
            // playing anything, or paused on this same playlist, the request is dropped and
            // current playback continues. It is played only when the service is stopped or paused
            // on a different list.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (!this.audioService.isStopped() && (!this.audioService.isPaused() || samePlaylist)) {
                    this.autoPlayTrack = -1;
                }
                else {
                    this.playTrack(this.autoPlayTrack);
                    this.autoPlayTrack = -1;
                }
            }
            else {
                // Without a start request it returns early, leaving the flag for a later call.
                if (!this.startPlaylistOnConnect) {
                    return;
                }

                // Because && binds tighter than ||, this reads as: stopped, or paused on another
                // list. Only then does playback start from track 0.
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.startPlaylistOnConnect = false;
        }

    }

    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is moved even when no service is bound, so the row selection still
     * changes. The play intent is sent only when the adapter has the item and a service reference
     * exists. If the connection is down, the same intent is also used to rebind. Clearing the
     * title view makes the next refresh show the new track's text.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);

            this.audioService.startPosition = 0;
            this.audioService.setResumeFlag(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.sampledev.lagurockbaratoffline.extra.TRACK_INDEX", position);
            this.startService(intent);

            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackState();
            }
        }

    }

    /**
     * A shared preference file that holds only the repeat and shuffle modes. It is separate from
     * getPreferences, which stores the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.sampledev.lagurockbaratoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it with a
     * synchronous commit. A toast is shown only when msg is non-empty, so menu selections, which
     * pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Turning shuffle on reorders the activity's list. The service's list is reshuffled only when
     * hasSameOrder reports that its order differs from the activity's, so a list that already
     * matches is left as is. Turning shuffle off only changes the flag and does not restore an
     * order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!serviceList.hasSameOrder(this.playlist)) {
                        serviceList.shuffle();
                    }
                }
                else {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * The saved preference wins, and it defaults to OFF when unset. The playlist, service and OFF
     * fallbacks therefore apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the saved preference, defaulting to SEQUENTIAL, decides
     * unless no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored under listIndex in the activity's private preferences, or to row 0
     * when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     * When a playlist exists, it also stores its player state name and current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem menuItem;
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                }

                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position and state before expanding, so the replaced list can be
                // restored to the same row.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // While the service is active, the message is built from its now-playing text plus the
            // current item's location when that item is a URL. Otherwise it describes the
            // playlist's current row through buildShareText. Example: now playing "Song A" with a
            // URL location gives the listening_to text for "Song A", a space, then the location.
            // An empty result falls back to the brand name.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentText = this.audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, currentText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.location;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    message = this.buildShareText(currentItem);
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, Branding.getBrandName(this, this.labelRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks identity only, through isSameAs; it does not check whether the service is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int listIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem item = this.playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int listIndex = menuItem.getItemId();
        // -1 marks an item not created by populateContextMenu.
        if (listIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        else {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                // Each sound entry checks the system write-settings permission first, then
                // storage. requestStoragePermission performs the action at once when storage
                // access is already granted.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, listIndex);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, listIndex);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, listIndex);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                // Shares text for the chosen row, falling back to the brand name when the row
                // gives no text. A missing playlist or item shows an error toast instead.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(listIndex);
                            if (item != null) {
                                String text = this.buildShareText(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, Branding.getBrandName(this, this.labelRes));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // showDialog(3) shows the progress dialog, and onPrepareDialog starts the fetch
                // for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Applies only to remote, non-live tracks. It builds a PendingIntent asking
                // AudioService to play this row, carrying the playlist ID, the manager prefix, the
                // title and a second PendingIntent that reloads the saved playlist. It then queues
                // a download with that intent as the autoplay action. Each PendingIntent gets its
                // own request code from RequestCodes.next(), so it is not merged with an earlier
                // one built from an equal intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(listIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = this.playlist;
                            String title = track.title;
                            Intent launchIntent = new Intent("com.sampledev.lagurockbaratoffline.audio.action.PLAY", null, this, AudioService.class);
                            launchIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.TRACK_INDEX", listIndex);
                            launchIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                launchIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYLIST_ID", p.id);
                            }

                            launchIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio621267_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                launchIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio621267_PlaylistManager.createLoadIntent(this, "Audio621267_playlist.json");
                            launchIntent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is queued directly;
                                // otherwise an equivalent ACTION_DOWNLOAD intent starts the
                                // service.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(track.location, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, track.location);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads a remote, non-live track without autoplay, either through the bound
                // service or through an ACTION_DOWNLOAD intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(listIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.location);
                            }
                            else {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, track.location);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.location);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(listIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(listIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pauses only when this row is the current track of the service's list; other rows
                // are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeFlag(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeFlag(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the service's current row, it seeks to 0 and resets the stored position. For
                // any other row, it resets only the stored position and only when the cache is
                // bound. The list is refreshed only when something was changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rowsChanged;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumeFlag(false);
                            this.audioService.seekTo(0);
                            rowsChanged = true;
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getLocation(listIndex), 0);
                            }
                        }
                        else {
                            rowsChanged = false;
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getLocation(listIndex), 0);
                                rowsChanged = true;
                            }
                        }

                        if (rowsChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, either directly or through an ACTION_DELETE
                // intent when the cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(listIndex);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.location);
                            }
                            else {
                                Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, item.location);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
    }

    /**
     * Records the action and row first, so the rationale dialog and onRequestPermissionsResult
     * know what to finish. If storage access is granted, the action runs at once. If a rationale
     * is due, a confirm dialog comes first. Otherwise the system is asked directly with the action
     * type as the request code, which the result switch matches as 1, 2 or 3.
     */
    private void requestStoragePermission(final int type, final int listIndex) {
        this.permissionRequestCode = type;
        this.pendingListIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            String message;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonIndex) {
                        // Only the positive button continues to the system permission
                        // request. The negative button and any other index drop the pending
                        // request.
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio621267.this.permissionRequestCode = -1;
                                Audio621267.this.pendingListIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio621267.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio621267.this.permissionRequestCode);
                                break;
                            default:
                                Audio621267.this.permissionRequestCode = -1;
                                Audio621267.this.pendingListIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio621267.this.permissionRequestCode = -1;
                        Audio621267.this.pendingListIndex = -1;
                    }
                };
                this.showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Menu action 3, the alarm, is passed on as RingtoneManager.TYPE_ALARM. getRingtoneTypeName
            // accepts only the three sound types and throws for anything else.
            switch (type) {
                case 1:
                    this.setSoundFromItem(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromItem(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromItem(listIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingListIndex = -1;
        }

    }

    /**
     * One listener serves both buttons, and the button index tells them apart. Back or an outside
     * tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty if the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromItem(this.pendingListIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingListIndex = -1;
    }

    /**
     * Records the action and row, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int listIndex) {
        this.permissionRequestCode = type;
        this.pendingListIndex = listIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonIndex) {
                switch (buttonIndex) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio621267.this.permissionRequestCode = -1;
                        Audio621267.this.pendingListIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio621267.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio621267.this.permissionRequestCode = -1;
                        Audio621267.this.pendingListIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio621267.this.permissionRequestCode = -1;
                Audio621267.this.pendingListIndex = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime write-settings permission, so it always reports
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * info fields and shows dialog 2. A null result, or the object DownloadResult.empty() returns,
     * leaves only the item title and no status block. Example: item "Radio X" with song title
     * "Song" gives "Radio X", two line breaks, then "Song". The status block lists online state,
     * current and unique listeners, peak, maximum and bitrate, one per line.
     */
    void loadTrackInfo(AudioItem item, DownloadResult result) {
        this.loadingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio621267.this.removeDialog(3);
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio621267.this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            Audio621267.this.trackInfoTitle = item.title;
                        }

                        Audio621267.this.trackInfoShoutcast = Audio621267.this.getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio621267.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator + Audio621267.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + separator + Audio621267.this.getString(R.string.metadata_max_listeners, result.maxListeners) + separator + Audio621267.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio621267.this.trackInfoTitle = item.title;
                        Audio621267.this.trackInfoShoutcast = "";
                    }

                    Audio621267.this.trackInfoArtist = "";
                    Audio621267.this.trackInfoAlbum = "";
                    Audio621267.this.trackInfoYear = "";
                    Audio621267.this.trackInfoDescription = item.description;
                    Audio621267.this.trackInfoScrollY = 0;
                    Audio621267.this.showingTrackInfo = true;
                    Audio621267.this.showDialog(2);
                }
            });
        }

    }

    /**
     * False for a null location or one equal to lastBadHtml, so that location is not fetched
     * again.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio621267.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio621267.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio621267.this.loadingTask != null) {
                            Audio621267.this.loadingTask.cancel(true);
                            Audio621267.this.loadingTask = null;
                            Audio621267.this.pendingItem = null;
                            Audio621267.this.removeDialog(3);
                        }

                    }
                });
                return progressDlg;
            default:
                return super.onCreateDialog(dialogId);
        }
    }


    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        View heading;
        TextView valueText;
        if (dialogId == 2) {
            // The view is filled only while the flag is set; otherwise it keeps its earlier
            // contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album and year follow one pattern: heading, line and text are shown
                // together when the value is non-empty and hidden together with GONE otherwise, so
                // an empty section takes no space.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                valueText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // restore the saved scroll offset once the layout is done
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio621267.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are fetched through Downloader unless their location matches
                // lastBadHtml, in which case loadTrackInfo runs at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.location)) {
                        this.pendingItem = item;
                        final Audio621267$16 statusCallback = new Audio621267$16(this, item);
                        Downloader downloader = new Downloader(statusCallback);
                        this.loadingTask = downloader;
                        downloader.execute(new String[]{item.location});
                    }
                    else {
                        this.loadTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final Audio621267$17 infoCallback = new Audio621267$17(this, item);
                    // Assets are read through a file descriptor from the asset manager; any other
                    // location is passed as a string to StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.loadingTask = assetTask;
                        try {
                            String fileName = item.location;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "music" and location "a.mp3" opens "music/a.mp3". A
                            // playlist still loading after a recreation has no folder yet.
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }

                            // openFd throws when the asset cannot be opened as a file descriptor,
                            // for example when it is missing. The catch clears the fetch state and
                            // posts a runnable for the item on the UI thread.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.loadingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio621267$18(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                        this.loadingTask = streamTask;
                        streamTask.execute(new String[]{item.location});
                    }
                }
            }
            else if (this.handler != null) {
                // With no pending item, nothing is fetched and a runnable is posted to the UI
                // thread instead.
                this.handler.post(new Audio621267$19(this));
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingListIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.pendingListIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingListIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio. There it returns false, which
        // hides the ringtone entry and leads setSoundFromItem to show
        // unable_to_set_ringtone_on_wifi.
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as phone-capable.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid and
     * not a live stream, and, for ringtones only, that telephony is present. It then sends the
     * item, the playlist folder and the sound type to SetRingtoneService. Each failed check shows
     * its own toast.
     */
    private void setSoundFromItem(int listIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(listIndex)) {
                    item = this.playlist.getItem(listIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String unableTo = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, unableTo, Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.sampledev.lagurockbaratoffline.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.sampledev.lagurockbaratoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.sampledev.lagurockbaratoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String unableTo = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, unableTo, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Java jumps straight to the matching label, so the TYPE_ALARM case placed after default is
     * still reached and returns the alarm string.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                type = this.getString(R.string.alarm_sound);
        }

        return type;
    }

    /**
     * Compares against the "mounted" storage state string, the value Environment reports when
     * external storage is usable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Adds non-empty artist, album and year in parentheses, separated by commas, after the title.
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". A URL item
     * then gets a space and its location appended. With an empty title the location alone is used,
     * and the text is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.location;
                }

                message = title;
            }
            else {
                String location = item.location;
                if (location != null && location.length() > 0) {
                    message = item.location;
                }
            }
        }

        // An empty result lets the callers share the brand name instead.
        return message.length() > 0 ? this.getString(R.string.listening_to, message) : "";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this playlist on every play tap, so playing from this
                    // screen replaces whatever list the service held.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.sampledev.lagurockbaratoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else {
                if (id == R.id.stop) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                } else if (id == R.id.prev) {
                    if (this.isCurrentPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isCurrentPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    /**
     * With the menu item available, it expands the action view at once. Otherwise it remembers the
     * request in startProgressWhenReady, which onCreateOptionsMenu replays and the bundle
     * persists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }

    }

    private void stopRefreshAnimation() {
        // Collapses the action view when present and always clears the pending request, so a later
        // menu build does not start the spinner again.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh, since onStop clears it. When the service holds this playlist,
     * it enables the bar, sets max to the duration, shows position and total, starts polling while
     * playing and attaches the seek listener. Otherwise it resets everything to the idle state,
     * stops blinking and refreshes the rows.
     */
    private void refreshPlaybackState() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isActive()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view is uncached, no status exists, or
                    // the status is the no_track text. A title set by a broadcast is therefore
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 means none is known yet, so the total shows 0:00.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh. Only user drags seek, and only
                // while the service still holds this playlist, but the time label follows any user
                // drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio621267.this.audioService != null) {
                            if (Audio621267.this.isCurrentPlaylistPlaying()) {
                                Audio621267.this.audioService.seekTo(progress);
                            }

                            Audio621267.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends LOAD with the save file name and maximum age. PLAYLIST_LOADED delivers the list, and
     * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.LOAD", null, this, Audio621267_PlaylistManager.class);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", "Audio621267_playlist.json");
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Publishes the current list through the manager's setCurrentPlaylist before sending SAVE with
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.action.SAVE", null, this, Audio621267_PlaylistManager.class);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME", "Audio621267_playlist.json");
        Audio621267_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the service, carrying over the service's current track and state
    private void updatePlaylistFromService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list equals the activity's, only the player state is copied. If
                // it is not the same playlist as the new one, it returns without handing anything
                // over. Otherwise the service's index is kept when it still points at the
                // service's current item, and is searched again otherwise. Example: the current
                // item sits at index 6 of the new list; lookup by item, then by location, finds 6.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfLocation(currentItem.location);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only when isPlaying is true and
     * the service holds this playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaying = false;
        if (isPlaying && this.isCurrentPlaylistPlaying()) {
            isCurrentPlaying = true;
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary. SEQUENTIAL and any other mode reset
     * the icon and tint it accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primary. OFF and any other mode use the plain icon tinted accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers may pass null to mean no toast.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Looks up the view lazily and caches it; a layout without the view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTrackTitle(String title) {
        // The text is recorded in statusText even when the view is missing, so it is still saved
        // and compared later.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void stopBlinking() {
        // Does nothing until both the blinker and the time view exist. Afterwards the time text is
        // always left visible.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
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

    /**
     * The activity title reported for analytics is the same string resource onCreate uses for the
     * toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio621267_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the new list with the
     * saved modes, sync it with the service and redraw. NOT_LOADED falls back to expanding. ERROR
     * stops the spinner only for expansion failures. SAVED is ignored.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistUpdated;
            if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's list is replaced, because it compares against the
                // old list. The new list goes to the service only when the service had no list or
                // the old one.
                playlistUpdated = false;
                if (Audio621267.this.audioService != null) {
                    Playlist currentPlaylist = Audio621267.this.audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(Audio621267.this.playlist)) {
                        playlistUpdated = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio621267.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio621267.this.getShuffleMode();
                Playlist newPlaylist = Audio621267_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio621267.this.playlist = newPlaylist;
                    Audio621267.this.playlist.repeatMode = repeatMode;
                    Audio621267.this.playlist.shuffleMode = shuffleMode;
                    Audio621267.this.updatePlaylistFromService(Audio621267.this.playlist);
                    Audio621267.this.updatePlaylistView();
                    Audio621267.this.updateShuffleIndicator(Audio621267.this.getShuffleMode());
                    Audio621267.this.updateRepeatIndicator(Audio621267.this.getRepeatMode());
                    // Only the LOADED path saves again, rewriting the file with the saved modes
                    // just applied.
                    Audio621267.this.savePlaylist();
                    if (playlistUpdated) {
                        Audio621267.this.audioService.setPlaylist(Audio621267.this.playlist);
                        Audio621267.this.audioService.startPosition = 0;
                    }

                    Audio621267.this.refreshPlaybackState();
                    // A paused track of the new list starts blinking at once, since no state
                    // broadcast will follow.
                    if (Audio621267.this.audioService != null && Audio621267.this.isCurrentPlaylistPlaying() && Audio621267.this.audioService.getState() == AudioService.State.Paused) {
                        if (Audio621267.this.blinker != null) {
                            Audio621267.this.blinker.start();
                        }
                    }
                }
            } else if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio621267.this.expandPlaylist();
            } else if ("com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistUpdated = false;
                if (Audio621267.this.audioService != null) {
                    Playlist currentPlaylist = Audio621267.this.audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(Audio621267.this.playlist)) {
                        playlistUpdated = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio621267.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio621267.this.getShuffleMode();
                Playlist newPlaylist = Audio621267_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio621267.this.playlist = newPlaylist;
                    Audio621267.this.playlist.repeatMode = repeatMode;
                    Audio621267.this.playlist.shuffleMode = shuffleMode;
                    Audio621267.this.updatePlaylistFromService(Audio621267.this.playlist);
                    Audio621267.this.updatePlaylistView();
                    Audio621267.this.updateShuffleIndicator(Audio621267.this.getShuffleMode());
                    Audio621267.this.updateRepeatIndicator(Audio621267.this.getRepeatMode());
                    if (playlistUpdated) {
                        Audio621267.this.audioService.setPlaylist(Audio621267.this.playlist);
                        Audio621267.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no list was delivered.
                Audio621267.this.stopRefreshAnimation();
            } else if (!"com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.exampledev.lagurockbaratoffline.Audio621267.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch(enumStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio621267.this.stopRefreshAnimation();
                    }
                }
            }

        }
    }

    /**
     * In the background it reconciles each row's cache entry with the file on disk and with the
     * service's current item. It returns true when any entry changed; onPostExecute then refreshes
     * the rows on the UI thread unless the task was cancelled.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio621267 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean didChange = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = NetworkUtils.isStorageReady();
                boolean queueingEnabled = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Rows of a list the service is not playing are compared against an empty
                    // item, so none of them counts as playing.
                    AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = this.activity.playlist.size();
                    int listIndex = 0;

                    while(listIndex < listSize && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(listIndex);
                        if (item != null) {
                            String url = item.location;
                            boolean isPlaying = item.matches(currentItem);
                            CacheItem cachedItem;
                            CacheItem.CacheState cacheState;
                            boolean fileExists;
                            File cachedFile;
                            if (this.activity.cacheService.hasCacheEntry(url)) {
                                cachedItem = this.activity.cacheService.getCacheItem(url);
                                // A row flagged as cached whose file is missing loses its flag.
                                // When storage is not ready, fileExists stays false, so every
                                // cached flag is cleared.
                                if (cachedItem.isCached) {
                                    fileExists = false;
                                    if (cachingEnabled && this.activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        cachedFile = new File(this.activity.cacheService.getCachedFilePath(cachedItem.fileName));
                                        if (cachedFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        this.activity.cacheService.setCacheFlag(url, false);
                                        didChange = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (cachingEnabled && this.activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        cachedFile = new File(this.activity.cacheService.getCachedFilePath(cachedItem.fileName));
                                        if (cachedFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }

                                    didChange = true;
                                }

                                cacheState = cachedItem.state;
                                // Queued remote, non-live rows are sent to download again when
                                // downloads are allowed.
                                if (queueingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.location);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isPlaying)) {
                                    this.activity.cacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (isCurrentList && isPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    didChange = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }

                        ++listIndex;
                    }
                } else {
                    int listSize = this.activity.playlist.size();

                    for(int index = 0; index < listSize && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.location;
                            if (this.activity.cacheService.hasCacheEntry(url)) {
                                CacheItem cachedItem = this.activity.cacheService.getCacheItem(url);
                                if (cachedItem.isCached) {
                                    boolean fileExists = false;
                                    if (cachingEnabled && this.activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        File cachedFile = new File(this.activity.cacheService.getCachedFilePath(cachedItem.fileName));
                                        if (cachedFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        this.activity.cacheService.setCacheFlag(url, false);
                                        didChange = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingEnabled && this.activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        File cachedFile = new File(this.activity.cacheService.getCachedFilePath(cachedItem.fileName));
                                        if (cachedFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }

                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return didChange;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean from doInBackground, so a cancelled or unchanged scan causes
            // no redraw.
            if (!this.isCancelled() && (Boolean) result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
     * controls by state and then refreshes the rows. POSITION_CHANGED moves the seek bar.
     * NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title. TRACK_CHANGED passes without action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio621267.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.sampledev.lagurockbaratoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.sampledev.lagurockbaratoffline.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a State name.
                AudioService.State extState = AudioService.State.valueOf(state);
                switch (extState) {
                    // Preparing shows the pause button and resets the position to 0:00 before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            Audio621267.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio621267.this.updatePlayPauseButtons(true);
                        Audio621267.this.stopBlinking();
                        if (Audio621267.this.seekBar != null) {
                            Audio621267.this.seekBar.setProgress(0);
                        }

                        Audio621267.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio621267.this.refreshPlaybackState();
                        Audio621267.this.updatePlayPauseButtons(true);
                        Audio621267.this.stopBlinking();
                        break;
                    case Paused:
                        Audio621267.this.updatePlayPauseButtons(false);
                        if (Audio621267.this.blinker != null) {
                            Audio621267.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        if (Audio621267.this.seekBar == null) {
                            // onStop clears the seek bar field, so it is looked up again before it
                            // is reset.
                            Audio621267.this.seekBar = (SeekBar)Audio621267.this.findViewById(R.id.seekbar);
                        }

                        if (Audio621267.this.seekBar != null) {
                            Audio621267.this.seekBar.setProgress(0);
                        }

                        Audio621267.this.setCurrentTimeText("0:00");
                        Audio621267.this.updatePlayPauseButtons(false);
                        Audio621267.this.stopBlinking();
                        // A stopped player clears a shown title, but leaves the no_track text as
                        // it is.
                        if (Audio621267.this.statusText != null && !Audio621267.this.statusText.equals(Audio621267.this.getString(R.string.no_track))) {
                            Audio621267.this.setTrackTitle("");
                        }
                }

                RecyclerView.Adapter adapter = Audio621267.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sampledev.lagurockbaratoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio621267.this.seekBar != null) {
                    int position = intent.getIntExtra("com.sampledev.lagurockbaratoffline.extra.SEEK_POSITION", 0);
                    Audio621267.this.seekBar.setProgress(position);
                    Audio621267.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else {
                String text;
                if ("com.sampledev.lagurockbaratoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.sampledev.lagurockbaratoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text arriving while the player is
                    // stopped and a title is shown clears the title instead.
                    if (text == null || text.length() == 0) {
                        text = Audio621267.this.getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && Audio621267.this.statusText != null && !Audio621267.this.statusText.equals(Audio621267.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Audio621267.this.setTrackTitle(text);
                } else if (!"com.sampledev.lagurockbaratoffline.broadcast.TRACK_CHANGED".equals(action) && "com.sampledev.lagurockbaratoffline.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.sampledev.lagurockbaratoffline.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Audio621267.this.setTrackTitle(text);
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sampledev.lagurockbaratoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sampledev.lagurockbaratoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}

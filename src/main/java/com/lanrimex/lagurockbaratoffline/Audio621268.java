/*
 * Shows an audio playlist screen whose tracks come either straight from resource arrays or from a
 * playlist file that a separate playlist manager service loads or expands, and controls playback
 * through a bound AudioService. onStart binds the audio and cache services and registers local
 * broadcast receivers for player state, ringtone results and playlist manager events; onStop saves
 * the playlist, unbinds the services and unregisters the receivers, so service and receiver
 * references are set up only between those two calls. The playlist field is the state most methods
 * share: it can be swapped for the service's own instance or replaced by a loaded or expanded
 * list, and it carries the shuffle and repeat modes that are also kept in shared preferences.
 * Context menu actions fetch track info into dialogs through background tasks, share text, manage
 * cached downloads, or set a track as a sound after a write-settings step and a storage permission
 * step.
 */
package com.lanrimex.lagurockbaratoffline;

import android.Manifest;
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

public class Audio621268 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color received by onToolbarSwatchReady; it is stored only when the swatch is not
     * -1, and otherwise keeps its earlier value, which starts as 0.
     */
    private int swatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track info dialog fields, filled by setTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate so the dialog shows the same text after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Background task fetching info for pendingItem; it is cancelled in onDestroy and when the
     * progress dialog is cancelled, and showTrackInfo sets it back to null once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Location of a live stream whose info is not fetched again: when an item's location equals
     * it, isNewBadHtml returns false and the dialog shows empty stream info at once. volatile
     * makes a write from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for dialog 3; it is saved as "GettingTrackInfo", and a
     * non-null value after recreation marks the track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the info dialog, saved only while the dialog shows and applied again after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Set by showTrackInfo and cleared by the info dialog's OK button or cancel; onPrepareDialog
     * fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", shown again in onCreate, and compared with the no_track string to decide
     * whether a new title may replace it.
     */
    private String statusText;
    int labelRes = -1;
    private Playlist playlist;
    /**
     * Row position and request code of a sound-setting request that waits on a permission dialog
     * or the system settings screen; -1 in either means nothing is pending, and each path that
     * ends or drops the request sets both back to -1.
     */
    private int pendingListIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Track to play once a service is available, read from the "AutoPlayTrack" intent extra; -1
     * means none. onServiceConnected or showPlaylist, whichever plays it first, sets it back to
     * -1, so it plays once.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls and the active shuffle and repeat indicators; the initial value
     * survives only when applyThemeColors gets -1 and finds no toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors; it equals primaryColor when no toolbar theme is set.
     */
    private int secondaryColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is set in onServiceConnected, bindPending as soon as bindService is called.
     * Checking both in onStart keeps a second bind from starting before the first connects, and
     * onStop unbinds when either is set, since a requested binding must be released even if it
     * never connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True when the playlist is filled by the playlist manager instead of being built from
     * resources; it decides whether the playlist file is loaded in onCreate, saved in onStop and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; track 0 then plays
     * once, in onServiceConnected or showPlaylist, whichever first finds both a playlist and a
     * service.
     */
    private boolean initialPlayPending;
    private boolean retainingInstance;
    /**
     * Switches for the context and options menu entries; each entry is added and handled only
     * while its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved as "NeedRefreshAction" across recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Blinker state: the next tick shows the current time when true and hides it when false, then
     * flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * task callbacks run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache service reference and bound flag; onStart sets cacheBound from bindService's return
     * value, so it can be true before onServiceConnected has set audioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheBinder;
    /**
     * Cache reconciliation task; onStop cancels it so it stops using the cache service once the
     * binding is released.
     */
    private CacheStateTask cacheTask;
    /**
     * The binding is set up again after every onStop. If the service already holds a non-empty
     * playlist that isSameAs this one, the service's object replaces the local one, so the list
     * shows the service's current index and state. If the service holds nothing, it is given this
     * activity's playlist. A non-empty playlist from another screen is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, and get() can yield null, which is
            // why each step below checks audioService again.
            Audio621268.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio621268.this.serviceBound = true;
            // The controls are refreshed with the service as found, before the playlist checks
            // below.
            Audio621268.this.refreshPlayerState();
            // A service already paused on this screen's playlist starts the blinking time display
            // again, as a Paused broadcast would.
            if (Audio621268.this.audioService != null &&
                    Audio621268.this.isCurrentPlaylistActive() &&
                    Audio621268.this.audioService.getState() == AudioService.State.Paused &&
                    Audio621268.this.blinker != null) {
                Audio621268.this.blinker.start();
            }
            if (Audio621268.this.playlist != null && Audio621268.this.audioService != null) {
                Playlist servicePlaylist = Audio621268.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio621268.this.playlist.isSameAs(servicePlaylist)) {
                        Audio621268.this.playlist = servicePlaylist;
                        // The service's start position and resume flag are reset wherever this
                        // screen adopts or hands over a playlist, as in playTrack and the else
                        // branch below.
                        Audio621268.this.audioService.startPosition = 0;
                        Audio621268.this.audioService.setResumeFlag(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) Audio621268.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter must point at the same object as the playlist field, or
                            // the rows would not show the index and state changes the service
                            // makes.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it adopts this screen's
                    // list; a non-empty playlist from another screen never reaches this branch.
                    Audio621268.this.audioService.setPlaylist(Audio621268.this.playlist);
                    Audio621268.this.audioService.startPosition = 0;
                    Audio621268.this.audioService.setResumeFlag(false);
                }
                // An AutoPlayTrack extra wins over the initial play: with AutoPlayTrack 3 the
                // fourth track plays and both flags are cleared, so track 0 does not play
                // afterwards. While the playlist is still loading neither runs here, and
                // showPlaylist plays later.
                if (Audio621268.this.autoPlayTrack >= 0) {
                    Audio621268.this.playTrack(Audio621268.this.autoPlayTrack);
                    Audio621268.this.autoPlayTrack = -1;
                    Audio621268.this.initialPlayPending = false;
                } else if (Audio621268.this.initialPlayPending) {
                    Audio621268.this.playTrack(0);
                    Audio621268.this.initialPlayPending = false;
                }
            }
            // Shuffle and repeat modes can now come from the service when neither preferences nor
            // playlist supply them, so the icons are redrawn last.
            Audio621268.this.updateShuffleIcon(Audio621268.this.getShuffleMode());
            Audio621268.this.updateRepeatIcon(Audio621268.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value, and the next onStart
            // binds again.
            Audio621268.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is switched to the shared cache file "audio_cache.dat" before
            // startMergeAndDelete is given this screen's own cache file name.
            Audio621268.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio621268.this.cacheBound = true;
            Audio621268.this.audioCacheService.switchCache("audio_cache.dat");
            Audio621268.this.audioCacheService.startMergeAndDelete("Audio621268_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBinder is cleared with the flag so neither refers to the lost connection.
            Audio621268.this.cacheBound = false;
            Audio621268.this.cacheBinder = null;
        }
    };
    /**
     * Each run toggles the current-time view: with blinkVisible false the view is hidden and the
     * flag becomes true, so the next run shows it again. The blinker starts while playback is
     * paused and stopBlinking stops it, leaving the view visible.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Moves the seek bar and current-time text once a second while the service plays. It posts
     * itself again only while isPlaying is true, so a pause or stop ends the loop and
     * refreshPlayerState starts it again; onStop nulls seekBar, so the first run after onStop
     * returns early.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio621268.this.audioService == null || Audio621268.this.seekBar == null) {
                return;
            }
            int currentPlaybackPosition = Audio621268.this.audioService.getCurrentPosition();
            // A position of -1 means none is known; the text then reads 0:00.
            if (currentPlaybackPosition != -1) {
                Audio621268.this.seekBar.setProgress(currentPlaybackPosition);
                Audio621268.this.setCurrentTimeText(TimeFormatter.format(currentPlaybackPosition));
            } else {
                Audio621268.this.seekBar.setProgress(currentPlaybackPosition);
                Audio621268.this.setCurrentTimeText("0:00");
            }
            if (Audio621268.this.audioService.isPlaying()) {
                Audio621268.this.seekBar.postDelayed(Audio621268.this.progressUpdater, 1000L);
            }
        }
    };
    /**
     * Asks the shared parentChecker whether this screen's parent is reachable, passing the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621268_activity_title);
    }
    @Override
    protected void onUserLeaveHint() {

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
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int savedColor) {
        // A swatch of -1 leaves the controls' background unchanged. savedColor is passed through, where -1
        // again means the toolbar theme is used.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(savedColor);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Builds the controls and list, restores dialog and title state from the bundle, reads launch
     * extras, and starts the playlist either from resources or through the playlist manager.
     * Services are bound in onStart, not here, so anything that needs audioService waits for
     * onServiceConnected or showPlaylist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621268_activity_title);
        // The controls come from a ViewStub; NO_ID as the inflated id keeps the id declared in the
        // inflated layout, and the stub is hidden if inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up lazily here and in updatePlayButtons, so whichever runs first
        // caches them.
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
        // The layout must contain the recycler view: it is used below without a null check, and
        // refreshPlayerState and the receivers read its adapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet resolved. It is resolved once per instance and later passed to
        // Branding.getBrandName for the share fallback.
        if (labelRes == -1) {
            labelRes = Branding.getLabelRes(this);
        }
        boolean restoringTrackInfo;
        // A saved state restores the info dialog fields. restoringTrackInfo becomes true when the
        // dialog was showing or a fetch was pending, and then keeps the 24-hour age limit from
        // applying to the cached playlist.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // setTrackTitleText also writes the text back into statusText; refreshPlayerState may
            // replace it later.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        // Without an intent there is no auto-play track and the launch does not count as coming
        // from the notification.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // On a fresh launcher start the bundle is null and fromNotification is false, so
        // initialPlayPending is true; after rotation, or when opened from the notification, it is
        // false and nothing starts by itself.
        initialPlayPending = bundle == null && !fromNotification;
        // With the playlist manager idle, this screen picks the source itself; otherwise a load or
        // expansion is already running and its result will reach playlistReceiver.
        if (!Audio621268_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621268_track_types,
                    R.array.Audio621268_track_files);
            // An expandable playlist is loaded from the manager's saved file, and the refresh menu
            // item is kept so the playlist can be expanded again.
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a normal start the cached playlist file may be up to 24 hours
                // old. When a track-info dialog is being restored, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here from the four track resource arrays and
                // shown at once. expandPlaylist uses the same name, update mode and id, so both
                // paths give the playlist the same identity fields.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio621268/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio621268_track_files,
                        R.array.Audio621268_track_titles,
                        R.array.Audio621268_track_descriptions,
                        R.array.Audio621268_track_types);
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                showPlaylist();
            }
        } else {
            // After recreation playlistExpandable and refreshNeeded were restored from the bundle,
            // so they are computed only on a fresh start.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621268_track_types,
                        R.array.Audio621268_track_files);
            }
            // A running expansion shows the refresh animation; if the menu is not built yet,
            // progressPending holds the request.
            if (Audio621268_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from color, or from the toolbar theme's control color when color is -1,
     * derives secondaryColor from it, and tints play, pause, previous, next, the title and both
     * times with primary and the shuffle and repeat indicators with secondary. When the toolbar
     * theme attribute resolves to 0, a -1 leaves primaryColor as it was and secondaryColor equals
     * primaryColor. updateShuffleIcon and updateRepeatIcon retint the indicators when their modes
     * change.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor
            );
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Returns "audio_event", built by lowercasing the activity type name and appending "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a repeated onStart with no onStop between registers nothing twice. refreshPlayerState runs
     * last; audioService may still be null then, so the controls show the idle state until
     * onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.sampledev.lagurockbaratoffline.audio.action.START", null,
                    this, AudioService.class);
            // The same player type 0 is passed in every intent that hands the service a
            // playlist.
            intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the system accepted the binding, so cacheBound is
            // already true here and onStop unbinds even if the service never connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver while this screen's playlist is active.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.lagurockbaratoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sampledev.lagurockbaratoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Results of SetRingtoneService arrive through this receiver.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.lagurockbaratoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sampledev.lagurockbaratoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerState();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and releases both bindings and all three receivers registered in onStart.
     * Nulling trackTitleView and seekBar makes later code look the views up again and ends the
     * progress loop, and the refresh animation is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621268_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * The info fetch is cancelled and its item dropped, so a late result finds no pending item;
     * audioService is cleared since onStop already released the binding.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list's scroll position and the playlist's state are stored each time the screen pauses,
     * and restoreListPosition reads the position when the list is shown again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * On return from another screen, for an expandable playlist the ad is refreshed and the
     * manager's last status picks the next step: EXPANDED expands again, SAVED reloads the file
     * with the 24-hour age limit, and any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status;
            status = Audio621268_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }
    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live dialog only while
     * it shows; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. An empty
     * template with this screen's name, update mode, modes and id is set as the manager's current
     * playlist before the service starts, and SAVE_AFTER_EXPANDING makes the manager write the
     * result to "Audio621268_playlist.json". The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621268_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio621268/playlist_2";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio621268_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621268_track_files);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621268_track_titles);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621268_track_descriptions);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621268_track_types);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME",
                "Audio621268_playlist.json");
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping its
     * list afterwards, then restores the saved scroll position. With a service bound, a pending
     * auto-play or initial play runs only when the service is stopped, or paused on another
     * playlist; a service that plays, or is paused on this list, is left alone. For example, after
     * a launch with AutoPlayTrack 2 while the service is paused on another screen's list, track 2
     * starts; with no service yet both flags stay set for onServiceConnected.
     */
    private void showPlaylist() {
        RecyclerView.Adapter adapter;
        if (recyclerView == null) {
            return;
        }
        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, Audio621268.this,
                    Audio621268.this, playlist,
                    R.layout.audio_list_row_audio621268));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (initialPlayPending) {
                boolean samePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            initialPlayPending = false;
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index first, then hands the whole playlist to the service and sends
     * its play action with the index, so the service starts at the tapped row. If the adapter has
     * no item at index or no service is connected, only the local index moves. When the binding is
     * not established, the same intent is used to bind, and the refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeFlag(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sampledev.lagurockbaratoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // With the title view nulled, refreshPlayerState treats the title as unset and shows
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * Preferences file shared by the repeat and shuffle settings; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.exampledev.lagurockbaratoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode wherever it is kept: the service, the local playlist, the icon and the
     * "REPEAT_MODE" preference. commit writes synchronously, so getRepeatMode sees the value at
     * once; a null or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's. The service's list is
     * shuffled only when its order differs from the local one, so when both are the same object,
     * as after onServiceConnected adopts the service playlist, it is not shuffled twice.
     * SEQUENTIAL only sets the mode; the icon and the "PLAYLIST_MODE" preference follow.
     */
    private void applyShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Because loadRepeatMode falls back to OFF when nothing is stored, the playlist, service and
     * OFF fallbacks below are reached only when getAppPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle: the stored value, SEQUENTIAL when none is stored, and the later
     * fallbacks only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Only applyRepeatMode writes "REPEAT_MODE", using RepeatMode.name(); valueOf throws
     * IllegalArgumentException for any other stored string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAppPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The same rule holds for "PLAYLIST_MODE": only ShuffleMode.name() values can be read back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAppPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's player state and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Counts as cellular when the TelephonyManager is missing or reports any phone type other than
     * PHONE_TYPE_NONE; the ringtone menu entry and the ringtone setting both depend on it.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Below API 23 there is no runtime check, so writing settings is taken as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Both the OK and Cancel buttons go to clickListener, which tells them apart by its which
     * argument; dismissing the dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * This is the common gate for the receivers, the play/pause buttons and seeking. It is true
     * only when the service's playlist isSameAs this screen's.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause: pause when isPlaying is true and this screen's playlist
     * is the service's, play otherwise, so playback of another screen's list shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SHUFFLE only retints the current drawable with primaryColor; SEQUENTIAL and any other value
     * reset the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton button =
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only by tint, while ONE_TRACK
     * switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
                findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * One Toast is created and reused, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Each of these setters finds its view on first use and caches it; nothing happens when the
     * layout lacks the view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * statusText is updated even when the view is missing, so the text reaches onSaveInstanceState
     * and later comparisons.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * The blinker may have left the current time hidden, so the view is made visible after
     * stopping.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True only for a non-null location different from lastBadHtml; a null location gives false
     * like a repeated one, so its live stream gets empty info.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * With the menu built, the refresh item's action view expands at once; before that,
     * progressPending records the request and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. While this screen's
     * playlist is the service's, the bar is enabled and set to duration and position, and the
     * progress loop starts if playing; otherwise the controls reset to 0:00 with the no_track
     * title, blinking stops and the list redraws. It needs recyclerView from onCreate, since the
     * idle path reads its adapter.
     */
    private void refreshPlayerState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or the text is the no_track placeholder, so a title set from a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and is shown as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist is active; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio621268.this.audioService != null) {
                            if (Audio621268.this.isCurrentPlaylistActive()) {
                                Audio621268.this.audioService.seekTo(progress);
                            }
                            Audio621268.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAge is in milliseconds, for example DateUtils.DAY_IN_MILLIS for 24 hours.
     */
    private void loadPlaylistFile(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which makes
        // playlistReceiver expand the playlist instead, or ERROR.
        Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.action.LOAD", null,
                this, Audio621268_PlaylistManager.class);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME",
                "Audio621268_playlist.json");
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the service starts,
     * so the save writes this instance.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.action.SAVE", null,
                this, Audio621268_PlaylistManager.class);
        intent.putExtra("com.exampledev.lagurockbaratoffline.PlaylistManager.extra.FILENAME",
                "Audio621268_playlist.json");
        Audio621268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks that the
     * cache service's path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * When stream info is present, the title gets a blank line and the current song after the
     * track title. For example, "Radio" with song "X" becomes "Radio", an empty line, then "X".
     * The stream summary has five lines: status, current and unique listeners, peak, maximum and
     * bitrate. A serverStatus of 0 counts as offline.
     */
    private void setTrackInfo(AudioItem item, DownloadResult info) {
        // Only a result that is not the DownloadResult.empty() reference is read as stream data.
        if (info != null && info != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(getString(info.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Receives a fetch result. The task and item fields are cleared at once, and the dialog work
     * is posted to the handler so it runs on the UI thread: progress dialog 3 is removed, the
     * fields are filled, the scroll resets to the top and info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio621268.this.removeDialog(3);
                    Audio621268.this.setTrackInfo(item, info);
                    Audio621268.this.trackInfoScrollY = 0;
                    Audio621268.this.showingTrackInfo = true;
                    Audio621268.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Builds the two managed dialogs: 2 is the info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 is an indeterminate
     * progress dialog. Both ways of closing the info dialog clear showingTrackInfo, and cancelling
     * the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio621268.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio621268.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio621268.this.infoTask != null) {
                            Audio621268.this.infoTask.cancel(true);
                            Audio621268.this.infoTask = null;
                            Audio621268.this.pendingItem = null;
                            Audio621268.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the title and shows each section, artist, album, year, stream info and
     * description, with its heading and line only when its text is non-empty. For dialog 3 it
     * starts the fetch for pendingItem; managed dialogs are prepared again when restored after
     * recreation, so a pendingItem from the saved state restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio621268.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description branch returns after scheduling the scroll restore.
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams download their stream data with Downloader unless their location
                // equals lastBadHtml, in which case the dialog shows empty stream info at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.location)) {
                        pendingItem = item;
                        Downloader shoutcastTask = new Downloader(new Audio621268$16(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.location});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                // Asset tracks are read through a file descriptor opened from the app's assets;
                // all other tracks go to StreamInfoTask with their location.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio621268$17(this, item));
                    infoTask = assetTask;
                    try {
                        String uri = item.location;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3", and a null
                        // or empty folder uses the uri alone. A playlist still loading after a
                        // recreation has no folder yet.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared before
                        // posting, so nothing waits on a task that never started.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio621268$18(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(new Audio621268$17(this, item));
                infoTask = urlTask;
                urlTask.execute(new String[]{item.location});
                return;
            }
            // No item is pending, so a runnable is posted instead of starting a fetch.
            if (handler != null) {
                handler.post(new Audio621268$19(this));
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while this screen's playlist is the
     * service's, so playback of another screen's list leaves this one unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.sampledev.lagurockbaratoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.sampledev.lagurockbaratoffline.extra.STATE");
                // valueOf throws for a missing or unknown state name. Playing refreshes everything
                // and stops blinking, Paused shows play and starts blinking, Stopped resets bar
                // and time and blanks the title unless it shows no_track, and Preparing shows the
                // new title and the pause button.
                switch (AudioService.State.valueOf(stateName)) {
                    case Playing:
                        refreshPlayerState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sampledev.lagurockbaratoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.sampledev.lagurockbaratoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.sampledev.lagurockbaratoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra(
                        "com.sampledev.lagurockbaratoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; text received while the service is stopped blanks
                // the title unless it already shows no_track, matching the Stopped case.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitleText(trackText);
                return;
            }
            // Track changes cause no update here.
            if ("com.sampledev.lagurockbaratoffline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.sampledev.lagurockbaratoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.sampledev.lagurockbaratoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist item with the files on disk, and
     * marks the item the service is on as streaming, playing or paused. The activity field must be
     * set before execute, since the background work reads the activity's fields directly.
     * doInBackground returns whether any entry changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheStateTask extends AsyncTask<Object, Integer, Object> {
        Audio621268 activity;
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean stateChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage readiness and download permission are read once for the whole pass.
                boolean storageReady = NetworkUtils.isStorageReady();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistActive =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another screen's playlist nothing here is now playing, so the empty item
                    // stands in as the comparison target.
                    AudioItem nowPlaying =
                            playlistActive ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.location;
                            boolean isNowPlaying = audioItem.matches(nowPlaying);
                            if (activity.audioCacheService.hasCacheEntry(audioUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioUrl);
                                // A cached flag is cleared when storage is not ready or its file
                                // is gone; a DOWNLOADED entry becomes cached when its file exists
                                // and falls back to NONE otherwise. Each such change sets
                                // stateChanged.
                                if (cacheItem.isCached) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(audioUrl, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only for remote, non-live items
                                // while downloads are allowed; a PLAYING or STREAMING state left
                                // on any item other than the one now playing becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.location);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isNowPlaying)) {
                                    activity.audioCacheService.setCacheState(audioUrl, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // The now-playing item takes STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other service state the
                            // item is skipped unchanged.
                            if (playlistActive && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheState(audioUrl, CacheItem.CacheState.PAUSED);
                                }
                                stateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only cached flags and DOWNLOADED entries are reconciled;
                    // entries already in order are skipped by continue and leave stateChanged as
                    // it was.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.location;
                            if (activity.audioCacheService.hasCacheEntry(audioUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.isCached) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            }
            return stateChanged;
        }
        @Override
        protected final void onPostExecute(Object stateChanged) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) stateChanged;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sampledev.lagurockbaratoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sampledev.lagurockbaratoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Group ids select the action and item ids carry the track position. Groups 1 to 4 and 6 are
     * added in populateContextMenu, and all of them are dispatched in onContextItemSelected.
     */
    private static final int MENU_PRIMARY_GROUP = 6;
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    /**
     * Groups 11 to 19 select download, cancel, playback, reset and delete actions in
     * onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_START_GROUP = 14;
    private static final int MENU_RESUME_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESET_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;

    /**
     * Fills a row's context menu, using the row position as each entry's item id, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, a missing item
     * drops the track info entry, and the ringtone entry appears only on cellular devices.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_PRIMARY_GROUP, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isCellularDevice()) {
            menu.add(MENU_RINGTONE_GROUP, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_NOTIFICATION_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_ALARM_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE_GROUP, position, 0,
                    R.string.audio_context_menu_share);
        }
    }
    /**
     * True only when external storage is mounted read-write, which setSoundFromItem requires.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE; getSoundLabel maps each to its
     * label text.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;


    /**
     * Any other type throws IllegalArgumentException.
     */
    private String getSoundLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    /**
     * Checks, in order, that storage is mounted, a playlist exists, the row holds an item, the
     * item is not a live stream, and for ringtones that the device is cellular; each failure shows
     * a long toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type, and its result comes back to SetRingtoneReceiver.
     */
    private void setSoundFromItem(int position, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream,
                    getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isCellularDevice() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.sampledev.lagurockbaratoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.sampledev.lagurockbaratoffline.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.sampledev.lagurockbaratoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    /**
     * Each sound type has its own code, used both as the runtime permission request code and as
     * the pendingRequestCode tag; the settings screen round trip uses 50 instead.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;


    /**
     * First step on a device that does not yet let this app write system settings. The request is
     * remembered and a rationale shown; OK opens the system screen for this package with request
     * code 50, and any other button or cancelling drops the request.
     */
    private void setSoundWithWritePermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingListIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingListIndex = -1;
            }
        };
        showPermissionRationale(message, clickListener, cancelListener);
    }
    /**
     * Back from the settings screen: if writing is now allowed and a request is remembered, it
     * moves on to the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingListIndex != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingListIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingListIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission finishes the remembered request for its type. The pending
     * values are cleared afterwards for every request code, including those passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingListIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingListIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingListIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingListIndex = -1;
    }

    /**
     * Second step: with storage permission already granted the sound is set at once; otherwise the
     * system request is made, after a rationale when the platform asks for one. For example, a
     * notification request with permission granted calls setSoundFromItem with type 2 and then
     * clears both pending values.
     */
    private void setSoundWithStoragePermission(int requestCode, int listIndex) {
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds requestCode here, so the
                                        // result reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio621268.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingListIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingListIndex = -1;
                                }
                            };
                showPermissionRationale(message,
                        clickListener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            requestCode
                    );

            }
        } else {
                switch (requestCode) {
                    case SET_RINGTONE_PERMISSION_REQUEST:
                        setSoundFromItem(pendingListIndex, RINGTONE_TYPE_RINGTONE);
                        break;
                    case SET_NOTIFICATION_PERMISSION_REQUEST:
                        setSoundFromItem(pendingListIndex, RINGTONE_TYPE_NOTIFICATION);
                        break;
                    case SET_ALARM_PERMISSION_REQUEST:
                        setSoundFromItem(pendingListIndex, RINGTONE_TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingRequestCode = -1;
                pendingListIndex = -1;
        }
    }
    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, takes the stored repeat and shuffle modes, is merged with the service's state and
     * shown, and the service receives it when it held no playlist or the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the playlist field is replaced, because it compares the
                // service's playlist with the playlist this screen showed until now. Moving it
                // below the assignment of playlist would compare against the newly loaded list
                // instead. The service is then updated only if it held no playlist or already held
                // this one.
                boolean updateAudioService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        updateAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The loaded playlist is read from the manager's current playlist; null leaves
                // everything as it was.
                Playlist loadedPlaylist = Audio621268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist is written back to the file right away.
                    savePlaylistFile();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    // As in onServiceConnected, blinking resumes when the service is paused on
                    // this list.
                    if (audioService != null &&
                            isCurrentPlaylistActive() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // The file could not be loaded, so the playlist is built by expansion instead.
            if ("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a loaded playlist, except that no save follows, since expansion was
            // started with SAVE_AFTER_EXPANDING, and the refresh animation stops.
            if ("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        updateAudioService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio621268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergePlaylist(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // The status extra names a PlaylistStatus and valueOf throws for other strings. Only
            // an expansion error stops the animation; loading and saving errors change nothing
            // here.
            if ("com.exampledev.lagurockbaratoffline.Audio621268.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.exampledev.lagurockbaratoffline.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * When enabled, the share item is always shown as an action; otherwise it is removed. The
     * refresh item is kept only while refreshNeeded, and an animation requested earlier through
     * progressPending starts once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
            if (shareActionEnabled) {
                MenuItem menuItem = menu.findItem(R.id.share);
                if (menuItem != null) {
                    menuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            } else {
                menu.removeItem(R.id.share);
            }
            if (refreshNeeded) {
                refreshItem = menu.findItem(R.id.refresh);
                if (progressPending) {
                    startRefreshAnimation();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the submenu entries matching the current modes: any shuffle mode other than
     * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
            MenuItem menuItem;
            SubMenu subMenu;
            menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
                }
            }
            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode =
                            getRepeatMode();
                    MenuItem subMenuItem;
                    int resId;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            resId = R.id.repeat_mode_all;
                            break;
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                        case OFF:
                        default:
                            resId = R.id.repeat_mode_off;
                            break;
                    }
                    subMenuItem = subMenu.findItem(resId);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
                }
            }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Refresh saves the list position and expands the playlist again. The shuffle entries leave
     * handled false, so the item also reaches the base class; repeat entries act only with a
     * playlist, and stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.refresh:
                    saveListPosition();
                    expandPlaylist();
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case R.id.share:
                    // Share text is built in this order of preference. First the service's
                    // now-playing text plus a web uri. If nothing plays, the playlist's current
                    // item. Otherwise a generic "listening to" line built from labelRes.
                    String shareText = "";
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 &&
                                !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(
                                    R.string.listening_to, nowPlaying);
                        }
                        // For example, with now-playing text "Song" and a URL item at location L,
                        // the text is the listening_to string for "Song", a space, then L.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.location;
                        }
                    } else if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(
                                R.string.listening_to, Branding.getBrandName(this, labelRes));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                case R.id.shuffle_mode_off:
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                case R.id.shuffle_mode_on:
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        applyRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case R.id.goto_current_track:
                    // This entry always shows the no_current_track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                default:
                    break;
            }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the row position from the item id and the action from the group id. An id of -1 and
     * unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackItem = item.getItemId();
        if (trackItem == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        // The info entry stores the item in pendingItem and shows dialog 3, whose onPrepareDialog
        // starts the fetch.
        if (menuGroup == MENU_PRIMARY_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackItem);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (menuGroup) {
            case MENU_RINGTONE_GROUP:
                // Sound entries take the write-settings step first when it is needed, then the
                // storage step; both keep the row and type in the pending fields.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, trackItem);
                    } else {
                        setSoundWithWritePermission(SET_RINGTONE_PERMISSION_REQUEST, trackItem);
                    }
                }
                break;
            case MENU_NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackItem);
                    } else {
                        setSoundWithWritePermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackItem);
                    }
                }
                break;
            case MENU_ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(SET_ALARM_PERMISSION_REQUEST, trackItem);
                    } else {
                        setSoundWithWritePermission(SET_ALARM_PERMISSION_REQUEST, trackItem);
                    }
                }
                break;
            case MENU_SHARE_GROUP:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackItem);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // An empty share text falls back to the brand name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, Branding.getBrandName(this, labelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a PendingIntent that later plays this row through AudioService
            // carries the playlist id, the manager's action prefix and a second PendingIntent that
            // loads the playlist file, each with its own RequestCodes.next() code. The cache
            // service gets it with the download, directly when bound or through an ACTION_DOWNLOAD
            // intent with autoplay on.
            case MENU_DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackItem);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.sampledev.lagurockbaratoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.sampledev.lagurockbaratoffline.extra.TRACK_INDEX", trackItem);
                        intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621268_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.sampledev.lagurockbaratoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio621268_PlaylistManager.createLoadIntent(this,
                                "Audio621268_playlist.json");
                        intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.location, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.location);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, for remote non-live items only.
            case MENU_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackItem);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.location);
                        } else {
                            Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.location);
                            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD_GROUP: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            }
            // Start and resume both simply play the row.
            case MENU_START_GROUP:
                playTrack(trackItem);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_RESUME_GROUP:
                playTrack(trackItem);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's current track on this
            // screen's playlist.
            case MENU_PAUSE_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItem)) {
                    audioService.startPosition = 0;
                    audioService.setResumeFlag(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItem)) {
                    audioService.startPosition = 0;
                    audioService.setResumeFlag(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset seeks to 0 when the row is the current track on this playlist and clears its
            // saved cache position; for any other row only the cache position is cleared, which
            // needs the cache service. The list redraws when either happened.
            case MENU_RESET_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackItem)) {
                        audioService.startPosition = 0;
                        audioService.setResumeFlag(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getLocation(trackItem), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getLocation(trackItem), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service, or through an ACTION_DELETE intent when
            // unbound.
            case MENU_DELETE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackItem);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.location);
                        } else {
                            Intent intent = new Intent(AudioCacheService.ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.location);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the listening_to text for an item. A title gets a parenthesized list of artist, album
     * and year that skips empty parts, so title "T", artist "A", no album and year "Y" give "T (A,
     * Y)". URL items append a space and their location, an item without a title shares its
     * location alone, and an item with neither gives "".
     */
    private String buildShareText(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a URL item always reads title, a space, then the
                // location.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.location : title;
            } else {
                String uri = item.location;
                if (uri != null && uri.length() > 0) {
                    text = item.location;
                }
            }
        }
        // An empty result lets the callers share the brand name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service while this playlist is active; otherwise they move the
     * local index and redraw the list, with a toast when no playlist exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sampledev.lagurockbaratoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sampledev.lagurockbaratoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries the service's playback position over to a newly loaded playlist, then gives it to
     * the service. Callers have already stored the new list in the playlist field, so the
     * isEqualTo check compares the service's list with the new one. A service playlist that is
     * neither equal nor isSameAs makes it return early and the service keeps its list; with no
     * service playlist the new one is handed over directly.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is trusted only if it is set and still points at
                    // the item the service is actually playing. Otherwise the playing item is
                    // looked up in the new list, first as an item and then by uri. If neither
                    // lookup finds it, the index becomes -1, and the isValidIndex check leaves the new
                    // list's index untouched.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()
                            )) {
                        AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex =
                                    playlist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex =
                                        playlist.indexOfLocation(audioItem.location);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's player state so its rows show the same state.
                playlist.playerState =
                        audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }
}

/*
 * Runs a background media playback service that builds an ExoPlayer, wraps it in a forwarding
 * player that rewrites track metadata, and publishes it through a MediaSession with custom next
 * and repeat buttons. Settings live in one private SharedPreferences file. A change listener
 * reacts to the artwork and artist-name toggles by rebuilding the wrapper's state, and repeat-mode
 * changes are written back so they are restored on the next create. Notification artwork is loaded
 * on a single background thread as a thumbnail, then handed to the main thread, where a generation
 * counter drops stale results. The session callback grants the two custom commands and applies
 * them to the ExoPlayer directly.
 */
package jp.elteren.musicplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingSimpleBasePlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ExoPlayer is created in onCreate and wrapped by sessionPlayer, and the session is built
 * around that wrapper. The session, wrapper, preference listener and worker thread are all torn
 * down in onDestroy.
 */
public final class PlaybackService extends MediaSessionService {
    private static final String PREFERENCES = "playback_settings";
    private static final String NOTIFICATION_ARTWORK = "notification_artwork";
    private static final String ARTIST_NAMES = "artist_names";
    private static final String REPEAT_MODE = "repeat_mode";
    /**
     * Sent by the overflow repeat button; onCustomCommand answers it by cycling the repeat mode.
     */
    private static final SessionCommand REPEAT_COMMAND = new SessionCommand(
            "jp.elteren.musicplayer.REPEAT",
            Bundle.EMPTY
    );
    /**
     * Sent by the forward-slot button; onCustomCommand moves to the next item itself instead of
     * relying on the player's built-in next handling.
     */
    private static final SessionCommand NEXT_COMMAND = new SessionCommand(
            "jp.elteren.musicplayer.NEXT",
            Bundle.EMPTY
    );

    private ExoPlayer player;
    private MediaSession session;
    private MetadataPlayer sessionPlayer;
    private boolean artworkEnabled;
    private boolean artistNamesEnabled;
    /**
     * Bumped by every artwork refresh and by onDestroy. A background load publishes its result
     * only if the counter still equals the value it captured.
     */
    private int artworkGeneration;
    /**
     * The mediaId that currentArtwork was loaded for. getState uses the artwork only while this
     * matches the current item; an empty string with null artwork means nothing is loaded.
     */
    private String currentArtworkUri = "";
    private byte[] currentArtwork;
    /**
     * Load results are posted here so the artwork fields and the wrapper are only touched on the
     * main thread.
     */
    private final Handler artworkMain = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so thumbnail loads run one at a time in submission order.
     */
    private final ExecutorService artworkWorker = Executors.newSingleThreadExecutor();
    /**
     * The flag is re-read from preferences before refreshing, so the cached boolean follows the
     * stored value.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
            (preferences, key) -> {
                if (NOTIFICATION_ARTWORK.equals(key)) {
                    artworkEnabled = notificationArtworkEnabled(this);
                    refreshNotificationArtwork();
                } else if (ARTIST_NAMES.equals(key)) {
                    artistNamesEnabled = artistNamesEnabled(this);
                    // sessionPlayer is cleared in onDestroy, so a late callback must not touch it.
                    if (sessionPlayer != null) sessionPlayer.refresh();
                }
            };

    /**
     * Defaults to false, so artist names are hidden until the setting is turned on.
     */
    static boolean artistNamesEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getBoolean(ARTIST_NAMES, false);
    }

    static void setArtistNamesEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putBoolean(ARTIST_NAMES, enabled)
                .apply();
    }

    /**
     * Defaults to true, unlike the artist-name setting.
     */
    static boolean notificationArtworkEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getBoolean(NOTIFICATION_ARTWORK, true);
    }

    static void setNotificationArtworkEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit()
                .putBoolean(NOTIFICATION_ARTWORK, enabled)
                .apply();
    }

    /**
     * Any stored value outside OFF..ALL falls back to OFF. For example, a stored 7 yields
     * REPEAT_MODE_OFF instead of being passed to the player.
     */
    static int savedRepeatMode(Context context) {
        int repeatMode = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getInt(REPEAT_MODE, Player.REPEAT_MODE_OFF);
        return repeatMode >= Player.REPEAT_MODE_OFF
                && repeatMode <= Player.REPEAT_MODE_ALL
                ? repeatMode
                : Player.REPEAT_MODE_OFF;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Constant-bitrate seeking lets the extractor estimate seek positions in files that carry
        // no seek index.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        this,
                        new DefaultExtractorsFactory()
                                .setConstantBitrateSeekingEnabled(true)
                ))
                .build();
        // Both flags are read before the wrapper exists, so its first getState already applies
        // them.
        artworkEnabled = notificationArtworkEnabled(this);
        artistNamesEnabled = artistNamesEnabled(this);
        sessionPlayer = new MetadataPlayer(player);
        // The saved mode is restored before the listener below is added, so restoring does not
        // trigger a write-back.
        player.setRepeatMode(savedRepeatMode(this));
        // The true argument makes the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(), true);
        // Pauses playback when output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Each item change discards the previous item's art and starts a load for the new
                // item.
                refreshNotificationArtwork();
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // Persisting here covers every source of change, including onCustomCommand, and
                // the button list is rebuilt so the repeat icon matches.
                getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                        .edit()
                        .putInt(REPEAT_MODE, repeatMode)
                        .apply();
                if (session != null) {
                    session.setMediaButtonPreferences(mediaButtons(repeatMode));
                }
            }
        });
        // The session wraps sessionPlayer, not the ExoPlayer, so controllers and the notification
        // only see the rewritten metadata.
        MediaSession.Builder sessionBuilder =
                new MediaSession.Builder(this, sessionPlayer)
                        .setCallback(new SessionCallback())
                        .setMediaButtonPreferences(mediaButtons(player.getRepeatMode()));
        Intent openApp = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (openApp != null) {
            // These flags bring an existing activity instance to the front instead of stacking a
            // new one.
            openApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent activity = PendingIntent.getActivity(
                    this,
                    0,
                    openApp,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            sessionBuilder.setSessionActivity(activity);
        }
        session = sessionBuilder.build();
        // Registered last, so a callback always finds the session and wrapper already built.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(settingsListener);
    }

    /**
     * Forwards every call to the ExoPlayer but overrides getState to edit the current item's
     * metadata. Preference changes do not come from the player, so refresh must be called to force
     * a state rebuild.
     */
    private final class MetadataPlayer extends ForwardingSimpleBasePlayer {
        MetadataPlayer(Player player) {
            super(player);
        }

        @Override
        protected SimpleBasePlayer.State getState() {
            SimpleBasePlayer.State state = super.getState();
            MediaMetadata metadata = player.getMediaMetadata();
            MediaItem currentItem = player.getCurrentMediaItem();
            // With artwork disabled, both the embedded data and the URI are stripped.
            if (!artworkEnabled) {
                metadata = metadata.buildUpon()
                        .setArtworkData(null, null)
                        .setArtworkUri(null)
                        .build();
            } else if (metadata.artworkData == null
                    && metadata.artworkUri == null
                    && currentArtwork != null
                    && currentItem != null
                    && currentItem.mediaId.equals(currentArtworkUri)) {
                metadata = metadata.buildUpon()
                        .setArtworkData(
                                currentArtwork,
                                MediaMetadata.PICTURE_TYPE_FRONT_COVER
                        ).build();
            }
            // Subtitle and description are checked against the original metadata, before the name
            // fields are nulled, and are cleared only if they duplicate one of those names.
            if (!artistNamesEnabled) {
                MediaMetadata.Builder builder = metadata.buildUpon()
                        .setArtist(null)
                        .setAlbumArtist(null)
                        .setComposer(null)
                        .setConductor(null)
                        .setWriter(null);
                if (isArtistName(metadata.subtitle, metadata)) {
                    builder.setSubtitle(null);
                }
                if (isArtistName(metadata.description, metadata)) {
                    builder.setDescription(null);
                }
                metadata = builder.build();
            }
            // The timeline and tracks come straight from the ExoPlayer; only the metadata passed
            // here differs from what the player reports.
            return state.buildUpon()
                    .setPlaylist(
                            player.getCurrentTimeline(),
                            player.getCurrentTracks(),
                            metadata
                    ).build();
        }

        void refresh() {
            invalidateState();
        }
    }

    /**
     * A null value never matches. TextUtils.equals compares character content, so a subtitle "X"
     * matches an artist "X" even when the two are different CharSequence types.
     */
    private static boolean isArtistName(
            CharSequence value,
            MediaMetadata metadata
    ) {
        return value != null && (
                TextUtils.equals(value, metadata.artist)
                        || TextUtils.equals(value, metadata.albumArtist)
                        || TextUtils.equals(value, metadata.composer)
                        || TextUtils.equals(value, metadata.conductor)
                        || TextUtils.equals(value, metadata.writer)
        );
    }

    /**
     * Clears the old art and rebuilds state at once, so stale art disappears immediately, then
     * starts a background load if one is needed.
     */
    private void refreshNotificationArtwork() {
        int generation = ++artworkGeneration;
        currentArtwork = null;
        currentArtworkUri = "";
        // Guards calls made before onCreate finishes or after onDestroy.
        if (sessionPlayer == null || player == null) return;
        sessionPlayer.refresh();
        MediaItem item = player.getCurrentMediaItem();
        if (!artworkEnabled || item == null) return;
        // The mediaId is parsed as a content Uri for the thumbnail lookup.
        String uri = item.mediaId;
        artworkWorker.execute(() -> {
            byte[] artwork = null;
            try {
                // loadThumbnail scales the image to fit within 256 by 256. Any exception leaves
                // artwork null, and that null is still posted, so the item simply shows no loaded
                // art.
                Bitmap bitmap = getContentResolver().loadThumbnail(
                        Uri.parse(uri),
                        new Size(256, 256),
                        null
                );
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // PNG is lossless, so the quality argument of 100 has no effect here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    artwork = output.toByteArray();
                } finally {
                    // The bitmap is recycled once its bytes are copied, whether or not compression
                    // succeeded.
                    bitmap.recycle();
                }
            } catch (Exception ignored) {
            }
            byte[] finalArtwork = artwork;
            artworkMain.post(() -> {
                // Drop results of loads superseded by a newer refresh
                if (generation != artworkGeneration || !artworkEnabled
                        || sessionPlayer == null) return;
                // Storing the uri with the bytes lets getState check that the art belongs to the
                // item now playing.
                currentArtwork = finalArtwork;
                currentArtworkUri = uri;
                sessionPlayer.refresh();
            });
        });
    }

    /**
     * Rebuilt on every repeat change because the repeat button's icon and label depend on the
     * mode.
     */
    private static List<CommandButton> mediaButtons(int repeatMode) {
        CommandButton next = new CommandButton.Builder(
                CommandButton.ICON_NEXT
        )
                .setDisplayName("次の曲")
                .setSessionCommand(NEXT_COMMAND)
                .setSlots(CommandButton.SLOT_FORWARD)
                .build();
        return Arrays.asList(
                next,
                repeatButton(repeatMode)
        );
    }

    private static CommandButton repeatButton(int repeatMode) {
        // For example, REPEAT_MODE_ALL gives ICON_REPEAT_ALL and its matching label. Any other
        // value, including OFF, gets the off icon.
        int icon = repeatMode == Player.REPEAT_MODE_ONE
                ? CommandButton.ICON_REPEAT_ONE
                : repeatMode == Player.REPEAT_MODE_ALL
                ? CommandButton.ICON_REPEAT_ALL
                : CommandButton.ICON_REPEAT_OFF;
        String displayName = repeatMode == Player.REPEAT_MODE_ONE
                ? "1曲ループ"
                : repeatMode == Player.REPEAT_MODE_ALL
                ? "全曲ループ"
                : "ループなし";
        return new CommandButton.Builder(icon)
                .setDisplayName(displayName)
                .setSessionCommand(REPEAT_COMMAND)
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build();
    }

    private final class SessionCallback implements MediaSession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(
                MediaSession mediaSession,
                MediaSession.ControllerInfo controller
        ) {
            // Without adding both commands to the defaults, controllers could not send the custom
            // buttons' commands.
            SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                    .buildUpon()
                    .add(REPEAT_COMMAND)
                    .add(NEXT_COMMAND)
                    .build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                    .setAvailableSessionCommands(commands)
                    .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession mediaSession,
                MediaSession.ControllerInfo controller,
                SessionCommand command,
                Bundle args
        ) {
            if (REPEAT_COMMAND.customAction.equals(command.customAction)) {
                // Cycles 0→1→2→0, that is OFF→ONE→ALL→OFF. The change fires onRepeatModeChanged,
                // which persists the mode and swaps the button.
                player.setRepeatMode((player.getRepeatMode() + 1) % 3);
                return Futures.immediateFuture(
                        new SessionResult(SessionResult.RESULT_SUCCESS)
                );
            }
            if (NEXT_COMMAND.customAction.equals(command.customAction)) {
                // Going past the last item wraps to 0 only under REPEAT_MODE_ALL. With 5 items at
                // index 4, next becomes 5, wraps to 0 under ALL, and otherwise stays out of range,
                // so no seek happens. Success is reported either way.
                int nextIndex = player.getCurrentMediaItemIndex() + 1;
                if (nextIndex >= player.getMediaItemCount()
                        && player.getRepeatMode() == Player.REPEAT_MODE_ALL) {
                    nextIndex = 0;
                }
                if (nextIndex >= 0 && nextIndex < player.getMediaItemCount()) {
                    player.seekToDefaultPosition(nextIndex);
                }
                return Futures.immediateFuture(
                        new SessionResult(SessionResult.RESULT_SUCCESS)
                );
            }
            // Other custom actions are left to the default callback behaviour.
            return MediaSession.Callback.super.onCustomCommand(
                    mediaSession,
                    controller,
                    command,
                    args
            );
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // The same session is returned for every controller.
        return session;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no preference callback reaches objects being released below.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(settingsListener);
        // Bumping the counter makes any already-posted load result fail its generation check, and
        // shutdownNow stops queued loads.
        artworkGeneration++;
        artworkWorker.shutdownNow();
        if (session != null) {
            session.release();
            session = null;
        }
        // The ExoPlayer is released directly only when no wrapper exists.
        if (sessionPlayer != null) {
            sessionPlayer.release();
            sessionPlayer = null;
        } else if (player != null) {
            player.release();
        }
        player = null;
        super.onDestroy();
    }
}

/*
 * Connects a Unity front end to an Android media session and the device music library, answering
 * numbered requests and pushing state events as JSON strings through UnitySendMessage. Controller
 * and queue work is posted to the main looper, while library queries, playlist edits, scans and
 * thumbnail loading run in order on one worker thread, and every request reply is posted back to
 * the main looper before it is sent. A MediaController to PlaybackService is built lazily, and
 * player events trigger a full snapshot message. A content observer and a pending flag coalesce
 * media store changes into one libraryChanged event until the next library refresh, and a
 * scan-running flag holds those events back until a storage scan ends. initialize must run before
 * the other calls, since they use the activity, library and playlist store it stores.
 */
package jp.elteren.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Android bridge called from Unity. Results and events are sent back to the Unity
 * receiver object through UnitySendMessage.
 */
public final class MusicBridge {
    /**
     * Main-looper handler that carries every controller call and observer callback in this class,
     * and also runs the scan timeout.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so library refreshes, queries, playlist mutations and delete bookkeeping
     * run one at a time in submission order and never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set whenever the media store reports a change and cleared by refreshLibrary. It starts true,
     * so the first search refreshes the library and the observer emits nothing until some refresh
     * has cleared it.
     */
    private static final AtomicBoolean libraryChangePending = new AtomicBoolean(true);
    /**
     * True while scanStorage owns a scan; used both to reject a second scan and to hold back
     * libraryChanged events while the scan is running.
     */
    private static final AtomicBoolean storageScanRunning = new AtomicBoolean();

    private static Activity activity;
    private static String receiver;
    private static MediaLibrary library;
    private static PlaylistStore playlists;
    private static ContentObserver libraryObserver;
    private static ListenableFuture<MediaController> connection;
    private static MediaController controller;
    /**
     * Describe what the current queue was built from; only playQueue sets them, and playlist
     * removal and reordering touch the live queue only when the kind is "PLAYLIST" and the id
     * matches.
     */
    private static String sourceKind = "";
    private static String sourceId = "";
    private static String sourceLabel = "";
    /**
     * Id of the newest playQueue call; volatile because it is written on the caller's thread and
     * read on the worker and main threads. Older requests that see a different value give up.
     */
    private static volatile long latestQueueRequest;
    /**
     * Media ids that failed in the current queue; cleared by playQueue and counted by the error
     * listener to decide when to stop.
     */
    private static final Set<String> failed = new HashSet<>();
    /**
     * Last error or notice text, sent in every snapshot until playQueue or a player error replaces
     * it.
     */
    private static String error = "";

    private MusicBridge() {
    }

    /**
     * Thin pass-throughs to PlaybackService settings using the activity stored by initialize, so
     * they need initialize to have run first.
     */
    public static int savedRepeatMode() {
        return PlaybackService.savedRepeatMode(activity);
    }

    public static boolean notificationArtworkEnabled() {
        return PlaybackService.notificationArtworkEnabled(activity);
    }

    public static void setNotificationArtworkEnabled(boolean enabled) {
        PlaybackService.setNotificationArtworkEnabled(activity, enabled);
    }

    public static void setArtistNamesEnabled(boolean enabled) {
        PlaybackService.setArtistNamesEnabled(activity, enabled);
    }

    /**
     * Stores the activity and receiver and builds the library and playlist store only on the first
     * call. Then, on the main looper, it registers the observer if none is registered and connects
     * or resends the state, so a repeated call after detach reuses the existing library and
     * controller.
     */
    public static void initialize(Activity activity, String receiver) {
        MusicBridge.activity = activity;
        MusicBridge.receiver = receiver;
        showStatusBar();
        if (library == null) library = new MediaLibrary(activity);
        if (playlists == null) playlists = new PlaylistStore(activity);
        // Posted rather than run inline so the observer registration and any unregistration queued
        // by detach run in call order on the same looper.
        main.post(() -> {
            if (libraryObserver == null) {
                libraryObserver = new ContentObserver(main) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Coalesce bursts from scanning and invalidate once the scan completes.
                        if (!libraryChangePending.getAndSet(true) && !storageScanRunning.get()) {
                            // Example: three change callbacks in one burst after a refresh; the
                            // first flips false to true and emits, the next two see true and emit
                            // nothing until a refresh clears the flag again.
                            emitLibraryChanged();
                        }
                    }
                };
                // The true argument also delivers changes for URIs below the audio collection URI.
                activity.getContentResolver().registerContentObserver(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, libraryObserver);
            }
            connect();
        });
    }

    /**
     * Keep Android's own status bar visible over the Unity view.
     */
    public static void showStatusBar() {
        // Captured once so the posted UI work uses the same activity even if initialize replaces
        // it in the meantime.
        final Activity current = activity;
        if (current == null) return;
        current.runOnUiThread(() -> {
            final Window window = current.getWindow();
            // Leaves window fullscreen and asks the window to paint the status bar background in a
            // fixed colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff09161b);
            final View decor = window.getDecorView();
            final int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Removes only the fullscreen, immersive and light-status-bar bits from the legacy
            // flags and keeps any others; clearing the light bit means the status icons are drawn
            // light.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~hidden);
            // From Android 11 the insets controller is used as well, so the bar is shown and the
            // light appearance bit cleared through that API too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.statusBars());
                    controller.setSystemBarsAppearance(
                            0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
        });
    }

    public static void detach() {
        // Playback is not stopped and the controller is kept, so a later initialize only resends
        // the state.
        // Stop Unity callbacks now, so an initialize that follows before the posted work runs keeps
        // its receiver. The native connection and playback may continue independently.
        receiver = null;
        // Unregistration is queued on the main looper behind work posted earlier, so a following
        // initialize registers a fresh observer only after this has run.
        main.post(() -> {
            if (libraryObserver != null && activity != null) {
                activity.getContentResolver().unregisterContentObserver(libraryObserver);
                libraryObserver = null;
            }
        });
    }

    /**
     * Builds the session connection at most once at a time. With a controller present it only
     * resends the state; while a build is pending it returns, and the pending listener emits the
     * first snapshot.
     */
    private static void connect() {
        if (controller != null) {
            emitSnapshot();
            return;
        }
        if (connection != null) return;

        final SessionToken token = new SessionToken(activity, new ComponentName(activity, PlaybackService.class));
        // buildAsync returns a future; the listener below runs through an executor that posts to
        // main, so controller is set on the main looper.
        connection = new MediaController.Builder(activity, token).buildAsync();
        connection.addListener(() -> {
            try {
                controller = connection.get();
                // The listener reacts to every batch of player events with a full snapshot, so
                // Unity sees each change.
                controller.addListener(new Player.Listener() {
                    @Override
                    public void onEvents(Player player, Player.Events events) {
                        emitSnapshot();
                    }

                    @Override
                    public void onPlayerError(PlaybackException ex) {
                        // A null exception message falls back to a fixed text; the message stays
                        // in error and goes out with later snapshots.
                        error = ex.getMessage() == null ? "再生できません" : ex.getMessage();
                        final MediaItem item = controller.getCurrentMediaItem();
                        if (item != null) failed.add(item.mediaId);
                        // Stop once every item has failed or nothing follows; otherwise skip ahead.
                        // The error leaves the player idle, so the next item is prepared again.
                        if (failed.size() >= controller.getMediaItemCount()
                                || !controller.hasNextMediaItem()) controller.stop();
                        else {
                            controller.seekToNextMediaItem();
                            controller.prepare();
                        }
                        emitSnapshot();
                    }
                });
                emitSnapshot();
            } catch (Exception ex) {
                emitError("接続", ex);
            } finally {
                // Cleared whether the build succeeded or failed, so after a failure a later
                // connect can try again; after success the controller check returns early instead.
                connection = null;
            }
        }, command -> main.post(command));
    }

    /**
     * Drops messages while no receiver is set. UnityPlayer is looked up by reflection on each
     * call, so the class only needs to exist at run time, and any failure is logged rather than
     * thrown.
     */
    private static void send(JSONObject message) {
        if (receiver == null) return;
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, receiver, "OnNativeMessage", message.toString());
        } catch (Exception ex) {
            Log.e("MusicBridge", "Unity callback failed", ex);
        }
    }

    /**
     * Builds the reply for a numbered request: ok with data when error is null, otherwise an error
     * text that falls back to a fixed message when the exception has none. The send is posted to
     * the main looper from whatever thread calls this, and a JSON failure drops the reply
     * silently.
     */
    private static void result(long requestId, Object data, Exception error) {
        try {
            final JSONObject message = new JSONObject();
            message.put("type", "result");
            final boolean ok = error == null;
            message.put("requestId", requestId);
            message.put("ok", ok);
            if (ok) message.put("data", data);
            else {
                final String detail = error.getMessage();
                message.put("error", detail == null || detail.isEmpty()
                        ? "Android側の処理に失敗しました"
                        : detail);
            }
            main.post(() -> send(message));
        } catch (Exception ignored) {
        }
    }

    /** Tells Unity that the media library has changed. */
    private static void emitLibraryChanged() {
        try {
            final JSONObject message = new JSONObject();
            message.put("type", "libraryChanged");
            send(message);
        } catch (Exception ex) {
            Log.e("MusicBridge", "Library change callback failed", ex);
        }
    }

    /**
     * The cleared pending flag is reopened if the refresh throws; otherwise a transient provider
     * exception would suppress later refresh triggers.
     */
    private static void refreshLibrary() {
        // Cleared before the refresh, not after, so a change reported while the refresh runs sets
        // the flag again and is not lost.
        libraryChangePending.set(false);
        try {
            library.refresh();
        } catch (RuntimeException ex) {
            libraryChangePending.set(true);
            throw ex;
        }
    }

    /**
     * Called at each end of a scan. A change noted while the scan held events back, or a failed
     * refresh, leaves the flag set, so one libraryChanged event is emitted then.
     */
    private static void finishStorageScan() {
        storageScanRunning.set(false);
        if (libraryChangePending.get()) {
            main.post(MusicBridge::emitLibraryChanged);
        }
    }

    /**
     * Sends an event, not a request reply; the text is the operation label and the exception
     * message joined by a colon.
     */
    private static void emitError(String operation, Exception ex) {
        try {
            final JSONObject message = new JSONObject();
            message.put("type", "error");
            message.put("error", operation + ": " + ex.getMessage());
            send(message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until connected. Reads the player state, the current source and the current
     * item into one snapshot event; a missing item, title or artist becomes an empty string, and a
     * failure while reading is sent as an error event instead.
     */
    private static void emitSnapshot() {
        if (controller == null) return;
        try {
            final JSONObject state = new JSONObject();
            state.put("type", "snapshot");
            state.put("sourceKind", sourceKind);
            state.put("sourceId", sourceId);
            state.put("sourceLabel", sourceLabel);
            state.put("index", controller.getCurrentMediaItemIndex());
            state.put("count", controller.getMediaItemCount());
            state.put("isPlaying", controller.isPlaying());
            state.put("playbackState", controller.getPlaybackState());
            state.put("repeatMode", controller.getRepeatMode());
            state.put("positionMs", controller.getCurrentPosition());
            state.put("durationMs", controller.getDuration());
            state.put("seekable", controller.isCurrentMediaItemSeekable());
            state.put("error", error);
            final MediaItem item = controller.getCurrentMediaItem();
            state.put("mediaUri", item == null ? "" : item.mediaId);
            state.put("title", item == null || item.mediaMetadata.title == null ? "" : item.mediaMetadata.title.toString());
            state.put("artist", item == null || item.mediaMetadata.artist == null ? "" : item.mediaMetadata.artist.toString());
            send(state);
        } catch (Exception ex) {
            emitError("状態取得", ex);
        }
    }

    /**
     * Posted so the connect logic and controller run on the main looper; it either starts a
     * connection or resends the current state.
     */
    public static void snapshot() {
        main.post(MusicBridge::connect);
    }

    /**
     * Scans storage for music, refreshes the library and reports the counts. Only one scan runs at
     * a time, and the request fails if the scan does not finish within five minutes.
     */
    public static void scanStorage(long requestId) {
        // compareAndSet makes the check and the claim one step, so two concurrent callers cannot
        // both start a scan.
        if (!storageScanRunning.compareAndSet(false, true)) {
            result(requestId, null, new IllegalStateException("音楽のスキャンは既に実行中です"));
            return;
        }

        // Exactly one of the timeout, the scan callback or the scan exception wins this flag, so
        // the request is answered and the running flag cleared only once.
        final AtomicBoolean completed = new AtomicBoolean();
        final Runnable timeout = () -> {
            if (!completed.compareAndSet(false, true)) return;
            // The scan may still complete later, but the request is answered and the running
            // flag cleared now.
            finishStorageScan();
            result(requestId, null, new IllegalStateException(
                    "スキャンが時間内に完了しませんでした。しばらく待ってから再試行してください"));
        };
        main.postDelayed(timeout, 300_000L);

        worker.execute(() -> {
            try {
                // The refresh is moved onto the worker, whatever thread delivers the summary, so
                // it is serialized with the other library work.
                library.scanStorage(summary -> {
                    if (!completed.compareAndSet(false, true)) return;
                    main.removeCallbacks(timeout);
                    worker.execute(() -> {
                        try {
                            refreshLibrary();
                            final JSONObject data = new JSONObject();
                            data.put("trackCount", library.trackCount());
                            data.put("storageCount", summary.storageCount);
                            data.put("failedStorageCount", summary.failedStorageCount);
                            result(requestId, data, null);
                        } catch (Exception ex) {
                            result(requestId, null, ex);
                        } finally {
                            // In finally so the running flag is cleared even if the refresh or
                            // JSON fails; refreshLibrary already cleared the pending flag, so only
                            // changes seen during the refresh cause an event here.
                            finishStorageScan();
                        }
                    });
                });
            } catch (Exception ex) {
                // A synchronous failure of the scan call competes for the same flag; if the
                // timeout already answered, nothing more is sent.
                if (!completed.compareAndSet(false, true)) return;
                main.removeCallbacks(timeout);
                finishStorageScan();
                result(requestId, null, ex);
            }
        });
    }

    public static void query(long requestId, String kind, String id, boolean includeDescendants) {
        // The queue lives in the controller, so this kind is read on the main looper; all other
        // kinds go to the worker.
        if ("queue".equals(kind)) {
            main.post(() -> {
                try {
                    final JSONArray data = new JSONArray();
                    if (controller != null) {
                        for (int index = 0; index < controller.getMediaItemCount(); index++) {
                            final MediaItem item = controller.getMediaItemAt(index);
                            final MediaLibrary.Track track = library.find(item.mediaId);
                            // Library data is the base when the track is still known; the queued
                            // item's own id, title and artist then overwrite it so the reply
                            // matches what is queued.
                            final JSONObject object = track == null
                                    ? new JSONObject()
                                    : track.json();
                            object.put("uri", item.mediaId);
                            object.put("title", item.mediaMetadata.title == null
                                    ? ""
                                    : item.mediaMetadata.title.toString());
                            object.put("artist", item.mediaMetadata.artist == null
                                    ? ""
                                    : item.mediaMetadata.artist.toString());
                            // Only for items the library no longer knows: the mime type comes from
                            // the queued item, and composer and duration get neutral defaults.
                            if (track == null && item.localConfiguration != null) {
                                object.put("mimeType", item.localConfiguration.mimeType);
                            }
                            if (track == null) {
                                object.put("composer", "");
                                object.put("durationMs", 0);
                            }
                            // Every queued entry is marked available because it is already in the
                            // player.
                            object.put("available", true);
                            data.put(object);
                        }
                    }
                    result(requestId, data, null);
                } catch (Exception ex) {
                    result(requestId, null, ex);
                }
            });
            return;
        }

        worker.execute(() -> {
            try {
                final Object data;
                switch (kind) {
                    case "tracks":
                        data = MediaLibrary.jsonTracks(library.tracks(id, includeDescendants));
                        break;
                    case "folders":
                        data = library.folders(id);
                        break;
                    case "playlists":
                        data = playlists.playlists(library);
                        break;
                    case "entries":
                        data = playlists.entries(id, library);
                        break;
                    // A forced refresh; it replies with an empty object and clears the pending
                    // flag, so observer events resume.
                    case "refresh":
                        refreshLibrary();
                        data = new JSONObject();
                        break;
                    case "thumbnail":
                        {
                            final JSONObject object = new JSONObject();
                            try {
                                // id is parsed as a content URI; the thumbnail is requested at 80
                                // by 80 and returned as unwrapped base64 PNG.
                                final Bitmap bitmap = activity.getContentResolver().loadThumbnail(
                                        Uri.parse(id), new Size(80, 80), null);
                                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                    object.put("base64", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                                } finally {
                                    // The bitmap is recycled after encoding whether compression
                                    // succeeded or not.
                                    bitmap.recycle();
                                }
                            } catch (Exception ignored) {
                                // Any failure, such as an item with no thumbnail, yields an empty
                                // base64 string rather than a failed request.
                                object.put("base64", "");
                            }
                            data = object;
                            break;
                        }
                    default:
                        // Unknown kinds fail the request through the catch below.
                        throw new IllegalArgumentException("Unknown query: " + kind);
                }
                result(requestId, data, null);
            } catch (Exception ex) {
                result(requestId, null, ex);
            }
        });
    }

    public static void playlist(long requestId, String action, String json) {
        worker.execute(() -> {
            try {
                final JSONObject request = new JSONObject(json);
                // removeFromQueue is a store "remove" plus one more step: if that playlist is what
                // is playing, its uri is also taken out of the live queue.
                final boolean removeFromQueue = "removeFromQueue".equals(action);
                final String storeAction = removeFromQueue ? "remove" : action;
                final JSONObject data = playlists.mutate(storeAction, request);
                if (removeFromQueue) {
                    final String playlistId = request.getString("id");
                    final String uri = request.getString("uri");
                    // The queue edit is posted before the reply, which result also posts to main,
                    // so the edit runs first; the source check happens there so it sees the source
                    // current at that time.
                    main.post(() -> {
                        if ("PLAYLIST".equals(sourceKind) && playlistId.equals(sourceId)) {
                            removeTracksFromQueue(Collections.singleton(uri));
                        }
                    });
                }
                result(requestId, data, null);
            } catch (Exception ex) {
                result(requestId, null, ex);
            }
        });
    }

    public static void searchTracks(long requestId, String query, String folder) {
        worker.execute(() -> {
            try {
                // Refreshes lazily, only when a media store change has been noted since the last
                // refresh.
                if (libraryChangePending.get()) refreshLibrary();
                result(requestId,
                        MediaLibrary.jsonTracks(library.searchTracks(folder, query)), null);
            } catch (Exception ex) {
                result(requestId, null, ex);
            }
        });
    }

    /**
     * Opens DeleteMediaActivity for 1 to 2,000 tracks that are still in the library. The outcome
     * is reported through finishDelete.
     */
    public static void deleteTracks(long requestId, String json) {
        worker.execute(() -> {
            try {
                final JSONArray raw = new JSONObject(json).getJSONArray("uris");
                // LinkedHashSet drops duplicates but keeps the given order. Example: [a, b, a, c]
                // where c is gone from the library gives [a, b].
                final Set<String> unique = new LinkedHashSet<>();
                for (int index = 0; index < raw.length(); index++) {
                    final String uri = raw.getString(index);
                    // Skip URIs that are no longer in the library.
                    if (library.find(uri) != null) unique.add(uri);
                }
                // The limit applies after filtering, so 2,100 URIs of which 200 are stale gives
                // 1,900 and passes.
                if (unique.isEmpty() || unique.size() > 2_000) {
                    throw new IllegalArgumentException("削除する曲を1〜2,000曲選んでください");
                }
                // The intent is built on the worker and started on the main looper; on success the
                // reply comes later from finishDelete.
                final Activity current = activity;
                final Intent intent = new Intent(current, DeleteMediaActivity.class);
                intent.putExtra("requestId", requestId);
                intent.putStringArrayListExtra("items", new ArrayList<>(unique));
                main.post(() -> {
                    try {
                        current.startActivity(intent);
                    } catch (Exception ex) {
                        result(requestId, null, new IllegalStateException("削除画面を開けませんでした", ex));
                    }
                });
            } catch (Exception ex) {
                result(requestId, null, ex);
            }
        });
    }

    /**
     * Lets other classes in the package run work on the same worker thread, so it is ordered with
     * the library work here.
     */
    static void runMediaWork(Runnable work) {
        worker.execute(work);
    }

    /**
     * Reports a finished delete screen. requested is copied before the worker runs, so later
     * changes to the caller's list do not affect the report.
     */
    static void finishDelete(long requestId, List<String> requested, boolean cancelled, String error) {
        final ArrayList<String> deleted = new ArrayList<>(requested);
        worker.execute(() -> {
            String completeError = error;
            // An empty request skips the refresh and reports no deletions with the given error.
            if (!deleted.isEmpty()) {
                try {
                    // Re-query the library; only URIs that are gone are reported as deleted.
                    refreshLibrary();
                    deleted.removeIf(uri -> library.find(uri) != null);
                    // Example: three requested and one still found after the refresh gives two
                    // deleted and the partial error text.
                    if (deleted.size() < requested.size()) {
                        completeError = "一部またはすべての曲を削除できませんでした";
                    }
                } catch (Exception ex) {
                    // Without the re-query no URI is known to be gone, so none is reported deleted.
                    deleted.clear();
                    completeError = "音楽一覧を更新できませんでした";
                }
            }
            // Deleted tracks also leave the live queue, posted to the main looper where the
            // controller is used.
            if (!deleted.isEmpty()) {
                final Set<String> uris = new HashSet<>(deleted);
                main.post(() -> removeTracksFromQueue(uris));
            }
            try {
                final JSONObject data = new JSONObject();
                data.put("deleted", new JSONArray(deleted));
                data.put("cancelled", cancelled);
                data.put("error", completeError);
                result(requestId, data, null);
            } catch (Exception ex) {
                result(requestId, null, ex);
            }
        });
    }

    private static void removeTracksFromQueue(Set<String> uris) {
        if (controller == null) return;
        // Walks from the end so removing an item does not shift the indices still to be checked.
        // Example: ids [a, b, a] with a removed deletes index 2, then 0, leaving [b].
        for (int index = controller.getMediaItemCount() - 1; index >= 0; index--) {
            if (uris.contains(controller.getMediaItemAt(index).mediaId)) {
                controller.removeMediaItem(index);
            }
        }
        // One snapshot after all removals rather than one per item.
        emitSnapshot();
    }

    public static void playQueue(long requestId, String kind, String id, String label,
                                 String itemsJson, String startUri) {
        // Written on the caller's thread before any work is queued, so a later call at once marks
        // earlier ones as superseded.
        latestQueueRequest = requestId;
        worker.execute(() -> {
            try {
                // A superseded request is answered with an empty success object rather than an
                // error, and its queue is never applied.
                if (requestId != latestQueueRequest) {
                    result(requestId, new JSONObject(), null);
                    return;
                }
                final JSONArray source = new JSONArray(itemsJson);
                final List<MediaItem> items = new ArrayList<>();
                int start = -1;
                int skipped = 0;
                for (int index = 0; index < source.length(); index++) {
                    final JSONObject one = source.getJSONObject(index);
                    // Entries marked unavailable are skipped and counted; a missing "available"
                    // counts as available. The start is a position in the filtered list: for [A
                    // unavailable, B, C] with startUri C, items is [B, C], start is 1 and one
                    // track is reported excluded.
                    if (!one.optBoolean("available", true)) {
                        skipped++;
                        continue;
                    }
                    final String uri = one.getString("uri");
                    if (uri.equals(startUri)) start = items.size();
                    final MediaMetadata metadata = new MediaMetadata.Builder()
                            .setTitle(one.optString("title"))
                            .setArtist(one.optString("artist"))
                            .build();
                    items.add(new MediaItem.Builder()
                            .setMediaId(uri)
                            .setUri(Uri.parse(uri))
                            .setMimeType(one.optString("mimeType", null))
                            .setMediaMetadata(metadata)
                            .build());
                }
                if (items.isEmpty()) {
                    throw new IllegalArgumentException("再生できる曲がありません");
                }
                // When startUri is absent or filtered out, playback starts at the first playable
                // item.
                final int startIndex = start < 0 ? 0 : start;
                final int missing = skipped;

                main.post(() -> {
                    // Checked again on the main looper, since a newer request may have arrived
                    // while this one was being parsed.
                    if (requestId != latestQueueRequest) {
                        result(requestId, new JSONObject(), null);
                        return;
                    }
                    try {
                        if (controller == null) {
                            throw new IllegalStateException("再生サービスに接続できません");
                        }
                        // A new queue starts with no failed items, and the error text becomes the
                        // count of excluded tracks or empty.
                        failed.clear();
                        error = missing > 0 ? missing + "曲を除外しました" : "";
                        MusicBridge.sourceKind = kind;
                        MusicBridge.sourceId = id;
                        MusicBridge.sourceLabel = label;
                        // Starts at the chosen item from position zero, then prepares and plays.
                        controller.setMediaItems(items, startIndex, 0);
                        controller.prepare();
                        controller.play();
                        emitSnapshot();
                        result(requestId, new JSONObject(), null);
                    } catch (Exception ex) {
                        result(requestId, null, ex);
                    }
                });
            } catch (Exception ex) {
                // A failure of a superseded request is also answered as an empty success, so only
                // the newest request can report an error.
                if (requestId != latestQueueRequest) {
                    result(requestId, new JSONObject(), null);
                    return;
                }
                result(requestId, null, ex);
            }
        });
    }

    /**
     * When the given playlist is the playing source, rebuilds the queue in its new order while
     * keeping the current item, its position, the repeat mode and the play state.
     */
    public static void reorderPlaylistQueue(long requestId, String id, String itemsJson) {
        main.post(() -> {
            try {
                // Only the playlist currently playing is rebuilt; otherwise the request just
                // succeeds without touching the player.
                if (controller != null && "PLAYLIST".equals(sourceKind)
                        && id.equals(sourceId) && controller.getMediaItemCount() > 0) {
                    // Queued items are reused by id so their metadata and settings carry over;
                    // with duplicate ids the last one read wins.
                    final Map<String, MediaItem> existing = new HashMap<>();
                    for (int index = 0; index < controller.getMediaItemCount(); index++) {
                        final MediaItem item = controller.getMediaItemAt(index);
                        existing.put(item.mediaId, item);
                    }
                    final JSONArray source = new JSONArray(itemsJson);
                    final List<MediaItem> items = new ArrayList<>();
                    for (int index = 0; index < source.length(); index++) {
                        final String uri = source.getString(index);
                        MediaItem item = existing.get(uri);
                        // Ids not in the queue are built from the library, and ids unknown to both
                        // are dropped.
                        if (item == null) {
                            final MediaLibrary.Track track = library.find(uri);
                            if (track != null) {
                                final MediaMetadata metadata = new MediaMetadata.Builder()
                                        .setTitle(track.title)
                                        .setArtist(track.artist)
                                        .build();
                                item = new MediaItem.Builder()
                                        .setMediaId(uri)
                                        .setUri(Uri.parse(uri))
                                        .setMimeType(track.mimeType)
                                        .setMediaMetadata(metadata)
                                        .build();
                            }
                        }
                        if (item != null) items.add(item);
                    }
                    // Reordering into nothing clears the queue instead of setting an empty list.
                    if (items.isEmpty()) {
                        controller.clearMediaItems();
                        emitSnapshot();
                        result(requestId, new JSONObject(), null);
                        return;
                    }
                    final MediaItem current = controller.getCurrentMediaItem();
                    int restoredIndex = 0;
                    boolean found = false;
                    // The current item is matched by id at its first place in the new order.
                    // Example: playing B at 40 s in [A, B, C] and reordering to [C, B, A] resumes
                    // B at index 1 and 40 s; if B is gone, index 0 starts from zero.
                    for (int index = 0; index < items.size(); index++) {
                        if (current != null && items.get(index).mediaId.equals(current.mediaId)) {
                            restoredIndex = index;
                            found = true;
                            break;
                        }
                    }
                    // The position is kept only when the current item survives, clamped at zero.
                    final long position = found ? Math.max(0, controller.getCurrentPosition()) : 0;
                    // Play state and repeat mode are read before setMediaItems replaces the queue
                    // and set again after prepare, so the rebuild restores them.
                    final boolean playWhenReady = controller.getPlayWhenReady();
                    final int repeatMode = controller.getRepeatMode();
                    controller.setMediaItems(items, restoredIndex, position);
                    controller.prepare();
                    controller.setRepeatMode(repeatMode);
                    controller.setPlayWhenReady(playWhenReady);
                    emitSnapshot();
                }
                result(requestId, new JSONObject(), null);
            } catch (Exception ex) {
                result(requestId, null, ex);
            }
        });
    }

    public static void control(String command, long value) {
        main.post(() -> {
            // Without a controller the command is dropped and a connection is started instead; the
            // snapshot follows once connected.
            if (controller == null) {
                connect();
                return;
            }
            switch (command) {
                case "play":
                    controller.play();
                    break;
                case "pause":
                    controller.pause();
                    break;
                case "stop":
                    controller.stop();
                    break;
                case "next":
                    controller.seekToNextMediaItem();
                    break;
                case "previous":
                    controller.seekToPreviousMediaItem();
                    break;
                case "jump":
                    // value is a queue index here; out-of-range values are ignored.
                    if (value >= 0 && value < controller.getMediaItemCount()) {
                        controller.seekToDefaultPosition((int) value);
                    }
                    break;
                case "seek":
                    // Seeks to value in milliseconds only when the current item allows it.
                    if (controller.isCurrentMediaItemSeekable()) {
                        controller.seekTo(value);
                    }
                    break;
                case "repeat":
                    // value is passed straight through as a player repeat mode.
                    controller.setRepeatMode((int) value);
                    break;
                // Unknown commands do nothing but still send a snapshot.
                default:
                    break;
            }
            emitSnapshot();
        });
    }
}

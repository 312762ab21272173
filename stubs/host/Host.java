// Stand-in for the host of the app: Unity, which calls MusicBridge and receives its messages, and
// the Android system around it under Robolectric: storage volumes, the media provider and scanner
// stand-ins, PlaybackService bound as Android binds it, the activities that the code starts, the
// system's media controls and its delete dialog. main is the start: it reads one JSON array a
// line from standard input and prints each UnitySendMessage and each value a call returns. The
// tests use the same host.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import androidx.media3.common.MediaMetadata;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.elteren.musicplayer.MusicBridge;
import jp.elteren.musicplayer.PlaybackService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public final class Host {
  private final Application app = RuntimeEnvironment.getApplication();
  /** Unity's activity, which initialize is handed. */
  public Activity activity;
  private MediaProvider media;
  private ServiceController<PlaybackService> service;
  private MediaController controls;
  private final Deque<ActivityController<?>> started = new ArrayDeque<>();
  private ShadowActivity.IntentSenderRequest answered;

  /** The start: ./start FOLDER... */
  public static void main(String[] folders) {
    System.setProperty("host.folders", String.join("\n", folders));
    Result result = new JUnitCore().run(Host.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    List<File> folders = new ArrayList<>();
    for (String folder : System.getProperty("host.folders", "").split("\n")) {
      if (!folder.isBlank()) folders.add(new File(folder));
    }
    open(folders.toArray(new File[0]));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      try {
        Object value = run(line);
        if (value != null) System.out.println("=> " + value);
      } catch (Exception e) {
        System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
      }
    }
    close();
  }

  /** Mounts each folder as a storage volume, the first as the primary one, and starts the app. */
  public Host open(File... folders) throws Exception {
    newProcess();
    UnityPlayer.messages.clear();
    media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    StorageManager storage = app.getSystemService(StorageManager.class);
    for (int index = 0; index < folders.length; index++) {
      File root = folders[index].getAbsoluteFile();
      boolean primary = index == 0;
      shadowOf(storage).addStorageVolume(new StorageVolume(primary ? "emulated;0" : "public:" + index,
          root, root, root.getName(), primary, !primary, primary, false, false, 0,
          Process.myUserHandle(), null, primary ? null : String.format("%04X-0000", index),
          Environment.MEDIA_MOUNTED));
    }
    service = Robolectric.buildService(PlaybackService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
        service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    return this;
  }

  /** Each host is a new app process: MusicBridge's static state is as a process starts with it. */
  private static void newProcess() throws ReflectiveOperationException {
    MediaController old = (MediaController) field("controller").get(null);
    if (old != null) old.release();
    for (String name : List.of("activity", "receiver", "library", "playlists", "libraryObserver", "connection", "controller")) {
      field(name).set(null, null);
    }
    for (String name : List.of("sourceKind", "sourceId", "sourceLabel", "error")) field(name).set(null, "");
    ((AtomicBoolean) field("libraryChangePending").get(null)).set(true);
    ((AtomicBoolean) field("storageScanRunning").get(null)).set(false);
    ((Set<?>) field("failed").get(null)).clear();
  }

  private static Field field(String name) throws NoSuchFieldException {
    Field field = MusicBridge.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  public void close() {
    if (controls != null) controls.release();
    while (!started.isEmpty()) started.pop().destroy();
    service.destroy();
  }

  /**
   * Runs one line: a MusicBridge call, a system act, or an array of calls made back to back before
   * anything else runs. Then lets the app work until it is quiet.
   */
  public Object run(String line) throws Exception {
    JSONArray call = new JSONArray(line);
    Object value = null;
    if (call.opt(0) instanceof JSONArray) {
      for (int index = 0; index < call.length(); index++) call(call.getJSONArray(index));
    } else {
      value = call(call);
    }
    settle();
    return value;
  }

  private Object call(JSONArray call) throws Exception {
    String name = call.getString(0);
    switch (name) {
      case "wait":
        for (long ms = 0; ms < call.getLong(1); ms += 10) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
          Thread.sleep(2);
        }
        return null;
      case "controls":
        return controls();
      case "press":
        controls();
        controls.sendCustomCommand(new SessionCommand("jp.elteren.musicplayer." + call.getString(1), Bundle.EMPTY), Bundle.EMPTY);
        return null;
      case "approve":
      case "deny":
        return answer("approve".equals(name));
      case "back":
        (started.isEmpty() ? activity : started.peek().get()).onBackPressed();
        return null;
      case "delete":
        // Another app deletes a track through the media provider.
        return app.getContentResolver().delete(Uri.parse(call.getString(1)), null, null);
      default:
        return invoke(name, call);
    }
  }

  private Object invoke(String name, JSONArray call) throws Exception {
    for (Method method : MusicBridge.class.getMethods()) {
      if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())) continue;
      Class<?>[] types = method.getParameterTypes();
      long given = Arrays.stream(types).filter(type -> type != Activity.class).count();
      if (given != call.length() - 1) throw new IllegalArgumentException(name + " takes " + given + " arguments");
      Object[] args = new Object[types.length];
      int next = 1;
      for (int index = 0; index < types.length; index++) {
        if (types[index] == Activity.class) args[index] = activity;
        else if (types[index] == long.class) args[index] = call.getLong(next++);
        else if (types[index] == boolean.class) args[index] = call.getBoolean(next++);
        else args[index] = call.getString(next++);
      }
      return method.invoke(null, args);
    }
    throw new IllegalArgumentException("No MusicBridge method " + name);
  }

  /** The system's media controls, a second MediaController on PlaybackService's session. */
  private JSONObject controls() throws Exception {
    if (controls == null) {
      ListenableFuture<MediaController> future = new MediaController.Builder(app,
          new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
      while (!future.isDone()) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1);
      }
      controls = future.get();
    }
    MediaMetadata metadata = controls.getMediaMetadata();
    JSONArray buttons = new JSONArray();
    for (CommandButton button : controls.getMediaButtonPreferences()) buttons.put(button.displayName);
    // A field that the controls do not show is left out.
    return new JSONObject().put("title", metadata.title).put("artist", metadata.artist)
        .put("artwork", metadata.artworkData != null).put("buttons", buttons);
  }

  /** The system's delete dialog: approving deletes what it asks for, then answers the activity. */
  private Object answer(boolean approve) throws Exception {
    ShadowActivity asking = started.isEmpty() ? null : shadowOf(started.peek().get());
    ShadowActivity.IntentSenderRequest request = asking == null ? null : asking.getLastIntentSenderRequest();
    if (request == null || request == answered) throw new IllegalStateException("No dialog is open");
    answered = request;
    if (approve) {
      for (Uri uri : media.deleteRequest) app.getContentResolver().delete(uri, null, null);
    }
    asking.callOnActivityResult(request.requestCode, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    return null;
  }

  /**
   * Lets the main looper, MusicBridge's worker and the other threads run until a round passes in
   * which nothing new is sent, and starts each activity that the app starts.
   */
  public void settle() throws Exception {
    Method mediaWork = MusicBridge.class.getDeclaredMethod("runMediaWork", Runnable.class);
    mediaWork.setAccessible(true);
    for (int quiet = 0, seen = -1; quiet < 3; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
        if (intent.getComponent() == null) continue;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        started.push(Robolectric.buildActivity(type, intent).setup());
      }
      while (!started.isEmpty() && started.peek().get().isFinishing()) started.pop().destroy();
      CountDownLatch drained = new CountDownLatch(1);
      mediaWork.invoke(null, (Runnable) drained::countDown);
      drained.await(10, TimeUnit.SECONDS);
      Thread.sleep(20);
      int count = UnityPlayer.messages.size();
      quiet = count == seen && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
      seen = count;
    }
  }

  /** The messages Unity received, parsed, of the given type. */
  public List<JSONObject> messages(String type) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String message : new ArrayList<>(UnityPlayer.messages)) {
      JSONObject json = new JSONObject(message);
      if (type.equals(json.getString("type"))) out.add(json);
    }
    return out;
  }

  /** The answer to a request. */
  public JSONObject result(long requestId) throws Exception {
    for (JSONObject result : messages("result")) if (result.getLong("requestId") == requestId) return result;
    throw new AssertionError("No answer to request " + requestId);
  }
}

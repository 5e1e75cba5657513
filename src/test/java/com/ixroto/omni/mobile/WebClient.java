package com.ixroto.omni.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The web client's side of the Cordova bridge in tests: starts MainActivity, calls plugin actions
 * through PluginManager.exec and reads the answers from the native-to-JS message queue.
 * Messages come back as "S01 sText": status letter, keepCallback, status code, then the payload.
 */
public class WebClient {

  private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

  public ActivityController<MainActivity> controller;
  public MainActivity activity;
  private CordovaWebView webView;
  private NativeToJsMessageQueue queue;
  private int callbackCount = 0;
  private final AtomicInteger runningTasks = new AtomicInteger();

  public static WebClient start() {
    return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  public static WebClient start(Intent intent) {
    WebClient client = new WebClient();
    client.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    started.add(client.controller);
    client.activity = client.controller.get();
    try {
      // The CordovaWebView is held in CordovaActivity's field appView.
      Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
      appView.setAccessible(true);
      client.webView = (CordovaWebView) appView.get(client.activity);
      // The field is looked up on the web view's runtime class, since it is declared there.
      Field queueField = client.webView.getClass().getDeclaredField("nativeToJsMessageQueue");
      queueField.setAccessible(true);
      client.queue = (NativeToJsMessageQueue) queueField.get(client.webView);
      client.trackPluginThreadPool();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // Without an active bridge mode, the queue drops answers, and no page sets one here. Setting
    // mode 0 keeps them queued for read().
    client.queue.setBridgeMode(0);
    return client;
  }

  /** Destroys the activities that the test started, so that no plugin outlives its test. */
  @After
  public void destroyStartedActivities() {
    for (ActivityController<MainActivity> controller : started) {
      // Activities that a test has already destroyed are skipped, so none is destroyed twice.
      if (!controller.get().isDestroyed()) {
        controller.pause().stop().destroy();
      }
    }
    started.clear();
  }

  public String loadedUrl() {
    return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
  }

  /** Hands the plugins a worker pool like Cordova's own that counts the tasks still running. */
  private void trackPluginThreadPool() throws ReflectiveOperationException {
    // Any loaded plugin gives access to the activity's CordovaInterface. FCMPlugin must be among
    // the plugins, or this throws.
    Object cordova = plugins().getPlugin("FCMPlugin").cordova;
    Field threadPool = CordovaInterfaceImpl.class.getDeclaredField("threadPool");
    threadPool.setAccessible(true);
    // Core 0, no upper limit, 60 s keep-alive and a SynchronousQueue: each task gets a thread at
    // once, as in a cached pool.
    threadPool.set(cordova, new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
      @Override
      public void execute(Runnable task) {
        // The counter rises before the task is handed over, so exec waits even for a task that has
        // not started yet.
        runningTasks.incrementAndGet();
        super.execute(() -> {
          try {
            task.run();
          } finally {
            // This runs in finally so that a throwing task cannot leave the count stuck and make
            // exec wait out its 5 s.
            runningTasks.decrementAndGet();
          }
        });
      }
    });
  }

  private PluginManager plugins() {
    return webView.getPluginManager();
  }

  /** Calls an action as cordova.exec does and returns the answers that have come back. */
  public List<String> exec(String service, String action, String argsJson) {
    // The callback ID is the service name plus a counter, e.g. "LaunchApp1", so it is unique per
    // call. read() drops it again.
    plugins().exec(service, action, service + (++callbackCount), argsJson);
    long deadline = System.currentTimeMillis() + 5000;
    // This waits at most 5 s for the plugins' background tasks. Anything they post to the main
    // looper is run by read().
    while (runningTasks.get() > 0 && System.currentTimeMillis() < deadline) {
      Thread.yield();
    }
    return read();
  }

  /** Calls an action from a thread of its own, as Cordova's JavaScript bridge does, and returns the answers. */
  public List<String> execFromBridge(String service, String action, String argsJson) throws InterruptedException {
    // The join makes the counter update and every enqueue from that thread visible to read().
    Thread bridge = new Thread(() -> plugins().exec(service, action, service + (++callbackCount), argsJson));
    bridge.start();
    bridge.join();
    return read();
  }

  /** Pops the answers that have come back, once the main looper has run what was posted to it. */
  public List<String> read() {
    // Answers sent through runOnUiThread only reach the queue once the main looper has run.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> messages = new ArrayList<>();
    String packed = queue.popAndEncode(false);
    // The loop stops at '*', which marks that the queue holds more messages than this batch. Those
    // stay queued.
    for (int pos = 0; packed != null && pos < packed.length() && packed.charAt(pos) != '*'; ) {
      int space = packed.indexOf(' ', pos);
      // Each message is prefixed by its length. Example: "16 S01 LaunchApp1 t" gives space 2 and
      // end 2 + 1 + 16 = 19, the end of the string.
      int end = space + 1 + Integer.parseInt(packed.substring(pos, space));
      String message = packed.substring(space + 1, end);
      String[] parts = message.split(" ", 3);
      // The callback ID (parts[1]) is dropped, so tests compare only the status and the payload.
      messages.add(parts[0] + " " + parts[2]);
      pos = end;
    }
    return messages;
  }
}

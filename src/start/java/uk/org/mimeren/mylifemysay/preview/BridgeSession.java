package uk.org.mimeren.mylifemysay.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the real MainActivity under Robolectric and plays the two parts that nothing else plays
 * there: the web view's JavaScript, which posts calls to the bridge and reads its answers, and the
 * person at the system file pickers. Used by the start command (StartApp) and the tests.
 */
final class BridgeSession {
  static final long WAIT_MILLIS = 30_000;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final FolderDocumentsProvider documents;
  /** Every answer and event the web view received, in order. */
  final List<JSONObject> received = new ArrayList<>();
  /** Every activity the app started: browser, share sheet and pickers. */
  final List<Intent> started = new ArrayList<>();
  private final Deque<Intent> pickers = new ArrayDeque<>();
  private final Consumer<String> log;
  private final MessageHandler handler;
  private final ShadowWebView webView;
  private final ShadowActivity shadowActivity;
  private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
  private final Set<JSONObject> taken = Collections.newSetFromMap(new IdentityHashMap<>());
  private String lastScript;
  private int nextCallbackId = 1;

  BridgeSession(File documentsFolder, Consumer<String> log) {
    this.log = log;
    AndroidKeyStoreStandIn.install();
    ShadowServiceWorkerController.installWebViewPackage();
    documents = FolderDocumentsProvider.register(documentsFolder);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    shadowActivity = shadowOf(activity);
    webView = shadowOf((WebView) activity.getBridge().getWebView());
    handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
  }

  /** Posts a call as the web view's JavaScript does and returns its callback id. */
  String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", options).put("type", "message");
    handler.postMessage(message.toString());
    return callbackId;
  }

  /** Posts a call and waits for its answer. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  /** Waits for the first answer (or event) under this callback id that was not taken before. */
  JSONObject answer(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
    for (int index = 0; ; index++) {
      while (index >= received.size()) {
        if (!pumpUntil(deadline)) throw new AssertionError("no answer for call " + callbackId);
      }
      JSONObject message = received.get(index);
      if (callbackId.equals(message.optString("callbackId")) && taken.add(message)) return message;
    }
  }

  /** Waits for the next picker the app opens. */
  Intent picker() {
    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
    while (pickers.isEmpty()) {
      if (!pumpUntil(deadline)) throw new AssertionError("no picker opened");
    }
    return pickers.removeFirst();
  }

  boolean pickerWaiting() {
    return !pickers.isEmpty();
  }

  /**
   * Answers a picker as a person would: the named document of the folder (open picker), that
   * document or a new empty one under that name (save picker), or a cancel when name is null.
   */
  void pick(Intent picker, String name) throws Exception {
    if (name == null) {
      shadowActivity.receiveResult(picker, Activity.RESULT_CANCELED, null);
      return;
    }
    boolean open = Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction());
    shadowActivity.receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(open ? documents.existing(name) : documents.create(name)));
  }

  /** Closes the app: Android destroys the activity. */
  void close() {
    controller.pause().stop().destroy();
  }

  /**
   * Runs one task of the main looper, or waits a moment when it has none, and records what
   * reached the web view and every activity started. Returns false once the deadline passed.
   */
  boolean pumpUntil(long deadline) {
    if (System.currentTimeMillis() > deadline) return false;
    if (!mainLooper.isIdle()) {
      mainLooper.runOneTask();
    } else {
      try {
        Thread.sleep(2);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
    }
    String script = webView.getLastEvaluatedJavascript();
    if (script != null && script != lastScript) {
      lastScript = script;
      String prefix = "window.Capacitor.fromNative(";
      if (script.startsWith(prefix)) {
        log.accept("<- " + script);
        try {
          received.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
        } catch (Exception error) {
          throw new AssertionError("unreadable answer " + script, error);
        }
      }
    }
    for (Intent intent; (intent = shadowActivity.getNextStartedActivity()) != null;) {
      started.add(intent);
      log.accept("started: " + describe(intent));
    }
    for (ShadowActivity.IntentForResult result;
        (result = shadowActivity.getNextStartedActivityForResult()) != null;) {
      if (result.requestCode >= 0) pickers.add(result.intent);
    }
    return true;
  }

  static JSONObject describe(Intent intent) {
    JSONObject out = new JSONObject();
    try {
      out.put("action", intent.getAction());
      out.putOpt("data", intent.getDataString());
      out.putOpt("type", intent.getType());
      out.putOpt("title", intent.getStringExtra(Intent.EXTRA_TITLE));
      out.putOpt("text", intent.getStringExtra(Intent.EXTRA_TEXT));
      Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (inner != null) out.put("intent", describe(inner));
    } catch (Exception error) {
      throw new AssertionError(error);
    }
    return out;
  }
}

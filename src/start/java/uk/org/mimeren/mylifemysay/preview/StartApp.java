package uk.org.mimeren.mylifemysay.preview;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the real MainActivity under Robolectric, then plays the web view's
 * JavaScript and the person at the pickers for the calls file given as -Dcalls (one JSON object a
 * line), printing every answer, event and started activity as the web view and the phone see them.
 * Lines: {"call":"Plugin.method","options":{...}}, {"listen":"Plugin.event"}, {"pick":"name"} or
 * {"pick":null} for the open picker, {"close":true}. An option written {"$file":"path"} or
 * {"$base64":"path"} is sent as that file's text or base64 bytes. Pickers use the folder given as
 * -Ddocuments.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private static final long SETTLE_MILLIS = 5_000;

  @Test
  public void run() throws Exception {
    File documents = new File(System.getProperty("documents", "target/documents"));
    BridgeSession app = new BridgeSession(documents, System.out::println);
    System.out.println("MainActivity started; plugins: LocalStore "
        + (app.activity.getBridge().getPlugin("LocalStore") != null) + ", DirectCloud "
        + (app.activity.getBridge().getPlugin("DirectCloud") != null)
        + "; documents folder: " + documents.getAbsolutePath());
    String calls = System.getProperty("calls");
    if (calls == null) return;
    Set<String> waiting = new LinkedHashSet<>();
    for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      System.out.println("-> " + line);
      JSONObject step = new JSONObject(line);
      if (step.has("call")) {
        String[] target = step.getString("call").split("\\.", 2);
        waiting.add(app.post(target[0], target[1], options(step.optJSONObject("options"))));
      } else if (step.has("listen")) {
        String[] target = step.getString("listen").split("\\.", 2);
        app.post(target[0], "addListener", new JSONObject().put("eventName", target[1]));
      } else if (step.has("pick")) {
        if (app.pickerWaiting()) {
          app.pick(app.picker(), step.isNull("pick") ? null : step.getString("pick"));
        } else {
          System.out.println("no picker is open");
        }
      } else if (step.has("close")) {
        app.close();
      }
      settle(app, waiting);
    }
    if (!waiting.isEmpty()) System.out.println("no answer for calls " + waiting);
  }

  /**
   * The options as the web view's JavaScript sends them, with {"$file":"path"} replaced by that
   * file's text and {"$base64":"path"} by its bytes in base64, as the web app reads a chosen file.
   */
  private static JSONObject options(JSONObject options) throws Exception {
    if (options == null) return new JSONObject();
    for (String key : options.keySet()) {
      JSONObject value = options.optJSONObject(key);
      if (value == null) continue;
      if (value.has("$file")) {
        options.put(key, Files.readString(Path.of(value.getString("$file"))));
      } else if (value.has("$base64")) {
        options.put(key, Base64.getEncoder().encodeToString(
            Files.readAllBytes(Path.of(value.getString("$base64")))));
      }
    }
    return options;
  }

  /**
   * Lets the app work until every posted call is answered, or a picker has waited half a second
   * (the person's turn), or time runs out.
   */
  private static void settle(BridgeSession app, Set<String> waiting) {
    long deadline = System.currentTimeMillis() + SETTLE_MILLIS;
    int seen = app.received.size();
    while (!waiting.isEmpty() && app.pumpUntil(deadline)) {
      if (app.pickerWaiting()) deadline = Math.min(deadline, System.currentTimeMillis() + 500);
      for (; seen < app.received.size(); seen++) {
        JSONObject message = app.received.get(seen);
        if (!message.optBoolean("save")) waiting.remove(message.optString("callbackId"));
      }
    }
  }
}

package uk.org.mimeren.mylifemysay.preview;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * {"pick":null} for the open picker, {"close":true}. Pickers use the folder given as -Ddocuments.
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
      if (step.has("call") || step.has("listen")) {
        String[] target = step.optString("call", step.optString("listen")).split("\\.", 2);
        if (step.has("call")) {
          waiting.add(app.post(target[0], target[1], step.optJSONObject("options") == null
              ? new JSONObject() : step.getJSONObject("options")));
        } else {
          app.post(target[0], "addListener", new JSONObject().put("eventName", target[1]));
        }
      } else if (step.has("pick")) {
        app.pick(app.picker(), step.isNull("pick") ? null : step.getString("pick"));
      } else if (step.has("close")) {
        app.close();
      }
      settle(app, waiting);
    }
    if (!waiting.isEmpty()) System.out.println("no answer for calls " + waiting);
  }

  /** Lets the app work until every posted call is answered, a picker waits, or time runs out. */
  private static void settle(BridgeSession app, Set<String> waiting) {
    long deadline = System.currentTimeMillis() + SETTLE_MILLIS;
    int seen = app.received.size();
    while (!waiting.isEmpty() && !app.pickerWaiting() && app.pumpUntil(deadline)) {
      for (; seen < app.received.size(); seen++) {
        JSONObject message = app.received.get(seen);
        if (!message.optBoolean("save")) waiting.remove(message.optString("callbackId"));
      }
    }
  }
}

/*
 * Tests LocalStoreValidation.validate by changing one thing at a time in the sample plan from
 * AppJobsTest.plan() and asserting whether the text still passes. Each Change edits a freshly
 * parsed copy, so no edit carries over to the next check. valid turns any exception into false, so
 * a refusal for an unintended reason also satisfies assertFalse; only the schema test asserts the
 * exception type. person, cloud and photo build the circle, cloud-document and photo entries that
 * the tests add and vary.
 */
package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocalStoreValidationTest {
  static final String PHOTO = AppJobsTest.PHOTO;

  /**
   * An in-place edit of the parsed plan. It may throw because JSONObject getters throw on missing
   * keys, and such a throw escapes valid(Change) and fails the test rather than counting as
   * invalid.
   */
  interface Change { void apply(JSONObject document) throws Exception; }

  static JSONObject base() throws Exception {
    return new JSONObject(AppJobsTest.plan());
  }

  /**
   * The plan's data object, where the about, diary, circle and documents sections the tests edit
   * are found.
   */
  static JSONObject data(JSONObject document) throws Exception {
    return document.getJSONObject("plan").getJSONObject("data");
  }

  /**
   * Any exception counts as invalid, so null text and every refusal reason alike give false.
   */
  static boolean valid(String text) {
    try {
      LocalStoreValidation.validate(text);
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  static boolean valid(Change change) throws Exception {
    JSONObject document = base();
    change.apply(document);
    return valid(document.toString());
  }

  static JSONObject person(String email, boolean access) throws Exception {
    // The id comes from the email's hashCode, so the same email always gives the same id; tests
    // that add a second person give it the id p-2. Each person may view about and edit nothing.
    return new JSONObject().put("id", "p-" + email.hashCode()).put("name", "Alex")
        .put("relationship", "friend").put("email", email).put("role", "buddy")
        .put("canAttend", true).put("accessEnabled", access)
        .put("canView", new JSONArray().put("about")).put("canEdit", new JSONArray());
  }

  static JSONObject cloud(String url) throws Exception {
    // A cloud link entry: storage cloud, type text/uri-list and size 0. A size of 1 is refused.
    return new JSONObject().put("id", "doc-1").put("name", "Care plan").put("type", "text/uri-list")
        .put("size", 0).put("url", url).put("storage", "cloud");
  }

  static JSONObject photo() throws Exception {
    // The id and the local-media url name the same attachment; variants that break this or change
    // another field are refused.
    return new JSONObject().put("id", PHOTO).put("name", "Pip.png").put("type", "image/png")
        .put("size", 222).put("url", "local-media:" + PHOTO);
  }

  @Test
  public void schemaOneAndTwoAreReadAndOthersAreNewerVersions() throws Exception {
    // Schema 1 and 2 pass, including 2 written as 2.0. 3, 1.5 and the string "2" are raised as
    // UnsupportedVersionException, so they are reported as a newer version rather than as damage.
    assertTrue(valid(AppJobsTest.plan()));
    assertTrue(valid(d -> d.put("schema", 1)));
    assertTrue(valid(d -> d.put("schema", 2.0)));
    for (Object schema : new Object[] {3, 1.5, "2"}) {
      JSONObject document = base().put("schema", schema);
      assertThrows(LocalStorePlugin.UnsupportedVersionException.class,
          () -> LocalStoreValidation.validate(document.toString()));
    }
  }

  @Test
  public void everyRequiredKeyAndNoUnknownKey() throws Exception {
    // Removing a required key or adding an unknown one is refused. So are an unknown or wrongly
    // typed value, a null photo, revision 0 or 1.5, and a second diary entry copied from the
    // first.
    assertFalse(valid(d -> d.remove("messages")));
    assertFalse(valid(d -> d.put("extra", 1)));
    assertFalse(valid(d -> data(d).getJSONObject("about").remove("likes")));
    assertFalse(valid(d -> data(d).getJSONObject("about").put("age", "30")));
    assertTrue(valid(d -> data(d).getJSONObject("about").put("photo", photo())));
    assertFalse(valid(d -> data(d).getJSONObject("about").put("photo", JSONObject.NULL)));
    assertFalse(valid(d -> data(d).getJSONArray("diary").getJSONObject(0).put("mood", 3)));
    assertFalse(valid(d -> d.put("revision", 0)));
    assertFalse(valid(d -> d.put("revision", 1.5)));
    // The copy goes through toString, so it is a separate object with every value the same.
    assertFalse(valid(d -> data(d).getJSONArray("diary").put(
        new JSONObject(data(d).getJSONArray("diary").getJSONObject(0).toString()))));
  }

  @Test
  public void onlyStrictJsonWithinTwentyLevelsIsRead() throws Exception {
    String plan = AppJobsTest.plan();
    // Trailing whitespace is allowed but trailing text is not. Each replace below relies on the
    // sample plan containing that exact text; otherwise nothing changes, the plan still passes and
    // the assertFalse fails.
    assertTrue(valid(plan + " \n"));
    assertFalse(valid(plan + " x"));
    assertFalse(valid(plan.replace("\"messages\": []", "'messages': []")));
    assertFalse(valid(plan.replace("\"messages\": []", "messages: []")));
    assertFalse(valid(plan.replace("\"goals\": []", "\"goals\": [],")));
    assertFalse(valid(plan.replace("\"version\": 1", "\"version\": 01")));
    assertFalse(valid(plan.replace("We saw ducks.", "We saw\tducks.")));
    assertFalse(valid(plan.replace("We saw ducks.", "We saw \\x ducks.")));
    assertTrue(valid(plan.replace("We saw ducks.", "We saw \\u00e9 \\\"ducks\\\".")));
    // Twenty-one nested arrays go past the twenty levels named in the test.
    assertFalse(valid("[".repeat(21) + "]".repeat(21)));
    assertFalse(valid((String) null));
  }

  @Test
  public void datesAreRealDaysAndTimestampsAreJavaScriptIsoStrings() throws Exception {
    // Good: 29 February in the leap year 2024, an empty date, and the extremes that JavaScript's
    // toISOString writes, year -1 as -000001 and the latest date it can hold, +275760-09-13 at
    // midnight.
    Change[] good = {
        d -> data(d).getJSONArray("diary").getJSONObject(0).put("date", "2024-02-29"),
        d -> data(d).getJSONArray("diary").getJSONObject(0).put("date", ""),
        d -> d.put("savedAt", "-000001-01-01T00:00:00.000Z"),
        d -> d.put("savedAt", "+275760-09-13T00:00:00.000Z")};
    // Bad: 29 February 2023, month 13, a two-digit year, no milliseconds, hour 24, a sign and six
    // digits for a four-digit year, the negative zero year -000000, and one millisecond past the
    // latest date.
    Change[] bad = {
        d -> data(d).getJSONArray("diary").getJSONObject(0).put("date", "2023-02-29"),
        d -> data(d).getJSONArray("diary").getJSONObject(0).put("date", "2024-13-01"),
        d -> data(d).getJSONArray("diary").getJSONObject(0).put("date", "24-01-01"),
        d -> d.put("savedAt", "2024-01-01T00:00:00Z"),
        d -> d.put("savedAt", "2024-01-01T24:00:00.000Z"),
        d -> d.put("savedAt", "+002024-01-01T00:00:00.000Z"),
        d -> d.put("savedAt", "-000000-01-01T00:00:00.000Z"),
        d -> d.put("savedAt", "+275760-09-13T00:00:00.001Z")};
    for (Change change : good) assertTrue(valid(change));
    for (Change change : bad) assertFalse(valid(change));
  }

  @Test
  public void rolesLimitWhatCanBeEdited() throws Exception {
    // The sample plan's canEdit is refused for a viewer, who passes only with an empty list, and
    // for a buddy, who passes with diary alone.
    assertFalse(valid(d -> d.getJSONObject("plan").put("role", "viewer")));
    assertTrue(valid(d -> d.getJSONObject("plan").put("role", "viewer")
        .put("canEdit", new JSONArray())));
    assertFalse(valid(d -> d.getJSONObject("plan").put("role", "buddy")));
    assertTrue(valid(d -> d.getJSONObject("plan").put("role", "buddy")
        .put("canEdit", new JSONArray().put("diary"))));
    // Narrowing canView to about while leaving the sample's canEdit, listing about twice in
    // canEdit, or adding the unknown section secrets is refused. The secrets case appends to the
    // sample's own array and puts that array back.
    assertFalse(valid(d -> d.getJSONObject("plan").put("canView", new JSONArray().put("about"))));
    assertFalse(valid(d -> d.getJSONObject("plan").put("canEdit",
        new JSONArray().put("about").put("about"))));
    assertFalse(valid(d -> d.getJSONObject("plan").put("canView",
        d.getJSONObject("plan").getJSONArray("canView").put("secrets"))));
    // In the circle, each of these is refused: a buddy with diary added to canEdit, a viewer
    // editing about, and a person given circle to view and edit.
    assertFalse(valid(d -> data(d).getJSONArray("circle")
        .put(person("alex@example.org", true).put("canEdit", new JSONArray().put("diary")))));
    assertFalse(valid(d -> data(d).getJSONArray("circle").put(person("alex@example.org", true)
        .put("role", "viewer").put("canEdit", new JSONArray().put("about")))));
    assertFalse(valid(d -> data(d).getJSONArray("circle").put(person("alex@example.org", true)
        .put("canView", new JSONArray().put("circle")).put("canEdit",
            new JSONArray().put("circle")))));
  }

  @Test
  public void circleEmailsAreNeededAndUniqueOnlyWithAccess() throws Exception {
    // With access on, an empty email, one whose domain has no dot and one with two dots in a row
    // are refused. With access off, an empty email passes.
    assertTrue(valid(d -> data(d).getJSONArray("circle").put(person("alex@example.org", true))));
    assertFalse(valid(d -> data(d).getJSONArray("circle").put(person("", true))));
    assertTrue(valid(d -> data(d).getJSONArray("circle").put(person("", false))));
    assertFalse(valid(d -> data(d).getJSONArray("circle").put(person("alex@example", true))));
    assertFalse(valid(d -> data(d).getJSONArray("circle").put(person("a..b@example.org", true))));
    // Two access-enabled people whose addresses differ only in case and surrounding spaces are
    // refused together. The same address in another case passes when only one of the two has
    // access.
    assertFalse(valid(d -> data(d).getJSONArray("circle").put(person("Alex@Example.org", true))
        .put(person(" alex@example.org ", true).put("id", "p-2"))));
    assertTrue(valid(d -> data(d).getJSONArray("circle").put(person("Alex@Example.org", false))
        .put(person("alex@example.org", true).put("id", "p-2"))));
  }

  @Test
  public void cloudLinksAreCheckedHttpsLinksInSchemaTwoOnly() throws Exception {
    // The sample plan passes with an https cloud link, but the same link under schema 1 is
    // refused.
    assertTrue(valid(d -> data(d).getJSONArray("documents").put(cloud("https://drive.example/f"))));
    assertFalse(valid(d -> data(d.put("schema", 1)).getJSONArray("documents")
        .put(cloud("https://drive.example/f"))));
    // Refused: plain http, a host without a dot, user info, a space, an encoded line break, that
    // line break percent-encoded twice more, and a backslash either raw or encoded. The URL is the
    // assertion message, so a failure names it.
    for (String url : new String[] {"http://drive.example/f", "https://drive/f",
        "https://me@drive.example/f", "https://drive.example/a b", "https://drive.example/%0a",
        "https://drive.example/%25250A", "https://drive.example/%5c", "https://drive.example/\\"}) {
      assertFalse(url, valid(d -> data(d).getJSONArray("documents").put(cloud(url))));
    }
    assertFalse(valid(d -> data(d).getJSONArray("documents")
        .put(cloud("https://drive.example/f").put("size", 1))));
  }

  @Test
  public void oneAttachmentIdMayStandInSeveralPlacesOnlyAlike() throws Exception {
    // The photo may stand both in documents and as the about photo. A copy under the same id that
    // changes size, name, type or url is refused.
    assertTrue(valid(d -> data(d).getJSONArray("documents").put(photo())));
    assertTrue(valid(d -> data(d).getJSONObject("about").put("photo", photo())));
    assertFalse(valid(d -> data(d).getJSONArray("documents").put(photo().put("size", 223))));
    assertFalse(valid(d -> data(d).getJSONArray("documents").put(photo().put("name", "b.png"))));
    assertFalse(valid(d -> data(d).getJSONArray("documents").put(photo().put("type", "image/gif"))));
    assertFalse(valid(d -> data(d).getJSONArray("documents")
        .put(photo().put("url", "local-media:" + AppJobsTest.OTHER))));
    // An upper-case id with a matching url is refused, as are the type text/html and a storage
    // field on a local photo.
    assertFalse(valid(d -> data(d).getJSONArray("documents")
        .put(photo().put("id", PHOTO.toUpperCase()).put("url", "local-media:" + PHOTO.toUpperCase()))));
    assertFalse(valid(d -> data(d).getJSONArray("documents").put(photo().put("type", "text/html"))));
    assertFalse(valid(d -> data(d).getJSONArray("documents").put(photo().put("storage", "local"))));
  }
}

package uk.org.mimeren.mylifemysay.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LocalShareArchiveTest {
  static final String PHOTO = AppJobsTest.PHOTO;

  static LocalShareArchive.Media media(String id, String extension) {
    return new LocalShareArchive.Media(id, "media/" + id + "." + extension);
  }

  static String refusal(String html, List<LocalShareArchive.Media> media, String filename,
      Map<String, Long> sizes) {
    return assertThrows(IOException.class,
        () -> LocalShareArchive.prepare(html, media, filename, sizes)).getMessage();
  }

  @Test
  public void prepareChecksThePageNameFilesAndSizes() throws Exception {
    Map<String, Long> sizes = new HashMap<>(Map.of(PHOTO, 222L));
    List<LocalShareArchive.Media> one = List.of(media(PHOTO, "png"));
    LocalShareArchive.prepare("<p>", one, "a".repeat(116) + ".zip", sizes);
    String tooLarge = "This share copy is too large. Choose fewer parts of your plan.";
    assertEquals(tooLarge, refusal("", one, "a.zip", sizes));
    assertEquals(tooLarge, refusal("é".repeat(LocalShareArchive.HTML_LIMIT / 2 + 1), one,
        "a.zip", sizes));
    for (String name : new String[] {".zip", "a".repeat(117) + ".zip", "a/b.zip", "a.ZIP",
        ".hidden.zip", "a.zip.txt"}) {
      assertEquals("The share copy needs a valid ZIP filename.", refusal("<p>", one, name, sizes));
    }
    assertEquals("A selected file could not be used. Choose it again.",
        refusal("<p>", List.of(media(PHOTO.toUpperCase(), "png")), "a.zip", sizes));
    assertEquals("A selected file has an invalid name. Choose it again.", refusal("<p>",
        List.of(new LocalShareArchive.Media(PHOTO, "media/../" + PHOTO + ".png")), "a.zip", sizes));
    assertEquals("A selected file has an invalid name. Choose it again.",
        refusal("<p>", List.of(media(PHOTO, "exe")), "a.zip", sizes));
    assertEquals("A file was included more than once. Choose it again.",
        refusal("<p>", List.of(media(PHOTO, "png"), media(PHOTO, "jpg")), "a.zip", sizes));
    assertEquals("Save your selected files in your plan before making a share copy.",
        refusal("<p>", List.of(media(AppJobsTest.OTHER, "png")), "a.zip", sizes));
    List<LocalShareArchive.Media> many = new ArrayList<>();
    for (int i = 0; i < 21; i++) {
      String id = String.format("00000000-0000-4000-8000-%012d", i);
      many.add(media(id, "mp4"));
      sizes.put(id, (long) LocalShareArchive.FILE_LIMIT);
    }
    assertEquals("This share copy is too large. Choose fewer files.",
        refusal("<p>", many, "a.zip", sizes));
  }

  @Test
  public void writeStopsAtAFileWhoseSizeChanged() throws Exception {
    LocalShareArchive.Request request = LocalShareArchive.prepare("<p>",
        List.of(media(PHOTO, "png")), "a.zip", Map.of(PHOTO, 4L));
    assertEquals("A file could not be read in full. The share copy did not finish.",
        assertThrows(IOException.class, () -> LocalShareArchive.write(
            new ByteArrayOutputStream(), request, id -> new byte[5])).getMessage());
    assertThrows(IOException.class,
        () -> LocalShareArchive.writeFile(new ByteArrayOutputStream(), new byte[3], 4));
  }

  @Test
  public void checkedLinkTakesOnlyPlainHttpsLinks() throws Exception {
    assertEquals("HTTPS://drive.example/f?x=1#y",
        LocalShareArchive.checkedLink("HTTPS://drive.example/f?x=1#y"));
    for (String link : new String[] {null, "", "http://drive.example/f", "https://me@drive.example",
        "https://drive.example/%0A", "https://drive.example/%7f", "https://drive.example/a b",
        "https://drive.example/a\\b", "https:///f", "https://drive.example/" + "a".repeat(4096),
        "https://drive.example/\u2028"}) {
      assertThrows(link, IOException.class, () -> LocalShareArchive.checkedLink(link));
    }
  }

  @Test
  public void cloudHomeKnowsThreeProviders() throws Exception {
    assertEquals("https://drive.google.com/drive/my-drive", LocalShareArchive.cloudHome("google"));
    assertEquals("https://onedrive.live.com/", LocalShareArchive.cloudHome("microsoft"));
    assertEquals("https://www.dropbox.com/home", LocalShareArchive.cloudHome("dropbox"));
    assertThrows(IOException.class, () -> LocalShareArchive.cloudHome("Google"));
  }

  @Test
  public void fileTitleMakesAUsableName() {
    assertEquals("Care_plan.pdf", LocalShareArchive.fileTitle(" Care/plan.pdf ", ".pdf"));
    assertEquals("a_b_c", LocalShareArchive.fileTitle("a\\b\u0007c", ".png"));
    assertEquals("My-file.png", LocalShareArchive.fileTitle(null, ".png"));
    assertEquals("My-file.png", LocalShareArchive.fileTitle(" .. ", ".png"));
  }
}

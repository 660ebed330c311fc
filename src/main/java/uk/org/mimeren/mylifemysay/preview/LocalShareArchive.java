/*
 * Validates and assembles a shareable ZIP copy of a plan. prepare checks the rendered HTML, the
 * ZIP filename and every media entry against the saved sizes and limits, and returns a Request.
 * write then streams that Request into a ZIP, fetching each media file's bytes through a
 * MediaReader only when its entry is written. writeFile, fileTitle, checkedLink and cloudHome
 * handle saving a single file, cleaning a file title, checking a pasted cloud link and giving
 * fixed cloud home links. Every rejected input goes through require and becomes an IOException
 * with a plain-language message.
 */
package uk.org.mimeren.mylifemysay.preview;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class LocalShareArchive {
    /**
     * Per-file ceiling of 20 MiB (20,971,520 bytes), checked in prepare and writeFile against the
     * saved size of each file.
     */
    static final int FILE_LIMIT = 20 * 1024 * 1024;
    /**
     * Caps the HTML twice in prepare, once as UTF-16 characters and once as UTF-8 bytes; 5 MiB is
     * 5,242,880.
     */
    static final int HTML_LIMIT = 5 * 1024 * 1024;
    /**
     * Sum of all media sizes in one share copy, 400 MiB; index.html and READ_ME.txt are not
     * counted in it.
     */
    static final long TOTAL_LIMIT = 400L * 1024L * 1024L;
    /**
     * Written into every archive as READ_ME.txt, encoded as UTF-8.
     */
    static final String READ_ME = "My Life, My Say — shared copy\n" +
        "\n" +
        "Download this ZIP file. Extract (unzip) all its files into one folder. Open " +
        "index.html in a web browser. Keep the media folder with index.html. Photos, " +
        "recordings, videos and PDFs are also in the media folder. Some phones may need " +
        "a file manager or a computer to open the whole copy.\n" +
        "\n" +
        "This copy does not update automatically. It is not an encrypted backup and " +
        "cannot restore a plan. It does not include private My notes, account permissions " +
        "or contact email addresses. Ask the person before passing it on.\n";
    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 grouping, so uppercase IDs are rejected.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Matched against the whole text after the dot, so an extension must be lowercase and exactly
     * one of these.
     */
    private static final Pattern EXTENSION = Pattern.compile("(?:jpg|jpeg|png|webp|gif|mp3|m4a|aac|wav|webm|ogg|flac|mp4|mov|pdf)");

    /**
     * Supplies a file's full bytes by ID during write; any exception it throws ends the write.
     */
    interface MediaReader { byte[] read(String id) throws Exception; }

    static final class Media {
        final String id;
        final String path;

        Media(String id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    /**
     * Result of prepare; the media list and sizes map are copied into unmodifiable collections, so
     * later changes the caller makes to the originals do not reach write.
     */
    static final class Request {
        final byte[] html;
        final List<Media> media;
        final String filename;
        final Map<String, Long> sizes;

        private Request(byte[] html, List<Media> media, String filename,
                        Map<String, Long> sizes) {
            this.html = html;
            this.media = Collections.unmodifiableList(new ArrayList<>(media));
            this.filename = filename;
            this.sizes = Collections.unmodifiableMap(new HashMap<>(sizes));
        }
    }

    static Request prepare(String html, List<Media> media, String filename,
                           Map<String, Long> sizes) throws IOException {
        // The character-length test comes before encoding, so an oversized string is refused
        // without building its byte array; the byte test below is still needed because one
        // character can take up to three UTF-8 bytes.
        require(html != null && !html.isEmpty() && html.length() <= HTML_LIMIT,
            "This share copy is too large. Choose fewer parts of your plan.");
        byte[] htmlBytes = html.getBytes(StandardCharsets.UTF_8);
        require(htmlBytes.length <= HTML_LIMIT,
            "This share copy is too large. Choose fewer parts of your plan.");
        // A letter or digit, then up to 115 letters, digits, dots, underscores, spaces or hyphens,
        // then .zip, so names run from 5 to 120 characters, e.g. "Plan 1.zip".
        require(filename != null && filename.matches("[A-Za-z0-9][A-Za-z0-9._ -]{0,115}\\.zip"),
            "The share copy needs a valid ZIP filename.");
        // At most 10000 entries; at 20 MiB each the running total stays far inside a long, and the
        // total cap below stops the loop long before that.
        require(media != null && media.size() <= 10000 && sizes != null,
            "Choose fewer files for this share copy.");
        Set<String> ids = new HashSet<>();
        Set<String> paths = new HashSet<>();
        long total = 0L;
        for (Media item : media) {
            require(item != null && item.id != null && ID.matcher(item.id).matches(),
                "A selected file could not be used. Choose it again.");
            // For ID x the path must be exactly media/x.ext with a listed extension, so no entry
            // name can contain a further slash or leave the media folder.
            String prefix = "media/" + item.id + ".";
            require(item.path != null && item.path.startsWith(prefix) &&
                    EXTENSION.matcher(item.path.substring(prefix.length())).matches(),
                "A selected file has an invalid name. Choose it again.");
            // A repeated ID is refused; since each path contains its ID, a repeated path is also a
            // repeated ID.
            require(ids.add(item.id) && paths.add(item.path),
                "A file was included more than once. Choose it again.");
            // Sizes are looked up by ID and must be recorded, positive and within FILE_LIMIT;
            // extra keys in the map play no part in the checks.
            Long size = sizes.get(item.id);
            require(size != null && size > 0L && size <= FILE_LIMIT,
                "Save your selected files in your plan before making a share copy.");
            // The total is checked after each addition, so the loop stops at the first file that
            // pushes it past 400 MiB.
            total += size;
            require(total <= TOTAL_LIMIT, "This share copy is too large. Choose fewer files.");
        }
        return new Request(htmlBytes, media, filename, sizes);
    }

    /**
     * Entries go in a fixed order: index.html, READ_ME.txt, then media in the Request's order,
     * each read only when its turn comes; the resource block closes the ZIP and the given output
     * even when a read or check fails.
     */
    static void write(OutputStream output, Request request, MediaReader reader) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(request.html);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("READ_ME.txt"));
            zip.write(READ_ME.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Media media : request.media) {
                byte[] bytes = reader.read(media.id);
                try {
                    // The read length must equal the size recorded at prepare time; a file whose
                    // size has changed since then stops the whole archive.
                    require(bytes != null && bytes.length == request.sizes.get(media.id),
                        "A file could not be read in full. The share copy did not finish.");
                    // The path was checked in prepare to be media/<id>.<ext>, so the entry lands
                    // in the media folder beside index.html.
                    zip.putNextEntry(new ZipEntry(media.path));
                    zip.write(bytes);
                    zip.closeEntry();
                } finally {
                    // Clear the plain file contents once written.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                }
            }
            // Writes the ZIP central directory; the resource block then closes zip and with it the
            // output stream.
            zip.finish();
        }
    }

    /**
     * The output is closed in every case, even when the check below fails, and the caller's byte
     * array is zeroed afterwards whether or not the write succeeded.
     */
    static void writeFile(OutputStream output, byte[] bytes, long savedSize) throws Exception {
        try (OutputStream out = output) {
            require(savedSize > 0L && savedSize <= FILE_LIMIT && bytes != null &&
                    bytes.length == savedSize, "This file could not be read in full. It was not saved.");
            out.write(bytes);
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Control characters, slashes and backslashes become underscores and the ends are trimmed,
     * e.g. "a/b" gives "a_b"; the extension is appended only to the fallback name, used for null,
     * blank, "." or "..".
     */
    static String fileTitle(String title, String extension) {
        if (title == null) return "My-file" + extension;
        String cleaned = title.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
            return "My-file" + extension;
        }
        return cleaned;
    }

    /**
     * Returns the input string unchanged once every check passes; nothing is re-encoded or
     * normalised.
     */
    static String checkedLink(String value) throws IOException {
        require(value != null && value.length() > 0 && value.length() <= 4096,
            "Paste the full link from your cloud storage.");
        // Backslashes and any whitespace or control character are rejected one character at a
        // time, before URI parsing.
        for (int i = 0; i < value.length(); i++) {
            require(!Character.isISOControl(value.charAt(i)) &&
                    !Character.isWhitespace(value.charAt(i)) && value.charAt(i) != '\\',
                    "Paste a valid HTTPS link from your cloud storage.");
        }
        // Reject percent-encoded control characters.
        require(!Pattern.compile("%(?:0[0-9a-f]|1[0-9a-f]|7f)", Pattern.CASE_INSENSITIVE)
                .matcher(value).find(),
            "Paste a valid HTTPS link from your cloud storage.");
        try {
            URI uri = new URI(value);
            require("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null &&
                    !uri.getHost().isEmpty() && uri.getRawUserInfo() == null,
                    "Paste a valid HTTPS link from your cloud storage.");
            return value;
        } catch (URISyntaxException error) {
            // A parse failure becomes the same IOException message as the other link checks,
            // without the cause attached.
            throw new IOException("Paste a valid HTTPS link from your cloud storage.");
        }
    }

    /**
     * Only the exact lowercase keys google, microsoft and dropbox are recognised; anything else,
     * including null, throws.
     */
    static String cloudHome(String provider) throws IOException {
        if ("google".equals(provider)) return "https://drive.google.com/drive/my-drive";
        if ("microsoft".equals(provider)) return "https://onedrive.live.com/";
        if ("dropbox".equals(provider)) return "https://www.dropbox.com/home";
        throw new IOException("Choose Google Drive, OneDrive or Dropbox.");
    }

    /**
     * All validation in this class goes through here, so every rejection is an IOException
     * carrying the given message.
     */
    private static void require(boolean valid, String message) throws IOException {
        if (!valid) throw new IOException(message);
    }
}

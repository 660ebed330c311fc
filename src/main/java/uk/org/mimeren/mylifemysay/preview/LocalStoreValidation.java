/*
 * Checks a raw JSON snapshot of a plan and returns it parsed only if it fits a fixed shape.
 * validate caps the size, runs the nested JsonSyntax scanner for strict grammar and nesting depth,
 * and only then parses with org.json and walks the tree through envelope. envelope visits the
 * schema, the plan, each data section and the top-level messages. It calls small static checkers,
 * each of which reads one field, tests its type and bounds, and fails through require. The only
 * state shared across the walk is schemaVersion and the media map, and validate builds a new
 * instance for each call.
 */
package uk.org.mimeren.mylifemysay.preview;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalStoreValidation {
    /**
     * This cap is applied to both the character count and the UTF-8 byte count of the raw text: 5
     * * 1024 * 1024 = 5,242,880.
     */
    private static final int MAX_LOCAL_SNAPSHOT_BYTES = 5 * 1024 * 1024;
    /**
     * Upper bound for a local attachment's size field: 20 * 1024 * 1024 = 20,971,520 bytes,
     * written as a long literal.
     */
    private static final long MAX_ATTACHMENT_BYTES = 20L * 1024 * 1024;
    /**
     * This is 2^53 − 1, the largest integer a double holds exactly; integer() compares doubles, so
     * revision and version stay exact up to here.
     */
    private static final long SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * The seven section names allowed in canView and canEdit; sections() caps those arrays at
     * seven entries to match.
     */
    private static final Set<String> SECTIONS = set("about", "diary", "circle", "goals", "calendar", "feedback", "documents");
    /**
     * MIME types accepted for locally stored attachments; cloud document entries instead require
     * text/uri-list.
     */
    private static final Set<String> TYPES = set("image/jpeg", "image/png", "image/webp", "image/gif", "audio/mpeg", "audio/mp4", "audio/aac", "audio/wav", "audio/x-wav", "audio/webm", "audio/ogg", "audio/flac", "video/mp4", "video/webm", "video/quicktime", "application/pdf");
    /**
     * Identifier form: 1 to 100 ASCII letters, digits, underscores or hyphens, used for item ids,
     * authorId and attendee references.
     */
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_-]{1,100}");
    /**
     * Lowercase hex only, so attachment ids must pass both this and ID.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Case-insensitive; the lookaheads refuse a leading dot and any doubled dot. The local part
     * must end in a non-dot, and the domain needs at least one dotted label before a top-level
     * part of two or more letters.
     */
    private static final Pattern EMAIL = Pattern.compile("(?!\\.)(?!.*\\.\\.)([A-Z0-9_'+\\-\\.]*)[A-Z0-9_+-]@([A-Z0-9][A-Z0-9\\-]*\\.)+[A-Z]{2,}", Pattern.CASE_INSENSITIVE);
    /**
     * UTC timestamps with exactly three fractional digits and a trailing Z; the year is either
     * four digits or a sign plus six digits, and groups 1 to 7 feed timestamp().
     */
    private static final Pattern ISO = Pattern.compile("([0-9]{4}|[+-][0-9]{6})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})\\.([0-9]{3})Z");
    // JavaScript-style trimming: unlike String.trim, which removes only
    // control characters and space, this also removes these Unicode
    // whitespace characters from both ends.
    private static final Pattern JS_SPACE = Pattern.compile("^[\\x09-\\x0d\\x20\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+|[\\x09-\\x0d\\x20\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+$");

    /**
     * Attachments seen so far, keyed by UUID, across the about photo, diary media and local
     * documents; a repeated UUID must repeat the same name, type, url and size.
     */
    private final Map<String, JSONObject> media = new HashMap<>();
    /**
     * Set by envelope to 1 or 2 before any section is read; cloudLink accepts cloud documents only
     * when it is 2.
     */
    private int schemaVersion;

    /**
     * Returns the parsed document only if every check passes. A bad schema value throws the
     * plugin's version exception, other check failures throw one fixed IOException, and a
     * malformed cloud URL can throw URISyntaxException from new URI.
     */
    static JSONObject validate(String raw) throws Exception {
        // The char-length test runs first, so an oversized string is rejected before getBytes
        // encodes it. The byte test catches text that is short in chars but long in UTF-8:
        // 3,000,000 three-byte characters make 9,000,000 bytes, which is over the cap.
        require(raw != null
            && raw.length() <= MAX_LOCAL_SNAPSHOT_BYTES
            && raw.getBytes(StandardCharsets.UTF_8).length <= MAX_LOCAL_SNAPSHOT_BYTES);
        // The strict scanner runs before parsing, so only standard JSON with bounded nesting
        // reaches the org.json parser.
        new JsonSyntax(raw).check();
        JSONObject document = new JSONObject(raw);
        // A new instance per call means the media map and schemaVersion never carry over between
        // snapshots.
        new LocalStoreValidation().envelope(document);
        return document;
    }

    private void envelope(JSONObject document) throws Exception {
        require(document.has("schema"));
        Object schema = document.get("schema");
        // The comparison uses doubleValue, so 2.0 passes as well as 2, and intValue then yields 1
        // or 2. A non-numeric schema gets the version exception, while a missing one fails the
        // require above with IOException.
        if (!(schema instanceof Number) || (((Number) schema).doubleValue() != 1
            && ((Number) schema).doubleValue() != 2)) {
            throw new LocalStorePlugin.UnsupportedVersionException();
        }
        schemaVersion = ((Number) schema).intValue();
        // Every listed key must be present and no other key is allowed; schema is listed so that
        // keys() accepts it.
        keys(document, "schema revision savedAt plan messages", "");
        integer(document, "revision", 1, SAFE_INTEGER);
        timestamp(string(document, "savedAt", 0, 40));
        JSONObject plan = object(document.get("plan"));
        keys(plan, "id version role canView canEdit data", "");
        id(plan, "id"); integer(plan, "version", 0, SAFE_INTEGER);
        // role must be one of the four names exactly; it drives the permission rules checked just
        // below.
        String role = choice(plan, "role", set("owner", "buddy", "contributor", "viewer"));
        // Duplicates are rejected in the plan's own lists (true) but tolerated in per-person lists
        // (false).
        Set<String> view = sections(plan, "canView", true), edit = sections(plan, "canEdit", true);
        // Editable sections must also be viewable, a viewer may edit nothing, and only the owner
        // may edit circle; for example, role buddy with canEdit containing circle fails the third
        // clause.
        require(view.containsAll(edit)
            && (!role.equals("viewer") || edit.isEmpty())
            && (role.equals("owner") || !edit.contains("circle")));
        JSONObject data = object(plan.get("data"));
        keys(data, "about diary circle goals calendar feedback documents", "");
        about(object(data.get("about")));
        JSONArray diary = array(data, "diary", 1000);
        // uniqueIds also checks that each element is an object with a valid id, before the
        // per-item loop reads the other fields.
        uniqueIds(diary);
        for (int i = 0; i < diary.length(); i++) {
            JSONObject item = object(diary.get(i));
            keys(item, "id title text date mood media", "");
            id(item, "id");
            trimmed(item, "title", 1, 160);
            string(item, "text", 0, 12000);
            date(item, "date", true);
            string(item, "mood", 0, 60);
            // A diary entry has at most 10 media items, and each one is also registered in the
            // shared media map.
            JSONArray files = array(item, "media", 10);
            for (int f = 0; f < files.length(); f++) {
                attachment(object(files.get(f)));
            }
        }
        JSONArray circle = array(data, "circle", 100);
        uniqueIds(circle);
        Set<String> emails = new HashSet<>();
        for (int i = 0; i < circle.length(); i++) {
            JSONObject person = object(circle.get(i));
            keys(person, "id name relationship email role canAttend accessEnabled canView canEdit", "");
            id(person, "id");
            trimmed(person, "name", 1, 80);
            string(person, "relationship", 0, 160);
            // The email's raw length is unlimited, but it is JS-trimmed and lowercased before the
            // 254 cap and the pattern are applied. Lowercasing also makes the duplicate check
            // below case-insensitive.
            String email = trim(string(person, "email", 0, Integer.MAX_VALUE)).toLowerCase(Locale.ROOT);
            require(email.length() <= 254 && (email.isEmpty() || EMAIL.matcher(email).matches()));
            String grantRole = choice(person, "role", set("buddy", "contributor", "viewer"));
            bool(person, "canAttend");
            boolean access = bool(person, "accessEnabled");
            Set<String> personView = sections(person, "canView", false),
                personEdit = sections(person, "canEdit", false);
            // These are the same rules as for the plan's role, except that no grant may edit
            // circle at all.
            require(personView.containsAll(personEdit)
                && !personEdit.contains("circle")
                && (!grantRole.equals("viewer") || personEdit.isEmpty()));
            // Only people with access enabled need a non-empty email, and their emails must all
            // differ. emails.add returns false on a repeat, so two enabled people whose emails
            // differ only by case fail. Disabled entries are not added to the set.
            if (access) {
                require(!email.isEmpty() && emails.add(email));
            }
        }
        JSONArray goals = array(data, "goals", 200);
        uniqueIds(goals);
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = object(goals.get(i));
            keys(goal, "id title why targetDate steps", "");
            id(goal, "id");
            trimmed(goal, "title", 1, 160);
            string(goal, "why", 0, 12000);
            date(goal, "targetDate", true);
            JSONArray steps = array(goal, "steps", 100);
            // Step ids need only be unique within one goal, because uniqueIds builds a fresh set
            // on each call.
            uniqueIds(steps);
            for (int s = 0; s < steps.length(); s++) {
                JSONObject step = object(steps.get(s));
                keys(step, "id text done", ""); id(step, "id");
                trimmed(step, "text", 1, 1000); bool(step, "done");
            }
        }
        JSONArray calendar = array(data, "calendar", 500);
        uniqueIds(calendar);
        for (int i = 0; i < calendar.length(); i++) {
            JSONObject event = object(calendar.get(i));
            keys(event, "id title date time location notes attendees", "");
            id(event, "id");
            trimmed(event, "title", 1, 160);
            date(event, "date", false);
            String time = string(event, "time", 0, 5);
            // time is either empty or HH:MM on a 24-hour clock: 23:59 passes, while 24:00 and 9:30
            // fail.
            require(time.isEmpty() || time.matches("([01][0-9]|2[0-3]):[0-5][0-9]"));
            string(event, "location", 0, 500);
            string(event, "notes", 0, 12000);
            JSONArray attendees = array(event, "attendees", 100);
            for (int a = 0; a < attendees.length(); a++) {
                // Each attendee must be a string matching ID; repeated attendees in one list are
                // not rejected.
                require(attendees.get(a) instanceof String && ID.matcher((String) attendees.get(a)).matches());
            }
        }
        JSONArray feedback = array(data, "feedback", 500);
        uniqueIds(feedback);
        for (int i = 0; i < feedback.length(); i++) {
            JSONObject item = object(feedback.get(i));
            keys(item, "id title text category status response", "");
            id(item, "id");
            trimmed(item, "title", 1, 160);
            string(item, "text", 0, 12000);
            string(item, "category", 0, 160);
            choice(item, "status", set("new", "talking", "done"));
            string(item, "response", 0, 12000);
        }
        JSONArray documents = array(data, "documents", 200);
        uniqueIds(documents);
        for (int i = 0; i < documents.length(); i++) {
            JSONObject entry = object(documents.get(i));
            // Entries whose storage is exactly "cloud" go to cloudLink. Any other entry, including
            // one with no storage key (optString gives ""), must be a local attachment, whose key
            // list has no storage field.
            if ("cloud".equals(entry.optString("storage"))) cloudLink(entry);
            else attachment(entry);
        }
        // messages sit at the top level beside plan, not inside data, and hold up to 1000 items.
        JSONArray messages = array(document, "messages", 1000);
        uniqueIds(messages);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = object(messages.get(i));
            keys(item, "id text authorName authorId createdAt", "");
            id(item, "id"); string(item, "text", 1, 4000); string(item, "authorName", 0, 160);
            id(item, "authorId"); timestamp(string(item, "createdAt", 0, 40));
        }
    }

    private void about(JSONObject about) throws Exception {
        // photo is the only optional key in this file's checks, and when present it goes through
        // the same attachment rules.
        keys(about, "name pronouns headline importantTo goodSupport communication likes dislikes meetingSupport", "photo");
        string(about, "name", 0, 80); string(about, "pronouns", 0, 160); string(about, "headline", 0, 240);
        for (String field : new String[]{"importantTo", "goodSupport", "communication", "likes", "dislikes", "meetingSupport"}) {
            string(about, field, 0, 12000);
        }
        if (about.has("photo")) attachment(object(about.get("photo")));
    }

    /**
     * The id must be a lowercase UUID, and url must be exactly "local-media:" followed by that id.
     * media.put returns any earlier entry with the same UUID. The first occurrence fixes the
     * values, and every later one must match it field by field.
     */
    private void attachment(JSONObject item) throws Exception {
        keys(item, "id name type size url", "");
        String mediaId = id(item, "id");
        require(UUID.matcher(mediaId).matches());
        string(item, "name", 0, 255);
        choice(item, "type", TYPES); integer(item, "size", 1, MAX_ATTACHMENT_BYTES);
        require(string(item, "url", 0, 500).equals("local-media:" + mediaId));
        JSONObject previous = media.put(mediaId, item);
        if (previous != null) {
            for (String field : new String[]{"name", "type", "url"}) {
                require(previous.getString(field).equals(item.getString(field)));
            }
            // size is numeric and was already range-checked by integer(), so it is compared as a
            // long rather than with the string fields.
            require(previous.getLong("size") == item.getLong("size"));
        }
    }

    private void cloudLink(JSONObject item) throws Exception {
        // Cloud documents exist only in schema 2. size must be exactly 0, type must be
        // text/uri-list, and storage must be cloud.
        require(schemaVersion == 2);
        keys(item, "id name type size url storage", "");
        id(item, "id"); trimmed(item, "name", 1, 255);
        choice(item, "type", set("text/uri-list"));
        integer(item, "size", 0, 0); choice(item, "storage", set("cloud"));
        String url = string(item, "url", 1, 4096);
        require(url.matches("(?i)^https://.*")
            && !Pattern.compile("[\\x00-\\x20\\x7f\\\\]").matcher(url).find()
            && !Pattern.compile("%(?:25)*(?:0[0-9a-f]|1[0-9a-f]|7f|5c)",
                Pattern.CASE_INSENSITIVE).matcher(url).find());
        // Parsing then confirms the scheme, that there is no user-info part, and that the host
        // exists and contains a dot.
        URI address = new URI(url);
        require("https".equalsIgnoreCase(address.getScheme())
            && address.getRawUserInfo() == null
            && address.getHost() != null
            && address.getHost().contains("."));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * This is the single failure path: every check throws the same message, so a caller cannot
     * tell which field failed.
     */
    private static void require(boolean condition) throws IOException {
        if (!condition) {
            throw new IOException("We could not use this plan. Some details need checking.");
        }
    }

    private static JSONObject object(Object value) throws IOException {
        require(value instanceof JSONObject);
        return (JSONObject) value;
    }

    private static JSONArray array(JSONObject object, String name, int maximum) throws Exception {
        Object value = object.get(name);
        require(value instanceof JSONArray);
        JSONArray array = (JSONArray) value;
        require(array.length() <= maximum);
        return array;
    }

    /**
     * Length is counted in UTF-16 chars, so a character outside the Basic Multilingual Plane
     * counts as two toward maximum.
     */
    private static String string(JSONObject object, String name, int minimum, int maximum) throws Exception {
        Object value = object.get(name);
        require(value instanceof String);
        String text = (String) value;
        require(text.length() >= minimum && text.length() <= maximum);
        return text;
    }

    private static String trim(String text) {
        return JS_SPACE.matcher(text).replaceAll("");
    }

    /**
     * The bounds apply to the trimmed text while the stored value is left unchanged; a title of
     * only spaces fails minimum 1.
     */
    private static void trimmed(JSONObject object, String name, int minimum, int maximum) throws Exception {
        String text = trim(string(object, name, 0, Integer.MAX_VALUE));
        require(text.length() >= minimum && text.length() <= maximum);
    }

    private static String id(JSONObject object, String name) throws Exception {
        String value = string(object, name, 1, 100);
        require(ID.matcher(value).matches());
        return value;
    }

    /**
     * The match is exact and case-sensitive, so "Owner" fails where "owner" is allowed.
     */
    private static String choice(JSONObject object, String name, Set<String> allowed) throws Exception {
        String value = string(object, name, 0, Integer.MAX_VALUE);
        require(allowed.contains(value));
        return value;
    }

    private static boolean bool(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        require(value instanceof Boolean);
        return (Boolean) value;
    }

    /**
     * Any Number passes if its double value is finite, whole and in range, so 3.0 is accepted and
     * 3.5 rejected. With minimum and maximum both 0, only zero passes, and a size of 20,971,521
     * exceeds MAX_ATTACHMENT_BYTES.
     */
    private static long integer(JSONObject object, String name, long minimum, long maximum) throws Exception {
        Object value = object.get(name);
        require(value instanceof Number);
        double number = ((Number) value).doubleValue();
        require(Double.isFinite(number) && number == Math.rint(number)
            && number >= minimum && number <= maximum);
        return (long) number;
    }

    /**
     * Both lists are space-separated. An empty optional string is skipped because "".split(" ")
     * yields one empty element, which would otherwise allow an empty key.
     */
    private static void keys(JSONObject object, String required, String optional) throws Exception {
        Set<String> allowed = new HashSet<>();
        for (String key : required.split(" ")) {
            allowed.add(key);
            require(object.has(key));
        }
        if (!optional.isEmpty()) allowed.addAll(Arrays.asList(optional.split(" ")));
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            require(allowed.contains(iterator.next()));
        }
    }

    /**
     * There can be at most seven entries, each one a known section name. Duplicates collapse in
     * the returned set when rejectDuplicates is false.
     */
    private static Set<String> sections(JSONObject object, String name, boolean rejectDuplicates)
        throws Exception {
        JSONArray array = array(object, name, 7);
        Set<String> result = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            require(value instanceof String && SECTIONS.contains(value));
            boolean added = result.add((String) value);
            require(!rejectDuplicates || added);
        }
        return result;
    }

    private static void uniqueIds(JSONArray array) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element is checked as an object with a valid id; ids.add returns false on the
            // first repeat.
            require(ids.add(id(object(array.get(i)), "id")));
        }
    }

    /**
     * The shape is YYYY-MM-DD, and dateMillis with a strict calendar then rejects impossible
     * values such as month 13 or day 31 in a 30-day month. An empty string is accepted only when
     * optional is true.
     */
    private static void date(JSONObject object, String name, boolean optional) throws Exception {
        String value = string(object, name, 0, 10);
        if (optional && value.isEmpty()) return;
        require(value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"));
        try {
            dateMillis(Integer.parseInt(value.substring(0, 4)),
                Integer.parseInt(value.substring(5, 7)),
                Integer.parseInt(value.substring(8, 10)), 0, 0, 0, 0);
        } catch (RuntimeException error) {
            // Turns the calendar's RuntimeException into the shared IOException.
            require(false);
        }
    }

    private static void timestamp(String value) throws Exception {
        Matcher match = ISO.matcher(value);
        require(match.matches());
        try {
            int year = Integer.parseInt(match.group(1));
            // Years 0 to 9999 must be written with four digits and others with a sign plus six. So
            // +000100 and -000000 (which parses to 0) are rejected, while +010000 is accepted.
            boolean validYear = year >= 0 && year <= 9999 ? match.group(1).length() == 4
                : match.group(1).length() == 7;
            require(validYear);
            long timestamp = dateMillis(year, Integer.parseInt(match.group(2)),
                Integer.parseInt(match.group(3)), Integer.parseInt(match.group(4)),
                Integer.parseInt(match.group(5)), Integer.parseInt(match.group(6)),
                Integer.parseInt(match.group(7)));
            // Keeps the instant within ±8,640,000,000,000,000 ms of the epoch, the range a
            // JavaScript Date can hold.
            require(timestamp >= -8_640_000_000_000_000L
                && timestamp <= 8_640_000_000_000_000L);
        } catch (RuntimeException error) {
            require(false);
        }
    }

    /**
     * Computes UTC milliseconds on the proleptic Gregorian calendar. Moving the Gregorian change
     * to the earliest instant stops Julian rules applying to old dates. Non-lenient mode makes
     * getTimeInMillis throw for out-of-range fields such as hour 24 instead of rolling them over.
     */
    private static long dateMillis(int year, int month, int day, int hour, int minute, int second,
        int millisecond) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        // clear() drops the current-time fields the constructor set, so only the fields set below
        // take part.
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(GregorianCalendar.ERA,
            year <= 0 ? GregorianCalendar.BC : GregorianCalendar.AD);
        calendar.set(GregorianCalendar.YEAR, year <= 0 ? 1 - year : year);
        calendar.set(GregorianCalendar.MONTH, month - 1);
        calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, hour);
        calendar.set(GregorianCalendar.MINUTE, minute);
        calendar.set(GregorianCalendar.SECOND, second);
        calendar.set(GregorianCalendar.MILLISECOND, millisecond);
        return calendar.getTimeInMillis();
    }

    /**
     * A recursive-descent scanner that only advances offset through the text and builds nothing.
     * Whitespace is limited to space, tab, CR and LF.
     */
    private static final class JsonSyntax {
        private final String text;
        private int offset;

        JsonSyntax(String text) {
            this.text = text;
        }

        /**
         * After the single top-level value only whitespace may remain, so trailing text such as a
         * second value fails.
         */
        void check() throws IOException {
            value(0);
            space();
            require(offset == text.length());
        }

        private void space() {
            while (offset < text.length() && " \t\r\n".indexOf(text.charAt(offset)) >= 0) {
                offset++;
            }
        }

        private boolean take(char character) {
            if (offset < text.length() && text.charAt(offset) == character) {
                offset++;
                return true;
            }
            return false;
        }

        private void value(int depth) throws IOException {
            // The top value is depth 0 and each container adds one, so a scalar inside 20 nested
            // arrays passes and one inside 21 fails.
            require(depth <= 20);
            space();
            require(offset < text.length());
            char head = text.charAt(offset);
            if (head == '"') {
                quoted();
            } else if (take('{')) {
                space();
                if (!take('}')) {
                    for (;;) {
                        space();
                        quoted();
                        space();
                        require(take(':'));
                        value(depth + 1);
                        space();
                        if (take('}')) break;
                        require(take(','));
                    }
                }
            } else if (take('[')) {
                space();
                if (!take(']')) {
                    for (;;) {
                        value(depth + 1);
                        space();
                        if (take(']')) break;
                        require(take(','));
                    }
                }
            } else if (text.startsWith("true", offset)) {
                offset += 4;
            } else if (text.startsWith("false", offset)) {
                offset += 5;
            } else if (text.startsWith("null", offset)) {
                offset += 4;
            } else {
                // A number is an optional minus, then either 0 or a run starting 1–9; a fraction
                // or exponent needs at least one digit. For "01", 0 is taken here and the caller
                // then fails on the 1, where a comma or the end was expected.
                take('-');
                require(offset < text.length());
                if (take('0')) {
                    // A leading zero cannot have another digit.
                } else {
                    require(offset < text.length()
                        && text.charAt(offset) >= '1' && text.charAt(offset) <= '9');
                    digits();
                }
                if (take('.')) {
                    require(digit());
                    digits();
                }
                if (take('e') || take('E')) {
                    if (!take('+')) take('-');
                    require(digit());
                    digits();
                }
            }
        }

        private boolean digit() {
            return offset < text.length() && text.charAt(offset) >= '0'
                && text.charAt(offset) <= '9';
        }

        private void digits() {
            while (digit()) offset++;
        }

        private void quoted() throws IOException {
            require(take('"'));
            for (;;) {
                require(offset < text.length());
                char character = text.charAt(offset++);
                if (character == '"') return;
                require(character >= 0x20);
                if (character == '\\') {
                    require(offset < text.length());
                    character = text.charAt(offset++);
                    if (character == 'u') {
                        for (int digit = 0; digit < 4; digit++) {
                            require(offset < text.length());
                            char value = text.charAt(offset++);
                            require(value >= '0' && value <= '9'
                                || value >= 'a' && value <= 'f'
                                || value >= 'A' && value <= 'F');
                        }
                    } else {
                        require("\"\\/bfnrt".indexOf(character) >= 0);
                    }
                }
            }
        }
    }
}

// Stand-in for the app's server, used by the tests and the start command: the REST calls.
package com.privonix.touch.android.stubserver;

import static com.privonix.touch.android.stubserver.StubServer.OPEN;
import static com.privonix.touch.android.stubserver.StubServer.RESET;
import static com.privonix.touch.android.stubserver.StubServer.USER;
import static com.privonix.touch.android.stubserver.StubServer.json;
import static com.privonix.touch.android.stubserver.StubServer.status;
import static com.privonix.touch.android.stubserver.StubState.arr;
import static com.privonix.touch.android.stubserver.StubState.b;
import static com.privonix.touch.android.stubserver.StubState.d;
import static com.privonix.touch.android.stubserver.StubState.find;
import static com.privonix.touch.android.stubserver.StubState.has;
import static com.privonix.touch.android.stubserver.StubState.i;
import static com.privonix.touch.android.stubserver.StubState.ints;
import static com.privonix.touch.android.stubserver.StubState.nextId;
import static com.privonix.touch.android.stubserver.StubState.obj;
import static com.privonix.touch.android.stubserver.StubState.objs;
import static com.privonix.touch.android.stubserver.StubState.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privonix.touch.android.stubserver.StubServer.Request;
import com.privonix.touch.android.stubserver.StubServer.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler per call of api/volo/RequestService. JSON names are those the app's models and
 * (de)serializers use; dates are seconds; every answer is worked out from the state and request.
 */
class StubApi {

    /** The app's own placeholder pattern for quick-message text, e.g. "{Date}". */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^\\{\\}\\r\\n]*\\w+[^\\{\\}\\r\\n]*\\}");
    private static final String[] TEMPLATE_FIELDS = { "name", "emailSubject", "timeZoneId", "records", "groups",
            "locations", "email", "sms", "push", "tts" };

    private final StubState st;

    StubApi(StubServer server, StubState state) {
        st = state;
        server.route("POST", "login", OPEN, this::login);
        server.route("DELETE", "logout", RESET, r -> { st.sessions.remove(r.key); st.resetKeys.remove(r.key); return null; });
        server.route("GET", "paccount", USER, this::getUserInfo);
        server.route("POST", "paccount", USER, this::setUserInfo);
        server.route("POST", "UserPicture", OPEN, this::uploadPicture);
        server.route("GET", "UserPicture/(\\d+)", USER, this::picture);
        server.route("POST", "UserDetails", RESET, r -> userDetails(me(r)));
        server.route("GET", "pmessages/(-?\\d+)/(\\d+)", USER, this::messages);
        server.route("POST", "pread", USER, r -> read(r, false));
        server.route("POST", "panswer", USER, r -> read(r, true));
        server.route("GET", "PReadAll", USER, r -> { for (JsonObject m : objs(arr(me(r), "messages"))) m.addProperty("read", true); return null; });
        server.route("POST", "checkin", USER, this::checkIn);
        server.route("GET", "checkin", USER, this::checkInStat);
        server.route("GET", "ASAPUserLocations", USER, this::locationAccess);
        server.route("GET", "ASAPEventsFilter/(\\d+)/(\\d+)", USER, this::activeEvents);
        server.route("GET", "plocations", USER, this::geofences);
        server.route("GET", "LocationPicker", USER, this::geofences);
        server.route("POST", "ASAPPress", USER, this::panic);
        server.route("POST", "locationUpdate", USER, this::locationUpdate);
        server.route("GET", "LMInFence/(\\d+)", USER, this::employees);
        server.route("POST", "BulkLCUserInfo", USER, r -> members(r, false));
        server.route("POST", "BulkDeletedUserInfo", USER, r -> members(r, true));
        server.route("GET", "LiveChatUserList", USER, this::chatMembers);
        server.route("GET", "PasswordMinRequirements/(\\d+)", OPEN, this::passwordRequirements);
        server.route("POST", "mobilereset", OPEN, this::requestPasswordReset);
        server.route("POST", "ppwdchange", USER, r -> setPassword(r, false));
        server.route("POST", "ForcePwd", RESET, r -> setPassword(r, true));
        server.route("POST", "MobileRecordVerify", OPEN, this::verifyRecord);
        server.route("GET", "EmailSendCode/(\\d+)", OPEN, r -> sendCode("email", r.p(1)));
        server.route("GET", "EmailRedeemCode/(\\d+)/(\\d+)", OPEN, r -> redeemCode("email", r.p(1), r.p(2)));
        server.route("POST", "SMSSendCode", OPEN, this::sendSmsCode);
        server.route("GET", "SMSRedeemCode/(\\d+)/(\\d+)", OPEN, r -> redeemCode("sms", r.p(1), r.p(2)));
        server.route("GET", "OrgLocations/(\\d+)/(\\d+)", OPEN, this::organisationLocations);
        server.route("POST", "MobileSignUp", OPEN, this::signUp);
        server.route("POST", "tokenRegister", USER, r -> { me(r).addProperty("fcmToken", s(body(r), "token")); return null; });
        server.route("POST", "MobileSettings", USER, this::systemLog);
        server.route("GET", "qltemplates", USER, r -> st.list("templates").deepCopy());
        server.route("POST", "qltemplates", USER, r -> { st.list("templates").add(template(body(r), nextId(objs(st.list("templates")), "qlTemplateId"))); return null; });
        server.route("PUT", "qltemplates", USER, this::editTemplate);
        server.route("DELETE", "qltemplates/(\\d+)", USER, this::deleteTemplate);
        server.route("GET", "qltemplates/timezones", USER, this::timeZones);
        server.route("GET", "GroupsPicker", USER, this::groupsPicker);
        server.route("POST", "RecordSearchStart", USER, this::startSearch);
        server.route("GET", "RecordSearchBatch/(\\d+)/(\\d+)/(\\d+)", USER, this::searchBatch);
        server.route("POST", "QLJob", USER, this::quickMessage);
    }

    private static JsonObject body(Request r) {
        return r.json(JsonObject.class);
    }

    private JsonObject me(Request r) {
        return st.user(r.userId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String name(JsonObject location) {
        return has(location, "lname") ? s(location, "lname") : s(location, "name");
    }

    private JsonObject location(int id) {
        for (JsonObject location : st.allLocations())
            if (i(location, "id") == id)
                return location;
        return null;
    }

    /** Users that have signed up and are not deleted. */
    private List<JsonObject> activeUsers() {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject user : objs(st.list("users")))
            if (!b(user, "deleted") && !b(user, "notSignedUp"))
                users.add(user);
        return users;
    }

    private static boolean hasEmail(JsonObject user, String address) {
        for (JsonObject email : objs(arr(user, "emails")))
            if (address != null && address.equalsIgnoreCase(s(email, "addr")))
                return true;
        return false;
    }

    private static String firstPhone(JsonObject user) {
        JsonArray phones = arr(user, "phones");
        return phones.size() == 0 ? "" : String.valueOf(phones.get(0).getAsJsonObject().get("num").getAsLong());
    }

    // ---- session and account

    private Object login(Request r) {
        JsonObject request = body(r), result = new JsonObject();
        JsonObject user = null;
        for (JsonObject candidate : objs(st.list("users")))
            if (!b(candidate, "notSignedUp") && hasEmail(candidate, s(request, "username")))
                user = candidate;
        if (user == null || !Objects.equals(s(request, "password"), s(user, "password"))) {
            result.addProperty("error", "no match");
            return result;
        }
        if (b(user, "deleted")) {
            result.addProperty("error", "user");
            return result;
        }
        int id = i(user, "recordID");
        String key = st.newKey(id);
        if (b(user, "mustResetPassword")) {
            st.resetKeys.add(key);
            result.addProperty("resetKey", key);
            result.addProperty("type", "C");
        } else {
            result.addProperty("sessionKey", key);
            result.addProperty("type", s(user, "type"));
        }
        result.addProperty("recordID", id);
        result.addProperty("employeeID", s(user, "employeeID"));
        result.addProperty("name", s(user, "fname") + " " + s(user, "lname"));
        result.addProperty("title", s(user, "title"));
        result.addProperty("companyName", s(st.org(), "name"));
        result.addProperty("locationID", i(user, "locationID"));
        result.addProperty("locationName", name(location(i(user, "locationID"))));
        result.addProperty("primaryLocation", i(user, "locationID"));
        return result;
    }

    private JsonObject userDetails(JsonObject user) {
        JsonObject details = new JsonObject();
        details.addProperty("recordID", i(user, "recordID"));
        details.addProperty("title", s(user, "title"));
        details.addProperty("companyID", i(st.org(), "id"));
        details.addProperty("companyName", s(st.org(), "name"));
        details.addProperty("locationID", i(user, "locationID"));
        details.addProperty("locationName", name(location(i(user, "locationID"))));
        details.addProperty("employeeID", s(user, "employeeID"));
        for (String flag : new String[] { "chat", "isASAP", "isAdmin", "viewLoc", "ql" })
            details.addProperty(flag, b(user, flag));
        return details;
    }

    private Object getUserInfo(Request r) {
        JsonObject user = me(r), info = new JsonObject();
        info.addProperty("fname", s(user, "fname"));
        info.addProperty("lname", s(user, "lname"));
        for (Map.Entry<String, JsonElement> lookup : obj(st.org(), "accountLookups").entrySet())
            info.add(lookup.getKey(), lookup.getValue().deepCopy());
        for (String list : new String[] { "phones", "emails", "addr" })
            info.add(list, arr(user, list).deepCopy());
        return info;
    }

    /** Replaces names and the e-mail, phone and address lists sent; new entries (id 0) get fresh ids. */
    private Object setUserInfo(Request r) {
        JsonObject edit = body(r), user = me(r), lookups = obj(st.org(), "accountLookups");
        String[][] lists = { { "emails", "maxEmail" }, { "phones", "maxPhone" }, { "addr", "maxAddr" } };
        for (String[] list : lists)
            if (has(lookups, list[1]) && arr(edit, list[0]).size() > i(lookups, list[1]))
                return status(400);
        for (String[] list : lists) {
            if (!has(edit, list[0]))
                continue;
            JsonArray items = arr(edit, list[0]);
            int next = Math.max(nextId(objs(items), "id"), nextId(objs(arr(user, list[0])), "id"));
            for (JsonObject item : objs(items))
                if (i(item, "id") == 0)
                    item.addProperty("id", next++);
            user.add(list[0], items);
        }
        user.addProperty("fname", s(edit, "fname"));
        user.addProperty("lname", s(edit, "lname"));
        return null;
    }

    /**
     * Body as UserAvatarUploader writes it: id=..&fileName=..&fileUpload=<url-encoded base64>. A user
     * uploads with a session; a record signing up, without one, for the id sent once its e-mail is verified.
     */
    private Object uploadPicture(Request r) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : r.text().split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String record = form.getOrDefault("id", "");
        int id = r.key == null && record.matches("\\d+") ? Integer.parseInt(record) : r.userId;
        if (id == 0 || st.resetKeys.contains(r.key)
                || r.key == null && !(b(st.user(id), "notSignedUp") && st.verified.contains("email:" + id)))
            return status(401);
        String base64 = form.get("fileUpload");
        if (base64 == null || base64.isEmpty())
            return status(400);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // chunks encoded apart may carry padding inside the text
        for (String part : base64.split("(?<==)(?=[^=])"))
            bytes.write(Base64.getDecoder().decode(part));
        st.pictures.put(id, bytes.toByteArray());
        return null;
    }

    private Object picture(Request r) throws Exception {
        byte[] bytes = st.pictures.get(r.p(1));
        if (bytes == null)
            return status(404);
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        return new Response(200, bytes, type != null ? type : "application/octet-stream");
    }

    // ---- passwords

    private Object passwordRequirements(Request r) {
        return r.p(1) == i(st.org(), "id") ? obj(st.org(), "passwordRequirements").deepCopy() : status(404);
    }

    private boolean meetsRequirements(String password) {
        JsonObject rules = obj(st.org(), "passwordRequirements");
        int digits = 0, letters = 0, symbols = 0;
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) digits++;
            else if (Character.isLetter(c)) letters++;
            else symbols++;
        }
        return password.length() >= i(rules, "minLen") && digits >= i(rules, "minNum")
                && letters >= i(rules, "minLet") && symbols >= i(rules, "minSym");
    }

    /** ppwdchange, or ForcePwd with the reset key from login as code and type "C". */
    private Object setPassword(Request r, boolean forced) {
        JsonObject change = body(r), user = me(r), error = new JsonObject();
        String password = s(change, "password");
        if (forced && (!"C".equals(s(change, "type")) || !r.key.equals(s(change, "code"))))
            return status(403);
        if (password == null || password.equals(s(user, "password")))
            error.addProperty("Message", "matches");
        else if (!meetsRequirements(password))
            error.addProperty("Message", "requirements");
        if (error.has("Message"))
            return json(400, error);
        user.addProperty("password", password);
        user.remove("mustResetPassword");
        st.resetKeys.remove(r.key);
        JsonObject result = new JsonObject();
        result.addProperty("sessionKey", r.key);
        return result;
    }

    /** Finds the user by e-mail and/or phone; on "ok" a temporary password is made and must be reset. */
    private Object requestPasswordReset(Request r) {
        JsonObject request = body(r), result = new JsonObject();
        String email = s(request, "email");
        long phone = has(request, "phone") ? request.get("phone").getAsLong() : 0;
        String status;
        if ((email == null || email.isEmpty()) && phone == 0) {
            status = "badvalues";
        } else {
            JsonObject found = null;
            for (JsonObject user : objs(st.list("users"))) {
                boolean phoneMatches = false;
                for (JsonObject p : objs(arr(user, "phones")))
                    phoneMatches |= p.get("num").getAsLong() == phone;
                if (!b(user, "notSignedUp") && (email == null || email.isEmpty() || hasEmail(user, email)) && (phone == 0 || phoneMatches))
                    found = user;
            }
            if (found == null) {
                status = "nomatch";
            } else if (b(found, "deleted")) {
                status = "blacklist";
            } else {
                status = "ok";
                found.addProperty("password", String.valueOf(st.newCode("reset", i(found, "recordID"))));
                found.addProperty("mustResetPassword", true);
            }
        }
        result.addProperty("status", status);
        return result;
    }

    // ---- sign-up

    private Object verifyRecord(Request r) {
        JsonObject request = body(r), result = new JsonObject();
        for (JsonObject user : objs(st.list("users"))) {
            if (b(user, "deleted") || !hasEmail(user, s(request, "email"))
                    || !Objects.equals(s(user, "employeeID"), s(request, "employeeID")))
                continue;
            result.addProperty("recordID", i(user, "recordID"));
            result.addProperty("companyID", i(st.org(), "id"));
            result.addProperty("companyName", s(st.org(), "name"));
            result.addProperty("locationID", i(user, "locationID"));
            result.addProperty("locationName", name(location(i(user, "locationID"))));
            result.addProperty("firstName", s(user, "fname"));
            result.addProperty("lastName", s(user, "lname"));
            result.addProperty("isRegistered", !b(user, "notSignedUp"));
            result.addProperty("emailAddress", s(request, "email"));
            result.addProperty("mobileNumber", firstPhone(user));
            result.addProperty("employeeID", s(user, "employeeID"));
            result.addProperty("found", true);
            return result;
        }
        result.addProperty("found", false);
        return result;
    }

    private Object sendCode(String kind, int recordId) {
        if (st.user(recordId) == null)
            return status(404);
        st.newCode(kind, recordId);
        return null;
    }

    private Object redeemCode(String kind, int recordId, int code) {
        if (!Integer.valueOf(code).equals(st.codes.get(kind + ":" + recordId)))
            return status(404);
        st.codes.remove(kind + ":" + recordId);
        st.verified.add(kind + ":" + recordId);
        return null;
    }

    private Object sendSmsCode(Request r) {
        JsonObject request = body(r);
        String number = s(request, "mobileNumber");
        if (number == null || number.replaceAll("\\D", "").length() < 10)
            return status(401);
        return sendCode("sms", i(request, "recordID"));
    }

    private Object organisationLocations(Request r) {
        if (st.user(r.p(1)) == null || r.p(2) != i(st.org(), "id"))
            return status(404);
        JsonArray result = new JsonArray();
        for (JsonObject location : st.allLocations()) {
            JsonObject item = new JsonObject();
            item.addProperty("locationID", i(location, "id"));
            item.addProperty("locationName", name(location));
            result.add(item);
        }
        return result;
    }

    /** Turns a verified record that has not signed up into a user who can log in. */
    private Object signUp(Request r) {
        JsonObject request = body(r), lookups = obj(st.org(), "accountLookups");
        int id = i(request, "recordID");
        JsonObject user = st.user(id);
        String mobile = s(request, "mobileNumber"), password = s(request, "password");
        if (user == null || b(user, "deleted"))
            return status(404);
        if (!b(user, "notSignedUp"))
            return status(409);
        if (!st.verified.contains("email:" + id) || mobile != null && !mobile.isEmpty() && !st.verified.contains("sms:" + id))
            return status(403);
        if (password == null || !meetsRequirements(password))
            return status(400);
        user.addProperty("fname", s(request, "firstName"));
        user.addProperty("lname", s(request, "lastName"));
        user.addProperty("password", password);
        user.addProperty("employeeID", s(request, "employeeID"));
        if (i(request, "locationID") != 0)
            user.addProperty("locationID", i(request, "locationID"));
        JsonObject email = new JsonObject();
        email.addProperty("id", 1);
        email.addProperty("type", i(arr(lookups, "emTypes").size() > 0 ? arr(lookups, "emTypes").get(0).getAsJsonObject() : null, "id"));
        email.addProperty("addr", s(request, "emailAddress"));
        email.addProperty("login", true);
        user.add("emails", new JsonArray());
        arr(user, "emails").add(email);
        if (mobile != null && !mobile.isEmpty()) {
            JsonObject phone = new JsonObject();
            phone.addProperty("id", 1);
            phone.addProperty("num", Long.parseLong(mobile.replaceAll("\\D", "")));
            for (JsonObject type : objs(arr(lookups, "phoneTypes")))
                if (i(type, "cell") > 0 && !phone.has("type"))
                    phone.addProperty("type", i(type, "id"));
            phone.addProperty("login", false);
            user.add("phones", new JsonArray());
            arr(user, "phones").add(phone);
        }
        user.remove("notSignedUp");
        return null;
    }

    // ---- messages and questions

    /** -1 without questions, 0 while the chain of answers reaches an unanswered question, else 1. */
    private static int responseStatus(JsonObject message) {
        JsonArray questions = has(message, "questions") ? message.getAsJsonArray("questions") : new JsonArray();
        if (questions.size() == 0)
            return -1;
        int index = 0;
        for (int steps = 0; steps < questions.size() && index >= 0 && index < questions.size(); steps++) {
            JsonObject question = questions.get(index).getAsJsonObject();
            String answer = s(question, "answerText");
            if (answer == null)
                return 0;
            int next = -1;
            for (JsonObject option : objs(arr(question, "responses")))
                if (next == -1 && (i(question, "type") == 1 || answer.equals(s(option, "text"))))
                    next = i(option, "nextQID") - 1;
            index = next;
        }
        return 1;
    }

    /** Newest first (by msgID); a lastMessageId above 0 pages to the messages older than it. */
    private Object messages(Request r) {
        List<JsonObject> all = objs(arr(me(r), "messages"));
        all.sort(Comparator.comparingInt((JsonObject m) -> i(m, "msgID")).reversed());
        int last = r.p(1), count = r.p(2);
        JsonArray page = new JsonArray();
        for (JsonObject message : all) {
            if (page.size() >= count)
                break;
            if (last > 0 && i(message, "msgID") >= last)
                continue;
            JsonObject out = message.deepCopy();
            out.remove("questions");
            out.remove("inactText");
            out.addProperty("read", b(message, "read"));
            out.addProperty("resp", responseStatus(message));
            page.add(out);
        }
        return page;
    }

    /** pread marks the message read; panswer also stores the answer. Both return the details. */
    private Object read(Request r, boolean answer) {
        JsonObject request = body(r);
        JsonObject message = find(arr(me(r), "messages"), "msgID", i(request, "msgID"));
        if (message == null)
            return status(404);
        if (answer) {
            JsonObject question = find(arr(message, "questions"), "questID", i(request, "questID"));
            if (question == null)
                return status(404);
            question.addProperty("answerText", s(request, "answer"));
        }
        message.addProperty("read", true);
        JsonObject details = new JsonObject();
        details.addProperty("inactText", s(message, "inactText"));
        details.add("questions", arr(message, "questions").deepCopy());
        return details;
    }

    /** Message type by channel: push 6, e-mail 4, SMS 3, voice 1. */
    private Object quickMessage(Request r) {
        JsonObject request = body(r);
        if (!b(me(r), "ql"))
            return status(403);
        Set<Integer> groupIds = new LinkedHashSet<>(), locationIds = new LinkedHashSet<>();
        collectGroups(st.list("groups"), ints(arr(request, "groups")), false, groupIds);
        for (int id : ints(arr(request, "locations"))) {
            JsonObject location = location(id);
            if (location != null)
                collectLocations(location, locationIds);
        }
        Set<Integer> recipients = new LinkedHashSet<>();
        List<Integer> records = ints(arr(request, "records"));
        for (JsonObject user : activeUsers()) {
            boolean inGroup = false;
            for (int group : ints(arr(user, "groups")))
                inGroup |= groupIds.contains(group);
            if (records.contains(i(user, "recordID")) || inGroup || locationIds.contains(i(user, "locationID")))
                recipients.add(i(user, "recordID"));
        }
        if (recipients.isEmpty())
            return status(400);
        List<JsonObject> allMessages = new ArrayList<>();
        for (JsonObject user : objs(st.list("users")))
            allMessages.addAll(objs(arr(user, "messages")));
        int msgId = nextId(allMessages, "msgID"), jobId = nextId(allMessages, "jobID");
        int type = b(request, "push") ? 6 : b(request, "email") ? 4 : b(request, "sms") ? 3 : b(request, "tts") ? 1 : 6;
        for (int recipient : recipients) {
            JsonObject message = new JsonObject();
            message.addProperty("msgID", msgId++);
            message.addProperty("jobID", jobId);
            message.addProperty("evid", String.valueOf(jobId));
            message.addProperty("type", type);
            message.addProperty("when", now());
            message.addProperty("header", s(request, "title"));
            message.addProperty("text", s(request, "message"));
            message.addProperty("fullText", s(request, "message"));
            message.addProperty("html", false);
            message.addProperty("read", false);
            arr(st.user(recipient), "messages").add(message);
        }
        return null;
    }

    private static void collectGroups(JsonArray groups, List<Integer> wanted, boolean parentWanted, Set<Integer> out) {
        for (JsonObject group : objs(groups)) {
            boolean in = parentWanted || wanted.contains(i(group, "id"));
            if (in)
                out.add(i(group, "id"));
            collectGroups(arr(group, "groups"), wanted, in, out);
        }
    }

    private static void collectLocations(JsonObject location, Set<Integer> out) {
        out.add(i(location, "id"));
        for (JsonObject child : objs(arr(location, "locations")))
            collectLocations(child, out);
    }

    // ---- templates and pickers

    /** A template as QmTemplate reads it; the text is cut into Text and Placeholder tokens. */
    private static JsonObject template(JsonObject save, int id) {
        JsonObject template = new JsonObject();
        template.addProperty("qlTemplateId", id);
        for (String field : TEMPLATE_FIELDS)
            if (has(save, field))
                template.add(field, save.get(field));
        String text = s(save, "templateText") == null ? "" : s(save, "templateText");
        JsonArray tokens = new JsonArray();
        Matcher matcher = PLACEHOLDER.matcher(text);
        int at = 0;
        while (matcher.find()) {
            if (matcher.start() > at)
                tokens.add(token("Text", text.substring(at, matcher.start())));
            tokens.add(token("Placeholder", matcher.group()));
            at = matcher.end();
        }
        if (at < text.length())
            tokens.add(token("Text", text.substring(at)));
        template.add("tokens", tokens);
        return template;
    }

    private static JsonObject token(String type, String text) {
        JsonObject token = new JsonObject();
        token.addProperty("type", type);
        token.addProperty("text", text);
        return token;
    }

    private Object editTemplate(Request r) {
        int id = Integer.parseInt(r.query.get("id").get(0));
        JsonArray templates = st.list("templates");
        JsonObject old = find(templates, "qlTemplateId", id);
        if (old == null)
            return status(404);
        templates.set(objs(templates).indexOf(old), template(body(r), id));
        return null;
    }

    private Object deleteTemplate(Request r) {
        JsonObject old = find(st.list("templates"), "qlTemplateId", r.p(1));
        return old != null && st.list("templates").remove(old) ? null : status(404);
    }

    private Object timeZones(Request r) {
        List<String> countries = r.query.get("countryCode");
        JsonArray result = new JsonArray();
        for (JsonObject zone : objs(st.list("timeZones"))) {
            if (countries != null && !countries.contains(s(zone, "countryCode")))
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("timeZoneId", s(zone, "timeZoneId"));
            result.add(item);
        }
        return result;
    }

    /**
     * Every group, nested ones after their parent, each without children: the app looks a
     * template's group ids up among the listed groups and adds each listed group's children too.
     */
    private Object groupsPicker(Request r) {
        JsonArray result = new JsonArray();
        addGroups(st.list("groups"), result);
        return result;
    }

    private static void addGroups(JsonArray groups, JsonArray out) {
        for (JsonObject group : objs(groups)) {
            JsonObject item = group.deepCopy();
            item.add("groups", new JsonArray());
            out.add(item);
            addGroups(arr(group, "groups"), out);
        }
    }

    // ---- members

    private JsonObject member(JsonObject user) {
        JsonObject member = new JsonObject();
        member.addProperty("RecordID", i(user, "recordID"));
        member.addProperty("FirstName", s(user, "fname"));
        member.addProperty("LastName", s(user, "lname"));
        member.addProperty("Title", s(user, "title"));
        member.addProperty("CompanyID", i(st.org(), "id"));
        member.addProperty("PrimaryLocation", name(location(i(user, "locationID"))));
        member.addProperty("isDeleted", b(user, "deleted"));
        return member;
    }

    private Object members(Request r, boolean deleted) {
        JsonArray result = new JsonArray();
        for (JsonElement id : r.json(JsonArray.class)) {
            JsonObject user = st.user(id.getAsInt());
            if (user != null && !b(user, "notSignedUp") && b(user, "deleted") == deleted)
                result.add(member(user));
        }
        return result;
    }

    private Object chatMembers(Request r) {
        JsonArray result = new JsonArray();
        for (JsonObject user : activeUsers())
            if (b(user, "chat") && i(user, "recordID") != r.userId)
                result.add(member(user));
        return result;
    }

    /** Keeps the ids matching the name (any part of "first last", or all for none) for paging. */
    private Object startSearch(Request r) {
        String name = s(body(r), "name");
        List<Integer> ids = new ArrayList<>();
        for (JsonObject user : activeUsers())
            if (name == null || (s(user, "fname") + " " + s(user, "lname")).toLowerCase().contains(name.toLowerCase()))
                ids.add(i(user, "recordID"));
        int id = st.searches.size() + 1;
        st.searches.put(id, ids);
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return result;
    }

    private Object searchBatch(Request r) {
        List<Integer> ids = st.searches.get(r.p(1));
        if (ids == null)
            return status(404);
        JsonArray result = new JsonArray();
        for (int k = r.p(2); k < ids.size() && k < r.p(2) + r.p(3); k++)
            result.add(member(st.user(ids.get(k))));
        return result;
    }

    // ---- locations, check-ins, panic and events

    /** Every location as a geofence of its own, nested ones after their parent: GeofencesGetter and the location picker read the list flat. */
    private Object geofences(Request r) {
        JsonArray result = new JsonArray();
        for (JsonObject location : st.allLocations()) {
            JsonObject geofence = location.deepCopy();
            geofence.add("locations", new JsonArray());
            result.add(geofence);
        }
        return result;
    }

    private Object locationAccess(Request r) {
        JsonObject user = me(r);
        List<Integer> access = ints(arr(user, "locationAccess"));
        JsonArray result = new JsonArray();
        for (JsonObject location : st.allLocations()) {
            if (!b(user, "isAdmin") && !access.contains(i(location, "id")))
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", i(location, "id"));
            item.addProperty("name", name(location));
            result.add(item);
        }
        return result;
    }

    /** The id of the last open event at the location, the check-in request of the users there; -1 for none. */
    private int checkInRequest(JsonObject location) {
        int request = -1;
        for (JsonObject event : objs(st.list("activeEvents")))
            if (location != null && b(event, "open") && i(event, "locationID") == i(location, "id"))
                request = i(event, "id");
        return request;
    }

    /** The user's last check-in answering the request, or null. */
    private JsonObject lastCheckIn(int recordId, int request) {
        JsonObject last = null;
        for (JsonObject checkIn : objs(st.list("checkIns")))
            if (i(checkIn, "recordID") == recordId && i(checkIn, "requestID") == request)
                last = checkIn;
        return last;
    }

    private Object checkIn(Request r) {
        JsonObject checkIn = body(r);
        checkIn.addProperty("recordID", r.userId);
        st.list("checkIns").add(checkIn);
        return null;
    }

    /** The request open where the user last reported being, and the user's answer to it: "O" safe, "N" help, "" none. */
    private Object checkInStat(Request r) {
        JsonObject at = has(me(r), "lastLocation") ? me(r).getAsJsonObject("lastLocation") : null;
        int request = checkInRequest(at == null ? null : st.geofenceAt(d(at, "lat"), d(at, "lon")));
        JsonObject last = lastCheckIn(r.userId, request), stat = new JsonObject();
        stat.addProperty("stat", last == null ? "" : i(last, "help") > 0 ? "N" : "O");
        stat.addProperty("requestID", request);
        return stat;
    }

    /** Users whose last reported location lies in the geofence, with their check-in state. */
    private Object employees(Request r) {
        JsonObject fence = location(r.p(1));
        if (fence == null)
            return status(404);
        JsonArray result = new JsonArray();
        int request = checkInRequest(fence);
        for (JsonObject user : activeUsers()) {
            JsonObject at = has(user, "lastLocation") ? user.getAsJsonObject("lastLocation") : null;
            if (at == null || !StubState.inside(fence, d(at, "lat"), d(at, "lon")))
                continue;
            JsonObject employee = new JsonObject(), checkIn = lastCheckIn(i(user, "recordID"), request);
            employee.addProperty("id", i(user, "recordID"));
            employee.addProperty("lat", d(at, "lat"));
            employee.addProperty("lon", d(at, "lon"));
            employee.addProperty("ph", firstPhone(user));
            employee.addProperty("fN", s(user, "fname"));
            employee.addProperty("lN", s(user, "lname"));
            employee.addProperty("t", s(user, "title"));
            employee.addProperty("loc", r.p(1));
            employee.addProperty("stat", checkIn == null ? "U" : i(checkIn, "help") > 0 ? "N" : "O");
            if (checkIn != null)
                employee.add("when", checkIn.get("when"));
            result.add(employee);
        }
        return result;
    }

    /** Stores the location; answers the panic options when it lies in a geofence, else none. */
    private Object locationUpdate(Request r) {
        JsonObject update = body(r), at = new JsonObject();
        double lat = Double.parseDouble(s(update, "lat")), lon = Double.parseDouble(s(update, "lon"));
        at.addProperty("lat", lat);
        at.addProperty("lon", lon);
        at.addProperty("acc", d(update, "acc"));
        at.addProperty("spd", s(update, "spd"));
        at.addProperty("when", now());
        me(r).add("lastLocation", at);
        return st.geofenceAt(lat, lon) == null ? new JsonArray() : st.list("panicOptions").deepCopy();
    }

    /** A pressed panic button becomes an active event; an active-shooter option (type 1) makes an open one. */
    private Object panic(Request r) {
        JsonObject press = body(r), user = me(r);
        JsonObject option = find(st.list("panicOptions"), "id", i(press, "btnId"));
        if (option == null)
            return status(404);
        double lat = d(press, "lat"), lon = d(press, "lon");
        JsonObject fence = st.geofenceAt(lat, lon), event = new JsonObject();
        JsonElement optionType = option.get("type");
        boolean shooter = optionType != null && optionType.getAsJsonPrimitive().isNumber() && optionType.getAsInt() == 1;
        event.addProperty("id", nextId(objs(st.list("activeEvents")), "id"));
        event.addProperty("locationID", fence == null ? 0 : i(fence, "id"));
        event.addProperty("locationName", fence == null ? null : name(fence));
        event.addProperty("title", s(user, "title"));
        event.addProperty("when", now());
        event.addProperty("open", shooter);
        event.addProperty("type", shooter ? 1 : 0);
        event.addProperty("fN", s(user, "fname"));
        event.addProperty("lN", s(user, "lname"));
        event.addProperty("recordID", r.userId);
        event.addProperty("ico", s(option, "icon"));
        event.addProperty("wkt", StubState.point(lat, lon));
        event.addProperty("scN", s(option, "txt"));
        st.list("activeEvents").add(event);
        return null;
    }

    /**
     * All events for location 0, else those at the location and at the locations the user may see
     * (as ASAPUserLocations lists them): the app keeps an admin's events in other fences.
     */
    private Object activeEvents(Request r) {
        JsonArray result = new JsonArray();
        List<Integer> access = ints(arr(me(r), "locationAccess"));
        for (JsonObject event : objs(st.list("activeEvents")))
            if (r.p(1) == 0 || i(event, "locationID") == r.p(1) || b(me(r), "isAdmin") || access.contains(i(event, "locationID")))
                result.add(event.deepCopy());
        return result;
    }

    private Object systemLog(Request r) {
        JsonObject log = body(r);
        log.addProperty("recordID", r.userId);
        log.addProperty("received", now());
        st.list("systemLogs").add(log);
        return null;
    }
}

/*
 * Stand-in for the app's web service: a small HTTP server on loopback (an ephemeral port) serving the paths that the
 * app's own WebRequestFactory builds. Accounts, tokens and what the app sends (profile, settings, notification
 * settings, phone info, device, uploads, habits, workouts) are stored in memory and read back. Per-day metrics, the
 * feed, sleep and highlights come from days.json next to this class: a few days of template data keyed by day offset
 * (0 = today .. -6; older days, back to the seeded account's join, repeat that week), dated relative to today when
 * served, all derived from the same per-day model so that they agree.
 */
package com.torbetec.android.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request goes through handle, which reads the body and then, under the server's lock, logs
 * the call, refreshes the clock and zone, empties the per-date Day cache and calls route. route
 * first answers the paths that do not need a user's access token, then maps the bearer token to an
 * Account and dispatches by method and path. A Fail thrown anywhere becomes a JSON error with its
 * status. Day builds a date's per-minute metrics, activities and sleep from the loaded data. The
 * feed, sleep, habit, metrics and bodystates answers read these through day(), which shares one
 * cache within a request.
 */
public class StandInServer {

    /** The account seeded from days.json. */
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "password1";

    /** An upload's job stays "processing" this long, then "completed". */
    private static final long PROCESSING_MILLIS = 2000;
    /** Days a week a habit must be won for its quota. */
    private static final int QUOTA = 5;
    /** At most this many minutes of metrics in one answer (two weeks). */
    private static final int MAX_MINUTES = 14 * 24 * 60;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final byte[] AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String[] METRICS = {"calories", "gsr", "heartrate", "skin_temp", "steps"};

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonNode data;
    private ZoneId zone = ZoneId.systemDefault();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Set<String> clientTokens = new HashSet<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<LocalDate, Day> days = new HashMap<>();
    private int rejectedUploads;
    private String firmwareVersion = "2.1.0";
    private String firmwareStatus;
    private int lastId;
    private long now;

    /** A user account with everything the app stored for it. */
    public static class Account {
        public final String id;
        public String email;
        public String password;
        /** The user as GET /api/user serves it (WebUserInfo): profile, anatomy, settings, device, tzoffset, ... */
        public final ObjectNode user = JSON.createObjectNode();
        /** WebNotifications. */
        public final ObjectNode notifications = JSON.createObjectNode();
        public JsonNode locales;
        /** WebPhoneInfo from PUT /api/phone; null after DELETE. */
        public JsonNode phone;
        /** WebDeviceInfo.device of the registered watch; null until POST /api/device. */
        public ObjectNode device;
        public String uploaderId;
        /** The user's habits by template id. */
        public final Map<String, Habit> habits = new LinkedHashMap<>();
        /** Workouts by id, as saved (Workout bean properties, with serverUpdateDate set by the server). */
        public final Map<String, ObjectNode> workouts = new LinkedHashMap<>();

        Account(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    /** A habit the user has taken up. Goals are numbers, or "HH:mm" for the clock habits. */
    public static class Habit {
        public final String id;
        public final String template;
        public final LocalDate since;
        public boolean paused;
        public String pausedOn;
        public JsonNode goal;
        public JsonNode nextGoal;

        Habit(String id, String template, LocalDate since, JsonNode goal) {
            this.id = id;
            this.template = template;
            this.since = since;
            this.goal = goal;
            this.nextGoal = goal;
        }
    }

    /** A recorded-data file uploaded by the app. */
    public static class Upload {
        public final String id;
        public final String email;
        public final byte[] body;
        public final long time;

        Upload(String id, String email, byte[] body, long time) {
            this.id = id;
            this.email = email;
            this.body = body;
            this.time = time;
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private StandInServer(HttpServer http, ExecutorService executor) throws IOException {
        this.http = http;
        this.executor = executor;
        this.data = loadData();
        now = millis() / 1000;
        for (JsonNode seed : data.path("accounts")) {
            Account account = createAccount(seed, seed.path("email").asText(), seed.path("password").asText());
            for (JsonNode habit : seed.path("habits")) {
                account.habits.put(habit.path("template").asText(), new Habit("uh-" + (++lastId),
                        habit.path("template").asText(), today().minusDays(6), habit.path("goal")));
            }
        }
    }

    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        StandInServer server = new StandInServer(http, executor);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    // State for hosts and tests

    public synchronized Account account(String email) {
        return accounts.get(email.toLowerCase(Locale.US));
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** Every request served, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The next {@code count} uploads answer 429 (the upload limit); 0 by default. */
    public synchronized void setRejectedUploads(int count) {
        rejectedUploads = count;
    }

    /** Forces firmware_update.status (e.g. "Required", "None"); null computes it from the versions. */
    public synchronized void setFirmwareStatus(String status) {
        firmwareStatus = status;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String type = "application/json";
        String note = "";
        byte[] out;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            Object result;
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query));
                now = millis() / 1000;
                zone = ZoneId.systemDefault();
                days.clear();
                result = route(method, path, query(query), raw, exchange.getRequestHeaders().getFirst("Authorization"));
                out = result instanceof JsonNode ? JSON.writeValueAsBytes(result) : null;
            }
            if (result == null) {
                status = 204;
                out = new byte[0];
            } else if (result instanceof byte[]) {
                out = (byte[]) result;
                type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        } catch (Fail fail) {
            status = fail.status;
            note = " " + fail.error;
            out = JSON.writeValueAsBytes(JSON.createObjectNode().put("error", fail.error).put("error_description", fail.getMessage()));
        } catch (Exception e) {
            status = e instanceof IOException ? 400 : 500;
            note = " " + e;
            out = JSON.writeValueAsBytes(JSON.createObjectNode().put("error", status == 400 ? "invalid_request" : "server_error")
                    .put("error_description", String.valueOf(e)));
        }
        System.out.println("StandInServer: " + method + " " + path + (query == null ? "" : "?" + query) + " -> " + status + note);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private Object route(String method, String path, Map<String, String> q, byte[] raw, String authorization) throws IOException {
        String call = method + " " + path;
        switch (call) {
            case "POST /oauth/token":
                return token(json(raw));
            case "GET /rev.txt":
                return "stand-in-1\n";
            case "GET /files/firmware.bin":
                return firmware();
            case "GET /files/avatar.png":
                return AVATAR;
            case "POST /api/user":
                return signUp(json(raw));
            case "POST /api/user/email_available": {
                String email = json(raw).path("email").asText("").trim();
                return obj().put("available", email.contains("@") && !accounts.containsKey(email.toLowerCase(Locale.US)));
            }
            case "POST /api/user/password_reset": {
                String email = json(raw).path("email").asText("").trim();
                if (!email.contains("@")) {
                    throw new Fail(400, "invalid_request", "An e-mail address is required");
                }
                passwordResets.add(email);
                return obj();
            }
            case "GET /api/config/mixpanel":
                if (!clientTokens.contains(bearer(authorization)) && !accessTokens.containsKey(bearer(authorization))) {
                    throw new Fail(401, "invalid_token", "Missing or unknown access token");
                }
                return obj().put("token", "stand-in-mixpanel-token");
            default:
                break;
        }
        Account account = accessTokens.get(bearer(authorization));
        if (account == null) {
            throw new Fail(401, "invalid_token", "Missing or unknown access token");
        }
        switch (call) {
            case "GET /api/user":
                return account.user;
            case "PUT /api/user":
                return putUser(account, json(raw));
            case "PUT /api/user/profile":
                return putProfile(account, json(raw));
            case "PUT /api/user/timezone":
                setTimezone(account, json(raw).path("timezone").asText(null));
                return obj().put("timezone", account.user.path("settings").path("timezone").asText());
            case "PUT /api/user/locales":
                account.locales = json(raw);
                return account.locales;
            case "GET /api/user/notifications":
                return account.notifications;
            case "POST /api/user/notifications":
                merge(account.notifications, json(raw), "daily_goal_reached", "habit_quota_met", "must_do_today", "sleep_newsletter", "unlock_habit");
                return account.notifications;
            case "GET /api/device":
                if (account.device == null) {
                    throw new Fail(404, "not_found", "No device is registered");
                }
                return put(obj(), "device", account.device);
            case "POST /api/device":
                return registerDevice(account, json(raw));
            case "POST /api/uploader": {
                String id = json(raw).path("id").asText("");
                if (id.isEmpty() || !id.equals(account.uploaderId)) {
                    account.uploaderId = "upl-" + (++lastId);
                }
                return put(obj(), "uploader", obj().put("id", account.uploaderId));
            }
            case "POST /api/uploads":
                return upload(account, raw);
            case "PUT /api/phone":
                account.phone = json(raw);
                return account.phone;
            case "DELETE /api/phone":
                account.phone = null;
                return null;
            case "GET /api/config":
                return put(obj(), "uploads", put(obj(), "intervals", obj().put("automatic", 3600).put("manual", 60)));
            case "GET /api/eol":
                return obj().put("end_date", today().plusYears(2).toString());
            case "GET /api/clock":
                return obj().put("unix_time", now);
            case "GET /api/status":
                return status(account);
            case "GET /api/jobs": {
                ArrayNode jobs = JSON.createArrayNode();
                for (Upload upload : uploads) {
                    if (upload.email.equals(account.email)) {
                        jobs.add(obj().put("id", upload.id).put("state",
                                millis() - upload.time < PROCESSING_MILLIS ? "processing" : "completed"));
                    }
                }
                return jobs;
            }
            case "GET /api/firmware/info": {
                // The watch's language partition (version prefix) is usable when the offered firmware carries it.
                String version = q.getOrDefault("version", "");
                return obj().put("usable", "peak".equals(q.get("platform")) && !version.isEmpty()
                        && (firmwareVersion + ".").startsWith(version + "."));
            }
            case "GET /api/metrics":
                return metrics(number(q, "start"), number(q, "end"));
            case "GET /api/feed/day":
                return dayFeed(account, day(date(q)));
            case "GET /api/feed/summary": {
                ArrayNode content = JSON.createArrayNode();
                LocalDate last = local(number(q, "end"));
                for (LocalDate date = local(number(q, "start")); !date.isAfter(last) && !date.isAfter(today()); date = date.plusDays(1)) {
                    if (day(date).t != null) {
                        content.add(feedDay(day(date)));
                    }
                }
                return put(obj(), "content", content);
            }
            case "GET /api/highlights":
                return highlight(day(date(q)));
            case "GET /api/summary": {
                Day d = day(date(q));
                ObjectNode content = obj().put("date", d.date.toString()).put("steps", d.steps()).put("calories", Math.round(d.calories()));
                return put(obj(), "content", d.known > 0 ? content.put("resting_heart_rate", d.t.path("resting_heart_rate").asInt())
                        : content.putNull("resting_heart_rate"));
            }
            // The app dates a sleep by the evening it began (HighlightTransformer, SleepPortraitActivity's "<day> night"),
            // while a Day holds the sleep that ended on its morning: the sleeps of a date are those of the next Day.
            case "GET /api/sleep/activities": {
                Day d = day(date(q).plusDays(1));
                ArrayNode activities = JSON.createArrayNode();
                if (d.sleep != null) {
                    activities.add(detail(d.sleep, d));
                }
                return put(obj(), "content", put(obj(), "activities", activities));
            }
            case "GET /api/sleep/summary": {
                Item sleep = day(date(q).plusDays(1)).sleep;
                ObjectNode content = obj();
                content.put("quality", sleep == null ? 0 : sleep.quality).put("deep_minutes", sleep == null ? 0 : sleep.deep)
                        .put("light_minutes", sleep == null ? 0 : sleep.light).put("rem_minutes", sleep == null ? 0 : sleep.rem)
                        .put("interruption_minutes", sleep == null ? 0 : sleep.interruption)
                        .put("interruptions", sleep == null ? 0 : sleep.interruptions).put("toss_and_turn", sleep == null ? 0 : sleep.toss);
                return put(obj(), "content", content);
            }
            case "GET /api/sleep/trends":
                return trend(date(q).plusDays(1));
            case "GET /api/bodystates":
                return bodystates(number(q, "start"), number(q, "end"), q.getOrDefault("types", ""));
            case "GET /api/workouts": {
                ArrayNode list = JSON.createArrayNode();
                for (ObjectNode workout : account.workouts.values()) {
                    long updated = workout.path("serverUpdateDate").asLong();
                    if (updated >= number(q, "start") && updated <= number(q, "end")) {
                        list.add(workout);
                    }
                }
                return put(obj(), "workouts", list);
            }
            case "POST /api/workouts":
                return saveWorkouts(account, json(raw));
            case "GET /api/habits/templates":
                return put(obj(), "content", put(obj(), "habits", data.path("habit_templates")));
            case "GET /api/habits/week": {
                LocalDate monday = date(q).minusDays(date(q).getDayOfWeek().getValue() - 1);
                ArrayNode habits = JSON.createArrayNode();
                for (Habit habit : account.habits.values()) {
                    habits.add(weekHabit(habit, monday));
                }
                return put(obj(), "content", put(obj(), "habits", habits));
            }
            case "GET /api/habits/day": {
                ArrayNode habits = JSON.createArrayNode();
                for (Habit habit : account.habits.values()) {
                    ObjectNode node = habitNode(habit);
                    habits.add(put(node, "results", result(habit, date(q))));
                }
                return put(obj(), "content", put(obj(), "habits", habits));
            }
            default:
                break;
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && "GET".equals(method) && "activities".equals(parts[2])) {
            return activity(decode(parts[3]));
        }
        if (parts.length >= 4 && "habits".equals(parts[2])) {
            if (parts.length == 5 && "GET".equals(method) && "key".equals(parts[3])) {
                return webHabit(account, habit(account, decode(parts[4])));
            }
            if (parts.length == 4 && "POST".equals(method)) {
                return createHabit(account, decode(parts[3]));
            }
            if (parts.length == 5) {
                Habit habit = habit(account, decode(parts[3]));
                switch (method + " " + parts[4]) {
                    case "POST score":
                        habit.goal = goal(json(raw));
                        habit.nextGoal = habit.goal;
                        return webHabit(account, habit);
                    case "PUT settings":
                        habit.nextGoal = goal(json(raw));
                        return webHabit(account, habit);
                    case "PUT pause":
                        habit.paused = json(raw).path("paused").asBoolean();
                        habit.pausedOn = habit.paused ? today().toString() : null;
                        return webHabit(account, habit);
                    default:
                        break;
                }
            }
        }
        throw new Fail(404, "not_found", "No such resource: " + call);
    }

    // Accounts and tokens

    private JsonNode token(JsonNode body) {
        String grant = body.path("grant_type").asText();
        Account account;
        if ("password".equals(grant)) {
            account = accounts.get(body.path("username").asText().trim().toLowerCase(Locale.US));
            if (account == null || !account.password.equals(body.path("password").asText())) {
                throw new Fail(400, "invalid_grant", "The e-mail or password is wrong");
            }
        } else if ("refresh_token".equals(grant)) {
            account = refreshTokens.remove(body.path("refresh_token").asText());
            if (account == null) {
                throw new Fail(400, "invalid_grant", "Unknown refresh token");
            }
        } else if ("client_credentials".equals(grant)) {
            String access = UUID.randomUUID().toString();
            clientTokens.add(access);
            return obj().put("access_token", access).put("token_type", "bearer").put("expires_in", 3600);
        } else {
            throw new Fail(400, "unsupported_grant_type", "Unknown grant type " + grant);
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        return obj().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer").put("expires_in", 3600);
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
    }

    private JsonNode signUp(JsonNode body) {
        String email = body.path("email").asText("").trim();
        String password = body.path("password").asText("");
        if (!email.contains("@") || password.isEmpty()) {
            throw new Fail(400, "invalid_request", "E-mail and password are required");
        }
        if (accounts.containsKey(email.toLowerCase(Locale.US))) {
            throw new Fail(409, "email_taken", "This e-mail is already registered");
        }
        return createAccount(body, email, password).user;
    }

    private Account createAccount(JsonNode info, String email, String password) {
        Account account = new Account("u-" + (++lastId), email, password);
        ObjectNode user = account.user;
        user.put("id", account.id).put("email", email);
        // History is served from six days back, so every account counts as joined then; a seeded account may have
        // joined earlier (joined_days_ago), and its older days repeat the week of the data file.
        long joined = today().minusDays(info.path("joined_days_ago").asInt(6)).atStartOfDay(zone).toEpochSecond();
        user.putObject("profile").put("avatar", baseUrl() + "/files/avatar.png").put("joined", joined);
        user.putObject("anatomy").put("dob", 0L).put("height", 0f).put("weight", 0f);
        user.putObject("settings").put("timezone", zone.getId()).put("units", "imperial");
        user.putNull("device");
        // Until the first upload last_synced equals joined, which the app reads as "never synced".
        user.put("level", 1).put("last_synced", joined).putNull("facebook_id");
        user.putObject("progress").put("current", 0).put("next", 100);
        mergeUser(account, info);
        account.notifications.putObject("daily_goal_reached").put("mobile", true);
        account.notifications.putObject("habit_quota_met").put("mobile", true);
        account.notifications.putObject("must_do_today").put("mobile", true);
        account.notifications.putObject("sleep_newsletter").put("email", false);
        account.notifications.putObject("unlock_habit").put("mobile", true);
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    /** Takes the profile, anatomy and settings fields the body holds (nulls and absent sections are left alone). */
    private void mergeUser(Account account, JsonNode body) {
        ObjectNode profile = (ObjectNode) account.user.get("profile");
        merge(profile, body.path("profile"), "first_name", "last_name", "location");
        profile.put("full_name", (profile.path("first_name").asText("") + " " + profile.path("last_name").asText("")).trim());
        merge((ObjectNode) account.user.get("anatomy"), body.path("anatomy"), "dob", "height", "weight", "gender");
        merge((ObjectNode) account.user.get("settings"), body.path("settings"), "units");
        setTimezone(account, body.path("settings").path("timezone").asText(null));
    }

    private void setTimezone(Account account, String timezone) {
        ObjectNode settings = (ObjectNode) account.user.get("settings");
        if (timezone != null && !timezone.isEmpty()) {
            settings.put("timezone", timezone);
        }
        account.user.put("tzoffset", TimeZone.getTimeZone(settings.path("timezone").asText()).getOffset(now * 1000) / 3600000f);
    }

    private JsonNode putUser(Account account, JsonNode body) {
        if (body.hasNonNull("password")) {
            String password = body.get("password").asText();
            if (!account.password.equals(body.path("current_password").asText(null))) {
                throw new Fail(400, "invalid_password", "The current password is wrong");
            }
            if (password.isEmpty() || body.hasNonNull("confirm_password") && !password.equals(body.get("confirm_password").asText())) {
                throw new Fail(400, "password_mismatch", "The new password is empty or does not match its confirmation");
            }
            account.password = password;
        }
        String email = body.path("email").asText("").trim();
        if (email.contains("@") && !email.equalsIgnoreCase(account.email)) {
            if (accounts.containsKey(email.toLowerCase(Locale.US))) {
                throw new Fail(409, "email_taken", "This e-mail is already registered");
            }
            accounts.remove(account.email.toLowerCase(Locale.US));
            account.email = email;
            account.user.put("email", email);
            accounts.put(email.toLowerCase(Locale.US), account);
        }
        mergeUser(account, body);
        return account.user;
    }

    private JsonNode putProfile(Account account, JsonNode body) {
        mergeUser(account, body);
        ObjectNode profile = obj().put("id", account.id).put("tzoffset", account.user.path("tzoffset").floatValue());
        for (String section : new String[] {"anatomy", "profile", "settings"}) {
            profile.set(section, account.user.get(section));
        }
        return profile;
    }

    // Device, uploads, workouts

    private JsonNode registerDevice(Account account, JsonNode body) {
        // The app's callers fill the six slots with (serial, name, address, firmware, hardware, model), in this order.
        String serial = body.path("staged_version").asText("");
        String address = body.path("build_type").asText("");
        String firmware = body.path("manufacturer").asText("");
        String hardware = body.path("hardware_id").asText("");
        String model = body.path("hardware_batch").asText("");
        if (account.device == null) {
            account.device = obj().put("id", "dev-" + (++lastId)).put("owner_id", account.id);
            account.device.putNull("bluetooth_address");
        }
        account.device.put("serial_number", serial);
        if (address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            account.device.put("bluetooth_address", address);
        }
        account.device.putObject("bluetooth_module").put("firmwareVersion", firmware).put("hardwareVersion", hardware);
        String status = firmwareStatus != null ? firmwareStatus
                : !firmware.isEmpty() && compareVersions(firmware, firmwareVersion) < 0 ? "Recommended" : "None";
        ObjectNode update = account.device.putObject("firmware_update").put("version", firmwareVersion).put("status", status);
        update.putNull("physio_update_url");
        update.put("update_file", baseUrl() + "/files/firmware.bin").put("release_notes", "Stand-in firmware " + firmwareVersion);
        ObjectNode device = account.user.putObject("device").put("serial_number", serial).put("firmware_version", firmware).put("model", model);
        device.putNull("bootloader_version");
        return put(obj(), "device", account.device);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != r) {
                return p < r ? -1 : 1;
            }
        }
        return 0;
    }

    /** The offered firmware as a watch image: bytes 0-3 its length, 4-7 its version (little-endian). */
    private byte[] firmware() {
        return com.torbetec.android.watch.StandInWatch.firmwareImage(firmwareVersion, 32 * 1024);
    }

    private JsonNode upload(Account account, byte[] body) {
        if (rejectedUploads > 0) {
            rejectedUploads--;
            throw new Fail(429, "upload_limit", "Too many uploads, try again later");
        }
        Upload upload = new Upload("up-" + (++lastId), account.email, body, millis());
        uploads.add(upload);
        account.user.put("last_synced", upload.time / 1000);
        return put(obj(), "upload", obj().put("id", upload.id));
    }

    private JsonNode saveWorkouts(Account account, JsonNode body) {
        for (JsonNode workout : body.path("workouts")) {
            if (!workout.isObject() || workout.path("id").asText("").isEmpty()) {
                throw new Fail(400, "invalid_request", "Every workout needs an id");
            }
        }
        ArrayNode saved = JSON.createArrayNode();
        for (JsonNode workout : body.path("workouts")) {
            ObjectNode copy = ((ObjectNode) workout).deepCopy().put("serverUpdateDate", millis());
            account.workouts.put(copy.path("id").asText(), copy);
            saved.add(copy);
        }
        return put(obj(), "workouts", saved);
    }

    // Habits

    private JsonNode template(String id) {
        for (JsonNode template : data.path("habit_templates")) {
            if (template.path("id").asText().equals(id)) {
                return template;
            }
        }
        return null;
    }

    /** The user's habit by template id or by user habit id. */
    private Habit habit(Account account, String key) {
        for (Habit habit : account.habits.values()) {
            if (habit.template.equals(key) || habit.id.equals(key)) {
                return habit;
            }
        }
        throw new Fail(404, "not_found", "No habit " + key);
    }

    private JsonNode createHabit(Account account, String name) {
        JsonNode template = template(name);
        if (template == null) {
            throw new Fail(404, "not_found", "No habit template " + name);
        }
        Habit habit = account.habits.get(name);
        if (habit == null) {
            habit = new Habit("uh-" + (++lastId), name, today(), template.path("goal").path("default"));
            account.habits.put(name, habit);
        }
        return webHabit(account, habit);
    }

    /** A goal as the app sends it: a number, "HH:mm", or [hours, minutes]. */
    private static JsonNode goal(JsonNode value) {
        if (value.isArray() && value.size() == 2) {
            return TextNode.valueOf(String.format(Locale.US, "%02d:%02d", value.get(0).asInt(), value.get(1).asInt()));
        }
        if (value.isNumber() && value.asDouble() == Math.rint(value.asDouble())) {
            return IntNode.valueOf(value.asInt());
        }
        if (value.isNumber() || value.isTextual()) {
            return value;
        }
        throw new Fail(400, "invalid_request", "A goal is a number or a time");
    }

    /** A goal or score in WebHabitScore form: a number, or [hours, minutes] for a time. */
    private static JsonNode score(JsonNode value) {
        if (value != null && value.isTextual() && value.asText().matches("\\d{1,2}:\\d{2}")) {
            String[] parts = value.asText().split(":");
            return JSON.createArrayNode().add(Integer.parseInt(parts[0])).add(Integer.parseInt(parts[1]));
        }
        if (value != null && value.isTextual()) {
            return IntNode.valueOf((int) Double.parseDouble(value.asText()));
        }
        return value;
    }

    /** What the user did towards the habit on the day, as the result's score text, or null without data. */
    private String actual(String template, Day d) {
        if (d.known == 0) {
            return null;
        }
        // Sleep habits date a night by the evening it began, as the sleep answers do: the next Day's sleep.
        Item sleep = day(d.date.plusDays(1)).sleep;
        switch (template) {
            case "steps_per_day":
                return String.valueOf(d.steps());
            case "burn_more_calories":
                return String.valueOf(Math.round(d.calories()));
            case "wear_and_sync_full_time":
                return String.valueOf(Math.min(d.t.path("worn_minutes").asInt(), d.known));
            case "reduce_inactivity":
                return d.t.path("longest_sitting").asText();
            case "more_night_sleep":
                return sleep == null ? null : String.valueOf(sleep.sleepMinutes());
            case "consistent_bedtime":
                return sleep == null ? null : hhmm(sleep.start);
            case "regular_rising":
                return sleep == null ? null : hhmm(sleep.end);
            default:
                break;
        }
        int sum = 0;
        for (Item item : d.items) {
            int hour = Instant.ofEpochSecond(item.start).atZone(zone).getHour();
            if ("walk".equals(item.type) && ("morning_stroll".equals(template) && hour < 12
                    || "afternoon_stroll".equals(template) && hour >= 12 && hour < 17 || "evening_stroll".equals(template) && hour >= 17)) {
                sum += item.steps;
            } else if (!item.sleep() && ("more_day_activity".equals(template) || "run".equals(template) && "run".equals(item.type)
                    || "bike_ride".equals(template) && "bike".equals(item.type))) {
                sum += item.minutes();
            }
        }
        return String.valueOf(sum);
    }

    /** Progress 0..100 of the actual value towards the goal. */
    private static int progress(JsonNode template, JsonNode goal, String actual) {
        JsonNode rule = template.path("goal");
        double value;
        double target;
        if (goal.isTextual()) {
            boolean bedtime = "consistent_bedtime".equals(template.path("id").asText());
            value = clock(actual, bedtime) - rule.path("tolerance").asInt();
            target = clock(goal.asText(), bedtime);
            return value <= target ? 100 : (int) Math.max(0, 100 - (value - target));
        }
        value = Double.parseDouble(actual);
        target = goal.asDouble();
        if ("lte".equals(rule.path("comparison").asText())) {
            return value <= target ? 100 : (int) Math.round(100 * target / value);
        }
        return target <= 0 ? 100 : (int) Math.min(100, Math.round(100 * value / target));
    }

    private static int clock(String hhmm, boolean bedtime) {
        LocalTime time = LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm);
        int minutes = time.getHour() * 60 + time.getMinute();
        return bedtime && minutes < 12 * 60 ? minutes + 24 * 60 : minutes;
    }

    /** "win", "lose", "in_progress" (today) or "no_data". */
    private String state(Habit habit, LocalDate date, String actual) {
        if (date.equals(today())) {
            // A goal reached today is won; a limit (at most so many minutes sitting) holds only once the day is over.
            JsonNode rule = template(habit.template).path("goal");
            boolean limit = "lte".equals(rule.path("comparison").asText()) && !"time".equals(rule.path("type").asText());
            return actual != null && !limit && progress(template(habit.template), habit.goal, actual) >= 100 ? "win" : "in_progress";
        }
        if (actual == null) {
            return "no_data";
        }
        return progress(template(habit.template), habit.goal, actual) >= 100 ? "win" : "lose";
    }

    private ObjectNode result(Habit habit, LocalDate date) {
        Day d = day(date);
        String actual = date.isBefore(habit.since) || d.t == null ? null : actual(habit.template, d);
        ObjectNode result = obj().put("date", date.toString())
                .put("progress", actual == null ? 0 : progress(template(habit.template), habit.goal, actual))
                .put("sealed", date.isBefore(today()));
        result.putObject("score").put("value", actual);
        result.putObject("state").put("value", state(habit, date, actual));
        return result;
    }

    /** The habit as HabitsWeek/HabitsDay list it, without results. */
    private ObjectNode habitNode(Habit habit) {
        ObjectNode node = obj().put("id", habit.template).put("active", !habit.paused).put("link", "/api/habits/key/" + habit.template);
        ObjectNode settings = node.putObject("settings").put("active", !habit.paused).put("quota", QUOTA);
        ObjectNode goal = settings.putObject("goal");
        goal.set("current", habit.goal);
        goal.set("next", habit.nextGoal);
        node.set("template", template(habit.template));
        return node;
    }

    private ObjectNode weekHabit(Habit habit, LocalDate monday) {
        ObjectNode node = habitNode(habit);
        ArrayNode results = node.putArray("results");
        int wins = 0;
        // Every day of the week up to today has a result (the app lays them out from Monday); "no_data" before the
        // habit was taken up or without data.
        for (LocalDate date = monday; date.isBefore(monday.plusDays(7)) && !date.isAfter(today()); date = date.plusDays(1)) {
            ObjectNode result = result(habit, date);
            results.add(result);
            wins += "win".equals(result.path("state").path("value").asText()) ? 1 : 0;
        }
        node.putObject("status").put("quota_met", wins >= QUOTA);
        return node;
    }

    /** The habit in the WebHabit form of the create, key, score, settings and pause calls. */
    private ObjectNode webHabit(Account account, Habit habit) {
        JsonNode template = template(habit.template);
        String category = template.path("category").asText();
        ObjectNode node = obj().put("id", habit.id).put("template_id", habit.template)
                .put("template_name", template.path("copy").path("title").asText());
        ObjectNode tags = node.putObject("category").put("primary", category).put("render_as", template.path("goal").path("type").asText());
        tags.putArray("tags").add(category);
        node.set("copy", template.path("copy"));
        node.put("goal_units", template.path("goal").path("units").asText()).put("goal_type", template.path("goal").path("type").asText());
        node.put("tier", 1).put("quota", QUOTA).put("state", habit.paused ? 0 : 1).put("sort_order", new ArrayList<>(account.habits.values()).indexOf(habit));
        if (habit.paused) {
            node.put("paused", habit.pausedOn);
        } else {
            node.putNull("paused");
        }
        node.putNull("sealed");
        ObjectNode goal = node.putObject("goal");
        goal.set("current", score(habit.goal));
        goal.set("pending", score(habit.nextGoal));
        ArrayNode scores = node.putArray("daily_scores");
        LocalDate monday = today().minusDays(today().getDayOfWeek().getValue() - 1);
        for (LocalDate date = monday; !date.isAfter(today()); date = date.plusDays(1)) {
            ObjectNode result = result(habit, date);
            ObjectNode record = scores.addObject().put("day", date.toString());
            record.set("goal", score(habit.goal));
            record.set("score", score(result.path("score").get("value")));
            record.put("state", "win".equals(result.path("state").path("value").asText()) ? 1 : 0);
        }
        return node;
    }

    private JsonNode status(Account account) {
        int wins = 0;
        for (Habit habit : account.habits.values()) {
            for (LocalDate date = today().minusDays(6); date.isBefore(today()); date = date.plusDays(1)) {
                if ("win".equals(result(habit, date).path("state").path("value").asText())) {
                    wins++;
                }
            }
        }
        ObjectNode content = obj().put("points", 100 + 10 * wins);
        if (account.habits.size() >= data.path("habit_templates").size()) {
            content.putNull("next_habit_points");
        } else {
            content.put("next_habit_points", 50 * account.habits.size());
        }
        return put(obj(), "content", content);
    }

    // The per-day model

    private static final class Item {
        String id;
        String type;
        long start;
        long end;
        int steps;
        float calories;
        float heartRate;
        int deep, light, rem, unknown, interruption, interruptions, quality, toss;
        final List<Object[]> stages = new ArrayList<>();

        boolean sleep() {
            return "sleep".equals(type);
        }

        int minutes() {
            return (int) ((end - start) / 60);
        }

        int sleepMinutes() {
            return deep + light + rem + unknown;
        }
    }

    /** One local day: its template, the activities and sleep that have ended, and per-minute metrics up to now. */
    private final class Day {
        final LocalDate date;
        final long start;
        final long end;
        final JsonNode t;
        final List<Item> items = new ArrayList<>();
        Item sleep;
        final int known;
        final float[] steps, calories, heartrate, skinTemp, gsr;

        Day(LocalDate date) {
            this.date = date;
            start = date.atStartOfDay(zone).toEpochSecond();
            end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
            t = dayTemplate(date);
            int n = (int) ((end - start) / 60);
            steps = new float[n];
            calories = new float[n];
            heartrate = new float[n];
            skinTemp = new float[n];
            gsr = new float[n];
            known = t == null ? 0 : (int) Math.max(0, Math.min(n, (now - start) / 60));
            if (t == null) {
                return;
            }
            List<Item> reserved = new ArrayList<>();
            int index = 0;
            for (JsonNode activity : t.path("activities")) {
                Item item = new Item();
                item.id = "act-" + date + "-" + index++;
                item.type = activity.path("type").asText();
                item.start = at(date, activity.path("start").asText());
                item.end = at(date, activity.path("end").asText());
                item.steps = activity.path("steps").asInt();
                item.calories = (float) activity.path("calories").asDouble();
                item.heartRate = (float) activity.path("heart_rate").asDouble();
                reserved.add(item);
            }
            Item own = sleepItem(date, t.path("sleep"));
            reserved.add(own);
            JsonNode next = dayTemplate(date.plusDays(1));
            if (next != null) {
                reserved.add(sleepItem(date.plusDays(1), next.path("sleep")));
            }
            Item[] at = new Item[n];
            float reservedCalories = 0;
            int reservedSteps = 0;
            for (Item item : reserved) {
                int inDay = 0;
                for (long m = Math.max(item.start, start); m < Math.min(item.end, end); m += 60, inDay++) {
                    at[(int) ((m - start) / 60)] = item;
                }
                reservedCalories += item.calories * inDay / Math.max(1, item.minutes());
                reservedSteps += item.sleep() ? 0 : item.steps;
            }
            int free = 0;
            for (Item item : at) {
                free += item == null ? 1 : 0;
            }
            int baseSteps = Math.max(0, t.path("steps").asInt() - reservedSteps);
            float baseCalories = Math.max(0, (float) t.path("calories").asDouble() - reservedCalories) / Math.max(1, free);
            int rest = t.path("resting_heart_rate").asInt(60);
            for (int m = 0, f = 0; m < n; m++) {
                Item item = at[m];
                double wave = Math.sin(m / 9.0);
                if (item == null) {
                    steps[m] = share(baseSteps, free, f++);
                    calories[m] = baseCalories;
                    heartrate[m] = (float) (rest + 14 + 5 * wave);
                    skinTemp[m] = (float) (91.0 + 0.4 * wave);
                    gsr[m] = (float) (0.8 + 0.2 * wave);
                } else if (item.sleep()) {
                    calories[m] = item.calories / Math.max(1, item.minutes());
                    heartrate[m] = (float) (item.heartRate + 2 * wave);
                    skinTemp[m] = (float) (93.5 + 0.2 * wave);
                    gsr[m] = 0.4f;
                } else {
                    steps[m] = share(item.steps, item.minutes(), (int) ((start + m * 60L - item.start) / 60));
                    calories[m] = item.calories / Math.max(1, item.minutes());
                    heartrate[m] = (float) (item.heartRate + 4 * wave);
                    skinTemp[m] = 90.0f;
                    gsr[m] = (float) (2.5 + 0.5 * wave);
                }
            }
            if (own.end <= now) {
                sleep = own;
                items.add(own);
            }
            for (Item item : reserved.subList(0, index)) {
                if (item.end <= now) {
                    items.add(item);
                }
            }
        }

        int steps() {
            float sum = 0;
            for (int m = 0; m < known; m++) {
                sum += steps[m];
            }
            return Math.round(sum);
        }

        float calories() {
            float sum = 0;
            for (int m = 0; m < known; m++) {
                sum += calories[m];
            }
            return sum;
        }

        boolean sealed() {
            return date.isBefore(today());
        }
    }

    private static float share(int total, int count, int k) {
        return count <= 0 ? 0 : (float) ((long) (k + 1) * total / count - (long) k * total / count);
    }

    private Item sleepItem(LocalDate date, JsonNode s) {
        Item item = new Item();
        item.id = "sleep-" + date;
        item.type = "sleep";
        LocalTime from = LocalTime.parse(s.path("start").asText());
        LocalTime to = LocalTime.parse(s.path("end").asText());
        item.start = (from.isAfter(to) ? date.minusDays(1) : date).atTime(from).atZone(zone).toEpochSecond();
        item.end = date.atTime(to).atZone(zone).toEpochSecond();
        item.calories = (float) s.path("calories").asDouble();
        item.heartRate = (float) s.path("heart_rate").asDouble();
        item.quality = s.path("quality").asInt();
        item.toss = s.path("toss_and_turn").asInt();
        int used = 0;
        JsonNode stages = s.path("stages");
        for (int k = 0; k < stages.size() && used < item.minutes(); k++) {
            String type = stages.get(k).get(0).asText();
            // The last stage fills the sleep to its end.
            int minutes = k == stages.size() - 1 ? item.minutes() - used : Math.min(stages.get(k).get(1).asInt(), item.minutes() - used);
            item.stages.add(new Object[] {type, item.start + used * 60L, item.start + (used + minutes) * 60L});
            used += minutes;
            switch (type) {
                case "deep": item.deep += minutes; break;
                case "light": item.light += minutes; break;
                case "rem": item.rem += minutes; break;
                case "interruption": item.interruption += minutes; item.interruptions++; break;
                default: item.unknown += minutes; break;
            }
        }
        return item;
    }

    private LocalDate today() {
        return Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
    }

    private LocalDate local(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(zone).toLocalDate();
    }

    private JsonNode dayTemplate(LocalDate date) {
        long offset = ChronoUnit.DAYS.between(today(), date);
        for (JsonNode seed : data.path("accounts")) {
            // Days before the data file's week, back to the earliest seeded join, repeat that week.
            if (offset < -6 && offset >= -seed.path("joined_days_ago").asInt(6)) {
                offset = -Math.floorMod(-offset, 7);
            }
        }
        return offset > 0 ? null : data.path("days").get(String.valueOf(offset));
    }

    private Day day(LocalDate date) {
        Day d = days.get(date);
        if (d == null) {
            d = new Day(date);
            days.put(date, d);
        }
        return d;
    }

    private long at(LocalDate date, String hhmm) {
        return date.atTime(LocalTime.parse(hhmm)).atZone(zone).toEpochSecond();
    }

    private String hhmm(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(zone).toLocalTime().toString().substring(0, 5);
    }

    // JSON of the per-day model

    /** WebDateTime: unix seconds, ISO text and the local zone (offset in minutes). */
    private ObjectNode time(long seconds) {
        ZonedDateTime time = Instant.ofEpochSecond(seconds).atZone(zone);
        ObjectNode node = obj().put("timestamp", seconds).put("iso", time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        node.putObject("time_zone").put("name", zone.getId()).put("offset", time.getOffset().getTotalSeconds() / 60);
        return node.put("is_dst", zone.getRules().isDaylightSavings(time.toInstant()));
    }

    private ObjectNode heartRate(Item item) {
        float spread = item.sleep() ? 2 : 4;
        return obj().put("avg", item.heartRate).put("max", item.heartRate + spread).put("min", item.heartRate - spread);
    }

    private ObjectNode sleepStats(Item item) {
        float total = Math.max(1, item.sleepMinutes());
        return obj().put("deep_minutes", item.deep).put("light_minutes", item.light).put("rem_minutes", item.rem)
                .put("unknown_minutes", item.unknown).put("interruption_minutes", item.interruption)
                .put("interruptions", item.interruptions).put("times_awoken", item.interruptions)
                .put("quality", item.quality).put("toss_and_turn", item.toss)
                .put("deep_percent", Math.round(1000 * item.deep / total) / 10f).put("light_percent", Math.round(1000 * item.light / total) / 10f)
                .put("rem_percent", Math.round(1000 * item.rem / total) / 10f).put("unknown_percent", Math.round(1000 * item.unknown / total) / 10f);
    }

    /** An item of the v1 feed-and-day-summary (times as UTC text). */
    private ObjectNode feedItem(Item item, boolean sealed) {
        ObjectNode node = obj().put("id", item.id).put("type", item.type)
                .put("start_time", UTC.format(Instant.ofEpochSecond(item.start))).put("end_time", UTC.format(Instant.ofEpochSecond(item.end)))
                .put("activity_duration", item.end - item.start).put("minutes", item.minutes()).put("steps", item.steps)
                .put("calories", item.calories).put("heart_rate", item.heartRate).put("sealed", sealed);
        return item.sleep() ? put(node, "sleep", sleepStats(item)) : node;
    }

    private ObjectNode feedDay(Day d) {
        ObjectNode day = obj().put("day", d.date.toString());
        day.putObject("summary").put("day", d.date.toString()).put("steps", d.steps()).put("calories", Math.round(d.calories()))
                .put("resting_heart_rate", d.known > 0 ? d.t.path("resting_heart_rate").asInt() : 0).put("sealed", d.sealed());
        ArrayNode activities = day.putArray("activities");
        for (Item item : d.items) {
            activities.add(feedItem(item, d.sealed()));
        }
        return day;
    }

    /** The v2 day feed (DayResponse). */
    private JsonNode dayFeed(Account account, Day d) {
        ObjectNode content = obj().put("date", d.date.toString());
        ArrayNode feed = content.putArray("feed");
        for (Item item : d.items) {
            ObjectNode activity = obj().put("id", item.id).put("actual_seconds", item.end - item.start).put("calories", item.calories)
                    .put("steps", item.steps).put("state", "complete");
            activity.set("start_time", time(item.start));
            activity.set("end_time", time(item.end));
            activity.set("heart_rate", heartRate(item));
            if (item.sleep()) {
                activity.putObject("sleep").put("interruption_minutes", item.interruption);
            }
            feed.add(put(obj().put("category", "activity").put("type", item.type), "activity", activity));
        }
        int wins = 0;
        for (Habit habit : account.habits.values()) {
            wins += "win".equals(result(habit, d.date).path("state").path("value").asText()) ? 1 : 0;
        }
        ObjectNode summary = content.putObject("summary");
        summary.putObject("game").put("points_earned", 10 * wins);
        ObjectNode metrics = summary.putObject("metrics").put("steps", d.steps()).put("calories", Math.round(d.calories())).put("sealed", d.sealed());
        if (d.known > 0) {
            metrics.put("resting_heart_rate", d.t.path("resting_heart_rate").asInt());
        } else {
            metrics.putNull("resting_heart_rate");
        }
        return put(obj(), "content", content);
    }

    /** The content of an activity (SleepActivity / ExerciseActivity, and the sleep list of WebActivityContent). */
    private ObjectNode detail(Item item, Day d) {
        ObjectNode content = obj().put("id", item.id).put("type", item.type).put("state", "complete").put("version", 2)
                .put("date", d.date.toString()).put("actual_seconds", item.end - item.start).put("minutes", item.minutes())
                .put("calories", item.calories).put("steps", item.steps).put("sealed", d.sealed());
        content.set("start_time", time(item.start));
        content.set("end_time", time(item.end));
        content.set("heart_rate", heartRate(item));
        ArrayNode stages = content.putArray("stages");
        ArrayNode events = content.putArray("events");
        if (item.sleep()) {
            content.set("sleep", sleepStats(item));
            for (Object[] stage : item.stages) {
                ObjectNode node = stages.addObject().put("type", (String) stage[0]).put("minutes", ((Long) stage[2] - (Long) stage[1]) / 60);
                node.set("start_time", time((Long) stage[1]));
                node.set("end_time", time((Long) stage[2]));
            }
            for (int k = 1; k <= item.toss; k++) {
                long at = item.start + (item.end - item.start) * k / (item.toss + 1);
                put(events.addObject().put("type", "toss_and_turn"), "time", time(at - at % 60));
            }
        } else {
            ObjectNode stage = stages.addObject().put("type", item.type).put("minutes", item.minutes());
            stage.set("start_time", time(item.start));
            stage.set("end_time", time(item.end));
        }
        return content;
    }

    private JsonNode activity(String id) {
        Matcher matcher = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(id);
        if (matcher.find()) {
            Day d = day(LocalDate.parse(matcher.group()));
            for (Item item : d.items) {
                if (item.id.equals(id)) {
                    return put(obj(), "content", detail(item, d));
                }
            }
        }
        throw new Fail(404, "not_found", "No activity " + id);
    }

    private JsonNode highlight(Day d) {
        ObjectNode content = obj();
        Item best = null;
        for (Item item : d.items) {
            if (!item.sleep() && (best == null || item.calories > best.calories)) {
                best = item;
            }
        }
        ObjectNode activity = content.putObject("activity");
        if (best != null) {
            activity.put("id", best.id).put("type", best.type).put("calories", best.calories).put("steps", best.steps);
            activity.putObject("heart_rate").put("avg", best.heartRate);
            activity.set("start_time", time(best.start));
            activity.set("end_time", time(best.end));
        }
        ObjectNode sleep = content.putObject("sleep");
        if (d.sleep != null) {
            sleep.put("id", d.sleep.id).put("calories", d.sleep.calories);
            sleep.set("start_time", time(d.sleep.start));
            sleep.set("end_time", time(d.sleep.end));
            sleep.set("sleep", sleepStats(d.sleep));
        }
        return put(obj(), "content", content);
    }

    /** Averages of the week of sleeps up to the date. */
    private JsonNode trend(LocalDate date) {
        float minutes = 0, interruptions = 0, quality = 0, toss = 0;
        int count = 0;
        for (LocalDate day = date.minusDays(6); !day.isAfter(date); day = day.plusDays(1)) {
            Item sleep = day(day).sleep;
            if (sleep != null) {
                minutes += sleep.sleepMinutes();
                interruptions += sleep.interruptions;
                quality += sleep.quality;
                toss += sleep.toss;
                count++;
            }
        }
        ObjectNode content = obj();
        if (count == 0) {
            content.putNull("sleep");
        } else {
            content.putObject("sleep").put("minutes", minutes / count).put("interruptions", interruptions / count)
                    .put("quality", quality / count).put("toss_and_turn", toss / count);
        }
        return put(obj(), "content", content);
    }

    /** Per-minute metrics (WebChartData): seconds in, one value a minute, null where there is no data. */
    private JsonNode metrics(long from, long to) {
        long first = from - Math.floorMod(from, 60L);
        int count = (int) Math.max(0, Math.min(MAX_MINUTES, (to - first + 59) / 60));
        ObjectNode chart = obj().put("starttime", first).put("endtime", first + count * 60L).put("interval", 60)
                .put("latitude", 0.0).put("longitude", 0.0);
        ObjectNode metrics = chart.putObject("metrics");
        ArrayNode[] values = new ArrayNode[METRICS.length];
        for (int i = 0; i < METRICS.length; i++) {
            values[i] = metrics.putObject(METRICS[i]).putArray("values");
        }
        for (int k = 0; k < count; k++) {
            long t = first + k * 60L;
            Day d = day(local(t));
            int m = (int) ((t - d.start) / 60);
            if (m >= d.known) {
                for (ArrayNode array : values) {
                    array.addNull();
                }
            } else {
                float[] sample = {d.calories[m], d.gsr[m], Math.round(d.heartrate[m]), d.skinTemp[m], d.steps[m]};
                for (int i = 0; i < values.length; i++) {
                    values[i].add(sample[i]);
                }
            }
        }
        return chart;
    }

    /** Activities of the given types overlapping the range (seconds); times in milliseconds. */
    private JsonNode bodystates(long from, long to, String types) {
        List<String> wanted = types.isEmpty() ? null : Arrays.asList(types.split(","));
        ArrayNode list = JSON.createArrayNode();
        for (LocalDate date = local(from); !date.isAfter(local(to).plusDays(1)); date = date.plusDays(1)) {
            for (Item item : day(date).items) {
                if ((wanted == null || wanted.contains(item.type)) && item.start < to && item.end > from) {
                    ObjectNode node = list.addObject().put("type", item.type).put("calories", Math.round(item.calories))
                            .put("duration", item.end - item.start).put("start_time", item.start * 1000).put("end_time", item.end * 1000);
                    ArrayNode substates = node.putArray("substates");
                    for (Object[] stage : item.stages) {
                        substates.addObject().put("state", (String) stage[0]).put("start_time", (Long) stage[1] * 1000)
                                .put("end_time", (Long) stage[2] * 1000);
                    }
                }
            }
        }
        return put(obj(), "bodystates_activities", list);
    }

    // Helpers

    /**
     * The real time. Under Robolectric, calls to System.currentTimeMillis() in sandboxed classes (this one too) are
     * rewritten to its fake clock, while java.time and java.util.Date, which the app's dates come from, keep the real one.
     */
    private static long millis() {
        return Instant.now().toEpochMilli();
    }

    private static JsonNode loadData() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("days.json");
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/server/com/torbetec/android/server/days.json"));
        }
        try (InputStream stream = in) {
            return JSON.readTree(stream);
        }
    }

    private static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    private static ObjectNode put(ObjectNode node, String field, JsonNode value) {
        node.set(field, value);
        return node;
    }

    /** Copies the fields that the source holds with a value. */
    private static void merge(ObjectNode target, JsonNode source, String... fields) {
        for (String field : fields) {
            if (source.hasNonNull(field)) {
                target.set(field, source.get(field));
            }
        }
    }

    private static JsonNode json(byte[] raw) throws IOException {
        return raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long number(Map<String, String> query, String name) {
        try {
            return Long.parseLong(query.get(name));
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid_request", "The number parameter " + name + " is missing");
        }
    }

    private static LocalDate date(Map<String, String> query) {
        try {
            return LocalDate.parse(query.get("date"));
        } catch (RuntimeException e) {
            throw new Fail(400, "invalid_request", "The date parameter (yyyy-MM-dd) is missing");
        }
    }
}

package com.torbetec.android.basis.peak.web;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v1.WorkoutContainer;
import com.torbetec.android.basis.peak.web.data.UserProfile;
import com.torbetec.android.basis.peak.web.data.WebHabitScore;
import com.torbetec.android.basis.peak.web.data.WebNotifications;
import com.torbetec.android.basis.peak.web.data.WebPhoneInfo;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;

/**
 * Builds every request sent to the web service at {scheme}://{server_domain}, where server_domain
 * is Persistent's host[:port] setting. The scheme is https, except http for a host on loopback
 * (localhost, 127.x.x.x, or 10.0.2.2, the emulator's alias of the host's loopback).
 * Bodies are JSON from Global.jsonMapper; days are "yyyy-MM-dd" in the local zone; a range in
 * seconds is start/end in unix seconds. All requests but the token, sign-up, email-available and
 * password-reset ones carry "Authorization: Bearer {access_token}" when a token is held.
 *
 * createPasswordLoginRequest(l,p)         POST   /oauth/token  {"grant_type":"password","username":l,"password":p}
 * createRefreshLoginRequest()             POST   /oauth/token  {"grant_type":"refresh_token","refresh_token":t}
 * createTokenClientRequest()              POST   /oauth/token  {"grant_type":"client_credentials"}
 * createMixpanelConfigRequest(token)      GET    /api/config/mixpanel  (Bearer token)
 * createGetClockRequest()                 GET    /api/clock
 * createGetUserRequest()                  GET    /api/user
 * createPostUserInfoRequest(info)         POST   /api/user  (sign-up)
 * createPutUserInfoRequest(info)          PUT    /api/user
 * createPutUserProfileRequest(profile)    PUT    /api/user/profile
 * createPutUserTimezoneRequest(tz)        PUT    /api/user/timezone  {"timezone":tz}
 * createPutLocalesRequest(list)           PUT    /api/user/locales  ["en",...]
 * createPostEmailAvailableRequest(email)  POST   /api/user/email_available  {"email":email}
 * resetPassword(email)                    POST   /api/user/password_reset  {"email":email}
 * createGetNotificationSettingsRequest()  GET    /api/user/notifications
 * createPostNotificationSettingsRequest() POST   /api/user/notifications
 * createGetDeviceRequest()                GET    /api/device
 * createPostDeviceRequest(6 strings)      POST   /api/device  {"staged_version","installed_version","build_type","manufacturer","hardware_id","hardware_batch"}
 * createUploaderRequest()                 POST   /api/uploader  {"id":uploader_id or ""}
 * createFileUploadRequest(name,file,l)    POST   /api/uploads?name=name  (application/octet-stream)
 * createPutPhoneInfoRequest(info)         PUT    /api/phone
 * createDeletePhoneInfoRequest()          DELETE /api/phone
 * createGetConfigRequest()                GET    /api/config
 * createGetEolRequest()                   GET    /api/eol
 * createGetMetricsRequest(from,to)        GET    /api/metrics?start=s&end=s
 * createGetDayFeedRequest(date)           GET    /api/feed/day?date=d
 * createGetFeedAndSummaryRequest(s,e)     GET    /api/feed/summary?start=s&end=s
 * createGetActivityRequest(id)            GET    /api/activities/{id}
 * createGetDayHighlightRequest(day)       GET    /api/highlights?date=d
 * createGetDayMetricsSummaryRequest(date) GET    /api/summary?date=d  (also createGetDaySummaryRequest)
 * createGetStatusRequest()                GET    /api/status  (also createGetPointsRequest, createGetHabitSlotCostRequest)
 * createGetHabitsWeekRequest(date)        GET    /api/habits/week?date=d  (also createGetHabitSlotsRequest)
 * createGetDayHabitsRequest(date)         GET    /api/habits/day?date=d
 * createGetHabitsRequest()                GET    /api/habits/templates
 * createCreateHabitRequest(name)          POST   /api/habits/{name}
 * createGetHabitRequest(key)              GET    /api/habits/key/{key}
 * createPostHabitRequest(id,score)        POST   /api/habits/{id}/score  (number or [hours,minutes])
 * createPutHabitSettingsRequest(id,goal)  PUT    /api/habits/{id}/settings  (the pending goal as JSON)
 * createPutHabitPauseRequest(id,b)        PUT    /api/habits/{id}/pause  {"paused":b}
 * createGetSleepActivitiesRequest(date)   GET    /api/sleep/activities?date=d
 * createGetSleepSummaryRequest(date)      GET    /api/sleep/summary?date=d
 * createGetTrendsRequest(date)            GET    /api/sleep/trends?date=d
 * createGetFirmwareRequest(p,a,v,n)       GET    /api/firmware/info?platform=p&address=a&version=v&build=n
 * createGetJobStatusRequest()             GET    /api/jobs
 * createGetBodyStatesRequest(f,t,types)   GET    /api/bodystates?start=s&end=s&types=walk,run
 * createGetWorkoutsRequest(f,t)           GET    /api/workouts?start=ms&end=ms  (milliseconds)
 * createPostWorkoutRequest(container)     POST   /api/workouts
 * (WebController.getRevision: GET /rev.txt; downloadFile: GET the absolute firmware URL.)
 */
public class WebRequestFactory {

    private static final String JSON = "application/json";

    private String accessToken = "";

    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public final boolean hasAccessToken() {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * The scheme and host[:port] of the server, e.g. "https://app.vendor.example" or
     * "http://127.0.0.1:8089".
     */
    public final String getBaseUrl() {
        String domain = Global.INSTANCE.persistent.getServerDomain();
        String host = domain.contains(":") ? domain.substring(0, domain.lastIndexOf(':')) : domain;
        boolean loopback = host.equals("localhost") || host.startsWith("127.") || host.equals("10.0.2.2");
        return (loopback ? "http://" : "https://") + domain;
    }

    public final void applyDefaultHeaders(HttpUriRequest request) {
        request.setHeader("User-Agent", "BasisPeak-Android/" + Global.INSTANCE.getVersionName());
    }

    public final void applyAuthHeader(HttpUriRequest request) {
        request.removeHeaders("Authorization");
        if (hasAccessToken()) {
            request.setHeader("Authorization", "Bearer " + accessToken);
        }
    }

    private String url(String path) {
        return getBaseUrl() + path;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static long seconds(Date date) {
        return date.getTime() / 1000;
    }

    private <T extends HttpUriRequest> T authorized(T request) {
        applyDefaultHeaders(request);
        request.setHeader("Accept", JSON);
        applyAuthHeader(request);
        return request;
    }

    private <T extends HttpUriRequest> T anonymous(T request) {
        applyDefaultHeaders(request);
        request.setHeader("Accept", JSON);
        return request;
    }

    private static <T extends HttpEntityEnclosingRequestBase> T withJson(T request, Object body) {
        try {
            StringEntity entity = new StringEntity(Global.INSTANCE.jsonMapper.writeValueAsString(body), "UTF-8");
            entity.setContentType(JSON);
            request.setEntity(entity);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize request body", e);
        }
        return request;
    }

    private static ObjectNode object() {
        return Global.INSTANCE.jsonMapper.createObjectNode();
    }

    private HttpGet get(String path) {
        return authorized(new HttpGet(url(path)));
    }

    // Auth

    public final HttpUriRequest createPasswordLoginRequest(String login, String password) {
        ObjectNode body = object().put("grant_type", "password").put("username", login).put("password", password);
        return anonymous(withJson(new HttpPost(url("/oauth/token")), body));
    }

    public final HttpUriRequest createRefreshLoginRequest() {
        ObjectNode body = object().put("grant_type", "refresh_token").put("refresh_token", Global.INSTANCE.persistent.getRefreshToken());
        return anonymous(withJson(new HttpPost(url("/oauth/token")), body));
    }

    public final HttpUriRequest createTokenClientRequest() {
        return anonymous(withJson(new HttpPost(url("/oauth/token")), object().put("grant_type", "client_credentials")));
    }

    public final HttpUriRequest createMixpanelConfigRequest(String clientAccessToken) {
        HttpGet request = anonymous(new HttpGet(url("/api/config/mixpanel")));
        request.setHeader("Authorization", "Bearer " + clientAccessToken);
        return request;
    }

    // User

    public final HttpUriRequest createGetClockRequest() {
        return get("/api/clock");
    }

    public final HttpUriRequest createGetUserRequest() {
        return get("/api/user");
    }

    public final HttpUriRequest createPostUserInfoRequest(WebUserInfo userInfo) {
        return authorized(withJson(new HttpPost(url("/api/user")), userInfo));
    }

    public final HttpUriRequest createPutUserInfoRequest(WebUserInfo userInfo) {
        return authorized(withJson(new HttpPut(url("/api/user")), userInfo));
    }

    public final HttpUriRequest createPutUserProfileRequest(UserProfile userProfile) {
        return authorized(withJson(new HttpPut(url("/api/user/profile")), userProfile));
    }

    public final HttpUriRequest createPutUserTimezoneRequest(String timezoneId) {
        return authorized(withJson(new HttpPut(url("/api/user/timezone")), object().put("timezone", timezoneId)));
    }

    public final HttpUriRequest createPutLocalesRequest(List<String> languages) {
        return authorized(withJson(new HttpPut(url("/api/user/locales")), languages));
    }

    public final HttpUriRequest createPostEmailAvailableRequest(String email) {
        return anonymous(withJson(new HttpPost(url("/api/user/email_available")), object().put("email", email)));
    }

    public final HttpUriRequest resetPassword(String email) {
        return anonymous(withJson(new HttpPost(url("/api/user/password_reset")), object().put("email", email)));
    }

    public final HttpUriRequest createGetNotificationSettingsRequest() {
        return get("/api/user/notifications");
    }

    public final HttpUriRequest createPostNotificationSettingsRequest(WebNotifications notifications) {
        return authorized(withJson(new HttpPost(url("/api/user/notifications")), notifications));
    }

    // Device, uploads, phone

    public final HttpUriRequest createGetDeviceRequest() {
        return get("/api/device");
    }

    public final HttpUriRequest createPostDeviceRequest(String stagedVersion, String installedVersion, String buildType,
                                                        String manufacturer, String hardwareID, String hardwareBatch) {
        ObjectNode body = object()
                .put("staged_version", stagedVersion)
                .put("installed_version", installedVersion)
                .put("build_type", buildType)
                .put("manufacturer", manufacturer)
                .put("hardware_id", hardwareID)
                .put("hardware_batch", hardwareBatch);
        return authorized(withJson(new HttpPost(url("/api/device")), body));
    }

    public final HttpUriRequest createUploaderRequest() {
        return authorized(withJson(new HttpPost(url("/api/uploader")), object().put("id", Global.INSTANCE.persistent.getUploaderId())));
    }

    public final HttpUriRequest createFileUploadRequest(String src, File file, UploadProgressWrapper.Listener listener) {
        HttpPost request = new HttpPost(url("/api/uploads?name=" + encode(src)));
        FileEntity entity = new FileEntity(file, "application/octet-stream");
        request.setEntity(new UploadProgressWrapper(entity, (int) file.length(), listener));
        return authorized(request);
    }

    public final HttpUriRequest createPutPhoneInfoRequest(WebPhoneInfo phoneInfo) {
        return authorized(withJson(new HttpPut(url("/api/phone")), phoneInfo));
    }

    public final HttpUriRequest createDeletePhoneInfoRequest() {
        return authorized(new HttpDelete(url("/api/phone")));
    }

    public final HttpUriRequest createGetConfigRequest() {
        return get("/api/config");
    }

    public final HttpUriRequest createGetEolRequest() {
        return get("/api/eol");
    }

    // Metrics, feed, activities

    public final HttpUriRequest createGetMetricsRequest(long fromSeconds, long toSeconds) {
        return get("/api/metrics?start=" + fromSeconds + "&end=" + toSeconds);
    }

    public final HttpUriRequest createGetDayFeedRequest(Date date) {
        return get("/api/feed/day?date=" + day(date));
    }

    public final HttpUriRequest createGetFeedAndSummaryRequest(Date startDate, Date endDate) {
        return get("/api/feed/summary?start=" + seconds(startDate) + "&end=" + seconds(endDate));
    }

    public final HttpUriRequest createGetActivityRequest(String id) {
        return get("/api/activities/" + encode(id));
    }

    public final HttpUriRequest createGetDayHighlightRequest(String date) {
        return get("/api/highlights?date=" + encode(date));
    }

    public final HttpUriRequest createGetDayMetricsSummaryRequest(Date date) {
        return get("/api/summary?date=" + day(date));
    }

    /**
     * The cache key of the day summary (markDirtyCache 0x200): the metrics summary of that day.
     */
    public final HttpUriRequest createGetDaySummaryRequest(Date date) throws IOException {
        return createGetDayMetricsSummaryRequest(date);
    }

    public final HttpUriRequest createGetStatusRequest() {
        return get("/api/status");
    }

    /**
     * The cache key of the user's points (markDirtyCache 0x40): the status holds them.
     */
    public final HttpUriRequest createGetPointsRequest() {
        return createGetStatusRequest();
    }

    // Habits

    /**
     * The cache key of the habit slot cost (markDirtyCache 0x10): the status holds the points of
     * the next habit.
     */
    public final HttpUriRequest createGetHabitSlotCostRequest() {
        return createGetStatusRequest();
    }

    /**
     * The cache key of the week's habit slots (markDirtyCache 0x10); its path is the prefix of
     * every week.
     */
    public final HttpUriRequest createGetHabitSlotsRequest(Date date) {
        return createGetHabitsWeekRequest(date);
    }

    public final HttpUriRequest createGetHabitsWeekRequest(Date date) {
        return get("/api/habits/week?date=" + day(date));
    }

    public final HttpUriRequest createGetDayHabitsRequest(Date date) {
        return get("/api/habits/day?date=" + day(date));
    }

    public final HttpUriRequest createGetHabitsRequest() {
        return get("/api/habits/templates");
    }

    public final HttpUriRequest createCreateHabitRequest(String name) {
        return authorized(new HttpPost(url("/api/habits/" + encode(name))));
    }

    public final HttpUriRequest createGetHabitRequest(String key) {
        return get("/api/habits/key/" + encode(key));
    }

    public final HttpUriRequest createPostHabitRequest(String id, WebHabitScore score) {
        return authorized(withJson(new HttpPost(url("/api/habits/" + encode(id) + "/score")), score));
    }

    public final HttpUriRequest createPutHabitSettingsRequest(String id, Object habit) {
        return authorized(withJson(new HttpPut(url("/api/habits/" + encode(id) + "/settings")), habit));
    }

    public final HttpUriRequest createPutHabitPauseRequest(String id, boolean isEnabled) {
        return authorized(withJson(new HttpPut(url("/api/habits/" + encode(id) + "/pause")), object().put("paused", isEnabled)));
    }

    // Sleep

    public final HttpUriRequest createGetSleepActivitiesRequest(Date date) {
        return get("/api/sleep/activities?date=" + day(date));
    }

    public final HttpUriRequest createGetSleepSummaryRequest(Date date) {
        return get("/api/sleep/summary?date=" + day(date));
    }

    public final HttpUriRequest createGetTrendsRequest(Date date) {
        return get("/api/sleep/trends?date=" + day(date));
    }

    public final HttpUriRequest createGetJobStatusRequest() {
        return get("/api/jobs");
    }

    // Firmware, body states, workouts

    public final HttpUriRequest createGetFirmwareRequest(String rawUrl, String cookieDomain, String cookieName, int bid) {
        return get("/api/firmware/info?platform=" + encode(rawUrl) + "&address=" + encode(cookieDomain)
                + "&version=" + encode(cookieName) + "&build=" + bid);
    }

    public final HttpUriRequest createGetBodyStatesRequest(long from, long to, String... status) {
        return get("/api/bodystates?start=" + (from / 1000) + "&end=" + (to / 1000) + "&types=" + encode(TextUtils.join(",", status)));
    }

    public final HttpUriRequest createGetWorkoutsRequest(long startMillis, long endMillis) {
        return get("/api/workouts?start=" + startMillis + "&end=" + endMillis);
    }

    public final HttpUriRequest createPostWorkoutRequest(WorkoutContainer workoutContainer) {
        return authorized(withJson(new HttpPost(url("/api/workouts")), workoutContainer));
    }
}

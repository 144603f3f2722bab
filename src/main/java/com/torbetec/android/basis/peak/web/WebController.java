/*
 * Wraps the app's HTTP API. Each Caller method builds a request through WebRequestFactory, runs it
 * through executeRequest, and maps the JSON body onto a response type with the shared Jackson
 * mapper in Global. executeRequest first looks for a usable cache entry and otherwise calls
 * WebClient. On an access-token error it refreshes the token once through loginViaRefresh and
 * retries. Successful bodies are written back to WebCache, and write methods mark related cached
 * reads dirty so the next read goes to the server. Every Caller made by one controller shares its
 * factory, cache and client, and ORs its own flags into those of each request.
 */
package com.torbetec.android.basis.peak.web;

import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.SyncResult;
import com.torbetec.android.basis.peak.data.api.v1.BodystatesActivitiesResponse;
import com.torbetec.android.basis.peak.data.api.v1.EOLDate;
import com.torbetec.android.basis.peak.data.api.v1.FeedAndDaySummaryResponse;
import com.torbetec.android.basis.peak.data.api.v1.WorkoutContainer;
import com.torbetec.android.basis.peak.data.api.v2.Config;
import com.torbetec.android.basis.peak.data.api.v2.DayResponse;
import com.torbetec.android.basis.peak.data.api.v2.ExerciseActivity;
import com.torbetec.android.basis.peak.data.api.v2.HabitTemplatesResponse;
import com.torbetec.android.basis.peak.data.api.v2.HabitsDay;
import com.torbetec.android.basis.peak.data.api.v2.HabitsWeek;
import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.api.v2.MetricsSummaryResponse;
import com.torbetec.android.basis.peak.data.api.v2.SleepActivity;
import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.manager.UserManager;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.data.UserProfile;
import com.torbetec.android.basis.peak.web.data.WebActivityContent;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.basis.peak.web.data.WebClockResponse;
import com.torbetec.android.basis.peak.web.data.WebDeviceInfo;
import com.torbetec.android.basis.peak.web.data.WebEmailAvailable;
import com.torbetec.android.basis.peak.web.data.WebHabit;
import com.torbetec.android.basis.peak.web.data.WebHabitScore;
import com.torbetec.android.basis.peak.web.data.WebLoginResponse;
import com.torbetec.android.basis.peak.web.data.WebNotifications;
import com.torbetec.android.basis.peak.web.data.WebPhoneInfo;
import com.torbetec.android.basis.peak.web.data.WebSleepSummary;
import com.torbetec.android.basis.peak.web.data.WebSleepTrend;
import com.torbetec.android.basis.peak.web.data.WebUploadData;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class WebController {
	/**
	 * Codes looked for, wrapped in double quotes, in the message of a failed password login; a
	 * match turns that failure into an AuthenticationException. Only login reads this list, while
	 * executeRequest checks its own subset inline.
	 */
	private static final String[] OAUTH_ERROR_CODES = {
		"expired_token",
		"insufficient_scope",
		"invalid_client",
		"invalid_grant",
		"invalid_token",
		"invalid_request",
		"invalid_scope",
		"unauthorized_client",
		"unsupported_grant_type",
	};
	
	/**
	 * Builds every request and holds the current access token in memory: setAccessToken replaces
	 * it, hasAccessToken backs isLoggedIn, and applyAuthHeader copies it onto a request before a
	 * retry.
	 */
	private WebRequestFactory requestFactory = new WebRequestFactory();
	/**
	 * Store keyed by request that holds response bodies, or file paths for downloads. Entries can
	 * be marked dirty one request at a time or invalidated by path prefix, and getCacheEntry
	 * decides whether an entry may answer a request.
	 */
	private WebCache cache = new WebCache();
	/**
	 * Performs the network calls and returns a Response whose value holds the body or downloaded
	 * File and whose cacheMaxAge carries the lifetime used when storing it.
	 */
	private WebClient client = new WebClient();

	/**
	 * Loads the cache index before any lookup. The two mapper settings change the process-wide
	 * mapper, so unknown JSON fields and nulls for primitive fields stop failing deserialization
	 * everywhere that mapper is used.
	 */
	public final void init() {
		client.initialize();
		this.cache.loadIndex();
		Global.INSTANCE.jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Global.INSTANCE.jsonMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
	}

	/**
	 * Returns the body from the cache when getCacheEntry allows it and from the network otherwise.
	 * It returns null when flag 0x8 is set and no usable entry exists. For example, flags 3
	 * (0x1|0x2) skip the cache and disable the refresh retry, which is how the login calls avoid
	 * recursing into loginViaRefresh.
	 */
	private String executeRequest(HttpUriRequest request, int flags) throws IOException, AuthenticationException {
		// flag 0x1: no access token refresh, 0x2: bypass the cache, 0x8: answer from the cache only
		boolean refreshTokenAllowed = (flags & 0x1) == 0;
		boolean validateCache = (flags & 0x2) == 0;
		boolean cacheOnly = (flags & 0x8) != 0;

		WebCache.CacheEntry cacheEntry = getCacheEntry(validateCache, request);

		// An entry with empty content counts as a miss and the request goes on to the network,
		// unless 0x8 forbids it.
		if (cacheEntry != null) { // quick exit
			String body = cacheEntry.readContent();

			if (!TextUtils.isEmpty(body)) {
				return body;
			}
		}

		if (!cacheOnly) {
			if (!validateCache) {
				WebUtil.applyNoCache(request);
			}
			try {
				WebClient.Response response;
				try {
					try {
						response = client.execute(request);
					}
					catch(HttpResponseException e) {
						// The message is searched as plain text, so a code only matches with its
						// surrounding quotes, as it appears in a JSON error body. Any 403 counts
						// as a token error whatever its message, while other statuses and codes
						// are rethrown unchanged.
						boolean accessTokenError = (e.getStatusCode() == 400 && (e.getMessage().contains("\"invalid_grant\"") || e.getMessage().contains("\"invalid_scope\"") || e.getMessage().contains("\"unauthorized_client\"") || e.getMessage().contains("\"unsupported_grant_type\"")))
								||
								(e.getStatusCode() == 401 && (e.getMessage().contains("\"expired_token\"") || e.getMessage().contains("\"invalid_token\"") || e.getMessage().contains("\"auth_exception\"")))
								||
								e.getStatusCode() == 403;

						// Throwing here hands control to the AuthenticationException handler
						// below, which refreshes and retries. With flag 0x1 the original error is
						// rethrown instead and ends up wrapped by the HttpResponseException
						// handler.
						if (accessTokenError && refreshTokenAllowed)
							throw new AuthenticationException(String.format("Http status code %d indicates that access_token needs to be refreshed", e.getStatusCode()));
						throw e;
					}
				}
				catch(AuthenticationException e) {
					// Only one retry is made, because an error from the second execute is not
					// caught by this handler and falls through to the outer handlers. The auth
					// header must be reapplied since the request was built before the refresh
					// replaced the token.
					Log.info("WebController", "auth error on request, calling loginViaRefresh");
					loginViaRefresh();
					requestFactory.applyAuthHeader(request);
					response = client.execute(request);
				}

				String body = (String) response.value;

				// Every response that passed through the cache check (no 0x2) is stored, even with
				// max age 0. A bypassed one is stored only when the server gave a positive max
				// age. For example, flags 2 with cacheMaxAge 0 store nothing, while flags 0 with
				// cacheMaxAge 0 store the body.
				if (validateCache || response.cacheMaxAge > 0) {
					cache.store(request, body, response.cacheMaxAge);
				}

				return body;

			}
			catch(WebExceptions.UploadLimitException e) {
				// Kept as its own type instead of being wrapped in the Basis exception types like
				// the failures below.
				throw e;
			}

			catch(HttpResponseException e) {
				// HttpResponseException is a subclass of IOException, so its handler must come
				// before the IOException one; both wrap the cause together with the request.
				throw new WebExceptions.BasisHttpResponseException(request, e);
			}
			catch(IOException e) {
				throw new WebExceptions.BasisIOException(request, e);
			}
		}
		else {
			// Reached only with flag 0x8 and no usable entry, so the caller receives null.
			Log.warn("WebController", "Skipping server request entry because REQUEST_CACHE_ONLY flag was set");
		}
		return null;
	}

	/**
	 * Front end for API calls. Each instance carries default flags and an optional Listener, and
	 * reaches the enclosing controller's factory, cache and client through its controller field.
	 * Each method throws whatever executeRequest or the JSON mapper throws unless it handles the
	 * case itself.
	 */
	public class Caller {
		/**
		 * Default bits for every call made through this Caller; see executeRequest for their
		 * meaning.
		 */
		private int flags = 0;
		private Listener listener = null;
		private WebController controller = WebController.this;

		public Caller() {
		}
		public Caller(int flags) {
			this.flags = flags;
		}
		public Caller(int flags, Listener listener) {
			this.flags = flags;
			this.listener = listener;
		}

		public final void setFlags(int flags) {
			this.flags = flags;
		}

		public final void setListener(Listener listener) {
			this.listener = listener;
		}

		/**
		 * Adds bits for a single call; bits already set on the Caller cannot be cleared this way.
		 * For example, a Caller with flags 8 calling with 2 gets 10, which both bypasses the cache
		 * and forbids the network, so the result is null.
		 */
		private String executeWithFlags(HttpUriRequest request, int localFlags) throws IOException, AuthenticationException {
			return controller.executeRequest(request, flags | localFlags);
		}

		private String execute(HttpUriRequest request) throws IOException, AuthenticationException {
			return controller.executeRequest(request, flags);
		}

		public final String fetchSessionToken() throws IOException, AuthenticationException {
			// Flags 3 bypass the cache and disable the refresh retry. The client access token
			// returned here is only used to build the config request below and is not stored in
			// the factory.
			WebLoginResponse clientResponse = Global.INSTANCE.jsonMapper.readValue(executeWithFlags(controller.requestFactory.createTokenClientRequest(), 3), WebLoginResponse.class);

			HttpUriRequest request = controller.requestFactory.createMixpanelConfigRequest(clientResponse.access_token);
			String mixpanelToken = "";
			// Any failure of the second request, including a reply without a token field, is
			// printed and yields an empty string. A failure of the first request propagates to the
			// caller.
			try {
				String response = executeWithFlags(request, 3);
				mixpanelToken = Global.INSTANCE.jsonMapper.readValue(response, JsonNode.class).get("token").textValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mixpanelToken;
		}

		public final long getServerTime() throws IOException, AuthenticationException {
			// Flag 2 keeps the server clock from being answered by a cached value.
			return Global.INSTANCE.jsonMapper.readValue(executeWithFlags(controller.requestFactory.createGetClockRequest(), 2), WebClockResponse.class).unix_time;
		}

		public final String getRevision() throws IOException, AuthenticationException {
			WebRequestFactory factory = controller.requestFactory;

			// GET of rev.txt under the base URL with the default headers; the body is trimmed so
			// surrounding whitespace such as a trailing newline is dropped.
			HttpGet request = new HttpGet(factory.getBaseUrl() + "/rev.txt");
			factory.applyDefaultHeaders(request);

			return executeWithFlags(request, 2).trim();
		}

		public final WebUserInfo getUserInfo() throws IOException, AuthenticationException {
			String response = execute(controller.requestFactory.createGetUserRequest());
			// A null response comes from the cache-only flag finding no usable entry, and fewer
			// than two characters cannot hold a JSON object, so both are reported as a truncated
			// response.
			if (response == null || response.length() < 2) {
				throw new IOException("truncated response");
			} else {
				WebUserInfo userInfo = Global.INSTANCE.jsonMapper.readValue(response, WebUserInfo.class);
				// These persistent updates run on every success, including answers served from the
				// cache.
				Global.INSTANCE.persistent.setEmail(userInfo.email);
				Global.INSTANCE.persistent.setSettingsUnits(userInfo.settings.units);
				UserManager.setUserId(userInfo.id);
				return userInfo;
			}
		}

		public final EOLDate getEolDate() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetEolRequest();
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, EOLDate.class);
		}

		public final WebNotifications getNotifications() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetNotificationSettingsRequest();
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, WebNotifications.class);
		}

		public final WebNotifications updateNotifications(WebNotifications data) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPostNotificationSettingsRequest(data);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, WebNotifications.class);
		}

		public final WebDeviceInfo getDeviceInfo() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetDeviceRequest();

			try {
				String response = execute(request);
				return Global.INSTANCE.jsonMapper.readValue(response, WebDeviceInfo.class);
			} catch (HttpResponseException e) {
				// An HttpResponseException with status 404 that reaches this point is read as a
				// device the server has no record of and gives null; other statuses are rethrown.
				if (e.getStatusCode() == 404) {
					Log.info("WebController", "Device is brand new - no record of this device on the server");
				} else {
					throw e;
				}
			}
			return null;
		}

		public final WebHabit getHabit(String name) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createCreateHabitRequest(name);
			// Flag 2 sends this request past the cache, as getHabitByKey does below.
			String response = executeWithFlags(request, 2);
			return Global.INSTANCE.jsonMapper.readValue(response, WebHabit.class);
		}

		public final WebHabit getHabitByKey(String key) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetHabitRequest(key);
			String response = executeWithFlags(request, 2);
			return Global.INSTANCE.jsonMapper.readValue(response, WebHabit.class);
		}

		public final WebChartData getChartData(long from, long to) throws IOException, AuthenticationException {
			String response = execute(controller.requestFactory.createGetMetricsRequest(from, to));
			return Global.INSTANCE.jsonMapper.readValue(response, WebChartData.class);
		}

		public final DayResponse getDay(Date date) throws IOException, AuthenticationException {
			String response = execute(controller.requestFactory.createGetDayFeedRequest(date));
			return Global.INSTANCE.jsonMapper.readValue(response, DayResponse.class);
		}
		public final FeedAndDaySummaryResponse getFeedAndDaySummary(Date startDate, Date endDate) throws IOException, AuthenticationException {
			String response = execute(controller.requestFactory.createGetFeedAndSummaryRequest(startDate, endDate));
			return Global.INSTANCE.jsonMapper.readValue(response, FeedAndDaySummaryResponse.class);
		}


		/**
		 * The cache entry holds the path of the downloaded file, and is reused only while that
		 * file still exists on disk.
		 */
		public final File downloadFile(String src) throws IOException, AuthenticationException {
			// Only flag 0x2 is read. Downloads do not go through executeRequest, so flags 0x1 and
			// 0x8, the token refresh retry and the exception wrapping do not apply here.
			boolean validateCache = (flags & 0x2) == 0;

			WebRequestFactory factory = controller.requestFactory;
			HttpGet request = new HttpGet(src);
			factory.applyDefaultHeaders(request);

			// Same rule as executeRequest: an entry is used only when caching is allowed, it is
			// not dirty and it was written within the last 60 seconds.
			WebCache.CacheEntry cacheEntry = controller.getCacheEntry(validateCache, request);

			File f;
			if (cacheEntry != null) {
				String path = cacheEntry.readContent();
				// An empty stored path, or a file deleted since it was downloaded, falls through
				// to a fresh download.
				f = TextUtils.isEmpty(path) ? null : new File(path);
				if (f != null && f.exists()) {
					return f;
				}
			}

			if (!validateCache) {
				WebUtil.applyNoCache(request);
			}


			WebClient.Response response = controller.client.downloadFile(request);

			// The file's path, not its contents, is stored under the request, whatever flags were
			// given.
			if (response.value != null)
				controller.cache.store(request, ((File) response.value).getPath(), response.cacheMaxAge);

			return (File) response.value;
		}

		public final void uploadPhoneInfo(WebPhoneInfo phoneInfo) throws IOException, AuthenticationException {
			execute(controller.requestFactory.createPutPhoneInfoRequest(phoneInfo));
		}

		public final void deletePhoneInfo() throws IOException, AuthenticationException {
			execute(controller.requestFactory.createDeletePhoneInfoRequest());
		}

		public final WebUserInfo updateUserInfo(WebUserInfo userInfo) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPostUserInfoRequest(userInfo);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, WebUserInfo.class);
		}

		public final void setTimezone(WebUserInfo userInfo, TimeZone timezone) throws IOException, AuthenticationException {
			// The passed userInfo is changed in memory only. Just the zone ID is sent, and the
			// server's reply is logged, not parsed.
			userInfo.settings.timezone = timezone.getID();
			HttpUriRequest request = controller.requestFactory.createPutUserTimezoneRequest(timezone.getID());
			String response = execute(request);
			Log.info("WebController", "Response:" + response);
		}

		public final void postStringList(List<String> languages) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPutLocalesRequest(languages);
			String response = execute(request);
			Log.info("WebController", "Response:" + response);
		}

		public final WebUserInfo saveUserInfo(WebUserInfo userInfo) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPutUserInfoRequest(userInfo);
			String response = execute(request);

			// Overwrite the cached user entry with the response
			HttpUriRequest cacheEntryRequest = controller.requestFactory.createGetUserRequest();
			// Units and user ID are taken from the argument, not from the server reply.
			Global.INSTANCE.persistent.setSettingsUnits(userInfo.settings.units);
			UserManager.setUserId(userInfo.id);
			// Stores the PUT reply under the GET user key with max age 0, so a later getUserInfo
			// can be answered from it under getCacheEntry's freshness rule instead of going to the
			// network.
			controller.cache.store(cacheEntryRequest, response, 0);

			return Global.INSTANCE.jsonMapper.readValue(response, WebUserInfo.class);
		}

		public final UserProfile updateProfile(UserProfile userProfile) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPutUserProfileRequest(userProfile);
			String response = execute(request);
			UserProfile result = Global.INSTANCE.jsonMapper.readValue(response, UserProfile.class);

			// Units are persisted only when the profile carries them, while the user ID is set
			// from the argument in every case.
			if(userProfile.settings != null && userProfile.settings.units != null)
				Global.INSTANCE.persistent.setSettingsUnits(userProfile.settings.units);

			UserManager.setUserId(userProfile.id);
			return result;
		}

		public final WebDeviceInfo registerDevice(String stagedVersion, String installedVersion, String buildType,
													String manufacturer, String hardwareID, String hardwareBatch) throws IOException, AuthenticationException {

			// The POST reply is stored under the GET device key so getDeviceInfo can reuse it
			// under the usual cache rules.
			String response = execute(controller.requestFactory.createPostDeviceRequest(stagedVersion, installedVersion, buildType, manufacturer, hardwareID, hardwareBatch));
			HttpUriRequest request = controller.requestFactory.createGetDeviceRequest();
			controller.cache.store(request, response, 0);
			return Global.INSTANCE.jsonMapper.readValue(response, WebDeviceInfo.class);
		}

		public final boolean checkSoftwareUpdate() throws IOException, AuthenticationException {
			String response = execute(controller.requestFactory.createUploaderRequest());
			JsonNode node = Global.INSTANCE.jsonMapper.readValue(response, JsonNode.class);

			// The uploader ID is persisted before the check. An update is reported whenever the
			// uploader object has a software_update field at all, whatever its value, since get
			// returns non-null for a JSON null.
			String id = node.get("uploader").get("id").asText();
			Global.INSTANCE.persistent.setUploaderId(id);
			boolean hasUpdate = node.get("uploader").get("software_update") != null;
			return hasUpdate;
		}

		public final WebHabit updateHabitScore(String id, WebHabitScore score) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPostHabitRequest(id, score);
			String response = execute(request);
			WebHabit habitScore = Global.INSTANCE.jsonMapper.readValue(response, WebHabit.class);
			// 528 is 0x200 | 0x10, meaning day summary and habits. With no week bit set, habit
			// slots are invalidated for all dates.
			controller.markDirtyCache(528);
			return habitScore;
		}

		public final WebHabit updateHabit(String id, Object habit) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPutHabitSettingsRequest(id, habit);
			request.toString();
			String response = execute(request);
			WebHabit result = Global.INSTANCE.jsonMapper.readValue(response, WebHabit.class);
			// 16 is 0x10: habits only, for all dates.
			controller.markDirtyCache(16);
			return result;
		}

		public final void updateHabitState(String id, boolean isEnabled) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPutHabitPauseRequest(id, isEnabled);
			execute(request);
			// Same 528 mask as updateHabitScore: habits and day summary, all dates.
			controller.markDirtyCache(528);
		}

		public final ArrayList<WebActivityContent.SleepActivity> getSleepActivities(Date date) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetSleepActivitiesRequest(date);
			String response = execute(request);

			WebActivityContent activity = Global.INSTANCE.jsonMapper.readValue(response, WebActivityContent.class);
			// Until sync covers the date, only this request's entry is marked dirty so the next
			// call refetches it. Once sync covers it, an empty list or any activity still
			// in_progress or processing marks all three sleep requests for the date dirty. The
			// parsed activities are returned in every case.
			if (!isSleepDataUploaded(date)) {
				controller.cache.markDirty(request);
				Log.info("WebController", "sleep data for the date is incomplete, marking cached data dirty");
			} else if (activity.content.activities.size() != 0) {
				for (WebActivityContent.SleepActivity sleepActivity : activity.content.activities) {
					if ("in_progress".equals(sleepActivity.state) || "processing".equals(sleepActivity.state)) {
						controller.invalidateCacheForDate(date);
						Log.info("WebController", "sleep in processing state - setting all sleep data dirty");
						// One match is enough, since invalidateCacheForDate has already marked
						// every sleep entry for the date.
						break;
					}
				}
			} else {
				controller.invalidateCacheForDate(date);
				Log.info("WebController", "no sleep activities - setting all sleep data dirty");
			}
			return activity.content.activities;
		}

		public final WebSleepSummary getSleepSummary(Date date) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetSleepSummaryRequest(date);
			String response = execute(request);

			WebSleepSummary summary = Global.INSTANCE.jsonMapper.readValue(response, WebSleepSummary.class);
			Log.info("WebController", "sleep summary response: " + response);

			// Unlike the activities, the summary's content is not inspected; it is marked dirty
			// only while sync is incomplete.
			if (!isSleepDataUploaded(date)) {
				controller.cache.markDirty(request);
			}

			return summary;
		}

		public final WebSleepTrend getSleepTrend(Date date) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetTrendsRequest(date);
			String response = execute(request);

			if (!isSleepDataUploaded(date)) {
				controller.cache.markDirty(request);
			}
			return Global.INSTANCE.jsonMapper.readValue(response, WebSleepTrend.class);
		}

		/**
		 * True only when DateUtil.isAfterPreviousHour accepts the last sync result's end time for
		 * this date. Any exception while reading that result counts as false, so cached sleep data
		 * for the date is not trusted.
		 */
		private boolean isSleepDataUploaded(Date date) {
			// confirm all sleep data was uploaded
			boolean hasAllSleepData = true;
			try {
				SyncResult lastSync = Global.INSTANCE.mSyncService.syncResults.getLast();
				if (DateUtil.isAfterPreviousHour(lastSync.endTime, date)) {
					Log.info("WebController", String.format("all sleep data is upladed for day: %s last sync: %s ", date.toString(), lastSync.endTime.toString()));
				} else {
					Log.info("WebController", String.format("all sleep data is Not upladed for day: %s last sync: %s ", date.toString(), lastSync.endTime.toString()));
					hasAllSleepData = false;
				}
			} catch (Exception e) {
				hasAllSleepData = false;
				Log.info("WebController", String.format("exception thrown, all sleep data is not uploaded for day: %s ", date.toString()));
			}
			return hasAllSleepData;
		}

		public final String uploadFile(String src, File file, UploadProgressWrapper.Listener progressListener) throws IOException, AuthenticationException {
			// TODO: there is no progress indicator - add it?
			HttpUriRequest request = controller.requestFactory.createFileUploadRequest(src, file, null);
			String response = execute(request);
			WebUploadData data = Global.INSTANCE.jsonMapper.readValue(response, WebUploadData.class);

			// Gives the upload ID, or an empty string when the reply lacks the upload object or
			// its ID.
			return (data != null && data.upload != null && data.upload.id != null) ? data.upload.id : "";
		}

		public final boolean isEmailAvailable(String email) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPostEmailAvailableRequest(email);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, WebEmailAvailable.class).available;
		}

		public final SleepActivity getSleepActivity(String start) throws IOException, AuthenticationException {
			// Both activity getters use the same request builder and differ only in the type the
			// reply is mapped to.
			HttpUriRequest request = controller.requestFactory.createGetActivityRequest(start);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, SleepActivity.class);
		}
		public final ExerciseActivity getExerciseActivity(String localID) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetActivityRequest(localID);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, ExerciseActivity.class);
		}

		public final Highlight getHighlight(String date) throws IOException, AuthenticationException {
			HttpUriRequest req = controller.requestFactory.createGetDayHighlightRequest(date);
			String s = execute(req);
			return Global.INSTANCE.jsonMapper.readValue(s, Highlight.class);
		}

		public void resetPassword(String email) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.resetPassword(email);
			execute(request);
		}

		public final HabitsWeek getHabitsWeek(Date date) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetHabitsWeekRequest(date);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, HabitsWeek.class);
		}

		public final HabitsDay getHabitsDay(Date date) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetDayHabitsRequest(date);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, HabitsDay.class);
		}

		public final MetricsSummaryResponse getMetricsSummary(Date date) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetDayMetricsSummaryRequest(date);
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, MetricsSummaryResponse.class);
		}

		public final HabitTemplatesResponse getHabitTemplates() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetHabitsRequest();
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, HabitTemplatesResponse.class);
		}

		public final Status getStatus() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetStatusRequest();
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, Status.class);
		}

		public final String[] getSleepStates() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetJobStatusRequest();
			// Flag 2 reads the job states fresh. The reply is iterated as a JSON array, and each
			// element's state field is copied in order.
			String response = executeWithFlags(request, 2);
			JsonNode node = Global.INSTANCE.jsonMapper.readValue(response, JsonNode.class);
			ArrayList<String> states = new ArrayList<String>();
			for (JsonNode aNode : node) {
				states.add(aNode.get("state").asText());
			}
			return states.toArray(new String[0]);
		}


		public final Config getConfig() throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetConfigRequest();
			String response = execute(request);
			return Global.INSTANCE.jsonMapper.readValue(response, Config.class);
		}

		public final BodystatesActivitiesResponse getBodystatesActivities(long from, long to, String... status) throws IOException, AuthenticationException {
			from = DateUtil.truncateToSecond(from);
			to = DateUtil.truncateToSecond(to);

			// A HashSet merges the results of all windows, so an activity returned by two windows
			// appears once when its equals and hashCode match. The order of the returned list is
			// not that of the server.
			Set<BodystatesActivitiesResponse.BodystateActivity> stateActivities = new HashSet<BodystatesActivitiesResponse.BodystateActivity>();
			// Splits the range into 20-hour windows, one request each, with a final call ending at
			// to. For example, from 0 to 50 hours fetches [0,20], [20,40] and then [40,50]. A
			// range of 20 hours or less, including from at or after to, makes a single call.
			while (from + TimeUnit.HOURS.toMillis(20) < to) {
				fetchBodystatesChunk(stateActivities, from, from + TimeUnit.HOURS.toMillis(20), status);
				from += TimeUnit.HOURS.toMillis(20);
			}
			fetchBodystatesChunk(stateActivities, from, to, status);

			BodystatesActivitiesResponse response = new BodystatesActivitiesResponse();
			response.bodystates_activities = new ArrayList<BodystatesActivitiesResponse.BodystateActivity>(stateActivities.size());
			response.bodystates_activities.addAll(stateActivities);
			return response;
		}

		private void fetchBodystatesChunk(Set<BodystatesActivitiesResponse.BodystateActivity> stateActivities, long from, long to, String... status) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetBodyStatesRequest(from, to, status);
			String response = execute(request);
			// Each window's activities are added into the caller's shared set.
			stateActivities.addAll(Global.INSTANCE.jsonMapper.readValue(response, BodystatesActivitiesResponse.class).bodystates_activities);
		}

		public final String fetchRaw(String rawUrl, String cookieDomain, String cookieName, int bid) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetFirmwareRequest(rawUrl, cookieDomain, cookieName, bid);
			// The body is returned unparsed, as built by the firmware request factory method from
			// the URL, cookie and bid arguments.
			String response = execute(request);
			return response;
		}

		public final WorkoutContainer getWorkouts(long startMillis, long endMillis) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createGetWorkoutsRequest(startMillis, endMillis);
			String response = execute(request);
			WorkoutContainer container;
			// An empty or null reply, which the cache-only flag can also produce, gives an empty
			// container, and workouts is never null on return.
			if (TextUtils.isEmpty(response)) {
				container = new WorkoutContainer();
			}
			else {
				container = Global.INSTANCE.jsonMapper.readValue(response, WorkoutContainer.class);
			}
			if (container.workouts == null) {
				container.workouts = Collections.emptyList();
			}
			return container;
		}

		public final WorkoutContainer saveWorkouts(WorkoutContainer workoutContainer) throws IOException, AuthenticationException {
			HttpUriRequest request = controller.requestFactory.createPostWorkoutRequest(workoutContainer);
			String response = execute(request);
			WorkoutContainer result;
			// Same empty-reply and null-list handling as getWorkouts.
			if (TextUtils.isEmpty(response)) {
				result = new WorkoutContainer();
			}
			else {
				result = Global.INSTANCE.jsonMapper.readValue(response, WorkoutContainer.class);
			}
			if (result.workouts == null) {
				result.workouts = Collections.emptyList();
			}
			return result;
		}
	}

	/**
	 * Synchronized on the controller, so concurrent token failures refresh one after another and
	 * never overlap with login. Flags 3 keep the refresh request out of the cache and stop it from
	 * starting a nested refresh.
	 */
	public final synchronized void loginViaRefresh() throws IOException, AuthenticationException {
		HttpUriRequest request = requestFactory.createRefreshLoginRequest();
		String response;
		// HttpResponseException is an IOException, so its handler must come first; the IOException
		// handler below only sees other I/O failures.
		try
		{
			response = executeRequest(request, 3);
		}
		catch(HttpResponseException e) {
			try {
				// The failure message is parsed as a JSON error body. The two recognised codes
				// clear both stored tokens and throw unchecked exceptions, which the
				// JsonProcessingException handler below does not catch.
				JsonNode rootNode = Global.INSTANCE.jsonMapper.readValue(e.getMessage(), JsonNode.class);
				JsonNode error = rootNode.get("error");

				if (error != null && error.asText().equals("expired_token")) {
					// refresh token expired: clear the stored tokens
					Tracking.trackEvent("RefreshTokenFailureExpiredToken");
					requestFactory.setAccessToken("");
					Global.INSTANCE.persistent.setRefreshToken("");
					throw new IllegalStateException("Expired refresh token");
				} else if (error != null && error.asText().equals("invalid_grant")) {
					// refresh token rejected: clear the stored tokens
					Tracking.trackEvent("RefreshTokenFailureInvalidGrant");
					requestFactory.setAccessToken("");
					Global.INSTANCE.persistent.setRefreshToken("");
					throw new InvalidParameterException();
				}

				// Any other error code, or none at all, is tracked with the status and message,
				// and the original exception is rethrown.
				Tracking.trackEventPairs("RefreshTokenFailureUnknownResponse",
						Pair.create("RefreshTokenFailureStatusCode", e.getStatusCode()),
						Pair.create("RefreshTokenFailureResponse", e.getMessage()));
			}
			catch(JsonProcessingException ex) {
				// A message that is not JSON is tracked as having no response and then rethrown
				// below.
				Tracking.trackEventPairs("RefreshTokenFailureNoResponse",
						Pair.create("RefreshTokenFailureStatusCode", e.getStatusCode()),
						Pair.create("RefreshTokenFailureResponse", e.getMessage()));
			}
			throw e;
		}
		catch(IOException e) {
			// A failure without an HTTP status is tracked with status -1.
			Tracking.trackEventPairs("RefreshTokenFailureNoResponse",
					Pair.create("RefreshTokenFailureStatusCode", -1),
					Pair.create("RefreshTokenFailureResponse", e.getMessage()));
			throw e;
		}

		// On success the new access token lives only in the factory, while the new refresh token
		// is persisted for later refreshes.
		WebLoginResponse loginResponse = Global.INSTANCE.jsonMapper.readValue(response, WebLoginResponse.class);
		requestFactory.setAccessToken(loginResponse.access_token);
		Global.INSTANCE.persistent.setRefreshToken(loginResponse.refresh_token);
	}

	/**
	 * Synchronized like loginViaRefresh and run with flags 3, so no cached reply is used and a
	 * failure cannot trigger a refresh. The stored email is the login argument, not a value from
	 * the reply.
	 */
	public final synchronized void login(String login, String password) throws IOException, AuthenticationException {
		try {
			HttpUriRequest request = requestFactory.createPasswordLoginRequest(login, password);
			String response = executeRequest(request, 3);
			WebLoginResponse loginResponse = Global.INSTANCE.jsonMapper.readValue(response, WebLoginResponse.class);
			requestFactory.setAccessToken(loginResponse.access_token);
			Global.INSTANCE.persistent.setRefreshToken(loginResponse.refresh_token);
			Global.INSTANCE.persistent.setEmail(login);
		}
		catch(IOException e) {
			// A message containing a quoted OAuth code, such as "invalid_grant" inside a JSON
			// error body, is rethrown as an AuthenticationException.
			String message = e.getMessage();

			if (!TextUtils.isEmpty(message)) {
				for (String oAuthErrorCode : OAUTH_ERROR_CODES) {
					// A quoted OAuth code anywhere in the failure message is reported as an
					// AuthenticationException, with the original as its cause (httpcore 4.4 rejects a
					// null message).
					if (message.contains("\"" + oAuthErrorCode + "\"")) {
						throw new AuthenticationException(message, e);
					}
				}
			}

			// Failures with no message or without a quoted code are rethrown unchanged.
			throw e;
		}
	}

	public final void logout() {
		// Only the in-memory access token and the cache are cleared; the persisted refresh token
		// and email stay as they are.
		requestFactory.setAccessToken("");
		cache.clearCache();
	}

	public final boolean isLoggedIn() {
		return requestFactory.hasAccessToken();
	}

	public final void invalidateCacheForDate(Date date) {
		// Marks the activities, summary and trends entries for one date dirty, so each is
		// refetched on its next read.
		cache.markDirty(requestFactory.createGetSleepActivitiesRequest(date));
		cache.markDirty(requestFactory.createGetSleepSummaryRequest(date));
		cache.markDirty(requestFactory.createGetTrendsRequest(date));
	}

	/**
	 * Mask bits: 0x1 and 0x2 choose weeks as described below, 0x10 habits, 0x20 feed and
	 * dashboard, 0x40 user and points, 0x80 avatar, 0x100 device, 0x200 day summary. A mask with
	 * only week bits marks every category, so 0x1 alone marks this week's habit slots and feed,
	 * plus all the entries that do not depend on a date.
	 */
	public final void markDirtyCache(int flags) {
		// A zero mask is logged and ignored, so it does not mean "everything".
		if (flags == 0) {
			Log.error("WebController", "Calling  markDirtyCache with no flags set");
			return;
		}
		// 0x1 selects this week, 0x2 the previous week; neither selects all dates
		boolean markThisWeek = (flags & 0x1) != 0;
		boolean markPreviousWeek = (flags & 0x2) != 0;
		boolean markAllDates = !markThisWeek && !markPreviousWeek;

		boolean markHabits = (flags & 0x10) != 0;
		boolean markDaySummary = (flags & 0x200) != 0;
		boolean markFeedAndDashboard = (flags & 0x20) != 0;
		boolean markUserAndPoints = (flags & 0x40) != 0;
		boolean markAvatar = (flags & 0x80) != 0;
		boolean markDevice = (flags & 0x100) != 0;
		if (!markHabits && !markFeedAndDashboard && !markUserAndPoints && !markAvatar && !markDevice && !markDaySummary) {
			// no category given: mark all of them
			markHabits = true;
			markFeedAndDashboard = true;
			markUserAndPoints = true;
			markAvatar = true;
			markDevice = true;
			markDaySummary = true;
		}

		// Week entries are keyed by each week's start date, so only entries requested with exactly
		// that date are marked.
		Date thisWeek = DateUtil.startOfWeek(DateUtil.now());
		Date lastWeek = DateUtil.startOfPreviousWeek(thisWeek);

		if (markHabits) {
			HttpUriRequest habitMetrics = requestFactory.createGetHabitSlotCostRequest();
			cache.markDirty(habitMetrics);
			// For all dates, the URI path of today's habit slots request, without its query
			// string, is used as a prefix, so cached slots under that path for any date are
			// invalidated.
			if (markAllDates) {
				HttpUriRequest habitSlots = requestFactory.createGetHabitSlotsRequest(new Date());
				cache.invalidatePrefix(habitSlots.getURI().getPath());
			} else {
				if (markThisWeek) {
					HttpUriRequest thisWeekHabit = requestFactory.createGetHabitSlotsRequest(thisWeek);
					cache.markDirty(thisWeekHabit);
				}
				if (markPreviousWeek) {
					HttpUriRequest lastWeekHabit = requestFactory.createGetHabitSlotsRequest(lastWeek);
					cache.markDirty(lastWeekHabit);
				}
			}
		}
		if (markDaySummary) {
			try {
				// The day summary is always today's, whatever week bits are set.
				// JsonMappingException is a subclass of IOException, so it must be caught first,
				// and either failure is only logged before the other categories continue.
				HttpUriRequest request = requestFactory.createGetDaySummaryRequest(new Date());
				cache.markDirty(request);
			} catch (JsonMappingException jsonE) {
				Log.error("WebController", "JsonMappingException " + jsonE.getMessage());
			} catch (IOException ioE) {
				Log.error("WebController", "IOException " + ioE.getMessage());
			}
		}
		if (markFeedAndDashboard) {
			if (markAllDates) {
				HttpUriRequest request = requestFactory.createGetDayFeedRequest(new Date());
				cache.invalidatePrefix(request.getURI().getPath());

				// The zero range only serves to obtain the metrics path for the prefix.
				request = requestFactory.createGetMetricsRequest(0L, 0L);
				cache.invalidatePrefix(request.getURI().getPath());
			} else {
				if (markThisWeek) {
					HttpUriRequest request = requestFactory.createGetDayFeedRequest(thisWeek);
					cache.markDirty(request);
				}
				if (markPreviousWeek) {
					HttpUriRequest request = requestFactory.createGetDayFeedRequest(lastWeek);
					cache.markDirty(request);
				}
			}
		}

		if (markUserAndPoints) {
			HttpUriRequest fetchUser = requestFactory.createGetUserRequest();
			cache.markDirty(fetchUser);

			HttpUriRequest userPoints = requestFactory.createGetPointsRequest();
			cache.markDirty(userPoints);
		}

		if (markAvatar) {
			WebUserInfo userInfo;
			try {
				// flag 0x8: read the user from the cache only
				userInfo = new Caller(8).getUserInfo();
			} catch (Exception e) {
				Log.warn("WebController", null, e);
				userInfo = null;
			}
			if (userInfo != null)
			{
				// The avatar value itself is the prefix, so every cached entry whose key starts
				// with it is invalidated.
				cache.invalidatePrefix(userInfo.profile.avatar);
			}
		}

		if (markDevice){
			HttpUriRequest httpRequest = requestFactory.createGetDeviceRequest();
			// The device path is used as a prefix, so entries stored by registerDevice and
			// getDeviceInfo are invalidated as well.
			cache.invalidatePrefix(httpRequest.getURI().getPath());
		}
	}

	/**
	 * Each call creates a new Caller bound to this controller; it shares the controller's factory,
	 * cache and client.
	 */
	public final Caller newCaller() {
		return new Caller();
	}

	public final Caller newCallerWithFlags(int flags) {
		return new Caller(flags);
	}

	public final Caller newCallerWithListener(int flags, Listener listener) {
		return new Caller(flags, listener);
	}

	/**
	 * Returns the stored entry only when useCache is true, the entry is not dirty, dateWritten is
	 * set and the entry is younger than 60000 ms. For example, an entry written 45 seconds ago is
	 * returned, while one written 61 seconds ago gives null and the request goes to the network.
	 */
	private WebCache.CacheEntry getCacheEntry(boolean useCache, HttpUriRequest request) {
		WebCache.CacheEntry cacheEntry = cache.getEntry(request);

		// the messages below are built but not logged
		if (cacheEntry == null) {
			new StringBuilder("No cache entry: request=").append(request.getURI().toString());
		}
		else if (useCache && !cacheEntry.dirty && cacheEntry.dateWritten != null && (System.currentTimeMillis() - cacheEntry.dateWritten.getTime()) < 60000L) {
			new StringBuilder("Use non-dirty cache entry: request=").append(request.getURI().toString())
					.append(", cacheEntry=").append(cacheEntry);
		} else {
			return null;
		}
		return cacheEntry;
	}

	/**
	 * Exposes the shared client, which is the same instance used by every Caller of this
	 * controller.
	 */
	public final WebClient getClient() {
		return client;
	}

	/**
	 * Declares no methods; Caller only stores an instance given to its constructor or setListener.
	 */
	public interface Listener {
	}
}

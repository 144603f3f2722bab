package com.torbetec.android.basis.peak.web;

import org.apache.http.ParseException;
import android.net.http.AndroidHttpClient;
import android.net.http.HttpResponseCache;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.util.RobolectricUtil;
import com.torbetec.android.core.Log;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.apache.OkApacheClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Executes HTTP requests against the web service.
 */
public class WebClient {
	
	private static final String	TAG				= "WebClient";


	/**
	 * Connect, read and write timeout in milliseconds.
	 */
	private static final int	timeoutMillis	= 30000;

	/**
	 * Apache-style HTTP client used to execute requests.
	 */
	private HttpClient			httpClient;


	/**
	 * Initializes the HTTP client.
	 */
	public final void initialize() {
		// Any exception leaves httpClient null, so execute and downloadFile then fail with
		// "never initialized".
		try {
			// Under Robolectric the Apache client is built directly, so no certificate pinning,
			// OkHttp disk cache or OkHttpClient instance is set up and getOkHttpClient returns
			// null.
			if (RobolectricUtil.isRobolectric()) {
				httpClient = AndroidHttpClient.newInstance("Android");

				final HttpParams httpParams = httpClient.getParams();
				HttpClientParams.setRedirecting(httpParams, true); // Follow redirects
				HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis); // Establishing a connection (connect)
				HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis); // Incoming packets (read)
			} else {
				okHttpClient = new OkHttpClient();
				okHttpClient.setFollowRedirects(true);
				okHttpClient.setConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
				okHttpClient.setReadTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
				okHttpClient.setWriteTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

				// Pin certificates for the service hosts unless pinning is turned off
				if (!Global.INSTANCE.persistent.isCertificatePinningDisabled()) {
					CertificatePinner.Builder certPinBuilder = new CertificatePinner.Builder();

					ImmutableMap<String, ImmutableList<String>> certPins = new ImmutableMap.Builder<String, ImmutableList<String>>()
							.put("*.webservice-net.example", new ImmutableList.Builder<String>()
									.add("sha1/qXxczI+3NAeRjRMLIw4T+z7Hh30")
									.build())
							.put("*.webservice-it.example", new ImmutableList.Builder<String>()
									.add("sha1/m7RqMOvAc1s/bj7aqSYp4l00MoA")
									.add("sha1/KrdtDqyeMzOXIowzwEe/gCHlIH4=")
									.build())
							.put("*.webservice-com.example", new ImmutableList.Builder<String>()
									.add("sha1/hqwj7nAkHUO0wfRGNKyimBDQ4bQ")
									.build())
							.build();

					// Every pin of every host pattern is registered, so a host with two pins
					// accepts a chain matching either of them.
					for (String host : certPins.keySet()) {
						for (String pin : certPins.get(host)) {
							certPinBuilder.add(host, pin);
							Log.info(TAG, "Added pin: host=" + host + ", pin=" + pin);
						}
					}

					okHttpClient.setCertificatePinner(certPinBuilder.build());
				}

				// Disk cache for OkHttp responses
				File httpCacheDir = new File(Global.INSTANCE.appContext().getCacheDir(), "OkHttp");
				long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
				Cache httpCache = new Cache(httpCacheDir, httpCacheSize);
				okHttpClient.setCache(httpCache);

				// Requests go through OkHttp behind the Apache HttpClient interface, so the pinner
				// and cache set above apply to every execute and downloadFile call.
				httpClient = new OkApacheClient(okHttpClient);
			}
		} catch (Exception e) {
			Log.warn(TAG, "HTTP client initialization failed", e);
			httpClient = null;
		}

		// Turn on HttpURLConnection response caching
		try {
			// This cache sits in its own "http" directory at 5 MiB, next to the 10 MiB OkHttp
			// cache, and is installed on both branches. A failed install is logged and does not
			// stop initialization.
			File httpHpCacheDirNative = new File(Global.INSTANCE.appContext().getCacheDir(), "http");
			HttpResponseCache.install(httpHpCacheDirNative, 5 * 1024 * 1024);
		} catch (final IOException e) {
			Log.info(TAG, "HTTP response cache installation failed", e);
		}
	}


	/**
	 * Condenses the request in a single-line String for debugging purposes.
	 * 
	 * @param req
	 *            request
	 * @return concatenated log request
	 */
	private static String describeRequest(final HttpUriRequest req) {
		final StringBuilder sb = new StringBuilder();
		sb.append(req.getMethod());
		sb.append(" ").append(req.getURI());
		for (final Header header : req.getAllHeaders()) {
			sb.append("   ").append(header.getName()).append(": ").append(header.getValue());
		}
		return sb.toString();
	}


	/**
	 * Response holder with the response value and the Cache-Control max-age in seconds. A non-zero max-age indicates
	 * that the value may be cached.
	 */
	public static class Response<T> {
		/** The value of response. */
		public T	value;
		/** Max-age value in seconds. */
		public int	cacheMaxAge;


		/**
		 * A simple pojo-like constructor.
		 * 
		 * @param value
		 *            Http response
		 * @param cacheMaxAge
		 *            cache maximum age
		 */
		public Response(T value, int cacheMaxAge) {
			super();
			this.value = value;
			this.cacheMaxAge = cacheMaxAge;
		}


		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("value", value).add("cacheMaxAge", cacheMaxAge).toString();
		}
	}


	/**
	 * Executes a request to web service and returns the response.
	 * 
	 * @param req
	 *            request
	 * @return a response
	 * @throws IOException
	 *             on connection failures or error responses from the server
	 */
	public final Response<String> execute(final HttpUriRequest req) throws IOException {
		// The builder result is discarded, so nothing about the request is logged here.
		new StringBuilder("Sending request to server: ").append(describeRequest(req));
		if (httpClient == null) {
			throw new IOException("HTTP client was never initialized.");
		}

		final HttpResponse httpResponse = httpClient.execute(req);
		final StatusLine statusLine = httpResponse.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// A 401 body is sent back as the exception message only when it names an expired, invalid
		// or auth token error. Otherwise only the reason phrase is kept.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
			String responseContent;
			try {
				responseContent = EntityUtils.toString(httpResponse.getEntity());
			} catch (ParseException pe) {
				Log.error(TAG, "Could not parse http response from server when converting to string");
				throw new IOException();
			}

			if (responseContent != null && (responseContent.contains("\"expired_token\"")
					|| responseContent.contains("\"invalid_token\"") || responseContent.contains("\"auth_exception\""))) {
				throw new HttpResponseException(statusCode, responseContent);
			} else {
				throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
			}
		} else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {

			// Manage Retry After values only if the existing retry after has expired

			Log.warn(TAG, "Server is unavailable, saving retry time: " + statusLine.toString());

			long currentTimeMillis = System.currentTimeMillis();

			// A stored retry time still in the future is left as is, so repeated 503s do not push
			// it further out. Any 503 still throws.
			if (currentTimeMillis > Global.INSTANCE.persistent.getServerRetryTime()) {
				Header[] retryAfterHeaders = null;
				// Stays 0 when the header is missing or not an integer, which sets the retry time
				// to now.
				Integer retryAfterValue = 0;

				try {
					retryAfterHeaders = httpResponse.getHeaders("Retry-After");

					if (retryAfterHeaders != null && retryAfterHeaders.length > 0) {
						retryAfterValue = Integer.valueOf(retryAfterHeaders[0].getValue());
						Log.info(TAG, "response Retry-After header value in seconds " + retryAfterValue);
					}

				} catch (Exception e) {
					Log.error(TAG,
							"error reading response header value 'Retry-After', "
									+ "expecting an retry time integer in seconds");
				}

				// Negative values and values over 3600 s become 3600 s. For example, Retry-After
				// 7200 stores now + 3,600,000 ms.
				if (retryAfterValue < 0 || retryAfterValue > TimeUnit.SECONDS.convert(1, TimeUnit.HOURS)) {
					Log.info(TAG, String.format(
							"'Retry after' value exceeds 1 hour resetting " + "'retry after' "
									+ "value in seconds from %s to %s",
							retryAfterValue, TimeUnit.SECONDS.convert(1, TimeUnit.HOURS)));
					retryAfterValue = (int) TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
				}

				// The int multiply cannot overflow because the value is at most 3600 by this
				// point.
				Global.INSTANCE.persistent.setServerRetryTime(currentTimeMillis + (retryAfterValue * 1000));
			}

			final HttpEntity unavailableEntity = httpResponse.getEntity();
			if (unavailableEntity != null) {
				unavailableEntity.consumeContent();
			}
			throw new WebExceptions.ServiceUnavailableException(req, statusCode, statusLine.getReasonPhrase());
		} else if (statusCode == 429) {
			Log.warn(TAG, "Too many requests: " + statusLine.toString());

			String message = "Can not read/access the data";

			try {
				message = EntityUtils.toString(httpResponse.getEntity());
			} catch (IOException ioe) {
				// Keep the default message
			} catch (ParseException pe) {
				message = "Can not parse the data";
			}
			throw new WebExceptions.UploadLimitException(req, new HttpResponseException(statusCode, message));
		} else if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED
				&& statusCode != HttpStatus.SC_ACCEPTED && statusCode != HttpStatus.SC_NO_CONTENT) {
			final String desc = req.getMethod() + " " + req.getURI();
			Log.warn(TAG, "Invalid response from server: request=" + desc + ", statusLine=" + statusLine);

			String responseContent = "";
			try {
				responseContent = EntityUtils.toString(httpResponse.getEntity());
				Log.warn(TAG, "Server error response: " + responseContent);
			} catch (final Exception e) {
				Log.warn(TAG, null, e);
			}

			throw new HttpResponseException(statusCode, responseContent);
		} else if (statusCode >= 500 && statusCode < 600) {
			throw new WebExceptions.BasisHttpResponseException(req, statusCode, statusLine.getReasonPhrase());
		}

		// Any successful response clears a stored retry time, even one that is still in the
		// future.
		if (Global.INSTANCE.persistent.getServerRetryTime() > 0) {
			Log.info(TAG, "Server is available, clearing retry time and count");
			Global.INSTANCE.persistent.resetServerRetry();
		}

		final HttpEntity entity = httpResponse.getEntity();
		if (entity == null) {
			Log.warn(TAG, "Entity is null in http response from server");
			return new Response<String>(null, getCacheMaxAge(httpResponse));
		} else {
			String responseContent;
			try {
				// A 204 with an entity gives an empty string without reading the body.
				if (statusCode == HttpStatus.SC_NO_CONTENT) {
					responseContent = "";
				} else {
					responseContent = EntityUtils.toString(entity);
				}
			} catch (ParseException pe) {
				Log.error(TAG, "Could not parse http response from server when converting to string");
				throw new IOException();
			}
			return new Response<String>(responseContent, getCacheMaxAge(httpResponse));
		}
	}


	/**
	 * Executes a request to download a file from web service and returns the response.
	 * 
	 * @param req
	 *            - the http request to execute
	 * @return response - with a null value if the response code from server was not 200 or the file could not be
	 *         written, else the downloaded file
	 * @throws IOException
	 *             - no http connection to the server
	 */
	public final Response<File> downloadFile(final HttpUriRequest req) throws IOException {
		File file = null;

		if (httpClient == null) {
			throw new IOException("HTTP client was never initialized.");
		}

		final HttpResponse httpResponse = httpClient.execute(req);

		// Any status other than 200 gives a null value with max-age 0 and no exception. The body
		// of such a response is discarded.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			final InputStream inputStream = new BufferedInputStream(httpResponse.getEntity().getContent());
			FileOutputStream outputStream = null;
			try {
				final byte buf[] = new byte[1024];
				int len;
				file = NetworkUtil.getFirmwareUpdateFile();
				outputStream = new FileOutputStream(file);
				// The data is written to the file given by NetworkUtil.getFirmwareUpdateFile(). A
				// write failure still closes both streams and returns null, and may leave a
				// partial file.
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
			} catch (Exception exception) {
				Log.warn(TAG, "Could not write file", exception);
				return new Response<File>(null, 0);
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
				inputStream.close();
			}
			return new Response<File>(file, getCacheMaxAge(httpResponse));
		}
		final HttpEntity discardedEntity = httpResponse.getEntity();
		if (discardedEntity != null) {
			discardedEntity.consumeContent();
		}
		return new Response<File>(null, 0);
	}


	/**
	 * Gets the Cache-Control max-age header value from the response, if present.
	 * 
	 * @param httpResponse
	 *            the http response
	 * @return maxAge - the maxAge cache control value, or 0 if one wasn't found or was invalid
	 */
	private static int getCacheMaxAge(final HttpResponse httpResponse) {
		Header header;
		final Header[] headerArray = httpResponse.getHeaders("Cache-Control");
		// The first max-age found among all Cache-Control headers wins. A non-numeric value is
		// reported to Crashlytics and gives 0 rather than checking later headers.
		for (int i = 0, len = headerArray.length; i < len; i++) {
			header = headerArray[i];
			for (final HeaderElement headerElement : header.getElements()) {
				if ("max-age".equalsIgnoreCase(headerElement.getName())) {
					try {
						final Integer cacheMaxAge = Integer.valueOf(headerElement.getValue());
						// The builder result is discarded. This is not logged.
						new StringBuilder("Cache-Control: max-age=").append(cacheMaxAge);
						return cacheMaxAge;
					} catch (final NumberFormatException nfe) {
						Crashlytics.logException(new IllegalArgumentException(
								"Invalid cache-control max-age: " + headerElement.getValue(), nfe));
						return 0;
					}
				}
			}
		}
		return 0;
	}	
	
	/**
	 * Set only on the non-Robolectric path of initialize(), otherwise null.
	 */
	private OkHttpClient okHttpClient;	
	
	public final OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}	
	

}

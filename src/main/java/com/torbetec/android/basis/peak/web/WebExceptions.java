/*
 * Exception types that record the HTTP method and request URL of a failed call next to the usual
 * status or cause. WebClient throws ServiceUnavailableException for 503 and UploadLimitException
 * for 429. Both extend BasisHttpResponseException, whose toString lists method, URL, status and
 * message.
 */
package com.torbetec.android.basis.peak.web;

import com.google.common.base.MoreObjects;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * HTTP-related exceptions that record the method and URL of the failed request.
 * 
 */
public class WebExceptions {

	public static class BasisIOException extends IOException {

		public String method;
		public String requestURL;


		/**
		 * A null request leaves both method and requestURL null, and requestURL also stays null
		 * when the request has no request line.
		 */
		public BasisIOException(HttpRequest req, IOException ioe) {
			super(ioe);
			if (req != null) {
				method = toMethodName(req);
				if (req.getRequestLine() != null) {
					requestURL = req.getRequestLine().getUri();
				}
			}
		}
	}

	public static class BasisHttpResponseException extends HttpResponseException {

		public String method;
		public String requestURL;


		/**
		 * Copies status code and message from the wrapped exception, then records it as the cause;
		 * the chained constructor sets no cause, so initCause succeeds.
		 */
		public BasisHttpResponseException(HttpRequest req, HttpResponseException cause) {
			this(req, cause.getStatusCode(), cause.getMessage());
			initCause(cause);
		}


		public BasisHttpResponseException(HttpRequest req, int statusCode, String message) {
			super(statusCode, message);
			if (req != null) {
				method = toMethodName(req);
				if (req.getRequestLine() != null) {
					requestURL = req.getRequestLine().getUri();
				}
			}
		}


		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("method", method).add("requestURL", requestURL).add("statusCode", getStatusCode()).add("message", getMessage()).toString();
		}
	}

	public static class UploadLimitException extends BasisHttpResponseException {

		public UploadLimitException(HttpRequest request, HttpResponseException cause) {
			super(request, cause);
		}
	}

	public static class ServiceUnavailableException extends BasisHttpResponseException {

		public ServiceUnavailableException(HttpRequest request, int statusCode, String message) {
			super(request, statusCode, message);
		}
	}


	/**
	 * Only GET, POST and PUT request classes are recognised; any other request type yields null.
	 */
	static String toMethodName(HttpRequest req) {
		if (req instanceof HttpGet) {
			return "GET";
		} else if (req instanceof HttpPost) {
			return "POST";
		} else if (req instanceof HttpPut) {
			return "PUT";
		}
		return null;
	}

}

/*
 * Turns a batch of CalMessage objects into the POST body for the cal endpoint on the selected
 * server. When logging is enabled in the CalConfig, it also adds to byte, request and message
 * counters and writes debug lines. Callers must call setMessages and setCounters before getBody.
 * The AtomicLong counters are supplied by the caller, so several requests can add to the same
 * totals.
 */
package com.paypal.merchant.sdk.internal.cal;

import com.paypal.merchant.sdk.internal.api.request.AbstractHereRequest;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;
import com.paypal.merchant.sdk.internal.exception.SdkException;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * cal logging request: builds the cal message body
 * for the http POST request.
 *
 */
public class CalLoggingRequest extends AbstractHereRequest {
	private CalConfig config;
	private List<CalMessage> messages;
	private AtomicLong bytesSent;
	private AtomicLong requestsSent;
	private AtomicLong messagesSent;

	public CalLoggingRequest(CalConfig config) {
		super();
		this.config = config;
	}

	@Override
	public int getRetries() {
		return 1;
	}

	@Override
	public String getPath() {
		// The server prefix is read from ServerConfig on every call, so a change of the selected
		// server takes effect on the next request.
		return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/cal";
	}

	@Override
	public ServiceRequest.HttpMethod getHttpMethod() {
		return ServiceRequest.HttpMethod.POST;
	}

	@Override
	public String getBody() {
		try {
			String body = buildPayload();
			if (this.config.isLoggingEnabled() == true) {
				requestsSent.incrementAndGet();
				// getBytes() uses the platform default charset. Each call to getBody rebuilds the
				// payload and counts it again.
				bytesSent.addAndGet(body.getBytes().length);
				SdkLogger.logDebug("CalLoggingService", "CALLOG REQUEST: " + body);
				SdkLogger.logDebug("CalLoggingService", "TOTAL BYTES SENT: " + bytesSent.toString());
				SdkLogger.logDebug("CalLoggingService", "TOTAL REQUESTS SENT: " + requestsSent.toString());
				SdkLogger.logDebug("CalLoggingService", "TOTAL MESSAGES SENT: " + messagesSent.toString());
			}
			return body;
		} catch (JSONException e) {
			SdkLogger.logError("PPHSDK", "Problem marshalling cal message to JSON.");
			throw new SdkException("Problem marshalling cal message to JSON.");
		}
	}

	private String buildPayload() throws JSONException {
		JSONObject obj = null;
		JSONObject parent = new JSONObject();
		// org.json accumulate stores the first event as a plain object and turns "events" into an
		// array from the second one on. So one message gives {"events":{...}}, two give
		// {"events":[{...},{...}]}, and an empty list gives "{}". messagesSent counts every list
		// entry, including those whose toLogString returned null and were left out.
		for (int i = 0; i <= messages.size() - 1; i++) {
			obj = messages.get(i).toLogString();
			if (obj != null) {
				parent.accumulate("events", obj);
			}
			if (this.config.isLoggingEnabled() == true) {
				messagesSent.incrementAndGet();
			}
		}
		return parent.toString();
	}

	public void setMessages(List<CalMessage> messages) {
		this.messages = messages;
	}

	public void setCounters(AtomicLong bytesSent, AtomicLong requestsSent, AtomicLong messagesSent) {
		this.bytesSent = bytesSent;
		this.requestsSent = requestsSent;
		this.messagesSent = messagesSent;
	}
}

package com.paypal.merchant.sdk.internal.cal;

import com.paypal.merchant.sdk.internal.exception.SdkException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.a.request.BaseRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request object for the CalAddEvent endpoint. Builds the JSON payload
 * from the given messages.
 */
public class CalAddEventRequest extends BaseRequest {
	// Request configuration settings
	private CalConfig settings;

	// The incoming list of messages to be sent.
	private List<CalMessage> events;

	// These are only used for debug and accumulate values so long as the Sdk remains in memory
	private AtomicLong bytesSent;
	private AtomicLong requestsSent;
	private AtomicLong messagesSent;

	public CalAddEventRequest(CalConfig settings) {
		this.settings = settings;
	}

	@Override
	public int getRetries() {
		return 1;
	}

	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("CalAddEvent");
	}

	@Override
	public String getBody() {
		try {
			String payload = this.buildPayload();

			// setCounters must be called before getBody when logging is enabled, because the
			// counter fields start out null.
			if (this.settings.isLoggingEnabled() == true) {
				// Session wide debug values
				this.requestsSent.incrementAndGet();
				// These are running totals shared across requests, so they grow for as long as the
				// service stays in memory.
				this.bytesSent.addAndGet(payload.getBytes().length);

				SdkLogger.logDebug(CalLoggingService.LOG_TAG, "CALLOG REQUEST: " + payload);
				SdkLogger.logDebug(CalLoggingService.LOG_TAG, "TOTAL BYTES SENT: " + this.bytesSent.toString());
				SdkLogger.logDebug(CalLoggingService.LOG_TAG, "TOTAL REQUESTS SENT: " + this.requestsSent.toString());
				SdkLogger.logDebug(CalLoggingService.LOG_TAG, "TOTAL MESSAGES SENT: " + this.messagesSent.toString());
			}

			return payload;
		} catch (JSONException e) {			
			SdkLogger.logError("PPHSDK", "Problem marshalling cal message to JSON.");
			throw new SdkException("Problem marshalling cal message to JSON.");
		}
	}

	// Builds the JSON payload with all events accumulated under CalRemoteEvents.
	private String buildPayload() throws JSONException {
		// setEvents must be called first, since events is null until then.
		JSONObject reqEnv = new JSONObject();
		reqEnv.put("errorLanguage", "en_US");

		// Create the outer parent object
		JSONObject root = new JSONObject();		
		root.put("requestEnvelope", reqEnv);

		// Uses accumulate
		for (int i = 0; i <= events.size() - 1; i++) {
			JSONObject remoteEvent = events.get(i).toJson();

			if (remoteEvent != null) {
				// accumulate stores the first event as a single object and turns the key into an
				// array from the second event on. So one event gives "CalRemoteEvents": {...}, and
				// three give "CalRemoteEvents": [{...},{...},{...}].
				root.accumulate("CalRemoteEvents", remoteEvent);
			}

			if (this.settings.isLoggingEnabled() == true) {
				// Counts every event, including one whose toJson returned null and was left out of
				// the payload.
				this.messagesSent.incrementAndGet();
			}				
		}		

		return root.toString();
	} 

	// Sets the events to send.
	public void setEvents(List<CalMessage> events) {
		this.events = events;
	}

	// Used for debug display
	public void setCounters(AtomicLong bytesSent, AtomicLong requests, AtomicLong messages) {
		this.bytesSent = bytesSent;
		this.requestsSent = requests;
		this.messagesSent = messages;
	}
}

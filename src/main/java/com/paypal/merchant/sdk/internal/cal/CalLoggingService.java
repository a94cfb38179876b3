package com.paypal.merchant.sdk.internal.cal;

import android.content.Context;

import com.paypal.merchant.sdk.internal.network.ResponseListener;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;
import com.paypal.merchant.sdk.internal.network.ServiceResponse;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.Header;

/**
 * Contract for queuing CAL messages, persisting them and sending them in batches.
 */
public interface CalLoggingService {
	public final static boolean ENABLED = true;
	public final static boolean DISABLED = false;

	// Log tag
	public final static String LOG_TAG = "CalLoggingService";
	public final static String CATEGORY_BIZ = "BIZ";
	public final static LogLevel DEFAULT_LEVEL = LogLevel.INFO;
	public final static Format DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z");

	// Log level definitions
	public enum LogLevel {
		/**
		 * The numeric levels run from 0 to 4 in declaration order, so they can be compared by
		 * getLevel().
		 */
		DEBUG(0), TRACE(1),INFO(2), WARN(3),ERROR(4);

		private int level;

		private LogLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * Throws IllegalArgumentException for any value outside 0 to 4.
		 */
		public static LogLevel fromLevel(int value) {
			for (LogLevel l : getAll()) {
				if (value == l.level) {
					return l;
				}
			}

			throw new IllegalArgumentException("No value with the string " + value + " found.");
		}

		/**
		 * Matches the constant name exactly, for example "WARN"; unknown names throw
		 * IllegalArgumentException.
		 */
		public static LogLevel fromName(String name) {
			return LogLevel.valueOf(LogLevel.class, name);
		}

		public static LogLevel[] getAll() {
	        return LogLevel.values().clone();
	    }
	}

	// Ack statuses for the response of a CAL call
	public enum AckStatus {
		/**
		 * The codes are strings, not numbers: "0" for SUCCESS and "-1" for FAIL.
		 */
		SUCCESS("0"), FAIL("-1");

		private String code;

		private AckStatus(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Matching ignores case; null or an unknown code throws IllegalArgumentException.
		 */
		public static AckStatus fromCode(String value) {
			if (value != null) {
				for (AckStatus status : getAll()) {
					if (value.equalsIgnoreCase(status.code)) {
						return status;
					}
				}
			}

			throw new IllegalArgumentException("No value with the string " + value + " found.");
		}

		public static AckStatus fromName(String name) {
			return AckStatus.valueOf(AckStatus.class, name);
		}

		public static AckStatus[] getAll() {
	        return AckStatus.values().clone();
	    }
	}

	// Loads the persisted queues and starts the status check timer.
	public void initialize(Context context);
	
	// Context used for persisting the message queues.
	public void setContext(Context context);

	// Settings whose values are copied into the messages.
	public void setSettings(CalConfig settings);

	// Minimum number of queued messages before the timer task sends a batch.
	public void setMinQueueSize(int minQueueSize);

	// These values are stored on the settings object.
	public void setReaderName(String readerName);
	/**
	 * Session id setter; the implementation keeps the value in a settings field.
	 */
	public void setSessionId(String sessionId);

	// Returns the session id held by the settings, or null.
	public String getSessionId();

	// Queues a message with the client and device information.
	public void logClientInfoMessage();

	// Stamps the message and adds it to the main queue.
	public void logMessage(CalMessage message);

	// Same as logClientInfoMessage.
	public void logClientInfo();

	// Queues a failure message built from the first stack frame of the throwable.
	public void logException(String actionId, LogLevel level, String body, Throwable e);

	// Parses the response body as XML or JSON and queues a success or
	// failure message for it.
	public void logResponse(String actionId, LogLevel level, String body, Long duration, Header[] headers);

	// Removes and returns up to the given number of messages from the history queue.
	public List<CalMessage> pollHistory(int count);

	/**
	 * Sends the given messages right away, without the queue size or network checks.
	 */
	public void sendMessages(List<CalMessage> messages);
	/**
	 * Passes the request straight to the request executor.
	 */
	public void sendRequest(ServiceRequest request, ResponseListener<ServiceResponse> handler);
}

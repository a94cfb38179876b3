/*
 * Holds one client log event and renders it in the two JSON shapes used for the cal service. The
 * action, level, status, texts, duration and correlation id are final and fixed at construction.
 * Timestamp, session and device or app details stay writable and must be stamped on before
 * rendering. toJson writes each present field into a nested "data" object, and this is the layout
 * the JSON constructor reads back. toLogString keeps the same envelope but flattens the fields
 * into one string, and CalLoggingRequest calls it for each event in a batch.
 */
package com.paypal.merchant.sdk.internal.cal;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import com.paypal.merchant.sdk.internal.logging.Checks;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.cal.CalLoggingService.AckStatus;
import com.paypal.merchant.sdk.internal.cal.CalLoggingService.LogLevel;

import static com.paypal.merchant.sdk.internal.cal.CalLoggingService.DATE_FORMAT;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built either through Builder, which enforces actionId and level, or from JSON in the toJson
 * layout. Session and device fields are filled in afterwards through setters. Equality and hashing
 * look only at sequenceNumber and sessionId.
 */
public class CalMessage implements Serializable {
	protected static final long serialVersionUID = 1L;

	protected String type;
	protected String name;
	protected String sessionId;
	protected Date timestamp;
	protected String deviceType;
	protected String modelNo;
	protected String carrier;
	protected String osVersion;
	protected String sdkVersion;
	protected String appVersion;
	protected String appName;
	protected String dongleType;
	protected String merchantName;
	/**
	 * Stays 0 unless toLogString fails, in which case it becomes 1000. Neither JSON form writes
	 * it, and the JSON constructor never reads it.
	 */
	public int errorCode = 0;
	/**
	 * Defaults to 0 and is never written to JSON. Messages rebuilt through the JSON constructor
	 * therefore all carry 0, so two of them with the same sessionId compare equal.
	 */
	protected int sequenceNumber = 0;

	/**
	 * These fields are assigned exactly once in each constructor and have no setters.
	 */
	protected final String actionId;
	protected final LogLevel level;
	protected final AckStatus status;
	protected final String reason;
	protected final String details;
	protected final String data;
	protected final String pageId;
	protected final long duration;
	protected final String correlationId;

	/**
	 * actionId and level go through Checks.checkNotNull before they are assigned. The other
	 * builder values are copied as given, so unset strings stay null and an unset duration stays
	 * 0. Both renderers skip null or empty strings and a duration that is not above 0.
	 */
	protected CalMessage(Builder builder) {
		Checks.checkNotNull("ActionID must not be null", builder.actionId);
		this.actionId = builder.actionId;

		Checks.checkNotNull("Level must not be null", builder.level);
		this.level = builder.level;

		// For example, new Builder().withActionId("Login").withLevel(level).build() has status
		// SUCCESS.
		this.status = (builder.status != null) ? builder.status : AckStatus.SUCCESS;

		this.reason = builder.reason;
		this.details = builder.details;
		this.data = builder.data;
		this.pageId = builder.pageId;
		this.duration = builder.duration;
		this.correlationId = builder.correlationId;
	}

	/**
	 * Expects the toJson layout, with top-level type, name and status and the event fields inside
	 * "data". getJSONObject throws JSONException when "data" is missing or is not an object. Every
	 * other key is optional: strings default to "", duration defaults to 0, and no null checks
	 * from the builder constructor run, so a missing actionId becomes "".
	 */
	public CalMessage(JSONObject messageJson) throws JSONException {
		String t = "";
		this.type = messageJson.optString("type", "");
		this.name = messageJson.optString("name", "");

		t = valueOrEmpty(messageJson.optString("status", ""));
		// A missing or empty status falls back to SUCCESS. Otherwise the raw code goes to
		// AckStatus.fromCode.
		this.status = (t.length() > 0) ? AckStatus.fromCode(messageJson.getString("status")) : AckStatus.SUCCESS;

		JSONObject dataJson = messageJson.getJSONObject("data");

		this.sessionId = dataJson.optString("sessionId", "");
		try {
			t = dataJson.optString("timestamp", "");
			// An empty timestamp yields null. A string that DATE_FORMAT cannot parse is only
			// logged, which also leaves timestamp null, so the message still gets built.
			this.timestamp = (valueOrEmpty(t).length() > 0) ? (Date) DATE_FORMAT.parseObject(t) : null;
		} catch (ParseException pe) {
			SdkLogger.logError("CalLoggingService", "Error parsing timestamp string while creating CalMessage from json.");
		}

		this.actionId = dataJson.optString("actionId", "");

		t = valueOrEmpty(dataJson.optString("level", ""));
		// A missing or empty level falls back to INFO. Otherwise the stored text goes to
		// LogLevel.fromName, the counterpart of the level.toString() value that toJson writes.
		this.level = (t.length() > 0) ? LogLevel.fromName(dataJson.getString("level")) : LogLevel.INFO;

		this.reason = dataJson.optString("reason", "");
		this.details = dataJson.optString("details", "");
		this.data = dataJson.optString("data", "");
		this.pageId = dataJson.optString("pageId", "");
		this.duration = dataJson.optLong("duration", 0);
		this.correlationId = dataJson.optString("correlationId", "");

		this.deviceType = dataJson.optString("deviceType", "");
		this.modelNo = dataJson.optString("modelNo", "");
		this.carrier = dataJson.optString("carrier", "");
		this.osVersion = dataJson.optString("osVersion", "");
		this.appVersion = dataJson.optString("appVersion", "");
		this.sdkVersion = dataJson.optString("sdkVersion", "");
		this.appName = dataJson.optString("appName", "");
		this.merchantName = dataJson.optString("merchantName", "");
		this.dongleType = dataJson.optString("dongleType", "");
	}

	/**
	 * Each with* method stores its value and returns the same builder so calls can chain. build
	 * can be called more than once, and each call creates a new message from the builder's current
	 * values.
	 */
	public static class Builder {
		private String actionId;
		private LogLevel level;
		private AckStatus status;
		private String reason;
		private String details;
		private String data;
		private String pageId;
		private long duration;
		private String correlationId;

		public Builder withActionId(String actionId) {
			this.actionId = actionId;
			return this;
		}

		public Builder withLevel(LogLevel level) {
			this.level = level;
			return this;
		}

		public Builder withStatus(AckStatus status) {
			this.status = status;
			return this;
		}

		public Builder withReason(String reason) {
			this.reason = reason;
			return this;
		}

		public Builder withDetails(String details) {
			this.details = details;
			return this;
		}
		
		public Builder withData(String data) {
			this.data = data;
			return this;
		}

		public Builder withPageId(String pageId) {
			this.pageId = pageId;
			return this;
		}

		public Builder withDuration(long duration) {
			this.duration = duration;
			return this;
		}

		public Builder withCorrelationId(String correlationId) {
			this.correlationId = correlationId;
			return this;
		}

		/**
		 * All validation and defaulting happens in the protected constructor. build adds none of
		 * its own.
		 */
		public CalMessage build() {
			return new CalMessage(this);
		}
	}

	public LogLevel getLevel() {
		return this.level;
	}

	public String getActionId() {
		return this.actionId;
	}

	public AckStatus getStatus() {
		return this.status;
	}

	public String getReason() {
		return this.reason;
	}

	public String getDetails() {
		return this.details;
	}

	public String getData() {
		return this.data;
	}

	public String getPageId() {
		return this.pageId;
	}

	public long getDuration() {
		return this.duration;
	}

	public String getCorrelationId() {
		return this.correlationId;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * @param deviceType
	 *            the deviceType to set
	 */
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return the modelNo
	 */
	public String getModelNo() {
		return modelNo;
	}

	/**
	 * @param modelNo
	 *            the modelNo to set
	 */
	public void setModelNo(String modelNo) {
		this.modelNo = modelNo;
	}

	/**
	 * @return the carrier
	 */
	public String getCarrier() {
		return carrier;
	}

	/**
	 * @param carrier
	 *            the carrier to set
	 */
	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/**
	 * @return the osVersion
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * @param osVersion
	 *            the osVersion to set
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * @return the sdkVersion
	 */
	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * @param sdkVersion
	 *            the sdkVersion to set
	 */
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @param appVersion
	 *            the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @return the merchantName
	 */
	public String getMerchantName() {
		return merchantName;
	}

	/**
	 * @param merchantName
	 *            the merchantName to set
	 */
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the dongleType
	 */
	public String getDongleType() {
		return dongleType;
	}

	/**
	 * @param dongleType
	 *            the dongleType to set
	 */
	public void setDongleType(String dongleType) {
		this.dongleType = dongleType;
	}

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode
	 *            the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the sequenceNumber
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @param sequenceNumber
	 *            the sequenceNumber to set
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}


	/**
	 * The name is derived from the action, so actionId "Login" gives name "Login.CLIENT". The
	 * status code is written twice: as top-level "status" and as "result" inside data.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject wholeObj = new JSONObject();
		wholeObj.put("type", "BIZ");
		wholeObj.put("name", actionId + ".CLIENT");
		wholeObj.put("status", status.getCode());

		JSONObject eventDataObj = new JSONObject();
		// With org.json, putting a null value removes the key, so a message without a sessionId
		// has no sessionId entry here.
		eventDataObj.put("sessionId", sessionId);
		// The timestamp goes to DATE_FORMAT with no null check, so setTimestamp must be called
		// before toJson.
		eventDataObj.put("timestamp", DATE_FORMAT.format(timestamp));
		eventDataObj.put("actionId", actionId);
		eventDataObj.put("level", level.toString());
		eventDataObj.put("result", status.getCode());

		// Optional fields are added only when non-null and non-empty, so the JSON constructor's ""
		// defaults restore them as empty rather than null.
		if (valueOrEmpty(reason).length() > 0)
			eventDataObj.put("reason", reason);
		if (valueOrEmpty(details).length() > 0)
			eventDataObj.put("details", details);
		if (valueOrEmpty(data).length() > 0)
			eventDataObj.put("data", data);
		if (valueOrEmpty(correlationId).length() > 0)
			eventDataObj.put("correlationId", correlationId);
		if (valueOrEmpty(pageId).length() > 0)
			eventDataObj.put("pageId", pageId);
		// A duration of 0 or less is left out and reads back as 0.
		if (duration > 0)
			eventDataObj.put("duration", duration);

		if (valueOrEmpty(deviceType).length() > 0)
			eventDataObj.put("deviceType", deviceType);
		if (valueOrEmpty(modelNo).length() > 0)
			eventDataObj.put("modelNo", modelNo);
		if (valueOrEmpty(carrier).length() > 0)
			eventDataObj.put("carrier", carrier);
		if (valueOrEmpty(osVersion).length() > 0)
			eventDataObj.put("osVersion", osVersion);
		if (valueOrEmpty(sdkVersion).length() > 0)
			eventDataObj.put("sdkVersion", sdkVersion);
		if (valueOrEmpty(appVersion).length() > 0)
			eventDataObj.put("appVersion", appVersion);
		if (valueOrEmpty(appName).length() > 0)
			eventDataObj.put("appName", appName);
		if (valueOrEmpty(merchantName).length() > 0)
			eventDataObj.put("merchantName", merchantName);
		if (valueOrEmpty(dongleType).length() > 0)
			eventDataObj.put("dongleType", dongleType);

		// The event fields are nested under "data", where the JSON constructor looks for them with
		// getJSONObject.
		wholeObj.put("data", eventDataObj);
		return wholeObj;
	}

	/**
	 * Same envelope as toJson, but "data" is one string of key=value pairs joined by '&', e.g.
	 * "sessionId=s1&timestamp=...&actionId=Login&...". Values are appended as they are, with no
	 * escaping, and a null sessionId is appended as the text "null". Any exception, including one
	 * from formatting the timestamp, drops the message.
	 */
	public JSONObject toLogString() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", "BIZ");
			obj.put("name", actionId + ".CLIENT");
			obj.put("status", status.getCode());

			StringBuilder sb = new StringBuilder();
			sb.append("sessionId=").append(sessionId);
			// If the timestamp is null or cannot be formatted, the catch below drops the whole
			// message.
			sb.append("&timestamp=").append(DATE_FORMAT.format(timestamp));
			sb.append("&actionId=").append(actionId);
			sb.append("&level=").append(level.toString());
			sb.append("&result=").append(status.getCode());

			if (valueOrEmpty(reason).length() > 0)
				sb.append("&reason=").append(reason);
			if (valueOrEmpty(details).length() > 0)
				sb.append("&details=").append(details);
			if (valueOrEmpty(data).length() > 0)
				sb.append("&data=").append(data);
			if (valueOrEmpty(correlationId).length() > 0)
				sb.append("&correlationId=").append(correlationId);
			if (valueOrEmpty(pageId).length() > 0)
				sb.append("&pageId=").append(pageId);
			if (duration > 0)
				sb.append("&duration=").append(duration);
			if (valueOrEmpty(deviceType).length() > 0)
				sb.append("&deviceType=").append(deviceType);
			if (valueOrEmpty(modelNo).length() > 0)
				sb.append("&modelNo=").append(modelNo);
			if (valueOrEmpty(carrier).length() > 0)
				sb.append("&carrier=").append(carrier);
			if (valueOrEmpty(osVersion).length() > 0)
				sb.append("&osVersion=").append(osVersion);
			if (valueOrEmpty(sdkVersion).length() > 0)
				sb.append("&sdkVersion=").append(sdkVersion);
			if (valueOrEmpty(appVersion).length() > 0)
				sb.append("&appVersion=").append(appVersion);
			if (valueOrEmpty(appName).length() > 0)
				sb.append("&appName=").append(appName);
			if (valueOrEmpty(merchantName).length() > 0)
				sb.append("&merchantName=").append(merchantName);
			if (valueOrEmpty(dongleType).length() > 0)
				sb.append("&dongleType=").append(dongleType);

			obj.put("data", sb.toString());

		} catch (Exception e) {
			SdkLogger.logError("CalLoggingService", "Problem creating json for CalMessage -- must dump message.");
			// Marks the failure on the message itself. The caller sees only the null return.
			errorCode = 1000;
			// Ensures a half-filled object is never returned. CalLoggingRequest skips events that
			// come back as null.
			obj = null;
		}
		return obj;
	}

	/**
	 * Maps null to "" and returns any other string unchanged. Callers test length() > 0 on the
	 * result, so null and empty fields are skipped alike.
	 */
	protected String valueOrEmpty(String value) {
		String s = "";
		if (value == null) {
			return s;
		} else {
			s = value;
		}

		if (s.length() <= 0) {
			return "";
		}

		return s;
	}

	/**
	 * Must stay consistent with equals: only sequenceNumber and sessionId count. Two messages for
	 * different actions in the same session with equal sequence numbers are equal. Both fields have setters, so
	 * changing them while the message sits in a hash-based collection makes it unfindable.
	 */
	@Override
	public int hashCode() {
		// Worked example: sequenceNumber 5 with a null sessionId gives 31 * (31 * 1 + 5) + 0 =
		// 1116.
		final int prime = 31;
		int result = 1;
		result = prime * result + sequenceNumber;
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals a plain
		// CalMessage, even when both fields match.
		if (getClass() != obj.getClass())
			return false;
		CalMessage other = (CalMessage) obj;
		if (sequenceNumber != other.sequenceNumber)
			return false;
		// Two null sessionIds count as equal, so messages with no session are told apart only by
		// sequenceNumber.
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}
}

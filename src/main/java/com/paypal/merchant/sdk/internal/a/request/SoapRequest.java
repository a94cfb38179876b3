/*
 * Base for the SOAP-over-HTTP requests, sent as POST with XML data. It supplies the headers,
 * including the urn:DeviceAuthenticateUser SOAP action, a 10-second timeout and no retries. It
 * also offers helpers that build XML elements and read stored tokens and nonces from files in the
 * app's private directory.
 */
package com.paypal.merchant.sdk.internal.a.request;

import android.content.Context;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

abstract public class SoapRequest implements ServiceRequest {

	private Credentials credentials;

	public SoapRequest() {
		this.credentials = SdkCore.getCredentials();
	}

	@Override
	public Map<String, String> getHeaders() {
		// headers
		Map<String, String> headers = new HashMap<String, String>();
		// The token is read from the credentials captured at construction each time the headers
		// are built.
		headers.put("X-PAYPAL-DEVICE-AUTH-TOKEN", credentials.getToken());
		headers.put("X-PAYPAL-MESSAGE-PROTOCOL", "SOAP11");
		headers.put("SOAPAction", "urn:DeviceAuthenticateUser");
		headers.put("X-PAYPAL-REQUEST-DATA-FORMAT", "XML");
		headers.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "XML");
		headers.put("X-PAYPAL-APPLICATION-ID", SdkCore.getClientId());
		headers.put("X-PAYPAL-REQUEST-SOURCE", "MPA-DEVICE");
		headers.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");
		return headers;
	}

	@Override
	public HttpMethod getRequestMethod() {
		return HttpMethod.POST;
	}

	@Override
	public int getTimeout() {
		return 10 * 1000;
	}

	@Override
	public int getRetries() {
		return 0;
	}

	protected StringBuilder appendElement(StringBuilder payload, String key, String value) {
		// Wraps the value in a start and end tag: key "a" with value "b" appends <a>b</a>. The
		// value is appended as given.
		return payload.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
	}

	public String getDeviceReferenceToken() throws IOException {
		// Returns an empty string when the file does not exist.
		return readStoredValue("DeviceReferenceToken");
	}

	public String getDeviceNonce() throws IOException {
		String value = readStoredValue("DeviceNonce");
		// A missing or empty file yields the literal "None".
		return value.length() > 0 ? value : "None";
	}

	public String getAppNonce() throws IOException {
		String value = readStoredValue("AppNonce");
		return value.length() > 0 ? value : "None";
	}

	/**
	 * Reads the whole file named fileName from the app-private directory named after the library.
	 * The file size comes from available(), the bytes are read once, and they are decoded with the
	 * default charset. A missing file gives an empty string.
	 */
	private String readStoredValue(String fileName) throws IOException {

		File dir = SdkCore.getContext().getDir(SdkCore.getLibraryName(), Context.MODE_PRIVATE);
		File storedFile = new File(dir, fileName);
		if (storedFile.exists()) {
			FileInputStream stream = new FileInputStream(storedFile);
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			return new String(buffer);
		}
		return "";
	}

}

package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class ReaderInfoResponse extends BaseEnvelopeResponse {

    private EmvKeyTransport readerInfo;

	@Override
	public void onSuccess(JSONObject responseJSON) {
        // The whole success body is handed to EmvKeyTransport. getReaderInfo returns this object,
        // which is null until a success is parsed.
        readerInfo = new EmvKeyTransport(responseJSON);
		success = true;
	}

	@Override
	public void setFailure(HttpResponseData errorResponse) {
		success = false;
	}

    public EmvKeyTransport getReaderInfo() {
		return readerInfo;
	}
}

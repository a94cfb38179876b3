/*
 * Describes a PUT that finalizes a payment addressed by payment ID, carrying the invoice ID and an
 * optional response code, EMV data and signature as JSON. The two constructors differ only in emv:
 * the four-argument form leaves it null, so that body then has no emv key.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class FinalizePaymentRequest extends AbstractHereRequest {

	private String invoiceId;
	private String paymentId;
	private String responseCode;
	private String emv;
	private String signature;
	
	public FinalizePaymentRequest(String invoiceId, String paymentId, String responseCode, String signature) {
		super();
		this.paymentId = paymentId;
		this.invoiceId = invoiceId;
		this.responseCode = responseCode;
		this.signature = signature;
	}
	
	public FinalizePaymentRequest(String invoiceId, String paymentId, String responseCode, String signature, String emv) {
		super();
		this.paymentId = paymentId;
		this.invoiceId = invoiceId;
		this.responseCode = responseCode;
		this.signature = signature;
		this.emv = emv;
	}

	@Override
	public String getPath() {
		// This path has no webapps prefix; payment P1 gives the server URL followed by
		// /v1/payments/P1.
		return String.format("%s/v1/payments/%s", ServerConfig.getSelectedServerUrl(), this.paymentId);
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.PUT;
	}

	@Override
	public String getBody() {
		JSONObject paymentFinalizeRequestObj = new JSONObject();
		try {
			// invoiceId is always put, while the next three keys are added only when
			// StringUtils.isNotEmpty accepts them; a JSONException is logged and the partial body
			// is still returned.
			paymentFinalizeRequestObj.put("invoiceId", invoiceId);
			if(StringUtils.isNotEmpty(responseCode)) {
				paymentFinalizeRequestObj.put("responseCode", responseCode);
			}
			
			if(StringUtils.isNotEmpty(emv)) {
				paymentFinalizeRequestObj.put("emv", emv);
			}
			
			if (StringUtils.isNotEmpty(signature)) {
                paymentFinalizeRequestObj.put("signature", signature);
            }
		} catch (JSONException e) {
			SdkLogger.logErrorWithCause("PPHSDKS", "Error while creating Finalize payment JSON.", e);
		}
		
		return paymentFinalizeRequestObj.toString();
	}
}

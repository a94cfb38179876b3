/*
 * Builds the SOAP 1.1 XML request that authenticates a user and authorizes the device, plus
 * headers marking the call as SOAP with XML in both directions. getBody first fetches the device
 * reference token and two nonces. checkPreconditions then rejects a missing token and URL-encodes
 * the client id, and only after that is the envelope written, because encodedAppId is read while
 * writing it. Login is by email and password or, when useEmail is false, by password with a fixed
 * phone block.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.exception.ParameterException;
import com.paypal.merchant.sdk.internal.exception.ValueException;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.truvie.risk.RiskComponent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends the SoapRequest for making the SOAP request for user authentication on
 * the device.
 * 
 */
public class DeviceAuthenticateUserRequest extends SoapRequest {
    private String password;
    private String email;
    public String deviceReferenceToken;
    public String deviceNonce;
    public String applicationNonce;
    private boolean useEmail;
    private String encodedAppId;
    private String deviceIdentifier;

    public DeviceAuthenticateUserRequest(String email, String password, boolean useEmail) {
        this.email = email;
        this.password = password;
        this.useEmail = useEmail;
    }


    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("DeviceAuthenticateUser");
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call. The application id header carries the raw client id,
        // while the body carries the URL-encoded one.
        Map<String, String> myHeaders = new HashMap();
        myHeaders.put("X-PAYPAL-MESSAGE-PROTOCOL","SOAP11");
        myHeaders.put("SOAPAction", "urn:DeviceAuthenticateUser");
        myHeaders.put("X-PAYPAL-REQUEST-DATA-FORMAT", "XML");
        myHeaders.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "XML");
        myHeaders.put("X-PAYPAL-APPLICATION-ID", SdkCore.getClientId());
        myHeaders.put("X-PAYPAL-REQUEST-SOURCE", "MPA-DEVICE");
        myHeaders.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");

        return myHeaders;
    }

    @Override
    public String getBody() {
        // An IOException from any of the three reads is only logged; a token left null or empty
        // then makes checkPreconditions throw, so no body is returned. The public fields keep the
        // values sent in the last built body.
        try {
            this.deviceReferenceToken = getDeviceReferenceToken();
            this.deviceNonce = getDeviceNonce();
            this.applicationNonce = getAppNonce();
            
        } catch (IOException ex){
            SdkLogger.logErrorWithCause("PPHSDK", "IOException in getPayloadAsString in DeviceAuthenticateUserRequest. ", ex);
        }
        this.checkPreconditions();

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<soap:Envelope ").append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ").append("xmlns:pt=\"http://svcs.paypal.com/mobile/adapter/types/pt\"")
        .append(">").append("<soap:Header/>").append("<soap:Body>")
        .append("<pt:DeviceAuthenticateUserRequest>");

        // encodedAppId here is the value that checkPreconditions has just set.
        this.appendElement(sb, "version", "2.0");
        this.appendElement(sb, "paypalAppId", encodedAppId);
        this.appendElement(sb, "mplVersion", "4.0");
        
        // Email login sends email and password. Phone login ignores the email field and sends a
        // phone block with a fixed country code and number taken from the code, followed by the
        // password.
        if (this.useEmail) {
            this.appendElement(sb, "authorizationType", "Email");
            this.appendElement(sb, "email", email);
            this.appendElement(sb, "password", password);
        } else {
            this.appendElement(sb, "authorizationType", "Phone");
            sb.append("<phone>");
            this.appendElement(sb, "countryCode", "1");
            this.appendElement(sb, "phoneNumber", "4080000000");
            sb.append("</phone>");
            this.appendElement(sb, "password", password);
        }
        
        this.appendElement(sb, "bypassEncryption", "true");

        // We always set this element to true.
        this.appendElement(sb, "authorizeDevice", "true");
		this.appendElement(sb, "deviceReferenceToken", this.deviceReferenceToken);
        // Everything up to the closing securityDetails tag nests inside it, with auxiliaryData
        // holding name/value pairs; the closing tags below must stay in the reverse order of
        // opening.
        sb.append("<securityDetails>");
        this.appendElement(sb, "applicationNonce", this.applicationNonce);
        this.appendElement(sb, "deviceNonce", this.deviceNonce);

        // Add the program + library info
        sb.append("<auxiliaryData>");

        sb.append("<nvPair>");
        this.appendElement(sb, "name", "app_guid");
        this.appendElement(sb, "value", SdkCore.getInstallationGuid());
        sb.append("</nvPair>");

        sb.append("<nvPair>");
        this.appendElement(sb, "name", "library_version");
        this.appendElement(sb, "value", RiskComponent.a().g());
        sb.append("</nvPair>");

        sb.append("<nvPair>");
        this.appendElement(sb, "name", "additional_data");
        // Unlike the other values, this one is wrapped in a CDATA marker around the toString of
        // the RiskComponent result.
        this.appendElement(sb, "value", "<![CDATA[" + RiskComponent.a().f().toString() + "]]>");
        sb.append("</nvPair>");
        sb.append("</auxiliaryData>");

        sb.append("</securityDetails>");
        sb.append("</pt:DeviceAuthenticateUserRequest>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");

        return sb.toString();
    }
    
    /**
     * Requires a non-empty deviceReferenceToken; one left null by a failed read counts as empty.
     * It also sets encodedAppId as a side effect.
     */
    protected void checkPreconditions() throws ParameterException, ValueException {
		if (this.deviceReferenceToken == null || this.deviceReferenceToken.length() == 0) {
            throw new ParameterException("No DRT");
        }

        try {
            // Example: a client id containing "&" is sent with it encoded as "%26", so the element
            // text holds no raw "&" from the id.
            encodedAppId = URLEncoder.encode(SdkCore.getClientId(),"utf-8");

        } catch (UnsupportedEncodingException e) {
            SdkLogger.logErrorWithCause("PPHSDK", "UnsupportedEncodingException in checkPreconditions in DeviceAuthenticateUserRequest.", e);
            // The encoding failure is logged and rethrown as a ValueException, so getBody stops
            // without returning a body.
            throw new ValueException("Problem encoding app id",
                    "UnsupportedEncodingException");
        }



    }
}

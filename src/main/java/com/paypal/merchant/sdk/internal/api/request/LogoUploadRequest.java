/*
 * POSTs a location's logo as a Base64 PNG string to that location's logo path. The headers add a
 * Content-Type to the Bearer Authorization header from AbstractHereRequest.
 */
package com.paypal.merchant.sdk.internal.api.request;

import android.graphics.Bitmap;

import android.util.Base64;

import com.paypal.merchant.sdk.internal.network.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class LogoUploadRequest extends AbstractHereRequest {
    private String locationId;
    private Bitmap logo;

    public LogoUploadRequest(String locationId, Bitmap logo) {
        this.locationId = locationId;
        this.logo = logo;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The base class builds a new map on each call, so adding to it here leaves no state
        // behind.
        Map<String, String> headers = super.getHeaders();
        headers.put("Content-Type", "multipart/form-data");
        return headers;
    }

    @Override
    public String getPath() {
        return String.format(
            ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo",
            locationId);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getBody() {
        return encodeLogo();
    }

    public String encodeLogo() {
        ByteArrayOutputStream logoStream = new ByteArrayOutputStream();
        // PNG is lossless and Android ignores the quality argument for it; the Bitmap is
        // re-encoded on every getBody call.
        logo.compress(Bitmap.CompressFormat.PNG, 100, logoStream);
        // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP flag used by
        // TokenRefreshRequest.
        return Base64.encodeToString(logoStream.toByteArray(), Base64.DEFAULT);
    }
}

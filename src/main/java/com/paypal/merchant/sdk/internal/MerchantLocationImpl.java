/*
 * A mutable data holder that implements CheckedInMerchantLocation. Every field starts at Java's
 * default, null or 0.0 for the coordinates, and is filled through its setter. Each getter returns
 * the field unchanged, and no setter validates or copies its input.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;

public class MerchantLocationImpl implements CheckedInMerchantLocation {

    /**
     * Status is an uninterpreted string; nothing here restricts its values.
     */
    private String status;
    private String locationId;
    /**
     * Dates are kept as strings exactly as set; no parsing or format check happens here.
     */
    private String updateDate;
    private String createDate;
    private String tabExpirationDate;
    /**
     * Latitude and longitude default to 0.0, so by value alone an unset location cannot be told
     * apart from the point at 0,0.
     */
    private double latitude;
    private double longitude;
    private String phoneNumber;
    /**
     * Holds the Bitmap reference itself, so a caller that changes or recycles that bitmap affects
     * what getMerchantLogo returns.
     */
    private Bitmap merchantLogo;
    private Merchant.AvailabilityTypeEnum availabilityType;
    private String name;
    private String internalName;
    private String mobility;
    private String tabType;
    private String gratuityType;

    @Override
    public String getStatus() {
        return status;
    }

    /**
     * Setters are plain assignments that accept null, which the matching getter then returns;
     * calling one again simply replaces the earlier value.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public Bitmap getMerchantLogo() {
        return merchantLogo;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getMobility() {
        return mobility;
    }

    public String getTabType() {
        return tabType;
    }

    public String getGratuityType() {
        return gratuityType;
    }

    public Merchant.AvailabilityTypeEnum getAvailabilityType() {
        return availabilityType;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getTabExpirationDate() {
        return tabExpirationDate;
    }

    public void setMerchantLogo(Bitmap merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setTabExpirationDate(String tabExpirationDate) {
        this.tabExpirationDate = tabExpirationDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public void setMobility(String mobility) {
        this.mobility = mobility;
    }

    public void setTabType(String tabType) {
        this.tabType = tabType;
    }

    public void setGratuityType(String gratuityType) {
        this.gratuityType = gratuityType;
    }

    public void setAvailabilityType(Merchant.AvailabilityTypeEnum availabilityType) {
        this.availabilityType = availabilityType;
    }

}

/*
 * Holds a merchant's profile on top of the email and phone kept by UserProfile: business identity,
 * address, currency, check-in location, privileges, free-form properties and payment settings.
 * Most members are plain accessors, but three do more. The constructor derives internalName from
 * the device id. applyPaymentSettings turns a MerchantStatus into payment limits, allowed payment
 * types and a status name. getReferrerCode reads one key from the properties map.
 * getAllowedPaymentTypes returns a copy, so callers cannot change the list that
 * applyPaymentSettings builds. A new instance starts with mobility MOBILE and availability OPEN.
 */
package com.paypal.merchant.sdk.internal.model;

import android.provider.Settings;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantPrivilege;
import com.paypal.merchant.sdk.domain.PaymentLimits;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

/**
 * Merchant POJO.
 */
public class MerchantImpl extends UserProfile implements Merchant {

    private String businessName;
    private String logoUrl;
    private Address currentAddress;
    private Currency merchantCurrency;
    private String merchantId;
    private MobilityTypeEnum mobilityType;
    private AvailabilityTypeEnum availabilityType;
    private CheckedInMerchantLocation checkedInMerchant;
    private String internalName;
    private PaymentLimits paymentLimits;
    /**
     * Starts empty, so applyPaymentSettings can append without a null check and
     * getAllowedPaymentTypes returns an empty copy before any settings are applied.
     */
    private List<AvailablePaymentTypes> allowedPaymentTypes = new ArrayList<AvailablePaymentTypes>();
    private String merchantStatus;
    private MerchantPrivilege merchantPrivilege;
    /**
     * Stays null until setProperties is called, which is why getReferrerCode checks for null
     * first.
     */
    private HashMap<String, String> properties;
    
    /**
     * These are keys into the properties map, and only PPH_PARTNER_KEY is read in this class.
     */
    public static final String PPH_PARTNER_KEY = "PPH_Partner";
    public static final String EXCLUSIVE_TAX_KEY = "ExclusiveTax";
    public static final String USE_DISCOUNTS_KEY = "UseDiscounts";
    public static final String ADD_TAX_KEY = "AddTax";
    public static final String SIGNATURE_OPTIONAL_KEY = "SignatureOptional";
    public static final String ITEM_MODE_KEY = "ItemMode";
    public static final String TIP_AS_AMOUNT_KEY = "TipAsAmount";
    public static final String CHECKIN_ENABLED_KEY = "CheckinEnabled";
    public static final String ALLOW_TIPS_KEY = "AllowTips";

    public MerchantImpl(String businessName, String logoUrl, Address currentAddress, String primaryEmail,
            Currency merchantCurrency, String phoneNumber) {
        super(primaryEmail, phoneNumber);
        // SdkCore must already hold a context here, because getAndroidId uses that context's
        // content resolver, and the lookup runs before any field of this class is assigned.
        String androidId = getAndroidId();
        this.businessName = businessName;
        // the device's Android id, falling back to the business name
        this.internalName = androidId != null && !StringUtils.isBlank(androidId) ? androidId : businessName;
        this.logoUrl = logoUrl;
        this.currentAddress = currentAddress;
        this.merchantCurrency = merchantCurrency;
        this.mobilityType = MobilityTypeEnum.MOBILE;
        this.availabilityType = AvailabilityTypeEnum.OPEN;
    }

    /**
     * Protected, so a subclass can supply its own id. Because the constructor calls it, an
     * override runs before the subclass's own fields are set.
     */
    protected String getAndroidId() {
        return Settings.Secure.getString(SdkCore.getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    @Override
    public PaymentLimits getPaymentLimits() {
        return this.paymentLimits;
    }

    @Override
    public String getBusinessName() {
        return businessName;
    }

    @Override
    public void setBusinessName(String businessName) {
        this.businessName = businessName;
        // Changing the business name also flushes SdkLogger. internalName is not updated, even
        // when it was first taken from the old business name.
        SdkLogger.flush();
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    @Override
    public Address getCurrentAddress() {
        return currentAddress;
    }

    @Override
    public void setAddress(Address currentAddress) {
        this.currentAddress = currentAddress;
    }

    @Override
    public Currency getMerchantCurrency() {
        return merchantCurrency;
    }

    @Override
    public void setMerchantCurrency(Currency merchantCurrency) {
        this.merchantCurrency = merchantCurrency;
    }

    @Override
    public CheckedInMerchantLocation getCheckedInMerchant() {
        return checkedInMerchant;
    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    @Override
    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    @Override
    public MobilityTypeEnum getMobilityType() {
        return mobilityType;
    }

    @Override
    public void setMobilityType(MobilityTypeEnum mobilityType) {
        this.mobilityType = mobilityType;
    }

    @Override
    public AvailabilityTypeEnum getAvailabilityType() {
        return availabilityType;
    }

    @Override
    public void setAvailabilityType(AvailabilityTypeEnum availabilityType) {
        this.availabilityType = availabilityType;
    }

    @Override
    public String getMerchantId() {
        return this.merchantId;
    }

    @Override
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setCheckedInMerchant(CheckedInMerchantLocation checkedInMerchant) {
        this.checkedInMerchant = checkedInMerchant;
    }

    @Override
    public MerchantPrivilege getMerchantPrivilege() {
    	return this.merchantPrivilege;
    }
    
    public void setMerchantPrivilege(MerchantPrivilege merchantPrivilege) {
    	this.merchantPrivilege = merchantPrivilege;
    }

    @Override
    public String getMerchantStatus() {
        return merchantStatus;
    }

    @Override
    public List<AvailablePaymentTypes> getAllowedPaymentTypes() {
        // A new list is made on each call, so adding to or removing from the result leaves this
        // merchant unchanged.
        return new ArrayList<AvailablePaymentTypes>(allowedPaymentTypes);
    }

    /**
     * Appends to the existing list. Only the payment types "card", "tab" and "chip" are recognised,
     * and others are ignored. Example: ["card", "chip"] give [Card, Chip], and ["x"]
     * give [None]. None is added only when the list is still empty after the loop, and a second
     * call appends again, so duplicates can build up.
     */
    public void applyPaymentSettings(MerchantStatus status) {
        // The limits are replaced on every call, unlike allowedPaymentTypes, which keeps growing.
        paymentLimits = new PaymentLimitsImpl(status);
        // status.getPaymentTypes() must be non-null and must hold no null entries, or this loop
        // throws.
        for (String paymentType : status.getPaymentTypes()) {
            // Matching is exact and case-sensitive, so "Card" is ignored.
            if (paymentType.equals("card")) {
                allowedPaymentTypes.add(AvailablePaymentTypes.AvailablePaymentTypeCard);
            } else if (paymentType.equals("tab")) {
                allowedPaymentTypes.add(AvailablePaymentTypes.AvailablePaymentTypeCheckin);
            } else if (paymentType.equals("chip")) {
                allowedPaymentTypes.add(AvailablePaymentTypes.AvailablePaymentTypeChip);
            }
        }
        // Because None stays in the list, a later call with recognised types leaves it in front of
        // them. For example, ["x"] and then ["card"] gives [None, Card].
        if (allowedPaymentTypes.size() <= 0) {
            allowedPaymentTypes.add(AvailablePaymentTypes.AvailablePaymentTypeNone);
        }
        // The status name is overwritten even when no payment type was recognised.
        this.merchantStatus = status.getName();
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }
    
    /**
     * Get the referrer code
     * @return the value stored under PPH_PARTNER_KEY in the properties, or null
     */
    @Override
    public String getReferrerCode() {
        String referrerCode = null;
        if (this.properties != null) {
            // HashMap.get returns null both for an absent key and for a key mapped to null, so
            // callers cannot tell the two apart.
            referrerCode = this.properties.get(PPH_PARTNER_KEY);
        }
        return referrerCode;
    }
}

/*
 * Wraps one country code string and rejects at construction anything other than a two-character
 * value or the literal "OTHER". It can be carried across Android parcels. Equality and hashing
 * both depend on the code string alone, so two instances with the same code behave as the same map
 * key. The copy and parcel constructors take the code as given, without the length check.
 */
package com.paypal.merchant.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.paypal.merchant.sdk.internal.exception.ValueException;
import com.paypal.merchant.sdk.internal.logging.HashCodeUtil;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.util.Locale;

/**
 * Immutable value object to hold ISO 3166-2 alpha2 country codes.
 */
public class CountryCode implements Parcelable {

    private String code;

    /**
     * Constructor.
     */
    private CountryCode() {
    }

    /**
     * Creates CountryCode instance.
     *
     * @param code - ISO 3166-2 code.
     */
    public CountryCode(final String code) {

        // Length is the only shape test, so "US" and "12" pass, while "USA", "" and null fail, and
        // case is not checked.
        if (code == null || !(code.equals("OTHER") || code.length() == 2)) {
            // The same message is logged and then thrown as ValueException, so the caller gets no
            // instance.
            SdkLogger.logError("PPHSDK", "Illegal country code <" + code + ">");
            throw new ValueException("PPHSDK", "Illegal country code <" + code + ">");
        }
        this.code = code;
    }

    /**
     * Copy constructor.
     *
     * @param other
     */
    public CountryCode(CountryCode other) {
        this.code = other.code;
    }

    /**
     * Returns country ISO 3166-2 code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Always returns an empty string.
     */
    public String getDisplayName() {
        return "";
    }

    /**
     * Always returns null.
     */
    public Locale getLocale() {
        return null;
    }

    /**
     * Always returns false.
     */
    public boolean isFallback() {
        return false;
    }

    /**
     * The code is immutable, so there is nothing to reload.
     */
    public void refresh() {
    }

    @Override
    public int hashCode() {
        // Built from the code alone, matching the field that equals compares.
        return HashCodeUtil.append(HashCodeUtil.SEED, code);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This is an exact class match rather than instanceof, so an instance of a subclass never
        // equals a plain CountryCode.
        if (getClass() != obj.getClass())
            return false;
        final CountryCode other = (CountryCode) obj;
        return code.equals(other.code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CountryCode(Parcel in) {
        // Reads the single string that writeToParcel writes, and the read order must match the
        // write order.
        code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(code);
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel, and it hands each one
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<CountryCode> CREATOR = new Parcelable.Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            return new CountryCode(in);
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };
}

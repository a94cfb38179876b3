package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInClientStatus;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

@SuppressWarnings("unused")
public class CheckedInClientData implements CheckedInClient, CardDataSink {
    /**
     * The third argument is parsed as a date in the default locale's short format and stored as
     * checkInDate; on ParseException that date stays null and construction still succeeds.
     */
    private CheckedInClientData(final String clientStatus, final String checkInId, final String merchantId) {
        this.status = CheckedInClientStatus.getEnum(clientStatus);
        this.checkInId = checkInId;

        try {
            this.checkInDate = DateFormat.getInstance().parse(merchantId);
        } catch (ParseException e) {
            // when parsing fails just exclude the date
        }
    }

    /**
     * Used by copy(): status starts as unknown and is overwritten right after construction.
     */
    private CheckedInClientData(final String checkInId) {
        this.status = CheckedInClientStatus.eClientStatusUnknown;
        this.checkInId = checkInId;
    }

    @Override
    public CheckedInClientStatus getStatus() {
        return status;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public String getClientsName() {
        return clientsName;
    }

    @Override
    public String getCheckInId() {
        return checkInId;
    }

    @Override
    public String getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public void setTrack1(final String track1) {
        // On ParseException the previous expiry date is kept, not cleared.
        try {
            expiryDate = DateFormat.getInstance().parse(track1);
        } catch (ParseException e) {
            // It is okay if parsing fails just exclude the date.
        }
    }

    @Override
    public void setTrack2(final String track2) {
        // Same rule as setTrack1: a failed parse leaves lastSeenDate unchanged.
        try {
            lastSeenDate = DateFormat.getInstance().parse(track2);
        } catch (ParseException e) {
            // It is okay if parsing fails, ignore the date.
        }
    }

    @Override
    public void setTrack3(final String track3) {
        this.clientsName = track3;
    }

    @Override
    public void setKsn(final String ksn) {
        // The value is stored as merchantId; no other setter writes that field.
        this.merchantId = ksn;
    }

    public void setPhotoUrl(final String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public CheckedInClient copy() {
        // Dates are cloned because Date is mutable; the strings and the status enum are immutable
        // and shared.
        final CheckedInClientData copy = new CheckedInClientData(getCheckInId());

        copy.status = status;
        copy.merchantId = merchantId;
        copy.clientsName = this.clientsName;
        copy.checkInDate = this.checkInDate == null ? null : new Date(checkInDate.getTime());
        copy.lastSeenDate = this.lastSeenDate == null ? null : new Date(lastSeenDate.getTime());
        copy.expiryDate = this.expiryDate == null ? null : new Date(expiryDate.getTime());
        copy.photoUrl = photoUrl;

        return copy;

    }

    /**
     * The only way to build an instance from a status string outside this class.
     */
    public static CheckedInClientData create(final String clientStatus, final String checkInId,
                                             final String merchantId) {
        return new CheckedInClientData(clientStatus, checkInId, merchantId);
    }

    /**
     * Merchant ID
     */
    private String merchantId;

    /**
     * Status of the checked in client.
     */
    private CheckedInClientStatus status;

    /**
     * Name on client's payment card.
     */
    private String clientsName;

    /**
     * Date client actual checked in.
     */
    @SuppressWarnings("unused")
    private Date checkInDate;

    /**
     * Date client was last seen.
     */
    @SuppressWarnings("unused")
    private Date lastSeenDate;

    /**
     * Expiry date.
     */
    private Date expiryDate;

    /**
     * Check-in identifier.
     */
    private String checkInId;

    /**
     * URL to a photo (if there is one)
     */

    private String photoUrl;
}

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
    private CheckedInClientData(final String clientStatus, final String checkInId, final String checkInDate) {
        this.status = CheckedInClientStatus.getEnum(clientStatus);
        this.checkInId = checkInId;

        try {
            this.checkInDate = DateFormat.getInstance().parse(checkInDate);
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
    public void setExpiryDate(final String expiryDate) {
        // On ParseException the previous expiry date is kept, not cleared.
        try {
            this.expiryDate = DateFormat.getInstance().parse(expiryDate);
        } catch (ParseException e) {
            // It is okay if parsing fails just exclude the date.
        }
    }

    @Override
    public void setLastSeenDate(final String lastSeenDate) {
        // Same rule as setExpiryDate: a failed parse leaves lastSeenDate unchanged.
        try {
            this.lastSeenDate = DateFormat.getInstance().parse(lastSeenDate);
        } catch (ParseException e) {
            // It is okay if parsing fails, ignore the date.
        }
    }

    @Override
    public void setClientsName(final String clientsName) {
        this.clientsName = clientsName;
    }

    @Override
    public void setCustomerId(final String customerId) {
        // The value is stored as customerId; no other setter writes that field.
        this.customerId = customerId;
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
        copy.customerId = customerId;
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
                                             final String checkInDate) {
        return new CheckedInClientData(clientStatus, checkInId, checkInDate);
    }

    /**
     * Customer ID
     */
    private String customerId;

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

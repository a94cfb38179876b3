/*
 * A read-only view of one checked-in customer. copy() returns a separate CheckedInClient.
 */
package com.paypal.merchant.sdk.domain;

import java.util.Date;

/**
 * A customer with an open tab at the merchant's checked-in location.
 */
public interface CheckedInClient {

    CheckedInClientStatus getStatus();

    Date getExpiryDate();

    String getClientsName();

    String getCheckInId();

    String getPhotoUrl();

    CheckedInClient copy();
}

/*
 * Static entry point for the SDK. init runs once, starting SdkCore and caching the card reader,
 * transaction and merchant manager singletons that the getters return; setCredentials needs them
 * and throws otherwise. For OAUTH credentials it fetches the merchant status and, only when that
 * status reads Ready, the user info. It then creates and activates the merchant and hands it to
 * the handler, while GMADAPTER credentials go to initializeMerchant. Listeners kept in a static
 * list each hear of an invalid token through notifyAuthenticationListeners, and server, version
 * and referrer calls pass through to SdkCore, ServerConfig or a static field.
 */
package com.paypal.merchant.sdk;

import android.content.Context;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;
import com.paypal.merchant.sdk.internal.network.CheckInService;
import com.paypal.merchant.sdk.internal.network.MerchantLocationServiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.MerchantStatus;
import com.paypal.merchant.sdk.internal.model.AuthRequest;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.TransactionManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PayPalHereSDK {

    public static String Sandbox = "Sandbox";

    public static String Live = "Live";

    private static List<AuthenticationListener> sAuthenticationListeners =
            new ArrayList<AuthenticationListener>();
    private static CardReaderManager cardReaderManager;
    private static TransactionManager transactionManager;
    private static MerchantManager merchantManager;
    private static String sReferrerCode;

    protected static boolean sIsSDKInitialized;

    private PayPalHereSDK() {
    }

    /**
     * Only the first call has effect; later calls log and return.
     */
    public static void init(final Context context, final String clientId) {
        if (sIsSDKInitialized) {
            SdkLogger.logDebug("PPHSDK", "We're already initialized.  We should never init twice!");
            return;
        }
        sIsSDKInitialized = true;
        SdkCore.initialize(context, clientId, null);
        // The fully qualified name picks the internal class, not the CardReaderManager interface
        // of this package to which it is assigned.
        cardReaderManager = com.paypal.merchant.sdk.internal.CardReaderManager.getInstance();
        transactionManager = TransactionManagerImpl.getInstance();
        merchantManager = MerchantManagerImpl.getInstance();
    }

    public static void setCredentials(
            final Credentials credentials
            , final DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>>
                              defaultResponseHandler
    ) {

        // Only init assigns these three, so a null here means init has not run.
        if (null == transactionManager || null == merchantManager || null == cardReaderManager) {
            throw new RuntimeException("The SDK must be initialized before this API "
                    + "can be invoked");
        }
        // The cast assumes getInstance returns a MerchantManagerImpl; any other type would throw
        // ClassCastException.
        final MerchantManagerImpl merchantManagerImpl =
                (MerchantManagerImpl) MerchantManagerImpl.getInstance();
        SdkCore.setCredentials(credentials);

        // SdkCore.setCredentials has already received the credentials by the time this null check runs.
        if (null == credentials) {
            throw new RuntimeException("can't invoke setCredentials with a null object!");
        }

        final CheckInService merchantService = MerchantLocationServiceImpl.getInstance();
        // OAUTH asks status and user info; GMADAPTER initializes the merchant. BOTH returns
        // without calling the handler.
        if (Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()) {

            merchantService.fetchMerchantStatus(new ResponseCallback<MerchantStatus>() {
                @Override
                public void invoke(final MerchantStatus merchantStatus) {
                    // isSuccess and getErrors belong to the ResponseCallback; a failed call or a
                    // null status falls through to the Unknown error below.
                    if (isSuccess() && null != merchantStatus) {

                        // The status name is compared case-insensitively with the enum constant
                        // name Ready, so "READY" passes; any other name yields InvalidMerchant
                        // with that name in the message.
                        if (merchantStatus.getName()
                                        .equalsIgnoreCase(MerchantStatus.EligibilityStatus
                                                .Ready.name())
                                ) {
                            merchantService.fetchUserInfo(new ResponseCallback<AuthRequest>() {
                                                                    @Override
                                                                    public void invoke(final
                                                                                       AuthRequest
                                                                                               userInfo) {
                                                                        // A null userInfo means the call failed, and
                                                                        // its first error is reported.
                                                                        if (null != userInfo) {
                                                                            Merchant merchant =
                                                                                    merchantManagerImpl
                                                                                            .createMerchant(
                                                                                                    merchantStatus);
                                                                            // The merchant is activated before its email is set
                                                                            // and before onSuccess, so the handler receives the
                                                                            // same object that was passed to setActiveMerchant.
                                                                            merchantManagerImpl
                                                                                    .setActiveMerchant(merchant
                                                                                            , true);
                                                                            merchant.setEmail(userInfo.getEmail());
                                                                            defaultResponseHandler
                                                                                    .onSuccess(merchant);
                                                                        } else {
                                                                            ErrorResponseException error = getErrors().get(0);
                                                                            defaultResponseHandler.onError(
                                                                                    new PPError<MerchantManager.MerchantErrors>(
                                                                                            MerchantManager.MerchantErrors.Unknown, error.getMessage()));
                                                                        }
                                                                    }
                                                                }
                            );

                        } else {
                            defaultResponseHandler.onError
                                    (
                                            new PPError<MerchantManager.MerchantErrors>
                                                    (
                                                            (
                                                                    MerchantManager.MerchantErrors
                                                                            .InvalidMerchant
                                                            )
                                                            ,
                                                            "Cannot proceed with this merchant "
                                                                    +
                                                                    "account. " +
                                                                    merchantStatus.getName()
                                                    )
                                    );
                        }

                    } else {
                        // get(0) expects at least one error; an empty list would throw
                        // IndexOutOfBoundsException here.
                        ErrorResponseException error = getErrors().get(0);
                        defaultResponseHandler.onError(
                                new PPError<MerchantManager.MerchantErrors>
                                        (
                                                MerchantManager.MerchantErrors
                                                        .Unknown, error.getMessage())
                        );
                    }
                }
            });
        } else if (Credentials.AuthMethod.GMADAPTER == credentials.getAuthMethod()) {
            // The handler is passed to initializeMerchant instead of being called here.
            merchantManagerImpl.initializeMerchant(defaultResponseHandler);
        }
    }

    /**
     * Nothing checks for duplicates: a listener added twice is notified twice, and each unregister
     * call removes one occurrence.
     */
    public static void registerAuthenticationListener(final AuthenticationListener listener) {
        sAuthenticationListeners.add(listener);
    }

    public static void unregisterAuthenticationListener(final AuthenticationListener listener) {
        if (sAuthenticationListeners.contains(listener)) {
            sAuthenticationListeners.remove(listener);
        }
    }

    public static void notifyAuthenticationListeners() {
        // A copy is walked, so a listener may register or unregister from inside onInvalidToken.
        for (AuthenticationListener listener : new ArrayList<AuthenticationListener>(sAuthenticationListeners)) {
            listener.onInvalidToken();
        }
    }

    /**
     * Each of these getters returns null until init has run.
     */
    public static CardReaderManager getCardReaderManager() {

        return cardReaderManager;
    }

    public static TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public static MerchantManager getMerchantManager() {
        return merchantManager;
    }

    /**
     * The server methods delegate with no init check of their own.
     */
    public static String[] getAvailableServers() {
        return ServerConfig.getAvailableServers();
    }

    public static HashMap<String, String> getAllConfiguredServersMap() {
        return ServerConfig.getAllConfiguredServersMap();
    }

    public static void setServerName(final String serverName) {
        SdkCore.setServerName(serverName);
    }

    public static String getCurrentServer() {
        return SdkCore.getCurrentServer();
    }

    public static void setOptionalServerList(final String serverList) {
        SdkCore.setOptionalServerList(serverList);
    }

    /**
     * Throws unless init has run. Otherwise it defers to the manager's isLocationFound().
     */
    private boolean isTransactionPermitted() {

        if (null == transactionManager || null == merchantManager || null == cardReaderManager) {

            throw new RuntimeException("The SDK must be initialized before this API "
                    + "can be invoked");
        }

        // init assigned merchantManager from MerchantManagerImpl.getInstance(), which is what this
        // cast relies on.
        MerchantManagerImpl merchantManagerImpl =
                (MerchantManagerImpl) merchantManager;

        return merchantManagerImpl.isLocationFound();

    }

    /**
     * Stored as given with no validation; null is accepted, and getReferrerCode returns null until
     * a code is set.
     */
    public static void setReferrerCode(final String referrerCode) {
        sReferrerCode = referrerCode;
    }

    public static String getReferrerCode() {
        return sReferrerCode;
    }

    public static String getVersionInfo() {
        return SdkCore.getSdkVersion();
    }

}

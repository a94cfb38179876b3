package com.paypal.merchant.sdk;

import android.content.Context;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.C;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.network.B;
import com.paypal.merchant.sdk.internal.network.X;
import com.paypal.merchant.sdk.internal.network.f;
import com.paypal.merchant.sdk.internal.logging.g;
import com.paypal.merchant.sdk.internal.model.a_2;
import com.paypal.merchant.sdk.internal.model.k;
import com.paypal.merchant.sdk.internal.c_2;
import com.paypal.merchant.sdk.internal.exception.e_2;
import com.paypal.merchant.sdk.internal.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static. The three managers stay null until init runs.
 */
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
     * Only the first call has any effect. Later calls just log and return, even with a different
     * context or clientId.
     */
    public static void init(final Context context, final String clientId) {
        if (sIsSDKInitialized) {
            g.d("PPHSDK", "We're already initialized.  We should never init twice!");
            return;
        }
        // The flag is set before setup runs, so if setup throws, later init calls will not retry
        // it.
        sIsSDKInitialized = true;
        C.a(context, clientId);
        cardReaderManager = c_2.a();
        transactionManager = s.a();
        merchantManager = MerchantManagerImpl.a();
    }

    public static void setCredentials(
            final Credentials credentials
            , final DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>>
                              defaultResponseHandler
    ) {

        // Throws unless init has assigned all three managers.
        if (null == transactionManager || null == merchantManager || null == cardReaderManager) {
            throw new RuntimeException("The SDK must be initialized before this API "
                    + "can be invoked");
        }
        final MerchantManagerImpl merchantManagerImpl =
                (MerchantManagerImpl) MerchantManagerImpl.a();
        C.a(credentials);

        // C.a has already received the credentials by the time this null check runs.
        if (null == credentials) {
            throw new RuntimeException("can't invoke setCredentials with a null object!");
        }

        final X merchantService = f.a();
        // Only OAUTH is handled. Any other auth method returns without calling the handler.
        if (Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()) {

            merchantService.a(new B<a_2>() {
                @Override
                public void invoke(final a_2 merchantStatus) {
                    if (isSuccess() && null != merchantStatus) {

                        // Only a status whose name matches Ready, ignoring case, proceeds. Any
                        // other status is reported as InvalidMerchant together with its text.
                        if (merchantStatus.a()
                                        .equalsIgnoreCase(a_2.a_3
                                                .Ready.name())
                                ) {
                            merchantService.g(new B<k>() {
                                                                    @Override
                                                                    public void invoke(final
                                                                                       k
                                                                                               authRequest) {
                                                                        // If authRequest is null, the handler is never
                                                                        // called.
                                                                        if (null != authRequest) {
                                                                            Merchant merchant =
                                                                                    merchantManagerImpl
                                                                                            .a(
                                                                                                    merchantStatus);
                                                                            merchantManagerImpl
                                                                                    .a(merchant
                                                                                            , true);
                                                                            merchant.setEmail(authRequest.b());
                                                                            defaultResponseHandler
                                                                                    .onSuccess(merchant);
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
                                                                    merchantStatus.a()
                                                    )
                                    );
                        }

                    } else {
                        // Assumes at least one error is present whenever this branch runs.
                        e_2 error = (e_2) (getErrors().get(0));
                        defaultResponseHandler.onError(
                                new PPError<MerchantManager.MerchantErrors>
                                        (
                                                MerchantManager.MerchantErrors
                                                        .Unknown, error.getMessage())
                        );
                    }
                }
            });
        }
    }

    /**
     * Duplicates are allowed, so a listener registered twice is notified twice.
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
        // Registering or unregistering from inside onInvalidToken changes the list mid-iteration
        // and throws ConcurrentModificationException.
        for (AuthenticationListener listener : sAuthenticationListeners) {
            listener.onInvalidToken();
        }
    }

    /**
     * Null before init.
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

    public static String[] getAvailableServers() {
        return com.paypal.merchant.sdk.internal.a.g.b();
    }

    public static HashMap<String, String> getAllConfiguredServersMap() {
        return com.paypal.merchant.sdk.internal.a.g.c();
    }

    public static void setServerName(final String serverName) {
        C.a(serverName);
    }

    public static String getCurrentServer() {
        return C.d();
    }

    public static void setOptionalServerList(final String serverUrl) {
        C.c(serverUrl);
    }

    /**
     * Throws unless init has run. Otherwise it defers to the manager's c().
     */
    private boolean isTransactionPermitted() {

        if (null == transactionManager || null == merchantManager || null == cardReaderManager) {

            throw new RuntimeException("The SDK must be initialized before this API "
                    + "can be invoked");
        }

        MerchantManagerImpl merchantManagerImpl =
                (MerchantManagerImpl) merchantManager;

        return merchantManagerImpl.c();

    }

    public static void setReferrerCode(final String referrerCode) {
        // Null until set. The value is held statically for the whole process.
        sReferrerCode = referrerCode;
    }

    public static String getReferrerCode() {
        return sReferrerCode;
    }

    public static String getVersionInfo() {
        return C.v();
    }

}

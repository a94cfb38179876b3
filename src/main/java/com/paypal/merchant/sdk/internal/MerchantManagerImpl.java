/*
 * Manages the SDK's merchant: it loads the merchant from the server, checks it in at the device's
 * location, checks it out, and lists checked-in clients and locations. The single instance is
 * built when the class loads; it asks Android for one location fix and starts a five-minute timer,
 * and whichever ends first decides the outcome. checkinMerchant only stores its handler and name;
 * the later fix triggers a server lookup of checked-in locations, and LocationLookupCallback
 * either reuses a matching location or checks in at the fix's coordinates. Checkout and client
 * listing use the in-memory checked-in location when present and otherwise run the same lookup.
 * Server failures reach callers as MerchantErrors values built by toPPError.
 */
package com.paypal.merchant.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.paypal.merchant.sdk.MerchantListener;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;
import com.paypal.merchant.sdk.internal.model.AddressImpl;
import com.paypal.merchant.sdk.internal.model.CountryCode;
import com.paypal.merchant.sdk.internal.model.MerchantImpl;
import com.paypal.merchant.sdk.internal.model.MerchantPrivilegeImpl;
import com.paypal.merchant.sdk.internal.model.MerchantStatus;
import com.paypal.merchant.sdk.internal.network.CheckInService;
import com.paypal.merchant.sdk.internal.network.MerchantLocationServiceImpl;
import com.paypal.merchant.sdk.internal.network.RequestExecutor;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;
import com.paypal.merchant.sdk.internal.network.ResponseListener;
import com.paypal.merchant.sdk.internal.network.ServiceImpl;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeRequest;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeResponse;

import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as its own LocationListener, so every location request made here reports back to
 * onLocationChanged on this same instance.
 */
public class MerchantManagerImpl implements LocationListener,  MerchantManager {


    /**
     * Null until initializeMerchant succeeds or setActiveMerchant is called; the checkin, checkout
     * and lookup paths read it and cast it to MerchantImpl.
     */
    private Merchant activeMerchant = null;
    /**
     * Only stored and cleared here; nothing in this class calls it.
     */
    private MerchantListener listener;
    private RequestExecutor merchantService;
    private CheckInService geoService;

    /**
     * Created eagerly when the class loads, so SdkCore.getContext() must already return a context
     * before anything touches MerchantManagerImpl.
     */
    private static MerchantManager instance = new MerchantManagerImpl();
    private LocationManager locationManager;
    /**
     * Set true by the first fix and reset to false by a timeout.
     */
    private boolean locationFound=false;
    /**
     * Bound to the main looper, so errors posted through postError reach handlers on the main
     * thread even when the timeout fires on the Timer's own thread.
     */
    private final Handler handler;

    //Shared Preferences variables
    private static SharedPreferences prefs;
    private static final String PREFS_NAME = "MerchantPrefs";
    private static final String KEY_LOCATION_ID="locationId";
    private static final String KEY_CREATE_DATE="createDate";
    private static final String KEY_UPDATE_DATE="updateDate";
    private static final String KEY_LATITUDE="latitude";
    private static final String KEY_LONGITUDE="longitude";
    private static final String KEY_STATUS="status";
    /**
     * 5 * 60 * 1000 = 300000 ms, so a checkin waits at most five minutes for a fix before getting
     * LocationUnknown.
     */
    private static final long LOCATION_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * The checkin handler waiting for a fix; the fix or the timeout takes it and sets it back to
     * null, so each checkin is answered at most once by these paths.
     */
    private DefaultResponseHandler<Merchant, PPError<MerchantErrors>> pendingCheckinHandler;
    /**
     * Set only by checkinMerchant; onLocationChanged runs the checkin only while this is true.
     */
    private boolean awaitingLocation;
    /**
     * Business name handed from checkinMerchant to the lookup started in onLocationChanged.
     */
    private String checkinName;
    /**
     * Null whenever no timeout is armed; both onLocationChanged and onLocationTimeout null it so
     * the next checkin can arm a new one.
     */
    private Timer locationTimer;

    private static final String TAG = "PPHSDK.MerchantManagerImpl";

    //Singleton
    private MerchantManagerImpl()
    {
        // Callbacks that must reach callers on the UI thread are posted through this main-looper
        // handler.
        this.handler = new Handler(SdkCore.getContext().getMainLooper());
        merchantService = ServiceImpl.getInstance();
        geoService = MerchantLocationServiceImpl.getInstance();

        if(null == locationManager)
            locationManager = (LocationManager) SdkCore.getContext().getSystemService(Context.LOCATION_SERVICE);

        //Ask for location immediately
        requestLocationUpdates();

        //Now start a timer that will lapse in timeout interval since we dont want to wait
        //indefinitely for a location
        startLocationTimer();
        // False so that a fix answering the constructor's own request only records the location
        // and does not start a checkin.
        awaitingLocation = false;
        //We will wait for either, a location or a timeout, whichever occurs first.
    }

    public static MerchantManager getInstance()
    {
        return instance;
    }

    public LocationManager getLocationManager()
    {
        return locationManager;
    }

    /**
     * Asks each provider for a single fix; whichever answers first triggers onLocationChanged,
     * whose removeUpdates(this) drops the requests that are still pending.
     */
    private void requestLocationUpdates()
    {
        // PASSIVE and GPS are requested without checking isProviderEnabled; NETWORK is requested
        // only when enabled.
        locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        }
    }

    @Override
    public void registerMerchantListener(MerchantListener listener) {
        SdkLogger.logError(TAG, "Invoking the registerMerchantListener API");
        // A null listener is ignored, so calling this with null keeps the current listener; use
        // unregisterMerchantListener to clear it.
        if (listener == null)
            return;

        this.listener = listener;
    }

    @Override
    public void unregisterMerchantListener(MerchantListener listener) {
        SdkLogger.logError(TAG, "Invoking the unregisterMerchantListener API");
        // Compares by identity, so only the exact registered instance clears the field.
        if(this.listener != null && this.listener == listener)
            this.listener = null;
    }

    @Override
    public Merchant getActiveMerchant() {
        // Returns the field as is; the two branches differ only in the debug log.
        if(activeMerchant!= null){
            SdkLogger.logDebug(TAG, "Active merchant is present.");
            return activeMerchant;
        }else{
            SdkLogger.logDebug(TAG, "No active merchant. Returning null.");
            return null;
        }
    }

    /**
     * merchant must be non-null because getPayerId() is called on it; when a payer id exists it is
     * sent to the remote trace and the log is flushed at once.
     */
    public void setActiveMerchant(Merchant merchant, boolean caringAboutMerchantEducation) {
        SdkLogger.logDebug(TAG, "Setting the active merchant.");
        activeMerchant = merchant;

        String payerId = merchant.getPayerId();
        if (payerId != null) {
            SdkLogger.logRemoteTrace(payerId);
            SdkLogger.flush();
        }
    }

    /**
     * Reports connected only when an active network exists and is connected; with no active
     * network, getActiveNetworkInfo() gives null and the result is false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SdkCore.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Each call makes a new Timer, so callers check that locationTimer is null first to avoid
     * leaving an earlier timer armed.
     */
    private void startLocationTimer()
    {
        locationTimer = new Timer();
        locationTimer.schedule(new LocationTimeoutTask(), LOCATION_TIMEOUT_MS);
    }

    /**
     * Runs on the Timer's background thread, not the main thread.
     */
    private void onLocationTimeout()
    {
        locationFound = false;
        // Clearing the reference lets the next checkinMerchant arm a fresh timer.
        locationTimer = null;
        // Stops the single-update requests that are still outstanding so a late fix does not
        // arrive after the timeout was reported.
        locationManager.removeUpdates(this);
        // When no checkin is pending the handler is null, and ErrorNotifier then drops the error,
        // as happens when the constructor's timer fires.
        postError(new PPError<MerchantErrors>(MerchantErrors.LocationUnknown, "Merchant's location couldn't be found."), pendingCheckinHandler);
        pendingCheckinHandler = null;
    }

    /**
     * Error delivery is deferred to the main looper instead of calling eHandler on the current
     * thread.
     */
    private void postError(PPError<MerchantErrors> error, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> eHandler) {
        handler.post(new ErrorNotifier(error, eHandler));
    }

    /**
     * Checkin the merchant once its location is known
     * @param businessName A user facing name for the merchant
     * @param handler handler to get async results
     */
    @Override
    public void checkinMerchant(String businessName, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
    {
        // Rejects at once, without touching location, when the active merchant already holds a
        // checked-in location with a non-empty id.
        if(isMerchantCheckedIn())
        {
            SdkLogger.logDebug(TAG, "Merchant already checked in.");
            handler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantAlreadyCheckedIn,
                    "Cannot perform operation. Merchant already checked in."));
            return;
        }

        // A second call before a fix replaces the first handler and name, so only the latest
        // caller gets an answer.
        pendingCheckinHandler = handler;
        checkinName = businessName;
        //Request for location
        requestLocationUpdates();
        // A timer that has fired or been cancelled by a fix is started afresh.
        if (locationTimer == null)
            startLocationTimer();
        // Set last, after the request and timer, so the next onLocationChanged runs
        // lookupThenCheckin with the stored handler.
        awaitingLocation = true;
        SdkLogger.logError(TAG, "checking in the merchant. Looking up geo location.");
    }

    /**
     * Sends the coordinates and name to the check-in service; on success the returned location is
     * attached to the active merchant, so isMerchantCheckedIn becomes true.
     */
    private void checkinAtCoordinates(double latitude, double longitude, final String businessName, final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
    {
        checkinName = businessName;
        geoService.checkIn(latitude, longitude, businessName, new ResponseCallback<CheckedInMerchantLocation>(){
            @Override
            public void invoke(CheckedInMerchantLocation checkedInLocation) {
                // A successful call with a null body is handled as a failure.
                if(isSuccess() && checkedInLocation != null)
                {
                    // attach the checked in location to the merchant
                    ((MerchantImpl) getActiveMerchant()).setCheckedInMerchant(checkedInLocation);
                    handler.onSuccess(getActiveMerchant());
                }
                else
                {
                    // Only the first reported error is mapped and returned.
                    ErrorResponseException ex = getErrors().get(0);
                    handler.onError(toPPError(ex));
                }
            }
        });
    }


    /**
     * Merchant checkout, requires checkin
     * @param handler handler to get async results
     */
    @Override
    public void checkoutMerchant( DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
    {
        // The in-memory check avoids a server round trip; otherwise the server list is searched
        // for this merchant's location first.
        if(isMerchantCheckedIn()) {
            //activeMerchant should at this stage have its checked-in location.
            performCheckout(handler);
        }else
        {
            //not available in memory yet,check via API action:lookup
            SdkLogger.logDebug(TAG, "mCurrentMerchant doesnt seem to have the checked in merchant location obj. Lookup via here api");
            // Checkout mode: a match is followed by performCheckout, and no match gives
            // MerchantNotCheckedIn.
            getCheckedInMerchantLocationsList(new LocationLookupCallback(CheckoutMode.Checkout, handler));
        }
    }


    /**
     * Success requires the reply to be Boolean.TRUE; the checked-in location is then removed from
     * the merchant, so later calls see it as not checked in.
     */
    private void performCheckout(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
    {
        geoService.checkOut(new ResponseCallback<Boolean>(){
            @Override
            public void invoke(Boolean obj) {
                if(isSuccess() && obj == Boolean.TRUE)
                {
                    MerchantImpl merchant = (MerchantImpl) getActiveMerchant();
                    merchant.setCheckedInMerchant(null);
                    handler.onSuccess(merchant);
                    return;
                }
                else {
                    ErrorResponseException ex = getErrors().get(0);
                    handler.onError(toPPError(ex));
                    return;
                }
            }
        });
    }

    @Override
    public void getCheckedInClientsList(DefaultResponseHandler<List<CheckedInClient>,PPError<MerchantErrors>> handler)
    {
        if(isMerchantCheckedIn()) {
            fetchCheckedInClients(handler);
        }else
        {
            //not available in memory yet,check via API action:lookup
            SdkLogger.logDebug(TAG, "mCurrentMerchant doesnt seem to have the checked in merchant location obj. Lookup via here api");
            getCheckedInMerchantLocationsList(new LocationLookupCallback(handler, CheckoutMode.Lookup));
        }
    }

    /**
     * Fetches the clients checked in at the merchant's location; a null list on success is handled
     * as a failure.
     */
    private void fetchCheckedInClients(final DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> handler)
    {
        geoService.getCheckedInClients(new ResponseCallback<List<CheckedInClient>>() {
            @Override
            public void invoke(List<CheckedInClient> result) {
                if(isSuccess() && result != null)
                {
                    handler.onSuccess(result);
                    return;
                }
                else {
                    ErrorResponseException ex = getErrors().get(0);
                    handler.onError(toPPError(ex));
                    return;
                }
            }
        });
    }

    /**
     * Passes the server's list through unchanged; LocationLookupCallback is one of its callers and
     * does the matching.
     */
    @Override
    public void getCheckedInMerchantLocationsList(final DefaultResponseHandler<List<CheckedInMerchantLocation>,PPError<MerchantErrors>> handler)
    {
        geoService.getCheckedInLocations(new ResponseCallback<List<CheckedInMerchantLocation>>(){
                @Override
                public void invoke(List<CheckedInMerchantLocation> obj) {
                    if(isSuccess() && obj != null)
                    {
                        handler.onSuccess(obj);
                        return;
                    }
                    else{
                        ErrorResponseException ex = getErrors().get(0);
                        handler.onError(toPPError(ex));
                        return;
                    }
                }
            }
        );
    }

    /**
     * Always fails with NotYetImplemented, synchronously on the caller's thread; the logo
     * arguments are not used.
     */
    @Override
    public void setMerchantLogo(Bitmap logo, DefaultResponseHandler<Merchant,PPError<MerchantErrors>> handler)
    {
        //not yet implemented
        handler.onError(new PPError<MerchantErrors>(MerchantErrors.NotYetImplemented, "This API has not been implemented yet."));
    }

    @Override
    public void removeMerchantLogo(DefaultResponseHandler<Merchant,PPError<MerchantErrors>> handler)
    {
        //not yet implemented
        handler.onError(new PPError<MerchantErrors>(MerchantErrors.NotYetImplemented, "This API has not been implemented yet."));
    }

    @Override
    public void getMerchantLogo(DefaultResponseHandler<Bitmap,PPError<MerchantErrors>> handler)
    {
        //not yet implemented
        handler.onError(new PPError<MerchantErrors>(MerchantErrors.NotYetImplemented, "This API has not been implemented yet."));
    }

    //region LocationListener implementation

    @Override
    public void onLocationChanged(Location location) {
        SdkLogger.logDebug("MerchantManagerImpl", "onLocationChanged");
		// Dropping every request for this listener means only the first fix from any provider is
		// handled.
		locationManager.removeUpdates(this);
		locationFound = true;

        // Cancelling the armed timer stops a timeout from reporting LocationUnknown after a fix
        // has arrived.
        if(locationTimer != null)
        {
            locationTimer.cancel();
            locationTimer.purge();
            locationTimer = null;
        }

        //Do we have merchant checkin pending for this location ?
        if(awaitingLocation)
        {
            // The handler is taken and cleared so a later fix cannot start a second checkin for
            // the same request.
            if(pendingCheckinHandler != null)
            {
                lookupThenCheckin(location.getLatitude(), location.getLongitude(), checkinName, pendingCheckinHandler);
                pendingCheckinHandler = null;
            }
        }
        // Every fix is recorded with SdkCore, whether or not a checkin was waiting.
        SdkCore.setLocation(location.getLatitude(), location.getLongitude());
	}

    @Override
    public void onProviderDisabled(String provider) {
        // no-op
    }

    @Override
    public void onProviderEnabled(String provider) {
        // no-op
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // no-op
    }

    /**
     * Checkin mode: the server list is searched first, and a location already registered for this
     * merchant is reused instead of creating a new one.
     */
    private void lookupThenCheckin(double latitude, double longitude, String merchantName, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
    {
        getCheckedInMerchantLocationsList(new LocationLookupCallback(CheckoutMode.Checkin, latitude, longitude, merchantName, handler));
    }


    /**
     * True after a fix and false after a timeout; unchanged while neither has happened.
     */
    public boolean isLocationFound() {
        return locationFound;
    }


    //endregion


    public enum CheckoutMode
    {
        Checkin,
        Checkout,
        Lookup
    }

    /**
     * Sends MerchantInitializeRequest through the shared request executor; on success builds a
     * MerchantImpl, makes it the active merchant, and returns it to handler.
     */
    public void initializeMerchant(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
    {
        final MerchantInitializeRequest request = new MerchantInitializeRequest();
        ResponseListener<MerchantInitializeResponse> callback = new ResponseListener<MerchantInitializeResponse>() {
            // Supplies an empty response object for the executor to fill before deliver is called.
            @Override
            public MerchantInitializeResponse getResponse() {
                return new MerchantInitializeResponse();
            }

            @Override
            public void deliver(MerchantInitializeResponse response) {

                if(response.isSuccess())
                {
                    SdkLogger.logDebug("PPHSDK", " MerchantInitializeRequest success");

                    String payerID = response.getPayerId();
                    String businessName = response.getBusinessName();
                    String currencyCode = response.getCurrencyCode();
                    String phoneNumber = response.getFullPhone();
                    String countryCode =  response.getPayerCountry();
                    String email = response.getEmail();

                    // The reply names no address, so the default merchant's address is used.
                    Address address = createDefaultMerchant().getCurrentAddress();

                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // an ISO 4217 currency, and NullPointerException for null.
                    Currency currency = Currency.getInstance(currencyCode);
                    // create marchant object and set
                    MerchantImpl merchant = new MerchantImpl(businessName, null, address, email, currency, phoneNumber);
                    merchant.setPayerId(payerID);

                    // The reply's preferences map is stored on the merchant as its properties.
                    HashMap<String, String> properties = response.getPreferences();
                    merchant.setProperties(properties);

                    //amex? discover ?
                    MerchantPrivilegeImpl  merchantPrivilege = new MerchantPrivilegeImpl();
                    merchantPrivilege.setCanProcessAMEX(response.isAmexAvailable());
                    merchantPrivilege.setCanProcessDiscover(response.isDiscoverAvailable());

                    merchant.setMerchantPrivilege(merchantPrivilege);

                    //obtain country code based on the user's country.
                    CountryCode cc = new CountryCode(response.getPayerCountry());
                    merchant.setUserCountry(cc);

                    // Must come before handler.onSuccess so the handler already sees this merchant
                    // from getActiveMerchant().
                    setActiveMerchant(merchant, true);

                    //Deliver the result back to the caller
                    handler.onSuccess(merchant);

                }
                else{
                    SdkLogger.logDebug("PayPal", "MerchantInitializeRequest failed");
                    // Every failure maps to MerchantErrors.Unknown; no server detail is passed on.
                    handler.onError(new PPError<MerchantErrors>(MerchantErrors.Unknown));
                }
            }
        };

        // The result arrives later through callback.deliver; nothing is returned here.
        merchantService.execute(request, callback);
    }

    /**
     * Builds the caller-facing error from the mapped MerchantErrors value plus the server's error
     * code and message, and logs the code and details.
     */
    private PPError<MerchantErrors> toPPError(ErrorResponseException ex)
    {
        MerchantErrors merchantError = toMerchantErrorCode(ex);
        SdkLogger.logError(TAG,
                new StringBuilder("MerchantError: ").append(merchantError).append(" error code: ")
                        .append(ex.getErrorCode()).append(" , ").append("Details: ").append(ex.getErrorDetails()).toString());

        PPError<MerchantErrors> error = new PPError<MerchantErrors>(merchantError,ex.getErrorCode(), ex.getMessage());
        return error;
    }

    /**
     * Maps the error kind to a MerchantErrors value. A null kind gives InvalidOperation. An
     * unlisted kind gives Unknown and is logged with its error details.
     */
    private MerchantErrors toMerchantErrorCode(ErrorResponseException ex)
    {
        ErrorCodeMapper.ErrorKind errorKind = ex.getApiCallError();
        MerchantErrors merchantError = MerchantErrors.Unknown;

        if (errorKind == null) {
            // No error kind is associated with this error.
            merchantError = MerchantErrors.InvalidOperation;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.UnparsableServerError) {
            // A server error occurred, but we couldn't parse it into a proper location error.
            merchantError = MerchantErrors.ServerError;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.ConnectError ||
                errorKind == ErrorCodeMapper.ErrorKind.AirplaneModeError ||
                errorKind == ErrorCodeMapper.ErrorKind.NoNetworkAvailableError) {
            // All connectivity failures collapse to NetworkError; only socket timeouts get their
            // own value.
            merchantError = MerchantErrors.NetworkError;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.SocketTimeoutError) {
            merchantError = MerchantErrors.NetworkTimeout;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.RequestAlreadyInFlight) {
            merchantError = MerchantErrors.RequestAlreadyInFlight;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.NoTokenError ||
                errorKind == ErrorCodeMapper.ErrorKind.AuthenticationError ||
                errorKind == ErrorCodeMapper.ErrorKind.OAuthInvalidToken ||
                errorKind == ErrorCodeMapper.ErrorKind.OAuthMissingToken ||
                errorKind == ErrorCodeMapper.ErrorKind.OAuthScopeFailure) {
            // Missing, invalid or badly scoped tokens all report InvalidCredentials.
            merchantError = MerchantErrors.InvalidCredentials;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.InvalidField ||
                errorKind == ErrorCodeMapper.ErrorKind.InvalidFieldType ||
                errorKind == ErrorCodeMapper.ErrorKind.InvalidJson ||
                errorKind == ErrorCodeMapper.ErrorKind.MissingField ||
                errorKind == ErrorCodeMapper.ErrorKind.InvalidPhoneNumber ||
                errorKind == ErrorCodeMapper.ErrorKind.InvalidInfo) {
            // Request-content problems, such as bad fields, JSON or phone numbers, report
            // BadConfiguration.
            merchantError = MerchantErrors.BadConfiguration;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.UnsupportedRegion) {
            merchantError = MerchantErrors.UnsupportedRegion;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.InvalidLongitude ||
                errorKind == ErrorCodeMapper.ErrorKind.InvalidLatitude) {
            merchantError = MerchantErrors.InvalidLocation;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.LocationClosed ||
                errorKind == ErrorCodeMapper.ErrorKind.LocationDeleted ||
                errorKind == ErrorCodeMapper.ErrorKind.LocationNotFound ||
                errorKind == ErrorCodeMapper.ErrorKind.TabCircularTab ||
                errorKind == ErrorCodeMapper.ErrorKind.TabDisabled ||
                errorKind == ErrorCodeMapper.ErrorKind.TabNoFundingSource ||
                errorKind == ErrorCodeMapper.ErrorKind.TabNotFound) {
            // Closed, deleted or missing locations and all listed tab states report
            // LocationNotFound.
            merchantError = MerchantErrors.LocationNotFound;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.LocationNotOwned) {
            merchantError = MerchantErrors.LocationNotOwned;
        }
        else if (errorKind == ErrorCodeMapper.ErrorKind.LocationAlreadyExists) {
            // The server already holding a location for this merchant surfaces as
            // MerchantAlreadyCheckedIn.
            merchantError = MerchantErrors.MerchantAlreadyCheckedIn;
        }
        else {
            SdkLogger.logError(TAG, "convertToLocationError : An unknown error! Error code: " + ex.getErrorCode() + " , Details: " + ex.getErrorDetails());
            merchantError = MerchantErrors.Unknown;
        }

        return  merchantError;
    }

    private boolean isMerchantCheckedIn()
    {
        // All three checks must pass; for example, a checked-in location whose id is empty counts
        // as not checked in and sends checkout to the server lookup.
        if(activeMerchant!= null && activeMerchant.getCheckedInMerchant() != null && StringUtils.isNotEmpty(activeMerchant.getCheckedInMerchant().getLocationId()))
        {
            SdkLogger.logDebug(TAG, "mCurrentMerchant:CheckedInMerchant Location obj is present.");
            return true;
        }
        else{
            SdkLogger.logDebug(TAG, "mCurrentMerchant:CheckedInMerchant Location obj is absent.");
            return false;
        }
    }

    /**
     * Rebuilds the stored checked-in location, or returns null when no non-empty location id is
     * stored.
     */
    private CheckedInMerchantLocation loadCheckedInLocation()
    {

        MerchantLocationImpl obj = null;
        prefs = SdkCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String locId = prefs.getString(KEY_LOCATION_ID, null);
        if(StringUtils.isNotEmpty(locId)) {

            obj = new MerchantLocationImpl();
            obj.setLocationId(locId);
            obj.setStatus(prefs.getString(KEY_STATUS, null));
            String createdDate = prefs.getString(KEY_CREATE_DATE, null);
            obj.setCreateDate(createdDate);
            obj.setUpdateDate(prefs.getString(KEY_UPDATE_DATE, null));
            String lat = prefs.getString(KEY_LATITUDE, null);
            // Latitude and longitude are stored as text, so they are parsed back with
            // Double.valueOf.
            obj.setLatitude(Double.valueOf(lat).doubleValue());
            String longitude = prefs.getString(KEY_LONGITUDE, null);
            obj.setLongitude(Double.valueOf(longitude).doubleValue());
        }
        return obj;
    }

    /**
     * Writes the six fields under the keys that loadCheckedInLocation reads; for example, a
     * latitude of 37.5 is stored as the string "37.5".
     */
    private void saveCheckedInLocation(CheckedInMerchantLocation location)
    {
        prefs = SdkCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LOCATION_ID, location.getLocationId());
        editor.putString(KEY_STATUS, location.getStatus());
        editor.putString(KEY_CREATE_DATE, location.getCreateDate());
        editor.putString(KEY_UPDATE_DATE, location.getUpdateDate());
        editor.putString(KEY_LATITUDE, String.valueOf(location.getLatitude()));
        editor.putString(KEY_LONGITUDE, String.valueOf(location.getLongitude()));
        // commit writes synchronously and blocks this thread until the file is written.
        editor.commit();
    }

    /**
     * Removes the same six keys in one commit, after which loadCheckedInLocation returns null.
     */
    private void clearCheckedInLocation()
    {
        prefs = SdkCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_LOCATION_ID);
        editor.remove(KEY_STATUS);
        editor.remove(KEY_CREATE_DATE);
        editor.remove(KEY_UPDATE_DATE);
        editor.remove(KEY_LATITUDE);
        editor.remove(KEY_LONGITUDE);
        editor.commit();
    }

    /*
    * Returns the Current GMT timestamp
    * */
    private  String getGmtTimestamp() {

        // get GMT timezone
        TimeZone tz = TimeZone.getTimeZone("GMT");

        // create date format
        String dateFormat = "EEE, dd MMM yyyy HH:mm:ss z";
        // The pattern gives weekday, day, month name, four-digit year, 24-hour time and zone;
        // names come from the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        // set it to GMT
        sdf.setTimeZone(tz);

        // create milisecond and format date
        long millis = System.currentTimeMillis();
        String gmtDate = sdf.format(new Date(millis));

        return gmtDate;
    }



    /**
     * Receives the server's list of checked-in locations and finishes a checkin, checkout or
     * client lookup according to mode.
     */
    private class LocationLookupCallback implements DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>>
    {

        private double checkinLatitude;
        private double checkinLongitude;
        private String checkinName;
        private DefaultResponseHandler<Merchant, PPError<MerchantErrors>> checkinHandler;
        private DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> clientsHandler;

        private CheckoutMode mode;

        /**
         * Checkin mode: keeps the fix's coordinates and name so a checkin can be sent when no
         * existing location matches.
         */
        public LocationLookupCallback(CheckoutMode checkoutMode,double latitude,double longitude,  String merchantName,DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
        {
            mode = checkoutMode;
            checkinLatitude = latitude;
            checkinLongitude = longitude;
            checkinName = merchantName;
            checkinHandler = handler;

        }

        /**
         * Checkout mode: only the merchant handler is needed.
         */
        public LocationLookupCallback(CheckoutMode checkoutMode, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler)
        {
            mode = checkoutMode;
            checkinHandler = handler;

        }

        /**
         * Lookup mode: the mode comes second because both two-argument constructors would
         * otherwise have the same parameter types after generic erasure.
         */
        public LocationLookupCallback(DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> handler, CheckoutMode checkoutMode)
        {
            mode = checkoutMode;
            clientsHandler = handler;
        }

        @Override
        public void onSuccess(List<CheckedInMerchantLocation> output) {

            //Got the list of checked in locations, now find a match in that list.
            boolean found = false;
            // A location belongs to the active merchant when its getInternalName() equals the
            // merchant's internal name, ignoring case. The first match becomes the checked-in
            // location. An empty list means not found. activeMerchant must be non-null here.
            for (CheckedInMerchantLocation loc : output) {
                //check if this location belongs to the active merchant.
                String internalName = ((MerchantLocationImpl)loc).getInternalName();
                if (internalName.equalsIgnoreCase(activeMerchant.getInternalName()))
                {
                    found = true;
                    ((MerchantImpl) activeMerchant).setCheckedInMerchant(loc);
                    break;
                }
            }
            handleLookupResult(found);
        }

        @Override
        public void onError(PPError<MerchantErrors> error) {
            // Lookup mode is the only one that sets clientsHandler, so each lookup failure goes to
            // the handler of the operation that started it.
            if (clientsHandler != null) {
                clientsHandler.onError(error);
            } else {
                checkinHandler.onError(error);
            }
        }

        /**
         * Each mode has a matched and an unmatched branch; every branch ends in exactly one
         * further call or handler result.
         */
        private void handleLookupResult(boolean found)
        {
            switch (mode)
            {
                case Checkin:
                {
                    // A matching server location means the merchant is already checked in there,
                    // so no new checkin is sent.
                    if(found)
                    {
                        checkinHandler.onSuccess(activeMerchant);
                    }else{
                        checkinAtCoordinates(checkinLatitude, checkinLongitude, checkinName, checkinHandler);
                    }
                }
                break;

                case Checkout:
                {
                    if(found) {
                        // The match was just attached to activeMerchant by onSuccess, so the
                        // checkout acts on that location.
                        performCheckout(checkinHandler);
                    }
                    else{

                        checkinHandler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantNotCheckedIn,
                                        "Cannot perform operation. Merchant not checked in."));
                    }
                }
                break;

                case Lookup:
                {
                    if(found) {
                        fetchCheckedInClients(clientsHandler);
                    }
                    else{

                        // The client list needs a checked-in location, so no match ends the
                        // request with MerchantNotCheckedIn.
                        clientsHandler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantNotCheckedIn,
                                "Cannot perform operation. Merchant not checked in."));
                    }
                }
                break;
            }


        }
    }

    /**
     * Carries one error and its handler to the main thread through postError.
     */
    private class ErrorNotifier implements Runnable{

        PPError<MerchantErrors> error;
        DefaultResponseHandler<Merchant, PPError<MerchantErrors>> errorHandler;

        public ErrorNotifier(PPError<MerchantErrors> err, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> eHandler)
        {
            error = err;
            errorHandler = eHandler;
        }

        @Override
        public void run() {
            // A null handler means nobody was waiting, so the error is dropped.
            if(errorHandler != null)
                errorHandler.onError(error);
        }
    }

    /**
     * Scheduled once by startLocationTimer; runs after LOCATION_TIMEOUT_MS unless
     * onLocationChanged cancels the timer first.
     */
    private class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            onLocationTimeout();

        }
    }

    /**
     * Builds a merchant from fixed values with a US address, USD and no email; initializeMerchant
     * takes its address from here.
     */
    public Merchant createDefaultMerchant() {
        String businessName =  "PayPalHere POS";

        //static default address info
        String countryCode = "US";

        String line1 = "1 Example Street";
        String city = "Exampleville";
        String state = "CA";
        String defaultCurrencyCode = "USD";
        String postalCode = "94111";

        String phone = "0000000000";
        // Return the default merchant
        Address.Builder b = new AddressImpl.AddressBuilder();
        b.setLine1(line1).setCity(city).setState(state).setPostalCode(postalCode).setCountryCode(countryCode);
        Address address =  b.build();
        Currency currency = Currency.getInstance(defaultCurrencyCode);
        MerchantImpl merchant = new MerchantImpl(businessName, null,
                address, null, currency, phone);
        return merchant;
    }



    /*
    * Creates the default merchant and applies the given payment limits to it.
    */
    public Merchant createMerchant(MerchantStatus status)
    {
        // Start with a static default merchant
        MerchantImpl merchant = (MerchantImpl) createDefaultMerchant();

        // The default merchant's fixed fields are kept; only the payment settings from status are
        // applied.
        merchant.applyPaymentSettings(status);
        return merchant;
    }
}

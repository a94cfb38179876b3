/*
 * Runs merchant location, check-in, logo, client-list, status, user-info and merchant-search
 * operations as asynchronous network requests, and reports each outcome to the caller through a
 * ResponseCallback. The class is one shared instance. Each public operation first reloads the
 * credentials from SdkCore and branches on their auth method. It then either builds a request and
 * hands it to the shared RequestExecutor, or reports an unsupported-operation error synchronously,
 * or throws. Every request is paired with an anonymous ResponseListener: getResponse supplies the
 * response object, and deliver turns the result into calls on the callback in a fixed order
 * (addError, then setSuccess, then invoke). The only state kept across calls is the executor, the
 * last-read credentials and a flag that allows only one check-in in flight at a time.
 */
package com.paypal.merchant.sdk.internal.network;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.a.request.CheckInResponse;
import com.paypal.merchant.sdk.internal.a.request.CustomerCheckinRequest;
import com.paypal.merchant.sdk.internal.a.request.CustomerCheckinResponse;
import com.paypal.merchant.sdk.internal.a.request.MerchantCheckinRequest;
import com.paypal.merchant.sdk.internal.a.request.CustomerSearchMerchantsRequest;
import com.paypal.merchant.sdk.internal.a.request.SearchMerchantsResponse;
import com.paypal.merchant.sdk.internal.api.request.CheckedInClientsResponse;
import com.paypal.merchant.sdk.internal.api.request.CheckedInMerchantLocationResponse;
import com.paypal.merchant.sdk.internal.api.request.CheckedInMerchantsResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.CreateLocationRequest;
import com.paypal.merchant.sdk.internal.api.request.DeleteLogoRequest;
import com.paypal.merchant.sdk.internal.api.request.EmptyResponse;
import com.paypal.merchant.sdk.internal.api.request.LocationDeleteRequest;
import com.paypal.merchant.sdk.internal.api.request.LocationLogoRequest;
import com.paypal.merchant.sdk.internal.api.request.LocationLogoResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.LocationTabsRequest;
import com.paypal.merchant.sdk.internal.api.request.LocationsListRequest;
import com.paypal.merchant.sdk.internal.api.request.LogoResponse;
import com.paypal.merchant.sdk.internal.api.request.LogoUploadRequest;
import com.paypal.merchant.sdk.internal.api.request.MerchantLogoResponseHandler;
import com.paypal.merchant.sdk.internal.api.request.MerchantStatusResponse;
import com.paypal.merchant.sdk.internal.api.request.StatusRequest;
import com.paypal.merchant.sdk.internal.api.request.UserInfoRequest;
import com.paypal.merchant.sdk.internal.api.request.UserInfoResponse;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.model.AuthRequest;
import com.paypal.merchant.sdk.internal.model.MerchantSearchResult;
import com.paypal.merchant.sdk.internal.model.MerchantStatus;

import java.util.List;

/**
 * Provides an implementation of the {@link com.paypal.merchant.sdk.internal.network.CheckInService}
 * interface.
 * <p>
 * The class is internal. Developers should not use this class/interface.
 * </p>
 */
public class MerchantLocationServiceImpl implements CheckInService {
  /**
   * Created eagerly when the class loads, so the private constructor runs once and every caller of
   * getInstance shares this object, its executor and its check-in flag.
   */
  private static CheckInService instance = new MerchantLocationServiceImpl();

  /**
   * Taken once from VolleyServiceImpl.getInstance() in the constructor. Every operation sends its
   * work through execute(request, listener), and the listener both supplies the response object to
   * use and receives the delivered result.
   */
  private RequestExecutor executor;

  // Set while a check-in request is in flight.
  private boolean checkInPending = false;
  /**
   * Overwritten with SdkCore.getCredentials() at the start of every public operation. Branching
   * therefore follows the credentials current at call time, not those present when the singleton
   * was built.
   */
  private Credentials credentials;

  /**
   * Private so that the static instance is the only object. The credentials read here are replaced
   * by each operation before they are used.
   */
  private MerchantLocationServiceImpl() {
    credentials = SdkCore.getCredentials();
    executor = VolleyServiceImpl.getInstance();
  }

  /**
   * Returns the same shared object on every call, typed as the CheckInService interface.
   */
  public static CheckInService getInstance() {
    return instance;
  }

  /**
   * Only the OAUTH auth method sends a request. GMADAPTER gets code "01045" through the callback
   * before this method returns, and no request is sent. Any other auth method value throws
   * ErrorResponseException with code "01046", and the callback is never invoked in that case.
   * Callers must handle both a callback and a thrown exception.
   */
  @Override
  public void fetchMerchantStatus(
      final ResponseCallback<MerchantStatus> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      StatusRequest statusRequest = new StatusRequest();
      // A fresh response object is created for each call and returned by the listener's
      // getResponse. Concurrent calls therefore never share a response instance.
      MerchantStatusResponse response = new MerchantStatusResponse();
      ResponseListener<MerchantStatusResponse> listener =
          new ResponseListener<MerchantStatusResponse>() {
            @Override
            public void deliver(MerchantStatusResponse mapRes) {
              // The outcome has three cases. On success the callback gets setSuccess(true) and
              // then the status. A failure that carries errors adds each one, classified by
              // ErrorCodeMapper, and then invokes with null. A failure with no errors gets a
              // made-up "-1" UnknownError, so a failed callback always holds at least one error.
              if (mapRes.isSuccess()) {
                callback.setSuccess(true);
                callback.invoke(mapRes.getStatus());

              } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                // Every server error is passed through ErrorCodeMapper.classifyError and added in
                // the order returned. Nothing is removed, so duplicate errors reach the callback
                // as duplicates.
                for (ErrorResponseException error : mapRes.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                // The "-1" code marks the case where the response reports failure but lists no
                // errors. Without it the callback would see success false with an empty error
                // list.
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public MerchantStatusResponse getResponse() {
              return response;
            }
          };

      // The outcome reaches the caller only through listener.deliver. This method itself returns
      // nothing about the result.
      executor.execute(statusRequest, listener);
    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      // Runs on the caller's thread before fetchMerchantStatus returns, so the callback can fire
      // before the caller's next statement.
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      // Thrown rather than reported, so the callback receives neither errors nor an invoke for
      // this auth method.
      throw new ErrorResponseException(
          "01046",
          "You are attempting to use a method with no authentication method specified.",
          null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Allows one check-in at a time. While a check-in is in flight, another call gets code "01047"
   * (RequestAlreadyInFlight) through the callback and returns without changing the flag. For
   * example, call A sets the flag, call B made before A's response arrives is refused, and call C
   * made after A's deliver runs goes ahead. The flag is set before the auth branch, so every exit
   * path must clear it again.
   */
  @Override
  public void checkIn(double latitude, double longitude, String bzId,
      final ResponseCallback<CheckedInMerchantLocation> callback) {
    // The refused call returns here, so it neither reloads credentials nor clears the flag still
    // held by the check-in in progress.
    if (checkInPending) {
      callback.addError(new ErrorResponseException(
          "01047",
          "Please Wait for the first checkInMerchant request to end.",
          null, ErrorCodeMapper.ErrorKind.RequestAlreadyInFlight));
      callback.setSuccess(false);
      callback.invoke(null);
      return;
    }
    // Set before any request is built. Each listener's deliver and the throwing branch clear it;
    // if none of these runs, later check-ins stay refused.
    checkInPending = true;
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {

      // The OAUTH path needs an active merchant from MerchantManagerImpl. That merchant goes into
      // CreateLocationRequest with the coordinates and bzId.
      Merchant am = MerchantManagerImpl.getInstance().getActiveMerchant();
      CreateLocationRequest locReq = new CreateLocationRequest(am, latitude,
          longitude, bzId);
      CheckedInMerchantLocationResponse response = new CheckedInMerchantLocationResponse();
      ResponseListener<CheckedInMerchantLocationResponse> listener =
          new ResponseListener<CheckedInMerchantLocationResponse>() {
            @Override
            public void deliver(CheckedInMerchantLocationResponse mapRes) {
              // Cleared first, before any callback method runs. A callback that starts a new
              // check-in from inside invoke is therefore accepted, not refused with "01047".
              checkInPending = false;
              if (mapRes.isSuccess()) {
                callback.setSuccess(true);
                // On the OAUTH path a successful check-in gives the callback the location taken
                // from the response.
                callback.invoke(mapRes.getLocation());

              } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                for (ErrorResponseException error : mapRes.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public CheckedInMerchantLocationResponse getResponse() {
              return response;
            }
          };

      executor.execute(locReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      // The GMADAPTER path uses MerchantCheckinRequest, built only from the coordinates and bzId.
      // It does not read the active merchant.
      MerchantCheckinRequest checkInReq = new MerchantCheckinRequest(latitude,
          longitude, bzId);
      CheckInResponse response = new CheckInResponse();
      ResponseListener<CheckInResponse> listener =
          new ResponseListener<CheckInResponse>() {

            @Override
            public void deliver(CheckInResponse response) {
              // Cleared before the outcome is reported, for the same reason as in the OAUTH
              // listener.
              checkInPending = false;
              if (response.isSuccess()) {
                callback.setSuccess(true);
                // Success on this path invokes with null. Callers must read the success flag
                // rather than test the delivered value to tell success from failure.
                callback.invoke(null);
              } else if (!response.isSuccess() && response.hasErrors()) {
                for (ErrorResponseException error : response.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public CheckInResponse getResponse() {
              return response;
            }
          };
      executor.execute(checkInReq, listener);

    } else {
      // Cleared before throwing because no request was sent and no deliver will arrive to clear
      // it. Without this, every later checkIn would be refused with "01047".
      checkInPending = false;
      throw new ErrorResponseException(
          "01046",
          "You are attempting to use a method with no authentication method specified.",
          null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * The OAUTH path deletes the location whose id comes from the active merchant's checked-in
   * merchant. Success invokes with true. A failure invokes with null, not false, so a Boolean
   * callback must allow for null. GMADAPTER is reported through the callback, and other auth
   * methods throw.
   */
  @Override
  public void checkOut(final ResponseCallback<Boolean> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant am = MerchantManagerImpl.getInstance().getActiveMerchant();

      // Reads the location id at call time. This assumes the active merchant has a checked-in
      // merchant; the code does no null check here.
      LocationDeleteRequest deleteReq = new LocationDeleteRequest(
          am.getCheckedInMerchant().getLocationId());
      EmptyResponse response = new EmptyResponse();
      ResponseListener<EmptyResponse> listener =
          new ResponseListener<EmptyResponse>() {

            @Override
            public void deliver(EmptyResponse mapRes) {
              if (mapRes.isSuccess()) {
                callback.setSuccess(true);
                callback.invoke(true);

              } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                for (ErrorResponseException error : mapRes.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public EmptyResponse getResponse() {
              return response;
            }
          };

      executor.execute(deleteReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
          "01046",
          "You are attempting to use a method with no authentication method specified.",
          null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Needs no location id. The OAUTH path sends LocationsListRequest and gives the callback the
   * list returned by the handler's getLocations. The other auth methods are treated as in
   * fetchMerchantStatus.
   */
  @Override
  public void getCheckedInLocations(
      final ResponseCallback<List<CheckedInMerchantLocation>> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      LocationsListRequest locationsReq = new LocationsListRequest();
      CheckedInMerchantsResponseHandler response = new CheckedInMerchantsResponseHandler();
      ResponseListener<CheckedInMerchantsResponseHandler> listener =
          new ResponseListener<CheckedInMerchantsResponseHandler>() {

            @Override
            public void deliver(CheckedInMerchantsResponseHandler mapRes) {
              if (mapRes.isSuccess()) {
                callback.setSuccess(true);
                callback.invoke(mapRes.getLocations());

              } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                for (ErrorResponseException error : mapRes.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public CheckedInMerchantsResponseHandler getResponse() {
              return response;
            }
          };

      executor.execute(locationsReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
          "01046",
          "You are attempting to use a method with no authentication method specified.",
          null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Sends the bitmap together with the checked-in location id of the active merchant. On success
   * the callback gets the logo parsed by LogoResponse. Only OAUTH sends a request; GMADAPTER is
   * refused through the callback and any other method throws.
   */
  @Override
  public void uploadLogo(Bitmap logo, final ResponseCallback<MerchantLogo> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant am = MerchantManagerImpl.getInstance().getActiveMerchant();
      LogoUploadRequest uploadReq = new LogoUploadRequest(am.getCheckedInMerchant().getLocationId(), logo);
      LogoResponse response = new LogoResponse();
      ResponseListener<LogoResponse> listener =
              new ResponseListener<LogoResponse>() {

                @Override
                public void deliver(LogoResponse mapRes) {
                  if (mapRes.isSuccess()) {
                    callback.setSuccess(true);
                    callback.invoke(mapRes.getLogo());

                  } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                    for (ErrorResponseException error : mapRes.getErrors()) {
                      callback.addError(ErrorCodeMapper.classifyError(error));
                    }
                    callback.setSuccess(false);
                    callback.invoke(null);

                  } else {
                    callback.addError(new ErrorResponseException(
                            "-1",
                            "The response indicates a failure but provided no message.",
                            null, ErrorCodeMapper.ErrorKind.UnknownError));
                    callback.setSuccess(false);
                    callback.invoke(null);
                  }
                }

                @Override
                public LogoResponse getResponse() {
                  return response;
                }
              };

      executor.execute(uploadReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
              "Your authentication method does not support this operation.",
              null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
              "01046",
              "You are attempting to use a method with no authentication method specified.",
              null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Fetches the logo for the active merchant's checked-in location through LocationLogoRequest.
   * MerchantLogoResponseHandler supplies the MerchantLogo on success.
   */
  @Override
  public void getLogo(final ResponseCallback<MerchantLogo> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant am = MerchantManagerImpl.getInstance().getActiveMerchant();
      LocationLogoRequest getReq = new LocationLogoRequest(am.getCheckedInMerchant().getLocationId());
      MerchantLogoResponseHandler response = new MerchantLogoResponseHandler();
      ResponseListener<MerchantLogoResponseHandler> listener =
              new ResponseListener<MerchantLogoResponseHandler>() {

                @Override
                public void deliver(MerchantLogoResponseHandler mapRes) {
                  if (mapRes.isSuccess()) {
                    callback.setSuccess(true);
                    callback.invoke(mapRes.getLogo());

                  } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                    for (ErrorResponseException error : mapRes.getErrors()) {
                      callback.addError(ErrorCodeMapper.classifyError(error));
                    }
                    callback.setSuccess(false);
                    callback.invoke(null);

                  } else {
                    callback.addError(new ErrorResponseException(
                            "-1",
                            "The response indicates a failure but provided no message.",
                            null, ErrorCodeMapper.ErrorKind.UnknownError));
                    callback.setSuccess(false);
                    callback.invoke(null);
                  }
                }

                @Override
                public MerchantLogoResponseHandler getResponse() {
                  return response;
                }
              };

      executor.execute(getReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
              "Your authentication method does not support this operation.",
              null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
              "01046",
              "You are attempting to use a method with no authentication method specified.",
              null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Deletes the logo of the active merchant's checked-in location. On success the callback still
   * receives a MerchantLogo, taken from LocationLogoResponseHandler.getLogo, not a boolean.
   */
  @Override
  public void deleteLogo(final ResponseCallback<MerchantLogo> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant am = MerchantManagerImpl.getInstance().getActiveMerchant();
      DeleteLogoRequest deleteReq = new DeleteLogoRequest(am.getCheckedInMerchant().getLocationId());
      LocationLogoResponseHandler response = new LocationLogoResponseHandler();
      ResponseListener<LocationLogoResponseHandler> listener =
              new ResponseListener<LocationLogoResponseHandler>() {

                @Override
                public void deliver(LocationLogoResponseHandler mapRes) {
                  if (mapRes.isSuccess()) {
                    callback.setSuccess(true);
                    callback.invoke(mapRes.getLogo());

                  } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                    for (ErrorResponseException error : mapRes.getErrors()) {
                      callback.addError(ErrorCodeMapper.classifyError(error));
                    }
                    callback.setSuccess(false);
                    callback.invoke(null);

                  } else {
                    callback.addError(new ErrorResponseException(
                            "-1",
                            "The response indicates a failure but provided no message.",
                            null, ErrorCodeMapper.ErrorKind.UnknownError));
                    callback.setSuccess(false);
                    callback.invoke(null);
                  }
                }

                @Override
                public LocationLogoResponseHandler getResponse() {
                  return response;
                }
              };

      executor.execute(deleteReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
              "Your authentication method does not support this operation.",
              null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
              "01046",
              "You are attempting to use a method with no authentication method specified.",
              null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }


  /**
   * Lists the clients checked in at the active merchant's checked-in location. Error handling and
   * auth rules match the other OAUTH-only operations.
   */
  @Override
  public void getCheckedInClients(
      final ResponseCallback<List<CheckedInClient>> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      // The location id is read in one chain before the request is built. The whole chain must
      // resolve, or the call fails before any request is sent.
      String locationId = MerchantManagerImpl.getInstance()
          .getActiveMerchant().getCheckedInMerchant().getLocationId();
      LocationTabsRequest listCheckReq = new LocationTabsRequest(locationId);
      CheckedInClientsResponse response = new CheckedInClientsResponse();
      ResponseListener<CheckedInClientsResponse> listener =
          new ResponseListener<CheckedInClientsResponse>() {

            @Override
            public void deliver(CheckedInClientsResponse mapRes) {
              if (mapRes.isSuccess()) {
                callback.setSuccess(true);
                callback.invoke(mapRes.getClients());

              } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                for (ErrorResponseException error : mapRes.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public CheckedInClientsResponse getResponse() {
              return response;
            }
          };

      executor.execute(listCheckReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
          "01046",
          "You are attempting to use a method with no authentication method specified.",
          null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Fetches user information over OAUTH. The callback is typed AuthRequest because that is what
   * UserInfoResponse.getUserInfo returns.
   */
  @Override
  public void fetchUserInfo(final ResponseCallback<AuthRequest> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      UserInfoRequest userInfoReq = new UserInfoRequest();
      UserInfoResponse response = new UserInfoResponse();
      ResponseListener<UserInfoResponse> listener =
          new ResponseListener<UserInfoResponse>() {

            @Override
            public void deliver(UserInfoResponse mapRes) {
              if (mapRes.isSuccess()) {
                callback.setSuccess(true);
                callback.invoke(mapRes.getUserInfo());

              } else if (!mapRes.isSuccess() && mapRes.hasErrors()) {
                for (ErrorResponseException error : mapRes.getErrors()) {
                  callback.addError(ErrorCodeMapper.classifyError(error));
                }
                callback.setSuccess(false);
                callback.invoke(null);

              } else {
                callback.addError(new ErrorResponseException(
                    "-1",
                    "The response indicates a failure but provided no message.",
                    null, ErrorCodeMapper.ErrorKind.UnknownError));
                callback.setSuccess(false);
                callback.invoke(null);
              }
            }

            @Override
            public UserInfoResponse getResponse() {
              return response;
            }
          };

      executor.execute(userInfoReq, listener);

    } else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    } else {
      throw new ErrorResponseException(
          "01046",
          "You are attempting to use a method with no authentication method specified.",
          null, ErrorCodeMapper.ErrorKind.NoTokenError);
    }
  }

  /**
   * Does nothing. The executor and the check-in flag are left as they are, so a check-in still in
   * flight keeps blocking new ones until its response is delivered.
   */
  @Override
  public void disconnect() {

  }

  /**
   * Does nothing. The credentials are reloaded by every operation anyway, and the check-in flag is
   * not reset here.
   */
  @Override
  public void resetSession() {

  }

  /**
   * The auth-method rule here is the reverse of most methods: only GMADAPTER sends a request.
   * OAUTH and every other auth method get code "01045" through the callback, and this method never
   * throws.
   */
  @Override
  public void findNearbyLocations(double lat, double lng,
      final ResponseCallback<MerchantSearchResult> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      // Searches by coordinates alone. On success the callback gets the MerchantSearchResult built
      // by SearchMerchantsResponse.
      CustomerSearchMerchantsRequest nearbyLocations = new CustomerSearchMerchantsRequest(lat, lng);
      SearchMerchantsResponse response = new SearchMerchantsResponse();
      ResponseListener<SearchMerchantsResponse> listener = 
          new ResponseListener<SearchMerchantsResponse>() {
        @Override
        public void deliver(SearchMerchantsResponse merchantSearchResponse) {
          if(merchantSearchResponse.isSuccess()) {
            // Only the success branch checks the callback for null before using it.
            if (null != callback) {
              callback.setSuccess(true);
              callback.invoke(merchantSearchResponse.getSearchResult());
            }
          } else if(!merchantSearchResponse.isSuccess() && merchantSearchResponse.hasErrors()) {
            for (ErrorResponseException error : merchantSearchResponse.getErrors()) {
              callback.addError(ErrorCodeMapper.classifyError(error));
            }
            callback.setSuccess(false);
            callback.invoke(null);
          } else {
            callback.addError(new ErrorResponseException(
                "-1",
                "The response indicates a failure but provided no message.",
                null, ErrorCodeMapper.ErrorKind.UnknownError));
            callback.setSuccess(false);
            callback.invoke(null);
          }
        }

        @Override
        public SearchMerchantsResponse getResponse() {
          return response;
        }
      };
      
      executor.execute(nearbyLocations, listener);
    } else {
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    }
  }

  /**
   * Sends the coordinates and the search string as a CustomerCheckinRequest. Only GMADAPTER sends
   * a request; every other auth method gets "01045" through the callback. Failure handling matches
   * the other listeners.
   */
  @Override
  public void searchLocations(double lat, double lng, String searchStr,
      final ResponseCallback<MerchantSearchResult> callback) {
    credentials = SdkCore.getCredentials();
    if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      CustomerCheckinRequest request = new CustomerCheckinRequest(lat, lng, searchStr);
      CustomerCheckinResponse response = new CustomerCheckinResponse();
      ResponseListener<CustomerCheckinResponse> listener =
          new ResponseListener<CustomerCheckinResponse>() {
        @Override
        public void deliver(CustomerCheckinResponse res) {
          if(res.isSuccess()) {
            if (null != callback) {
              callback.setSuccess(true);
              // The success result is a new MerchantSearchResult built from a literal string.
              // Nothing from the response object res is passed to the callback.
              callback.invoke(new MerchantSearchResult("Success!!"));
            }
          } else if(!res.isSuccess() && res.hasErrors()) {
            for (ErrorResponseException error : res.getErrors()) {
              callback.addError(ErrorCodeMapper.classifyError(error));
            }
            callback.setSuccess(false);
            callback.invoke(null);
          } else {
            callback.addError(new ErrorResponseException(
                "-1",
                "The response indicates a failure but provided no message.",
                null, ErrorCodeMapper.ErrorKind.UnknownError));
            callback.setSuccess(false);
            callback.invoke(null);
          }
          
        }

        @Override
        public CustomerCheckinResponse getResponse() {
          return response;
        }
      };
      executor.execute(request, listener);
    } else {
      callback.addError(new ErrorResponseException("01045",
          "Your authentication method does not support this operation.",
          null, ErrorCodeMapper.ErrorKind.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.invoke(null);
    }
  }
}

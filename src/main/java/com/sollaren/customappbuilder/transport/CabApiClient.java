/*
 * Implements the app's client for the server's REST API on top of a Volley request queue, storing
 * most downloaded data through IDataAccess and reporting each outcome to a RequestListener. Most
 * authenticated calls build auth, device-id and user-agent headers, wrap the call in a
 * GsonRequest, BinaryRequest or string request, and hand it to submitRequest, which first renews
 * an access token that has expired or is within 60 seconds of expiry. Errors from those calls
 * usually pass through errorHelper, which renews a denied token and queues the failed request
 * again. Batches go through doParallelDownload, which waits for every response on a worker thread.
 * loginAndSetup and getModuleAndData chain the other calls as state machines, driven by their own
 * listeners' success callbacks and keeping their current stage in instance fields.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ActiveTransfersRequest;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.AuthenticationRequest;
import com.sollaren.customappbuilder.models.AuthenticationResponse;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.BooleanResult;
import com.sollaren.customappbuilder.models.CrewMemberAddRequest;
import com.sollaren.customappbuilder.models.CrewMemberSearchResult;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListData;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.models.EulaVersion;
import com.sollaren.customappbuilder.models.ExcludeFormDefinition;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.ItemSubmitResponse;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.ModifyCrewMembersRequest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.PasswordChangeRequest;
import com.sollaren.customappbuilder.models.PasswordPolicy;
import com.sollaren.customappbuilder.models.PasswordStatus;
import com.sollaren.customappbuilder.models.PaymentsSetupResponse;
import com.sollaren.customappbuilder.models.PaymentsStripeIntentRequest;
import com.sollaren.customappbuilder.models.PaymentsStripeIntentResponse;
import com.sollaren.customappbuilder.models.PaymentsStripeIntentUpdate;
import com.sollaren.customappbuilder.models.PaymentsStripeTokenResponse;
import com.sollaren.customappbuilder.models.Position;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.ResetPasswordResult;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SignoutRequest;
import com.sollaren.customappbuilder.models.StatusCheckResponse;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TransferBinariesUrlRequest;
import com.sollaren.customappbuilder.models.TransferBinariesUrlRequestItem;
import com.sollaren.customappbuilder.models.TransferBinariesUrlResponse;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferUsersRequest;
import com.sollaren.customappbuilder.models.TransferUsersResponse;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.UtcTimeResponse;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SecurityManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.att.workforcemanager.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no synchronization of their own: the two stage fields, the request queue and the
 * data store are shared by every call made on the same client, so two overlapping runs of one
 * state machine would write to the same stage field.
 */
public class CabApiClient implements ICabApiClient
{
    /**
     * Safety margin subtracted from the stored expiry in submitRequest. For a token expiring at
     * 10:00:00, a request submitted at 09:58:30 is sent as is, while one submitted at 09:59:10
     * first triggers a token renewal, because 09:59:10 is after 10:00:00 minus 60 seconds.
     */
    public static final int ACCESS_TOKEN_EXPIRES_OFFSET_SEC = 60;

    private final static Logger Log = LoggerFactory.getLogger(CabApiClient.class);

    /**
     * Stage codes for both state machines. Values 4 to 17 and FINISHED are read by both
     * loginAndSetup and getModuleAndData, each keeping its own current stage. A stage stores the
     * code of the next step before it issues its call, so the code seen when that call's success
     * arrives names the step to run next.
     */
    private final static int GET_MODULE_LIST = 4;
    private final static int GET_MODULE = 5;
    private final static int GET_MODULES = 6;
    private final static int GET_MODULE_ICONS = 7;
    private final static int SEND_CARRIER_INFO = 8;
    private final static int GET_LANGUAGE_PACKS = 9;
    private final static int GET_GPS_SETTINGS = 10;
    private final static int GET_TIMEKEEPING_STATE = 11;
    private final static int GET_USERS = 12;
    private final static int GET_GROUPS = 13;
    private final static int GET_MESSAGES = 14;
    private final static int GET_ORDERS = 15;
    private final static int GET_FORM_TRANSFERS = 16;
    private final static int GET_CUSTOM_LISTS = 17;

    /**
     * Terminal stage: a success callback arriving in this state forwards its payload to the caller
     * and releases the wake lock. isLoginAndSetupInProgress treats only this value as idle.
     */
    private final static int FINISHED = 99;

    /**
     * Stages used only by loginAndSetup for the steps that run before the module list: the EULA
     * check, EULA download, setup and company logo. FINISHED_EULA ends a run early, right after
     * the EULA text is downloaded, without calling setupFinished.
     */
    private final static int EULA_ACCEPTED_CHECK = 0;
    private final static int EULA_DOWNLOAD = 1;
    private final static int GET_SETUP = 2;
    private final static int GET_COMPANY_LOGO = 3;
    private final static int FINISHED_EULA = 100;

    /**
     * Upper bound on the success callbacks one state-machine listener accepts. The counter is
     * post-incremented and compared with this value, so the 102nd callback is the first to throw,
     * and the listener turns that into an error that ends the run.
     */
    private final static int MAX_ITERATION_COUNT = 100;

    /**
     * Used only to scale the parallel-download timeout: the requests of a batch are counted in
     * groups of this size, and each started group adds one PARALLEL_REQUEST_TIMEOUT to the limit.
     */
    private final static int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    // Max time in ms to wait on the server for each batch of parallel requests
    private final static long PARALLEL_REQUEST_TIMEOUT = 90000L;

    /**
     * Collaborators set in the constructor. Only dataAccess can be replaced later, through
     * setDataAccess. Callbacks read the field when they run, so a replacement store also receives
     * the results of requests already in flight.
     */
    private Context context;
    private RequestQueue requestQueue;
    private IDataAccess dataAccess;

    /**
     * Current stage of loginAndSetup, FINISHED when no run is active. isLoginAndSetupInProgress
     * reads it, so it must be reset on every exit path. The error callback and the FINISHED stage
     * do this, while the EULA exit leaves FINISHED_EULA.
     */
    private int loginAndSetupState = FINISHED;
    /**
     * Current stage of getModuleAndData, kept apart from loginAndSetupState so the two machines
     * can run without overwriting each other's position.
     */
    private int getModuleAndDataState = FINISHED;

    public CabApiClient(Context context, RequestQueue requestQueue, IDataAccess dataAccess)
    {
        this.context = context;
        this.requestQueue = requestQueue;
        this.dataAccess = dataAccess;

        // Volley's log tag and debug flag are static, so these settings apply to every Volley
        // request in the process, not only to this client's requests.
        VolleyLog.setTag(CabApiClient.class.getSimpleName());
        VolleyLog.DEBUG = false;
    }

    /**
     * Joins an endpoint to the domain chosen in the data store. For example, domain value D and
     * endpoint /api/v1/setup give D/api/v1/setup. Callers that need ids pass an endpoint holding
     * %d or %s placeholders and use the joined string as the String.format pattern, so the
     * placeholders must survive the join.
     */
    private String buildUrl(String endPoint)
    {
        String url = dataAccess.getSelectedCabApiDomain(context);

        // A domain containing "httpstat" is returned unchanged and the endpoint is dropped, so
        // every call then goes to that single URL. With that domain, a format call below gets no
        // placeholders to fill.
        if(url.contains("httpstat"))
        {
            return url;
        }
        else
        {
            return url + endPoint;
        }
    }

    /**
     * Queues a batch of requests that all report to one ParallelRequestListener, waits for them
     * off the calling thread, and then reports once to listener. With ignoreErrors false the first
     * collected error is reported; otherwise onRequestSuccess(info) is called. The requests must
     * be built with parallelListener as their own listener, because the wait loop learns progress
     * only from that object's error list and response count. name only labels log lines and the
     * timeout message, and tag is used to cancel the batch.
     */
    private void doParallelDownload(final String name,
                                    final List<Request<?>> requests,
                                    final ParallelRequestListener parallelListener,
                                    final String tag,
                                    final RequestListener listener,
                                    final boolean ignoreErrors,
                                    final Object info,
                                    final boolean suppressUnauthRetry)
    {
        Log.debug("doParallelDownload() called - requests: {} name: {}", requests.size(), name);

        // AsyncTask runs the blocking wait in doInBackground on a worker thread and delivers the
        // result through onPostExecute on the main thread, so the caller's listener is never
        // called from the waiting thread.
        new AsyncTask<Void, Void, List<TransportError>>()
        {
            @Override
            protected List<TransportError> doInBackground(Void... params)
            {
                try
                {
                    // An empty batch is logged and not waited on, and the error list is returned
                    // as it stands. Callers in this class check for an empty batch themselves and
                    // report success before ever reaching this method.
                    if(requests.size() > 0)
                    {
                        // Limit is ceil(size / 4) × 90 s. For 9 requests, 9 / 4 = 2 and 9 % 4 = 1
                        // adds one more group, giving 3 × 90000 = 270000 ms. For 8 requests there
                        // is no remainder, giving 2 × 90000 = 180000 ms. For 1 request the limit
                        // is 90000 ms.
                        long timeout = ((requests.size() / DEFAULT_NETWORK_THREAD_POOL_SIZE) +
                                ((requests.size() % DEFAULT_NETWORK_THREAD_POOL_SIZE != 0) ? 1 : 0)) *
                                PARALLEL_REQUEST_TIMEOUT;

                        Log.debug("doParallelDownload(): Timeout value: {}", timeout);

                        // Passing null as the single request makes submitRequest queue the whole
                        // list, after a token renewal if one is due. A failed renewal is reported
                        // to parallelListener's onRequestError, and none of the batch requests is
                        // then queued.
                        submitRequest(null, requests, tag, parallelListener, suppressUnauthRetry);

                        // The clock starts only after submission. submitRequest merely queues
                        // requests, so any token renewal and all queueing time count against the
                        // limit. elapsedRealtime is monotonic, so a wall-clock change cannot
                        // shorten or lengthen the wait.
                        long requestStartTime = SystemClock.elapsedRealtime();

                        // The listener object doubles as the monitor. wait must be called while
                        // holding its lock, and waiting releases that lock so other threads can
                        // take it in the meantime.
                        synchronized(parallelListener)
                        {
                            while(true)
                            {
                                // Waits at most one second per pass, so the three exit checks
                                // below run at least about once a second even if no notify ever
                                // arrives.
                                parallelListener.wait(1000);

                                List<TransportError> errors = parallelListener.getErrors();

                                // With ignoreErrors false, the first recorded error ends the wait
                                // and cancels the rest of the batch by tag. cancelAll(tag) also
                                // drops any other queued request that shares the tag, including a
                                // pending token renewal.
                                if((ignoreErrors == false) && (errors.size() > 0))
                                {
                                    Log.debug("doParallelDownload(): Aborting - name: {} errors: {}", name, errors.size());

                                    requestQueue.cancelAll(tag);

                                    break;
                                }
                                else if(parallelListener.getResponseCount() == requests.size())
                                {
                                    Log.debug("doParallelDownload(): Finished - name: {} errors: {} ", name, errors.size());

                                    break;
                                }
                                else if(SystemClock.elapsedRealtime() - requestStartTime > timeout)
                                {
                                    requestQueue.cancelAll(tag);

                                    throw new TimeoutException(String.format(Locale.US, "doParallelDownload(): Timeout: %s", name));
                                }
                            }
                        }
                    }
                    else
                    {
                        Log.error("doParallelDownload(): Nothing to download - name: {}", name);
                    }
                }
                catch (IOException | TimeoutException | InterruptedException ex)
                {
                    Log.debug("doParallelDownload(): ", ex);

                    parallelListener.addError(new TransportError(context, ex));
                }

                return parallelListener.getErrors();
            }

            @Override
            protected void onPostExecute(List<TransportError> errors)
            {
                // Only the first error reaches the caller, even when several requests failed. On
                // success info is passed unchanged, which is how getModules hands back its list of
                // updated form modules.
                if((errors.size() > 0) && (ignoreErrors == false))
                {
                    listener.onRequestError(errors.get(0));
                }
                else
                {
                    listener.onRequestSuccess(info);
                }
            }
        }.execute();
    }

    /**
     * Shared error path for authenticated calls. An access-token-denied error triggers a renewal
     * with the stored refresh token. When the renewal succeeds, the new token is stored and the
     * very request that failed is queued again with it, so that request's own listeners fire as if
     * the first attempt had worked. The caller hears nothing until that retry ends, or gets the
     * renewal's error. Every other error goes to listener unchanged.
     */
    private void errorHelper(final TransportError error, final String tag, final RequestListener listener)
    {
        try
        {
            if(error.isAccessTokenDeniedError())
            {
                Log.debug("Access token denied - requesting new access token");

                String refreshToken = dataAccess.getRefreshToken();
                long sessionId = dataAccess.getSessionId();
                // The renewal posts the stored refresh token and session id as a form-encoded body
                // to /api/v1/token, the same endpoint login uses with a user name and password.
                String requestBody = new AuthenticationRequest(refreshToken, sessionId).toString();
                // Token requests carry no auth header: only the user agent, device id and two
                // security headers. Each security flag is true only when its SecurityManager check
                // returns exactly 1.
                Map<String, String> headers = HeaderUtils.addUserAgentHeader(context, null);
                headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
                headers = HeaderUtils.addUserAgentHeader(context, headers);
                HeaderUtils.addSecurityHeaders(SecurityManager.checkPasscodeEnabled(context) == 1, SecurityManager.checkDeviceRooted(context) == 1, headers);

                final AuthenticationErrorHandler errorHandler = new AuthenticationErrorHandler();

                // The renewal carries the caller's tag, so cancelAll(tag) or a batch cancellation
                // in doParallelDownload drops a pending renewal along with the requests it was
                // meant to unblock.
                GsonRequest<AuthenticationResponse> gsonRequest = new GsonRequest<>(
                        context,
                        buildUrl("/api/v1/token"),
                        headers,
                        requestBody,
                        Request.Method.POST,
                        "x-www-form-urlencoded",
                        tag,
                        false,
                        true,
                        true,
                        AuthenticationResponse.class,
                        errorHandler,
                        new Response.Listener<AuthenticationResponse>()
                        {
                            @Override
                            public void onResponse(AuthenticationResponse response, Map<String, String> headers) {
                                try {
                                    // The new token and its expires_in are stored first, so later
                                    // header building and submitRequest's expiry check see the
                                    // renewed token.
                                    dataAccess.saveAccessToken(response.getAccess_token(), response.getExpires_in());

                                    // The request to retry is taken from the error itself, so the
                                    // retry keeps the denied request's URL, body, tag and
                                    // listeners.
                                    Request<?> request = error.getRequest();

                                    // addAuthHeader's return value is ignored, so the new token
                                    // reaches the retry only by being written into the map that
                                    // getHeaders returns, which replaces the stale token.
                                    // getHeaders is declared to throw AuthFailureError, which is
                                    // handled below.
                                    HeaderUtils.addAuthHeader(response.getAccess_token(), request.getHeaders());

                                    Log.debug("Reset request");

                                    // The delivered request is reset before it goes back into the
                                    // queue, so it is sent a second time rather than being treated
                                    // as already finished.
                                    request.reset();

                                    Log.debug("Queing request again: {}", request.getUrl());

                                    requestQueue.add(request);
                                } catch (AuthFailureError ex) {
                                    Log.error("errorHelper(): ", ex);

                                    listener.onRequestError(new TransportError(context, ex));
                                }
                            }
                        },
                        new Response.Listener<TransportError>()
                        {
                            @Override
                            public void onResponse(TransportError error, Map<String, String> headers) {
                                // A failed renewal is final for this call: the caller receives the
                                // renewal's error, not the original denial.
                                Log.error("errorHelper(): {}", error.toString());

                                listener.onRequestError(error);
                            }
                        });

                requestQueue.add(gsonRequest);
            }
            else
            {
                listener.onRequestError(error);
            }
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("errorHelper(): ", ex);

            listener.onRequestError(new TransportError(context, ex));
        }
    }

    /**
     * Builds, without queuing, the GET for one custom list definition. Success saves the
     * definition under the response's company module id and passes the CustomList to listener. A
     * definition that no longer exists counts as success with null, so one deleted list does not
     * fail the batch in getCustomLists. Other errors go through errorHelper.
     */
    private Request<CustomList> getCustomListRequest(final long customListId,
                                                     final String tag,
                                                     final RequestListener listener) throws IOException
    {
        Log.debug("getCustomListRequest() called - Id: {}", customListId);

        // Here listener is always the batch's ParallelRequestListener. A null listener is rejected
        // before any request is built.
        if(listener == null)
        {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
        headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
        headers =  HeaderUtils.addUserAgentHeader(context, headers);

        // For example, id 42 gives D/api/v1/custom-lists/definitions/42 for domain D. Locale.US
        // keeps the digits ASCII whatever the device locale is.
        String urlString = String.format(Locale.US, buildUrl("/api/v1/custom-lists/definitions/%d"), customListId);

        return new GsonRequest<>(
                context,
                urlString,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                CustomList.class,
                null,
                (response, responseHeaders) -> {
                    dataAccess.saveCustomList(response.getCompanyModuleId(), response);
                    listener.onRequestSuccess(response);
                },
                (error, errorHeaders) -> {
                    Log.error("getCustomListDefinition(): {}", error.toString());

                    if(error.isCustomListDefinitionNotExistError())
                    {
                        // Custom list no longer exists
                        listener.onRequestSuccess(null);
                    }
                    else
                    {
                        errorHelper(error, tag, listener);
                    }
                });
    }

    /**
     * Builds, without queuing, the GET for one active form module definition. Success stores it
     * with saveFormModule and reports null, and errors go through errorHelper. getModules uses it
     * for each Form module flagged as needing an update.
     */
    private Request<?> getFormModuleRequest(final long companyModuleId,
                                            final String tag,
                                            final RequestListener listener) throws IOException
    {
        Log.debug("getFormModuleRequest() called - companyModuleId: {}", companyModuleId);

        if(listener == null)
        {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
        headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
        headers =  HeaderUtils.addUserAgentHeader(context, headers);

        // For example, company module id 1001 gives D/api/v1/form/active/id/1001. The id is the
        // only varying part of the URL.
        String url = String.format(Locale.US, buildUrl("/api/v1/form/active/id/%d"), companyModuleId);

        return new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                FormModule.class,
                null,
                new Response.Listener<FormModule>()
                {
                    @Override
                    public void onResponse(FormModule response, Map<String, String> headers)
                    {
                        dataAccess.saveFormModule(context, response);
                        listener.onRequestSuccess(null);
                    }
                },
                new Response.Listener<TransportError>()
                {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers)
                    {
                        Log.error("getFormModuleRequest(): {}", error.toString());

                        errorHelper(error, tag, listener);
                    }
                }
        );
    }

    /**
     * Builds, without queuing, the GET for one language pack of one form module. version is not
     * sent; it is only used as part of the storage key with the module id and culture, and
     * getLanguagePacks takes it from the module list.
     */
    private Request<?> getLanguagePackRequest(final long companyModuleId,
                                              final String culture,
                                              final String version,
                                              final String tag,
                                              final RequestListener listener) throws IOException
    {
        Log.debug("getLanguagePackRequest() called");

        if(listener == null)
        {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
        headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
        headers =  HeaderUtils.addUserAgentHeader(context, headers);

        // For example, module 1001 and culture es-MX give D/api/v1/forms/langpack/1001/es-MX. The
        // culture string is inserted exactly as given.
        String url = String.format(Locale.US, buildUrl("/api/v1/forms/langpack/%d/%s"), companyModuleId, culture);

        return new GsonRequest<>(
                context,
                url,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                LanguagePackData.class,
                null,
                new Response.Listener<LanguagePackData>()
                {
                    @Override
                    public void onResponse(LanguagePackData response, Map<String, String> headers)
                    {
                        dataAccess.saveLanguagePackData(companyModuleId, culture, version, response);
                        listener.onRequestSuccess(null);
                    }
                },
                new Response.Listener<TransportError>()
                {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers)
                    {
                        Log.error("getLanguagePackRequest(): {}", error.toString());

                        // Handle the case where the current user no longer has permissions to download module
                        if(error.isUnauthroizedOrForbiddenOrGone())
                        {
                            errorHelper(error, tag, listener);
                        }
                        else if(error.isLanguagePackNotFoundError())
                        {
                            listener.onRequestSuccess(null);
                        }
                        else
                        {
                            // Ensure the module data is flagged as dirty to force another download
                            // on the next attempt.
                            dataAccess.setModulesModifiedTime(0L);

                            // This error is reported directly, without errorHelper, after the
                            // stored modules-modified time has been reset to zero.
                            listener.onRequestError(error);
                        }
                    }
                }
        );
    }

    /**
     * Builds a GET for the module's icon at a size chosen by screen density. It returns null when
     * the module has no URL for that size, and callers must skip a null. The request sends no
     * headers. On success the Bitmap is saved under the module's company module id, and a failed
     * save becomes an error.
     */
    private Request<Bitmap> getModuleIconRequest(final Module module,
                                                 final String tag,
                                                 final RequestListener listener)
    {
        // Density of 1.5 or more, including 2.0, 3.0 and 4.0, takes the large icon; 1.0 up to 1.5
        // takes the medium icon; below 1.0 takes the small one. For example, density 2.625 takes
        // the large URL, 1.0 the medium and 0.75 the small.
        double density = context.getResources().getDisplayMetrics().density;

        String url;

        if(density >= 4.0)
        {
            url = module.getLargeIconUrl();
        }
        else if(density >= 3.0)
        {
            url = module.getLargeIconUrl();
        }
        else if(density >= 2.0)
        {
            url = module.getLargeIconUrl();
        }
        else if(density >= 1.5)
        {
            url = module.getLargeIconUrl();
        }
        else if(density >= 1.0)
        {
            url = module.getMediumIconUrl();
        }
        else
        {
            url = module.getSmallIconUrl();
        }

        Log.debug("getModuleIconRequest() called - companyModuleId: {} url: {}", module.getCompanyModuleId(), url);

        if(listener == null)
        {
            throw new IllegalArgumentException("listener must be specified");
        }

        // Returning null instead of throwing lets getModuleIcons leave this one module out of the
        // batch while the other icons still download.
        if(Utilities.isNullOrEmpty(url) == true)
        {
            Log.error("Module icon url is not present - skipping icon request");

            return null;
        }

        // The headers argument is null, so no token is sent. Matching this, getModuleIcons passes
        // suppressUnauthRetry true, and these requests are queued with no expiry check.
        return new BinaryRequest<>(
                context,
                url,
                null,
                null,
                null,
                Request.Method.GET,
                tag,
                Bitmap.class,
                new Response.Listener<Bitmap>()
                {
                    @Override
                    public void onResponse(Bitmap response, Map<String, String> headers)
                    {
                        try
                        {
                            dataAccess.saveModuleIcon(response, module.getCompanyModuleId());

                            listener.onRequestSuccess(null);
                        }
                        catch (IOException ex)
                        {
                            // A failed save is reported as an error for this icon. getModuleIcons
                            // ignores errors, so the rest of the batch still counts as a success.
                            Log.error("getModuleIconRequest(): ", ex);

                            listener.onRequestError(new TransportError(context, ex));
                        }
                    }
                },
                new Response.Listener<TransportError>()
                {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers)
                    {
                        Log.error("getModuleIconRequest(): {}", error.toString());

                        // These requests send no token, so download errors are forwarded directly
                        // and never trigger a renewal.
                        listener.onRequestError(error);
                    }
                }
        );
    }

    /**
     * Builds, without queuing, the GET for one timekeeping module definition. getModules uses it
     * for both TimeKeeping and CrewTimekeeping modules. Success saves the definition with
     * saveTimekeepingModule and reports null.
     */
    private Request<?> getTimekeepingModuleRequest(final long companyModuleId,
                                                   final String tag,
                                                   final RequestListener listener) throws IOException
    {
        Log.debug("getTimekeepingModuleRequest() called - companyModuleId: {}", companyModuleId);

        if(listener == null)
        {
            throw new IllegalArgumentException("listener must be specified");
        }

        Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
        headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
        headers =  HeaderUtils.addUserAgentHeader(context, headers);

        // For example, company module id 2002 gives D/api/v1/timekeeping/id/2002. Errors go
        // through errorHelper like the other definition downloads.
        String urlString = String.format(Locale.US, buildUrl("/api/v1/timekeeping/id/%d"), companyModuleId);

        return new GsonRequest<>(
                context,
                urlString,
                headers,
                null,
                Request.Method.GET,
                null,
                tag,
                true,
                true,
                TimekeepingModule.class,
                null,
                new Response.Listener<TimekeepingModule>()
                {
                    @Override
                    public void onResponse(TimekeepingModule response, Map<String, String> headers)
                    {
                        dataAccess.saveTimekeepingModule(response);
                        listener.onRequestSuccess(null);
                    }
                },
                new Response.Listener<TransportError>()
                {
                    @Override
                    public void onResponse(TransportError error, Map<String, String> headers)
                    {
                        Log.error("getTimekeepingModuleRequest(): {}", error.toString());

                        errorHelper(error, tag, listener);
                    }
                }
        );
    }

    /**
     * Queues one request, or the list when request is null, after making sure the stored access
     * token will still be valid. The requests are queued directly when suppressUnauthRetry is
     * true, or when the stored expiry's year is at least the cutoff year below and now is not
     * after expiry minus 60 seconds. Otherwise a renewal is queued first, and the originals are
     * queued only from its success callback with the new token written into their headers.
     * listener hears only about renewal failures; each request reports its own outcome.
     */
    private void submitRequest(final Request<?> request,
                               final List<Request<?>> requests,
                               final String tag,
                               final RequestListener listener,
                               final boolean suppressUnauthRetry) throws IOException
    {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        DateTime accessTokenExpires = dataAccess.getAccessTokenExpires();
        DateTime accessTokenExpiresWithOffset = accessTokenExpires.minusSeconds(ACCESS_TOKEN_EXPIRES_OFFSET_SEC);

        // Check if the token expires soon and should be renewed before sending
        if(suppressUnauthRetry == true || (accessTokenExpires.year().get() >= 2015 && !now.isAfter(accessTokenExpiresWithOffset)))
        {
            // request takes precedence over requests. With both null nothing is queued, and no
            // callback is made.
            if(request != null)
            {
                requestQueue.add(request);
            }
            else if(requests != null)
            {
                for(Request<?> r : requests)
                {
                    requestQueue.add(r);
                }
            }
        }
        else
        {
            // Whole seconds left, negative once the token has expired. Expiry 10:00:00 with now
            // 10:00:30 logs -30; with now 09:59:20 it logs 40.
            long expires = (accessTokenExpires.getMillis() - now.getMillis()) / 1000L;

            Log.debug("Access token will expire in {} seconds - forcing refresh now", expires);

            // The renewal body, headers and endpoint are built the same way as in errorHelper.
            String refreshToken = dataAccess.getRefreshToken();
            long sessionId = dataAccess.getSessionId();
            String requestBody = new AuthenticationRequest(refreshToken, sessionId).toString();
            Map<String, String> headers = HeaderUtils.addUserAgentHeader(context, null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);
            HeaderUtils.addSecurityHeaders(SecurityManager.checkPasscodeEnabled(context) == 1, SecurityManager.checkDeviceRooted(context) == 1, headers);

            final AuthenticationErrorHandler errorHandler = new AuthenticationErrorHandler();

            // The renewal carries the caller's tag, so cancelling that tag also drops a renewal
            // that is still pending.
            GsonRequest<AuthenticationResponse> gsonRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/token"),
                    headers,
                    requestBody,
                    Request.Method.POST,
                    "x-www-form-urlencoded",
                    tag,
                    false,
                    true,
                    true,
                    AuthenticationResponse.class,
                    errorHandler,
                    new Response.Listener<AuthenticationResponse>()
                    {
                        @Override
                        public void onResponse(AuthenticationResponse response, Map<String, String> headers)
                        {
                            try
                            {
                                // The new token is stored before any original request is queued,
                                // so a request that is built later, or a retry through
                                // errorHelper, reads the fresh value.
                                dataAccess.saveAccessToken(response.getAccess_token(), response.getExpires_in());

                                if(request != null)
                                {
                                    // The header built when the request was created still holds
                                    // the old token. The new one is written into the request's own
                                    // header map, since addAuthHeader's result is discarded.
                                    HeaderUtils.addAuthHeader(response.getAccess_token(), request.getHeaders());

                                    request.reset();

                                    Log.debug("Queing original request: {}", request.getUrl());

                                    requestQueue.add(request);
                                }
                                else if(requests != null)
                                {
                                    // List requests are updated and queued in list order. For a
                                    // doParallelDownload batch this means no request of the batch
                                    // starts before the renewal has succeeded.
                                    for(Request r : requests)
                                    {
                                        HeaderUtils.addAuthHeader(response.getAccess_token(), r.getHeaders());

                                        r.reset();

                                        Log.debug("Queing original requests: {}", r.getUrl());

                                        requestQueue.add(r);
                                    }
                                }
                                else
                                {
                                    Log.debug("No request(s) to queue");
                                }
                            }
                            catch (AuthFailureError ex)
                            {
                                Log.error("submitRequest(): ", ex);

                                listener.onRequestError(new TransportError(context, ex));
                            }
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitRequest(): {}", error.toString());

                            // When the renewal fails, the original requests are never queued, so
                            // for a single request this error is its only callback.
                            listener.onRequestError(error);
                        }
                    });

            requestQueue.add(gsonRequest);
        }
    }

    /**
     * Adds the users named in the request to the crew of the signed-in crew leader.
     */
    @Override
    public void addCrewMembers(final String tag, final RequestListener listener, final CrewMemberAddRequest crewMemberAddRequest)
    {
        try
        {
            Log.debug("addCrewMembers() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            // Standard header set for authenticated calls: auth token, then device id, then user
            // agent. Each helper returns a map (a new one when given null), and the result is
            // reassigned each time.
            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            // The body is the request model's JSON. The response is parsed only as a plain Object
            // and passed to listener untouched.
            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/crew/members"),
                    headers,
                    crewMemberAddRequest.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("addCrewMembers(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            // Goes through submitRequest, so an expired or nearly expired token is renewed before
            // the call. false keeps that check on.
            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("addCrewMembers(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Cancels every queued or running request carrying this tag, including token renewals and
     * parallel batches queued under the same tag.
     */
    @Override
    public void cancelAll(String tag)
    {
        requestQueue.cancelAll(tag);
    }

    /**
     * Asks the server to capture the authorized payment intent of the payment paymentId.
     */
    @Override
    public void captureStripePaymentIntent(final long paymentId, final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("captureStripePaymentIntent() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            // For example, paymentId 7 gives D/api/v1/payments/stripe/intent/7/capture, sent as a
            // POST with no body.
            Request<?> request = new GsonRequest<>(
                    context,
                    String.format(Locale.US, buildUrl("/api/v1/payments/stripe/intent/%d/capture"), paymentId),
                    headers,
                    null,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("captureStripePaymentIntent(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("captureStripePaymentIntent(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Sends the old, new and confirmation passwords as one JSON body with PUT to
     * /api/v1/account/password. The server's result object is passed to listener as is, and errors
     * go through errorHelper.
     */
    @Override
    public void changePassword(final String oldPassword,
                               final String newPassword,
                               final String confirmPassword,
                               final String tag,
                               final RequestListener listener)
    {
        try
        {
            Log.debug("changePassword() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            BaseModel model = new PasswordChangeRequest(oldPassword, newPassword, confirmPassword);

            final Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/password"),
                    headers,
                    model.toJson(),
                    Request.Method.PUT,
                    null,
                    tag,
                    false,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(result);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("changePassword(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("changePassword(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Creates a payment intent on the server for the amount (in the currency's smallest unit).
     * The listener receives the PaymentsStripeIntentResponse with the intent's client secret.
     */
    @Override
    public void createStripePaymentIntent(final int amount,
                                          final String currencyCode,
                                          final boolean cardPresent,
                                          final int entityType,
                                          final long entityId,
                                          final String receiptEmail,
                                          final String tag,
                                          final RequestListener listener)
    {
        try
        {
            Log.debug("createStripePaymentIntent() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);
            // All six values go into one request body. entityType and entityId are passed through
            // without interpretation here, and receiptEmail may be whatever the caller supplies.
            PaymentsStripeIntentRequest intentRequest = new PaymentsStripeIntentRequest(amount, currencyCode, cardPresent, entityType, entityId, receiptEmail);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/payments/stripe/intent"),
                    headers,
                    intentRequest.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    PaymentsStripeIntentResponse.class,
                    null,
                    new Response.Listener<PaymentsStripeIntentResponse>()
                    {
                        @Override
                        public void onResponse(PaymentsStripeIntentResponse response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("createStripePaymentIntent(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("createStripePaymentIntent(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Deletes the push registration on the server by its registration id, then removes it locally.
     * Local removal also happens on an invalid-input error and on any exception while building the
     * call. Other errors go through errorHelper, and the local registration is kept.
     */
    @Override
    public void deletePushReg(final PushRegItem pushRegItem,
                              final String tag,
                              final RequestListener listener)
    {
        try
        {
            Log.debug("deletePushRegId() called - id: {} userId: {} regId: {}", pushRegItem.getId(), pushRegItem.getUserId(), pushRegItem.getRegId());

            if(listener == null)
            {
                throw new IllegalArgumentException("Listener must be specified");
            }

            // The registration id goes into the path as is. For example, regId r1 gives
            // D/api/v1/push/r1.
            String urlString = String.format(Locale.US, buildUrl("/api/v1/push/%s"), pushRegItem.getRegId());

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            // StringRequest: the response body is not parsed, so only whether the call succeeds
            // matters.
            Request<?> request = new StringRequest(
                    context,
                    urlString,
                    headers,
                    null,
                    Request.Method.DELETE,
                    tag,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response, Map<String, String> headers)
                        {
                            dataAccess.deletePushReg(pushRegItem);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("deletePushRegId(): {}", error.toString());

                            // If the reg item is no longer valid it should be removed from the db
                            if(error.isInvalidInputError())
                            {
                                // The local record is deleted before the error is reported, so the
                                // listener sees a store that no longer holds this registration.
                                dataAccess.deletePushReg(pushRegItem);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            // Both an IllegalArgumentException (for example a missing listener) and an IOException
            // from header building lead to local deletion.
            Log.error("deletePushRegId(): ", ex);

            // We're going to bail on this item so handle as if it's in error
            dataAccess.deletePushReg(pushRegItem);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Background entry point that holds the transport wake lock while getGpsSettings runs and
     * releases it on either outcome. The context parameter shadows the field; the wake lock uses
     * its application context. getGpsSettings turns non-auth failures into success, so only
     * auth-type errors reach onRequestError here.
     */
    @Override
    public void downloadGpsSettings(final Context context, final String tag)
    {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadGpsSettings(): Start");

        final RequestListener listener = new RequestListener()
        {
            @Override
            public void onRequestError(TransportError error)
            {
                Log.debug("downloadGpsSettings(): {}", error.toString());

                // Need to handle the case where the current user no longer has permission and they
                // need to login again
                if(error.isUnauthroizedOrForbiddenOrGone())
                {
                    // The login error is written through DataAccess.getInstance(), not through the
                    // dataAccess field, so a store swapped in by setDataAccess does not see it.
                    DataAccess.getInstance().saveLoginError(error);
                }

                // The release is on both paths, so every acquire above is matched once as long as
                // getGpsSettings calls back exactly once.
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            // Progress text has no use for a background download and is dropped.
            @Override
            public void onRequestProgress(String progress)
            {

            }

            @Override
            public void onRequestSuccess(Object info)
            {
                Log.debug("downloadGpsSettings(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        getGpsSettings(tag, listener);
    }

    /**
     * Background download of messages under the transport wake lock. getMessages is called with
     * ignoreErrors false, so every failure reaches onRequestError here. Auth-type failures are
     * also saved as a login error, and the lock is released on both paths.
     */
    @Override
    public void downloadMessages(final Context context, final String tag)
    {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadMessages(): Start");

        final RequestListener listener = new RequestListener()
        {
            @Override
            public void onRequestError(TransportError error)
            {
                Log.debug("downloadMessages(): {}", error.toString());

                // Need to handle the case where the current user no longer has permission and they
                // need to login again
                if(error.isUnauthroizedOrForbiddenOrGone())
                {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress)
            {
            }

            @Override
            public void onRequestSuccess(Object info)
            {
                Log.debug("downloadMessages(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        // false: errors are not turned into success, so they are logged above.
        getMessages(tag, listener, false);
    }

    /**
     * Background download of orders under the transport wake lock, with the same error handling as
     * downloadMessages. With ignoreErrors false, any order failure is logged, and auth-type
     * failures are saved as a login error.
     */
    @Override
    public void downloadOrders(final Context context, final String tag)
    {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadOrders(): Start");

        final RequestListener listener = new RequestListener()
        {
            @Override
            public void onRequestError(TransportError error)
            {
                Log.debug("downloadOrders(): {}", error.toString());

                // Need to handle the case where the current user no longer has permission and they
                // need to login again
                if(error.isUnauthroizedOrForbiddenOrGone())
                {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress)
            {

            }

            @Override
            public void onRequestSuccess(Object info)
            {
                Log.debug("downloadOrders(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        getOrders(tag, listener, false);
    }

    /**
     * Background download of active transfers under the transport wake lock, with ignoreErrors
     * false. Auth-type failures are saved as a login error, and the lock is released on both
     * paths.
     */
    @Override
    public void downloadTransfers(final Context context, final String tag)
    {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadTransfers(): Start");

        final RequestListener listener = new RequestListener()
        {
            @Override
            public void onRequestError(TransportError error)
            {
                Log.debug("downloadTransfers(): {}", error.toString());

                // Need to handle the case where the current user no longer has permission and they
                // need to login again
                if(error.isUnauthroizedOrForbiddenOrGone())
                {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress)
            {

            }

            @Override
            public void onRequestSuccess(Object info)
            {
                Log.debug("downloadTransfers(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        getActiveTransfers(tag, listener, false);
    }

    /**
     * Background download of users under the transport wake lock. getUsers reports every non-auth
     * failure as success, so only auth-type errors reach onRequestError, where they are saved as a
     * login error.
     */
    @Override
    public void downloadUsers(final Context context, final String tag)
    {
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        Log.debug("downloadUsers(): Start");

        final RequestListener listener = new RequestListener()
        {
            @Override
            public void onRequestError(TransportError error)
            {
                Log.debug("downloadUsers: {}", error.toString());

                // Need to handle the case where the current user no longer has permission and they
                // need to login again
                if(error.isUnauthroizedOrForbiddenOrGone())
                {
                    DataAccess.getInstance().saveLoginError(error);
                }

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestProgress(String progress)
            {
            }

            @Override
            public void onRequestSuccess(Object info)
            {
                Log.debug("downloadUsers(): Success");

                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }
        };

        getUsers(tag, listener);
    }

    /**
     * Downloads the active form-routing transfers and saves them with saveTransferFormData. The
     * request asks for definitions, but lists each stored definition as an (companyModuleId,
     * version) pair in excludeFormDefinitions. Auth-type errors go through errorHelper. Other
     * errors, and build failures, become success with null when ignoreErrors is true.
     */
    @Override
    public void getActiveTransfers(String tag, final RequestListener listener, final boolean ignoreErrors)
    {
        try
        {
            Log.debug("getActiveTransfers() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            ActiveTransfersRequest activeTransfersRequest = new ActiveTransfersRequest();

            activeTransfersRequest.setIncludeDefinitions(true);

            List<TransferFormDefinition> transferFormDefinitionList = dataAccess.getTransferFormDefinitionList();
            List<ExcludeFormDefinition> excludeFormDefinitionList = new ArrayList<>();

            // One exclude entry per stored definition. With none stored, an empty list is set.
            for(TransferFormDefinition tfd : transferFormDefinitionList)
            {
                excludeFormDefinitionList.add(new ExcludeFormDefinition(tfd.getCompanyModuleId(), tfd.getVersion()));
            }

            activeTransfersRequest.setExcludeFormDefinitions(excludeFormDefinitionList);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/activetransfers"),
                    headers,
                    activeTransfersRequest.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ActiveTransfersResponse.class,
                    null,
                    new Response.Listener<ActiveTransfersResponse>()
                    {
                        @Override
                        public void onResponse(ActiveTransfersResponse response,
                                               Map<String, String> headers)
                        {
                            dataAccess.saveTransferFormData(context, response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getActiveTransfers(): {}", error.toString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                // Non-auth errors never go through errorHelper here, so no retry
                                // happens for them; ignoreErrors alone decides whether the caller
                                // sees an error.
                                if(ignoreErrors == true)
                                {
                                    listener.onRequestSuccess(null);
                                }
                                else
                                {
                                    listener.onRequestError(error);
                                }
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getActiveTransfers(): ", ex);

            if(listener != null)
            {
                if(ignoreErrors == true)
                {
                    listener.onRequestSuccess(null);
                }
                else
                {
                    listener.onRequestError(new TransportError(context, ex));
                }
            }
        }
    }

    /**
     * Asks the server for upload URLs for a transport item's binaries and stores them on the item
     * with updateTransportBinUrls. The data type picks the endpoint family and the binary data
     * type picks the word inside it. Invalid input, an unknown type or a build failure marks the
     * item's binary URLs failed with failTransportBinUrls; other errors go through errorHelper.
     */
    @Override
    public void getBinaryUrls(final TransportItem transportItem,
                              String tag,
                              final RequestListener listener)
    {
        try
        {
            String urlString = null;

            // Data type 2 picks the form family, 14 or 26 the orders family, and
            // isTimekeepingBinaryUrlDataType the timekeeping family. Any other type throws and the
            // catch fails the item.
            if(transportItem.getDataType() == 2)
            {
                urlString = buildUrl("/api/v1/form/upload%surl");
            }
            else if(transportItem.getDataType() == 14 ||
                    transportItem.getDataType() == 26)
            {
                urlString = buildUrl("/api/v1/orders/upload%surl");
            }
            else if(transportItem.isTimekeepingBinaryUrlDataType() == true)
            {
                urlString = buildUrl("/api/v1/timekeeping/upload%surl");
            }
            else
            {
                throw new IllegalArgumentException("Invalid data type");
            }

            // Binary data type 0 fills the %s with "image" and 1 with "audio". For example, data
            // type 2 with binary type 1 gives D/api/v1/form/uploadaudiourl.
            String urlType = null;

            if(transportItem.getBinaryDataType() == 0)
            {
                urlType = "image";
            }
            else if(transportItem.getBinaryDataType() == 1)
            {
                urlType = "audio";
            }
            else
            {
                throw new IllegalArgumentException("Invalid binary URL type");
            }

            String url = String.format(Locale.US, urlString, urlType);

            Log.debug("getBinaryUrls() called - id: {} url: {}", transportItem.getId(), url);

            // The listener check comes after the type checks, so a bad type with a null listener
            // still fails the item through the catch.
            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            // The item's data is sent as is through toString(), and the reply is parsed as an
            // array of BinaryUrlItem.
            Request<?> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    BinaryUrlItem[].class,
                    null,
                    new Response.Listener<BinaryUrlItem[]>()
                    {
                        @Override
                        public void onResponse(BinaryUrlItem[] responseList, Map<String, String> headers)
                        {
                            dataAccess.updateTransportBinUrls(transportItem, responseList);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getBinaryUrls: {}", error.toString());

                            if(error.isInvalidInputError())
                            {
                                // The failure text is stored on the item before the error is
                                // reported, so the store's record and the callback agree.
                                dataAccess.failTransportBinUrls(context, transportItem, error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getBinaryUrls(): ", ex);

            // Bail on this item and update so it isnt processed again
            dataAccess.failTransportBinUrls(context, transportItem, ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads the large company logo and saves it. With a listener present, every outcome is
     * reported as success: no URL, a download error, a failed save or a bad argument. This way
     * loginAndSetup always moves past this step. The request has no headers and is queued
     * directly, without submitRequest's token check.
     */
    @Override
    public void getCompanyLogo(String tag, final RequestListener listener)
    {
        try
        {
            final String url = dataAccess.getLargeLogoUrl();

            Log.debug("getCompanyLogo() called - url: {}", url);

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            // Checked after the listener check, so the early success here always has a listener to
            // call.
            if(Utilities.isNullOrEmpty(url) == true)
            {
                Log.error("Logo url is not present - skipping logo request");

                listener.onRequestSuccess(null);

                return;
            }

            BinaryRequest<Bitmap> imageRequest = new BinaryRequest<>(
                    context,
                    url,
                    null,
                    null,
                    null,
                    Request.Method.GET,
                    tag,
                    Bitmap.class,
                    new Response.Listener<Bitmap>()
                    {
                        @Override
                        public void onResponse(Bitmap response, Map<String, String> headers)
                        {
                            try
                            {
                                dataAccess.saveCompanyLogo(response);

                                listener.onRequestSuccess(null);
                            }
                            catch (IOException ex)
                            {
                                Log.error("getCompanyLogo(): ", ex);

                                // A failed save keeps whatever logo was stored before and is still
                                // reported as success.
                                listener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getCompanyLogo(): {}", error.toString());

                            // Logo is not critical, simply keep with any existing
                            listener.onRequestSuccess(null);
                        }
                    });

            requestQueue.add(imageRequest);
        }
        catch (IllegalArgumentException ex)
        {
            Log.error("getCompanyLogo(): ", ex);

            if(listener != null)
            {
                listener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Fetches one page of the users that can join the crew and passes the array of
     * CrewMemberSearchResult to listener. search_value is sent only for a non-empty searchValue,
     * URI-encoded.
     */
    @Override
    public void getCrewMembersSearchData(final String tag,
                                         final String searchColumn,
                                         final String searchValue,
                                         final int pageIndex,
                                         final int pageSize,
                                         final RequestListener listener)
    {
        try
        {
            Log.debug("getCrewMembersSearchData() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);
            String urlString;

            // For example, column name, value red van, page 2 and size 20 give
            // ...search?search_column=name&search_value=red%20van&page_index=2&page_size=20.
            // Uri.encode also escapes & and =, so neither value can add query parameters.
            if(TextUtils.isEmpty(searchValue) == false)
            {
                urlString = String.format(Locale.US, buildUrl("/api/v1/timekeeping/crew/members/search?search_column=%s&search_value=%s&page_index=%d&page_size=%d"),
                        Uri.encode(searchColumn), Uri.encode(searchValue), pageIndex, pageSize);
            }
            else
            {
                urlString = String.format(Locale.US, buildUrl("/api/v1/timekeeping/crew/members/search?search_column=%s&page_index=%d&page_size=%d"),
                        Uri.encode(searchColumn), pageIndex, pageSize);
            }

            Request<?> request = new GsonRequest<>(
                    context,
                    urlString,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    CrewMemberSearchResult[].class,
                    null,
                    new Response.Listener<CrewMemberSearchResult[]>()
                    {
                        @Override
                        public void onResponse(CrewMemberSearchResult[] response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getCrewMembersSearchData(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getCrewMembersSearchData(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Fetches the crew timekeeping state (crew leader, members, their states and modules). When
     * saveState is set it is stored as getTimekeepingState stores the user's own state (with
     * forceStateUpdate, no state clears the stored crew); the listener receives the response only
     * when returnResponse is set. Auth errors always go through errorHelper; other failures become
     * success only when ignoreErrors is set.
     */
    @Override
    public void getCrewTimekeepingState(final String tag,
                                        final RequestListener listener,
                                        final boolean ignoreErrors,
                                        final boolean forceStateUpdate,
                                        final boolean saveState,
                                        final boolean returnResponse)
    {
        try
        {
            Log.debug("getCrewTimekeepingState() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/crew/state"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    CrewTimekeepingStateData.class,
                    null,
                    new Response.Listener<CrewTimekeepingStateData>()
                    {
                        @Override
                        public void onResponse(CrewTimekeepingStateData response, Map<String, String> headers)
                        {
                            // saveState false never saves. With saveState true, a null response is
                            // saved only when forceStateUpdate is true, and forceStateUpdate is
                            // also passed on to the store.
                            if(saveState && ((response != null) || (forceStateUpdate == true)))
                            {
                                dataAccess.saveCrewTimekeepingStateData(context, response, forceStateUpdate);
                            }

                            listener.onRequestSuccess(returnResponse ? response : null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getCrewTimekeepingState(): {}", error.toString());

                            // With ignoreErrors false, every error goes through errorHelper, which
                            // retries a denied token and forwards the rest. With ignoreErrors
                            // true, only auth-type errors do, and other failures become success
                            // with null.
                            if(error.isUnauthroizedOrForbiddenOrGone() || (ignoreErrors == false))
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                listener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getCrewTimekeepingState(): ", ex);

            // Build failures are reported as errors whether or not ignoreErrors is set.
            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Fetches one page of a custom list's rows and passes the CustomListData to listener without
     * storing it. search_value is included only when searchValue is non-empty, and it is
     * URI-encoded. The other query values are numbers. Errors go through errorHelper.
     */
    @Override
    public void getCustomListData(final String tag,
                                  long customListId,
                                  int searchColumnIndex,
                                  String searchValue,
                                  int pageIndex,
                                  int pageSize,
                                  final RequestListener listener)
    {
        try
        {
            Log.debug("getCustomListData() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            String urlString;

            if(TextUtils.isEmpty(searchValue) == false)
            {
                // For example, list 42, column index 1, value bolt 12, page 0 and size 50 give
                // D/api/v1/custom-lists/data/42?search_column_index=1&search_value=bolt%2012&page_index=0&page_size=50.
                urlString = String.format(Locale.US, buildUrl("/api/v1/custom-lists/data/%d?search_column_index=%d&search_value=%s&page_index=%d&page_size=%d"),
                        customListId, searchColumnIndex, Uri.encode(searchValue), pageIndex, pageSize);
            }
            else
            {
                urlString = String.format(Locale.US, buildUrl("/api/v1/custom-lists/data/%d?search_column_index=%d&page_index=%d&page_size=%d"),
                        customListId, searchColumnIndex, pageIndex, pageSize);
            }

            Request<?> request = new GsonRequest<CustomListData>(
                    context,
                    urlString,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    CustomListData.class,
                    null,
                    (response, responseHeaders) -> {
                        listener.onRequestSuccess(response);
                    },
                    (error, errorHeaders) -> {
                        Log.error("getCustomListData(): {}", error.toString());

                        errorHelper(error, tag, listener);
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getCustomListData(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Refreshes the definition of every custom list id the store knows as one parallel batch,
     * which stops at the first error. It runs on a new thread, so the store read and request
     * building stay off the caller's thread. Outcomes decided on that thread are posted to the
     * main looper, so listener is always called on the main thread.
     */
    @Override
    public void getCustomLists(String tag, RequestListener listener)
    {
        new Thread(() -> {

            Log.debug("getCustomLists() called");

            try
            {
                List<Request<?>> requests = new ArrayList<>();
                ParallelRequestListener parallelRequestListener = new ParallelRequestListener();

                Set<Long> customListIds = dataAccess.getCustomListIds();

                // Each request reports to the one parallel listener. The batch info is null, so
                // success never carries a payload.
                for(long customListId : customListIds)
                {
                    requests.add(getCustomListRequest(customListId, tag, parallelRequestListener));
                }

                if(requests.size() > 0)
                {
                    doParallelDownload("customLists", requests, parallelRequestListener, tag, listener, false, null, false);
                }
                else
                {
                    Log.debug("No custom lists to download");

                    // Posting keeps the callback on the main thread even when there is nothing to
                    // download, matching the doParallelDownload path.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        listener.onRequestSuccess(null);
                    });
                }
            }
            catch (IllegalArgumentException | IOException ex)
            {
                Log.error("getCustomLists(): ", ex);

                // Build failures are posted too, so the error reaches listener on the main thread,
                // not on this worker thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.onRequestError(new TransportError(context, ex));
                });
            }
        }).start();
    }

    /**
     * Asks the server for the upload URL of a debug item and stores it with
     * updateTransportDebugUrl. Invalid input or a build failure sets the item to state 5 with last
     * argument true. Other errors go through errorHelper.
     */
    @Override
    public void getDebugUrl(final TransportItem transportItem,
                            final String tag,
                            final RequestListener listener)
    {
        try
        {
            Log.debug("getDebugUrl() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/log"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    DebugUrlItem.class,
                    null,
                    new Response.Listener<DebugUrlItem>()
                    {
                        @Override
                        public void onResponse(DebugUrlItem responseItem, Map<String, String> headers)
                        {
                            dataAccess.updateTransportDebugUrl(transportItem, responseItem);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getDebugUrl(): {}", error.toString());

                            if(error.isInvalidInputError())
                            {
                                dataAccess.updateTransportState(context, transportItem, 5, null, true);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getDebugUrl(): ", ex);

            // Bail on this item and update so it isnt processed again
            dataAccess.updateTransportState(context, transportItem, 5, null, true);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    @Override
    public void getEula(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getEula() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            // Locale.toString joins language and country with an underscore, and the query uses a
            // hyphen: en_US becomes en-US, and a language-only locale such as fr stays fr.
            String cultureName = Locale.getDefault().toString().replace('_','-');

            String urlString = String.format(Locale.US, buildUrl("/api/v1/eula?culture=%s"), cultureName);

            Request<?> request = new GsonRequest<>(
                    context,
                    urlString,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Eula.class,
                    null,
                    new Response.Listener<Eula>()
                    {
                        @Override
                        public void onResponse(Eula response, Map<String, String> headers)
                        {
                            // The Eula object goes to listener unsaved. In loginAndSetup it is the
                            // payload that the FINISHED_EULA exit forwards to the caller.
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getEula(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getEula(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    @Override
    public void getEulaIsAccepted(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getEulaIsAccepted() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/eula/isaccepted"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    BooleanResult.class,
                    null,
                    new Response.Listener<BooleanResult>()
                    {
                        @Override
                        public void onResponse(BooleanResult result, Map<String, String> headers)
                        {
                            // The BooleanResult is passed as is. loginAndSetup's EULA_DOWNLOAD
                            // stage casts its info to BooleanResult, so this must stay the success
                            // payload.
                            listener.onRequestSuccess(result);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getEulaIsAccepted(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getEulaIsAccepted(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads raw bytes from a full URL that is not built with buildUrl. There are no headers
     * and no token check, and the byte array goes to listener. A null or empty URL is reported as
     * an error, and errors are forwarded without errorHelper.
     */
    @Override
    public void getFormBinary(
            String binaryUrl,
            String tag,
            final RequestListener listener)
    {
        try
        {
            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            if(TextUtils.isEmpty(binaryUrl))
            {
                throw new IllegalArgumentException("binaryUrl is null or empty");
            }

            BinaryRequest<byte[]> binaryReq = new BinaryRequest<>(
                    context,
                    binaryUrl,
                    null,
                    null,
                    null,
                    Request.Method.GET,
                    tag,
                    byte[].class,
                    new Response.Listener<byte[]>()
                    {
                        @Override
                        public void onResponse(byte[] response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getFormBinary(): {}", error.toString());

                            listener.onRequestError(error);
                        }
                    });

            requestQueue.add(binaryReq);
        }
        catch (IllegalArgumentException ex)
        {
            Log.error("getFormBinary(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Requests a download URL for one binary of a submitted form, identified by form header id,
     * form creation time, binary id and binary data type. The TransferBinariesUrlResponse goes to
     * listener unsaved. Auth-type errors go through errorHelper; others are reported directly.
     */
    @Override
    public void getFormBinaryUrl(
            long formHeaderId,
            DateTime submittedUtc,
            String binaryId,
            int binaryDataType,
            String tag,
            final RequestListener listener)
    {
        try
        {
            Log.debug("getFormBinaryUrls() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            TransferBinariesUrlRequest requestBody = new TransferBinariesUrlRequest();

            TransferBinariesUrlRequestItem urlReqItem = new TransferBinariesUrlRequestItem();

            urlReqItem.setFormHeaderId(formHeaderId);
            urlReqItem.setFormCreatedUtc(submittedUtc);
            urlReqItem.setBinaryId(binaryId);
            urlReqItem.setDataType(binaryDataType);

            // One item is added to the body's binaries list, so each call asks about a single
            // binary.
            requestBody.getBinaries().add(urlReqItem);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/binaries"),
                    headers,
                    requestBody.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    TransferBinariesUrlResponse.class,
                    null,
                    new Response.Listener<TransferBinariesUrlResponse>()
                    {
                        @Override
                        public void onResponse(TransferBinariesUrlResponse response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getFormBinaryUrls(): {}", error.toString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                listener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getFormBinaryUrls(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads GPS settings and saves them. Only auth-type errors can fail this call. Other
     * errors and build failures report success and leave the stored settings as they were.
     */
    @Override
    public void getGpsSettings(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getGpsSettings() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/gps/settings"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    GpsSettings.class,
                    null,
                    new Response.Listener<GpsSettings>()
                    {
                        @Override
                        public void onResponse(GpsSettings response, Map<String, String> headers)
                        {
                            dataAccess.saveGpsSettings(response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getGpsSettings(): {}", error.toString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                listener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getGpsSettings(): ", ex);

            if(listener != null)
            {
                listener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Downloads module groups and saves them, after sending the modules progress text to listener.
     * Only auth-type errors fail the call; other errors and build failures report success.
     */
    @Override
    public void getGroups(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getGroups() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            listener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/modules/groups"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    GroupData.class,
                    null,
                    new Response.Listener<GroupData>()
                    {
                        @Override
                        public void onResponse(GroupData response, Map<String, String> headers)
                        {
                            dataAccess.saveGroupData(response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            // toErrorString is logged here, where the sibling methods log
                            // toString.
                            Log.error("getGroups(): {}", error.toErrorString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                listener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getGroups(): ", ex);

            if(listener != null)
            {
                listener.onRequestSuccess(null);
            }
        }
    }

    /**
     * Polls the status URL stored on a transport item, which is a full URL and not built by
     * buildUrl. The returned status and error details are recorded with updateTransportStatus.
     * Invalid input or a build failure records status "Failed", and other errors go through
     * errorHelper.
     */
    @Override
    public void getItemStatus(final TransportItem transportItem,
                              final String tag,
                              final RequestListener listener)
    {
        try
        {
            Log.debug("getItemStatus() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    transportItem.getStatusCheckUrl(),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    StatusCheckResponse.class,
                    null,
                    new Response.Listener<StatusCheckResponse>()
                    {
                        @Override
                        public void onResponse(StatusCheckResponse response, Map<String, String> headers)
                        {
                            // When getTestMode returns 1, every reply is recorded as "InProgress"
                            // whatever the server said; the warning logs the forced value.
                            if(dataAccess.getTestMode(context) == 1)
                            {
                                // Test mode forces the status to InProgress
                                response.setStatus("InProgress");

                                Log.warn("getItemStatus(): Forcing status to {}", response.getStatus());
                            }

                            dataAccess.updateTransportStatus(context, transportItem, response.getStatus(), response.getErrorDetails());

                            Log.debug(response.getErrorDetails());

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getItemStatus(): {}", error.toString());

                            // Handle the case where un invalid url is being sent
                            if(error.isInvalidInputError())
                            {
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getFormStatus(): ", ex);

            // Bail on this transport item and update the status so we'll never attempt processing it again
            dataAccess.updateTransportStatus(context, transportItem, "Failed", ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads language packs for the Form modules in moduleList as one parallel batch. Each form
     * module's default pack is requested first. If culture is non-empty, every form module whose
     * default differs and that offers culture also gets that pack. With ignoreErrors true, failed
     * packs are ignored. A null list, or one with no eligible module, reports success at once.
     */
    @Override
    public void getLanguagePacks(final String culture,
                                 final ModuleList moduleList,
                                 final String tag,
                                 final RequestListener listener,
                                 final boolean ignoreErrors)
    {
        Log.debug("getLanguagePacks() called");

        try
        {
            List<Request<?>> requests = new ArrayList<>();
            ParallelRequestListener parallelRequestListener = new ParallelRequestListener();

            if(moduleList != null)
            {
                // Start with default language packs
                for(Module m : moduleList.getModules())
                {
                    // For example, take module A (default en-US, offers es-MX), module B (default
                    // es-MX) and culture es-MX. The first pass adds A/en-US and B/es-MX. The
                    // second pass adds A/es-MX and only logs a warning for B, giving three
                    // requests.
                    if(m.getType() == ModuleType.Form)
                    {
                        if(TextUtils.isEmpty(m.getDefaultLangPack()) == false)
                        {
                            requests.add(getLanguagePackRequest(m.getCompanyModuleId(), m.getDefaultLangPack(), m.getVersion(), tag, parallelRequestListener));
                        }
                        else
                        {
                            Log.error("Default language pack is null or empty - companyModuleId: {} name: {}", m.getCompanyModuleId(), m.getName());
                        }
                    }
                }

                // With an empty culture, only the default packs are fetched.
                if(TextUtils.isEmpty(culture) == false)
                {
                    // Now overlay the selected language packs
                    for(Module m : moduleList.getModules())
                    {
                        if(m.getType() == ModuleType.Form)
                        {
                            if(culture.equals(m.getDefaultLangPack()) == false)
                            {
                                if(m.isLanguagePackAvailable(culture) == true)
                                {
                                    requests.add(getLanguagePackRequest(m.getCompanyModuleId(), culture, m.getVersion(), tag, parallelRequestListener));
                                }
                                else
                                {
                                    Log.warn("Selected culture language pack not available for module - companyModuleId: {} name: {}", m.getCompanyModuleId(), m.getName());
                                }
                            }
                            else
                            {
                                Log.warn("Selected culture language pack is same as default language pack - companyModuleId: {} name: {}", m.getCompanyModuleId(), m.getName());
                            }
                        }
                    }
                }
            }

            if(requests.size() > 0)
            {
                doParallelDownload("language packs", requests, parallelRequestListener, tag, listener, ignoreErrors, null, false);
            }
            else
            {
                Log.debug("No language packs to download");

                listener.onRequestSuccess(null);
            }
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getLanguagePacks(): ", ex);

            listener.onRequestError(new TransportError(context, ex));
        }
    }

    /**
     * Downloads messages and sends the stored last-modified time in an If-Modified-Since header. A
     * null parsed response skips saving but still reports success. Auth-type errors go through
     * errorHelper. Other failures become success when ignoreErrors is true.
     */
    @Override
    public void getMessages(final String tag,
                            final RequestListener listener,
                            final boolean ignoreErrors)
    {
        try
        {
            Log.debug("getMessages() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            listener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            // The return value is ignored, so the header is expected to be written into the same
            // map. The user-agent header is added after it.
            HeaderUtils.addIfModifiedSinceHeader(dataAccess.getMessagesLastModified(), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/messages"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    MessageData.class,
                    null,
                    new Response.Listener<MessageData>()
                    {
                        @Override
                        public void onResponse(MessageData response, Map<String, String> headers)
                        {
                            if(response != null)
                            {
                                // The response's Last-Modified value is stored with the messages,
                                // and getMessagesLastModified supplies the If-Modified-Since value
                                // above.
                                dataAccess.saveMessageData(context, response, HeaderUtils.getLastModified(headers));
                            }
                            else
                            {
                                Log.debug("No messages returned");
                            }

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getMessages(): {}", error.toString());

                            // Handle the case where the current user no longer has permissions to submit data or
                            // the access token has expired.
                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                if(ignoreErrors == true)
                                {
                                    listener.onRequestSuccess(null);
                                }
                                else
                                {
                                    listener.onRequestError(error);
                                }
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getMessages(): ", ex);

            if(listener != null)
            {
                if(ignoreErrors == true)
                {
                    listener.onRequestSuccess(null);
                }
                else
                {
                    listener.onRequestError(new TransportError(context, ex));
                }
            }
        }
    }

    /**
     * Downloads one module by company module id, saves it, and passes the Module to listener;
     * getModuleAndData picks it up from that payload. A forbidden error that the TransportError
     * flags as ignorable is reported directly; every other error goes through errorHelper.
     */
    @Override
    public void getModule(final long companyModuleId, final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getModule() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            String urlString = String.format(Locale.US, buildUrl("/api/v1/module/%d"), companyModuleId);

            Request<?> request = new GsonRequest<>(context,
                    urlString,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Module.class,
                    null,
                    new Response.Listener<Module>()
                    {
                        @Override
                        public void onResponse(Module response, Map<String, String> headers)
                        {
                            dataAccess.saveModule(response);

                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getModule(): {}", error.toString());

                            if(error.isIgnorableForbiddenError())
                            {
                                // Using a form that the current user does not have permission to load
                                listener.onRequestError(error);
                            }
                            else
                            {
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getModule(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    // Gets a single module along with the data it depends on
    @Override
    public void getModuleAndData(final long companyModuleId,
                                 final ModuleType moduleType,
                                 final String tag,
                                 final RequestListener listener)
    {
        Log.debug("getModuleAndData() called");

        // Listener that drives the sequence. Each success runs the stage in getModuleAndDataState,
        // sets the following stage and issues a call with itself as listener. Order: module,
        // modules, icons, then language packs if isEncoreBased, then the data for the module type,
        // then custom lists. TimeKeeping fetches state, Messaging users, groups and messages,
        // Dispatching orders, and FormRouting transfers. The success of custom lists forwards info
        // and releases the wake lock.
        final RequestListener moduleListener = new RequestListener()
        {
            // iterationCount feeds the iteration guard. module keeps the Module returned by
            // getModule for the language-pack stage.
            private int iterationCount = 0;
            private Module module = null;

            private void releaseWakeLock()
            {
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestError(final TransportError error)
            {
                // Any error ends the run: the stage goes back to FINISHED, the caller is told and
                // the wake lock taken at the start is released.
                getModuleAndDataState = FINISHED;

                listener.onRequestError(error);

                releaseWakeLock();
            }

            @Override
            public void onRequestProgress(final String message)
            {
                listener.onRequestProgress(message);
            }

            @Override
            public void onRequestSuccess(final Object info)
            {
                try
                {
                    // Only getModule's success carries a Module. Other payloads, such as null,
                    // true or a ModuleList, leave the captured module unchanged.
                    if(info != null && info instanceof Module)
                    {
                        module = (Module)info;
                    }

                    // The check reads the count before the increment, so the 102nd success
                    // callback is the first to throw; the catch turns the exception into
                    // onRequestError.
                    if(iterationCount++ > MAX_ITERATION_COUNT)
                    {
                        throw new IllegalStateException(context.getResources().getString(R.string.max_iterations_error));
                    }

                    switch(getModuleAndDataState)
                    {
                        case GET_MODULE:
                        {
                            getModuleAndDataState = GET_MODULES;
                            listener.onRequestProgress(context.getResources().getString(R.string.progress_modules));
                            getModule(companyModuleId, tag, this);

                            break;
                        }

                        case GET_MODULES:
                        {
                            getModuleAndDataState = GET_MODULE_ICONS;
                            getModules(tag, this);

                            break;
                        }

                        case GET_MODULE_ICONS:
                        {
                            // With isEncoreBased, the packs for this one module come next.
                            // Otherwise the module type picks the first data stage directly, and
                            // no language packs are fetched in this run.
                            if(BuildConfigUtils.isEncoreBased() == true)
                            {
                                getModuleAndDataState = GET_LANGUAGE_PACKS;
                            }
                            else
                            {
                                // Types not listed, such as Form and CrewTimekeeping, go straight
                                // to custom lists.
                                if (moduleType == ModuleType.TimeKeeping)
                                {
                                    getModuleAndDataState = GET_TIMEKEEPING_STATE;
                                }
                                else if(moduleType == ModuleType.Messaging)
                                {
                                    getModuleAndDataState = GET_USERS;
                                }
                                else if(moduleType == ModuleType.Dispatching)
                                {
                                    getModuleAndDataState = GET_ORDERS;
                                }
                                else if(moduleType == ModuleType.FormRouting)
                                {
                                    getModuleAndDataState = GET_FORM_TRANSFERS;
                                }
                                else
                                {
                                    getModuleAndDataState = GET_CUSTOM_LISTS;
                                }
                            }

                            getModuleIcons(tag, this);

                            break;
                        }

                        case GET_LANGUAGE_PACKS:
                        {
                            if (moduleType == ModuleType.TimeKeeping)
                            {
                                getModuleAndDataState = GET_TIMEKEEPING_STATE;
                            }
                            else if(moduleType == ModuleType.Messaging)
                            {
                                getModuleAndDataState = GET_USERS;
                            }
                            else if(moduleType == ModuleType.Dispatching)
                            {
                                getModuleAndDataState = GET_ORDERS;
                            }
                            else if(moduleType == ModuleType.FormRouting)
                            {
                                getModuleAndDataState = GET_FORM_TRANSFERS;
                            }
                            else
                            {
                                getModuleAndDataState = GET_CUSTOM_LISTS;
                            }

                            // Wraps the captured module in a one-element list, so getLanguagePacks
                            // fetches only its packs; true means failed packs are ignored.
                            ModuleList moduleList = new ModuleList();

                            moduleList.getModules().add(module);

                            getLanguagePacks(dataAccess.getSelectedCulture(), moduleList, tag, this, true);

                            break;
                        }

                        case GET_TIMEKEEPING_STATE:
                        {
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            // true and false: non-auth failures do not stop the run, and a null
                            // state is not saved.
                            getTimekeepingState(tag, this, true, false);

                            break;
                        }
                        // In this machine the stage is entered only after GET_GROUPS, as the last
                        // step of the messaging path.
                        case GET_MESSAGES:
                        {
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            // true: message download failures other than auth errors become
                            // success, so custom lists still run.
                            getMessages(tag, this, true);

                            break;
                        }

                        case GET_ORDERS:
                        {
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            getOrders(tag, this, true);

                            break;
                        }

                        case GET_FORM_TRANSFERS:
                        {
                            getModuleAndDataState = GET_CUSTOM_LISTS;
                            getActiveTransfers(tag, this, true);

                            break;
                        }

                        // Messaging path: users, then groups, then messages, each issued from the
                        // previous one's success.
                        case GET_USERS:
                        {
                            getModuleAndDataState = GET_GROUPS;
                            getUsers(tag, this);

                            break;
                        }

                        case GET_GROUPS:
                        {
                            getModuleAndDataState = GET_MESSAGES;
                            getGroups(tag, this);

                            break;
                        }

                        case GET_CUSTOM_LISTS:
                        {
                            // The stage becomes FINISHED before getCustomLists is called, so its
                            // success lands in the FINISHED case and ends the run.
                            getModuleAndDataState = FINISHED;

                            getCustomLists(tag, this);

                            break;
                        }

                        case FINISHED:
                        {
                            // The payload here is always the null from getCustomLists, so the
                            // caller's success carries no data.
                            listener.onRequestSuccess(info);

                            releaseWakeLock();

                            break;
                        }

                        default:
                        {
                            // An unknown stage is only logged; the run neither continues nor
                            // reports.
                            Log.debug("Unknown ModuleAndDataState: {}", getModuleAndDataState);
                        }
                    }
                }
                catch (IllegalStateException ex)
                {
                    this.onRequestError(new TransportError(context, ex));
                }
            }
        };

        // The wake lock is taken before the first call and released by the listener on FINISHED or
        // on any error.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        getModuleAndDataState = GET_MODULE;

        // Starts the machine by calling its own success callback with a non-Module payload
        // (false). This runs the GET_MODULE stage synchronously on the caller's thread.
        moduleListener.onRequestSuccess(false);
    }

    /**
     * Refreshes icons for modules flagged by isNeedsIconUpdate as one parallel batch. Errors are
     * ignored and the token check is skipped, because icon requests carry no headers. Modules
     * without an icon URL for the device's density are left out.
     */
    @Override
    public void getModuleIcons(final String tag, final RequestListener listener)
    {
        Log.debug("getModuleIcons() called");

        List<Request<?>> requests = new ArrayList<>();
        ParallelRequestListener parallelRequestListener = new ParallelRequestListener();

        // The module list comes from the store, not from the server, so icons are refreshed for
        // whatever getModuleList or getModule last saved.
        ModuleList moduleList = dataAccess.getModules(false);
        List<Module> modules = moduleList.getModules();

        for(Module m : modules)
        {
            if(m.isNeedsIconUpdate())
            {
                Request<Bitmap> request = getModuleIconRequest(m, tag, parallelRequestListener);

                if(request != null)
                {
                    requests.add(request);
                }
            }
        }

        if(requests.size() > 0)
        {
            // The two true flags are ignoreErrors and suppressUnauthRetry. With them, a failed
            // icon never fails login or setup, and the batch is queued without the token check.
            doParallelDownload("module icons", requests, parallelRequestListener, tag, listener, true, null, true);
        }
        else
        {
            Log.debug("No module icons to download");

            // Nothing flagged: success is reported synchronously, on the calling thread.
            listener.onRequestSuccess(null);
        }
    }

    /**
     * Downloads the full module list and saves it with saveModules. Success carries no payload,
     * and later steps read the modules back from the store. Every error goes through errorHelper.
     */
    @Override
    public void getModuleList(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getModulesList() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/modules"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    ModuleList.class,
                    null,
                    new Response.Listener<ModuleList>()
                    {
                        @Override
                        public void onResponse(ModuleList response, Map<String, String> headers)
                        {
                            dataAccess.saveModules(context, response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getModuleList(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getModuleList(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads definitions for the modules flagged as needing an update: form modules through
     * getFormModuleRequest, timekeeping and crew timekeeping modules through getTimekeepingModuleRequest. Other types
     * are skipped. Only form modules go into dirtyModuleList, which is the success payload, and
     * the payload is null when nothing needed fetching. Any failed download fails the whole call.
     */
    @Override
    public void getModules(final String tag, final RequestListener listener)
    {
        Log.debug("getModules() called");

        try
        {
            List<Request<?>> requests = new ArrayList<>();
            ParallelRequestListener parallelRequestListener = new ParallelRequestListener();

            ModuleList moduleList = dataAccess.getModules(false);
            ModuleList dirtyModuleList = new ModuleList();

            List<Module> modules = moduleList.getModules();

            // For example, with a flagged Form module, a flagged CrewTimekeeping module and a
            // flagged Messaging module, two requests are built and the Messaging module is
            // skipped. dirtyModuleList holds just the Form module.
            for(Module m : modules)
            {
                if(m.needsModuleUpdate() == true)
                {
                    if(m.getType() == ModuleType.Form)
                    {
                        Request<?> request = getFormModuleRequest(m.getCompanyModuleId(), tag, parallelRequestListener);

                        requests.add(request);

                        dirtyModuleList.getModules().add(m);
                    }
                    else if(m.getType() == ModuleType.TimeKeeping || m.getType() == ModuleType.CrewTimekeeping)
                    {
                        Request<?> request = getTimekeepingModuleRequest(m.getCompanyModuleId(), tag, parallelRequestListener);

                        requests.add(request);
                    }
                }
            }

            if(requests.size() > 0)
            {
                // dirtyModuleList is the success info. loginAndSetup keeps it as updatedModules
                // and passes it to getLanguagePacks, so packs are fetched only for form modules
                // whose definitions were refreshed.
                doParallelDownload("modules", requests, parallelRequestListener, tag, listener, false, dirtyModuleList, false);
            }
            else
            {
                Log.debug("No modules to download");

                // With nothing flagged, the payload is null, not an empty list.
                listener.onRequestSuccess(null);
            }
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getModules(): ", ex);

            // listener must not be null: it is called here without a check.
            listener.onRequestError(new TransportError(context, ex));
        }
    }

    /**
     * Downloads orders and saves them with saveOrderData, after sending the modules progress text.
     * Auth-type errors go through errorHelper. Other failures, including build failures, become
     * success when ignoreErrors is true.
     */
    @Override
    public void getOrders(final String tag,
                          final RequestListener listener,
                          final boolean ignoreErrors)
    {
        try
        {
            Log.debug("getOrders() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            listener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    OrderData.class,
                    null,
                    new Response.Listener<OrderData>()
                    {
                        @Override
                        public void onResponse(OrderData response, Map<String, String> headers)
                        {
                            dataAccess.saveOrderData(context, response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getOrders(): {}", error.toString());

                            // Handle the case where the current user no longer has permissions to submit data or
                            // the access token has expired.
                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                if(ignoreErrors == true)
                                {
                                    listener.onRequestSuccess(null);
                                }
                                else
                                {
                                    listener.onRequestError(error);
                                }
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getOrders(): ", ex);

            if(listener != null)
            {
                if(ignoreErrors == true)
                {
                    // ignore error
                    listener.onRequestSuccess(null);
                }
                else
                {
                    listener.onRequestError(new TransportError(context, ex));
                }
            }
        }
    }

    /**
     * Fetches the password policy for a culture and passes the PasswordPolicy to listener unsaved.
     * Errors go through errorHelper.
     */
    @Override
    public void getPasswordPolicy(final String culture, final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getPasswordPolicy() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            String urlString = String.format(Locale.US, buildUrl("/api/v1/account/passwordpolicy?culture=%s"), culture);

            Request<?> request = new GsonRequest<>(
                    context,
                    urlString,
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PasswordPolicy.class,
                    null,
                    new Response.Listener<PasswordPolicy>()
                    {
                        @Override
                        public void onResponse(PasswordPolicy response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getPasswordPolicy(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getPasswordPolicy(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Fetches the password status, stores its expiration days with setPasswordExpirationDays, then
     * passes the PasswordStatus to listener.
     */
    @Override
    public void getPasswordStatus(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getPasswordStatus() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/password/status"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PasswordStatus.class,
                    null,
                    new Response.Listener<PasswordStatus>()
                    {
                        @Override
                        public void onResponse(PasswordStatus response, Map<String, String> headers)
                        {
                            dataAccess.setPasswordExpirationDays(response.getPasswordExpirationDays());

                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getPasswordStatus(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getPasswordStatus(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Fetches the company's payment provider and its Stripe parameters (PaymentsSetupResponse).
     */
    @Override
    public void getPaymentsSetup(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getPaymentsSetup() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/payments/setup"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    PaymentsSetupResponse.class,
                    null,
                    new Response.Listener<PaymentsSetupResponse>()
                    {
                        @Override
                        public void onResponse(PaymentsSetupResponse response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getPaymentsSetup(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getPaymentsSetup(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Asks the server to create a push id and records the returned string on the registration with
     * updatePushRegId. Invalid input or a build failure deletes the registration locally. Other
     * errors go through errorHelper.
     */
    @Override
    public void getPushRegId(final PushRegItem pushRegItem,
                             final String tag,
                             final RequestListener listener)
    {
        try
        {
            Log.debug("getPushRegId() called - id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId());

            if(listener == null)
            {
                throw new IllegalArgumentException("Listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new StringRequest(
                    context,
                    buildUrl("/api/v1/push/createid"),
                    headers,
                    null,
                    Request.Method.POST,
                    tag,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response, Map<String, String> headers)
                        {
                            // The raw response body is taken as the id and stored without any
                            // parsing or trimming.
                            dataAccess.updatePushRegId(pushRegItem, response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getPushRegId(): {}", error.toString());

                            // If the reg item is no longer valid it should be removed from the db
                            if(error.isInvalidInputError())
                            {
                                dataAccess.deletePushReg(pushRegItem);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getPushRegId(): ", ex);

            // We're going to bail on this item so handle as if it's in error
            dataAccess.deletePushReg(pushRegItem);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads company setup and saves it. Success passes Boolean true, which loginAndSetup's
     * next stage does not read.
     */
    @Override
    public void getSetup(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getSetup() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/setup"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    Setup.class,
                    null,
                    new Response.Listener<Setup>()
                    {
                        @Override
                        public void onResponse(Setup response, Map<String, String> headers)
                        {
                            dataAccess.saveSetup(response);

                            listener.onRequestSuccess(true);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getSetup(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getSetup(): ", ex);

            if (listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Asks the server for a card-terminal connection token (PaymentsStripeTokenResponse).
     */
    @Override
    public void getStripeConnectionToken(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getStripeConnectionToken() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            // A POST with no body. The token response goes to listener unsaved, and errors go
            // through errorHelper.
            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/payments/stripe/connectiontoken"),
                    headers,
                    null,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    PaymentsStripeTokenResponse.class,
                    null,
                    new Response.Listener<PaymentsStripeTokenResponse>()
                    {
                        @Override
                        public void onResponse(PaymentsStripeTokenResponse response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getStripeConnectionToken(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getStripeConnectionToken(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads the user's timekeeping state and saves it with saveTimekeepingStateData, passing
     * forceStateUpdate along. Auth-type errors go through errorHelper. Other failures, including
     * build failures, become success when ignoreErrors is true.
     */
    @Override
    public void getTimekeepingState(final String tag,
                                    final RequestListener listener,
                                    final boolean ignoreErrors,
                                    final boolean forceStateUpdate)
    {
        try
        {
            Log.debug("getTimekeepingState() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/state"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    TimekeepingStateData.class,
                    null,
                    new Response.Listener<TimekeepingStateData>()
                    {
                        @Override
                        public void onResponse(TimekeepingStateData response,
                                               Map<String, String> headers)
                        {
                            // The timekeeping state can be null; it is only saved then when an update is forced.
                            if((response != null) || (forceStateUpdate == true))
                            {
                                dataAccess.saveTimekeepingStateData(context, response, forceStateUpdate);
                            }
                            else
                            {
                                Log.debug("getTimekeepingState(): No timekeeping state returned");
                            }

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getTimekeepingState(): {}", error.toString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                if(ignoreErrors == true)
                                {
                                    listener.onRequestSuccess(null);
                                }
                                else
                                {
                                    listener.onRequestError(error);
                                }
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getTimekeepingState(): ", ex);

            if(listener != null)
            {
                if(ignoreErrors == true)
                {
                    listener.onRequestSuccess(null);
                }
                else
                {
                    listener.onRequestError(new TransportError(context, ex));
                }
            }
        }
    }

    /**
     * Looks up users for a form transfer from user ids and group ids, and passes the
     * TransferUsersResponse to listener unsaved. A null or empty list is not set on the body, so
     * the body keeps its own default for that field.
     */
    @Override
    public void getTransferUsers(final List<Integer> users,
                                 final List<Long> groups,
                                 final String tag,
                                 final RequestListener listener)
    {
        try
        {
            Log.debug("getTransferUsers() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            TransferUsersRequest requestBody = new TransferUsersRequest();

            if(users != null && users.size() > 0)
            {
                requestBody.setUserIds(users);
            }

            if(groups != null && groups.size() > 0)
            {
                requestBody.setGroupIds(groups);
            }

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/users"),
                    headers,
                    requestBody.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    TransferUsersResponse.class,
                    null,
                    new Response.Listener<TransferUsersResponse>()
                    {
                        @Override
                        public void onResponse(TransferUsersResponse response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getTransferUsers(): {}", error.toString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                listener.onRequestError(error);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getTransferUsers(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Downloads users as raw JSON through JsonStringRequest, and saves the text with the
     * response's Last-Modified value. Only auth-type errors can fail the call. A failed save, any
     * other error and a build failure all report success.
     */
    @Override
    public void getUsers(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getUsers() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            listener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new JsonStringRequest(
                    context,
                    buildUrl("/api/v1/modules/users"),
                    headers,
                    null,
                    Request.Method.GET,
                    tag,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response, Map<String, String> headers)
                        {
                            try
                            {
                                // Saved as raw JSON
                                dataAccess.saveUserData(response, HeaderUtils.getLastModified(headers));

                                listener.onRequestSuccess(null);
                            }
                            catch (IOException ex)
                            {
                                Log.error("getUsers(): ", ex);

                                // Don't want users to stop progression just because there
                                // was an issue with users, so report success.
                                listener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getUsers(): {}", error.toString());

                            if(error.isUnauthroizedOrForbiddenOrGone())
                            {
                                errorHelper(error, tag, listener);
                            }
                            else
                            {
                                // Don't want users to stop progression just because there
                                // was an issue with users, so report success.
                                listener.onRequestSuccess(null);
                            }
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getUsers(): ", ex);

            if(listener != null)
            {
                // Don't want users to stop progression just because there
                // was an issue with users, so report success.
                listener.onRequestSuccess(null);
            }
        }
    }

    /**
     * True whenever loginAndSetupState is anything but FINISHED. This includes FINISHED_EULA,
     * which a run that stopped for the EULA leaves in place.
     */
    @Override
    public boolean isLoginAndSetupInProgress()
    {
        return loginAndSetupState != FINISHED;
    }

    /**
     * Fetches the server's current UTC time (UtcTimeResponse). Sent without auth, like
     * resetPassword, so it works before login.
     */
    @Override
    public void getUtcTime(final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("getUtcTime() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), null);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/utctime"),
                    headers,
                    null,
                    Request.Method.GET,
                    null,
                    tag,
                    true,
                    true,
                    UtcTimeResponse.class,
                    null,
                    new Response.Listener<UtcTimeResponse>()
                    {
                        @Override
                        public void onResponse(UtcTimeResponse response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("getUtcTime(): {}", error.toString());

                            listener.onRequestError(error);
                        }
                    }
            );

            // Queued directly, bypassing submitRequest, so no token check or renewal can delay it.
            requestQueue.add(request);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("getUtcTime(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Authenticates with user name and password at the token endpoint, and stores the refresh
     * token with the session id, then the access token with its expiry. A response flagged with a
     * temporary password still stores the tokens, but is reported as the error
     * TransportError(true). The request is queued directly, and errors go straight to listener
     * without errorHelper.
     */
    @Override
    public void login(final String userName,
                      final String password,
                      final DateTime loginTime,
                      final Location location,
                      final boolean passcodeEnabled,
                      final boolean deviceRooted,
                      final String tag,
                      final RequestListener listener)
    {
        try
        {
            // The user name appears in the debug log only when isCabInternal is true.
            if(BuildConfigUtils.isCabInternal() == true)
            {
                Log.debug("login() called - userName: {}", userName);
            }
            else
            {
                Log.debug("login() called");
            }

            if(userName == null)
            {
                throw new IllegalArgumentException("userName must be specified");
            }

            if(password == null)
            {
                throw new IllegalArgumentException("password must be specified");
            }

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            String requestBody = new AuthenticationRequest(userName, password).toString();
            Map<String, String> headers = HeaderUtils.addUserAgentHeader(context, null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            // Login also carries a date header and session headers built from loginTime and
            // location. Its security flags are the values the caller passed, not ones computed
            // here as in the renewal requests.
            HeaderUtils.addDateHeader(loginTime, headers);
            HeaderUtils.addUserSessionHeaders(loginTime, location, headers);
            HeaderUtils.addSecurityHeaders(passcodeEnabled, deviceRooted, headers);

            final AuthenticationErrorHandler errorHandler = new AuthenticationErrorHandler();

            final Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/token"),
                    headers,
                    requestBody,
                    Request.Method.POST,
                    "x-www-form-urlencoded",
                    tag,
                    false,
                    true,
                    true,
                    AuthenticationResponse.class,
                    errorHandler,
                    new Response.Listener<AuthenticationResponse>()
                    {
                        @Override
                        public void onResponse(AuthenticationResponse response, Map<String, String> headers)
                        {
                            // The refresh token and session id are stored first; submitRequest and
                            // errorHelper read both for every later renewal.
                            dataAccess.saveRefreshToken(response.getRefresh_token(), response.getSessionId());
                            dataAccess.saveAccessToken(response.getAccess_token(), response.getExpires_in());

                            if(response.hasTemporaryPassword() == true)
                            {
                                Log.debug("login(): Temporary password detected");

                                listener.onRequestError(new TransportError(true));
                            }
                            else
                            {
                                listener.onRequestSuccess(null);
                            }
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("login(): {}", error.toString());

                            listener.onRequestError(error);
                        }
                    });

            requestQueue.add(request);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("login(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    @Override
    public void loginAndSetup(final String userName,
                              final String password,
                              final DateTime loginTime,
                              final Location location,
                              final boolean passcodeEnabled,
                              final boolean deviceRooted,
                              final boolean validToken,
                              final String tag,
                              final RequestListener listener)
    {
        Log.debug("loginAndSetup() called");

        // Listener that drives the sequence. Each success runs the stage in loginAndSetupState,
        // sets the next stage and issues its call with this listener. Order: login, EULA check,
        // EULA download or setup, logo, module list, modules and icons. Under isEncoreBased,
        // carrier info and language packs follow. Then come GPS settings, the data stages for
        // module types present (timekeeping state; users, groups and messages; orders; transfers)
        // and finally custom lists.
        final RequestListener loginAndSetupListener = new RequestListener()
        {
            private int iterationCount = 0;
            // allModules is read from the store at the GPS stage and decides which later stages
            // run. updatedModules is getModules' list of refreshed form modules, used for language
            // packs.
            private ModuleList allModules;
            private ModuleList updatedModules;

            private void releaseWakeLock()
            {
                WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
            }

            @Override
            public void onRequestError(final TransportError error)
            {
                // Errors end the run at once: the stage goes back to FINISHED, the caller is told
                // and the wake lock is released. setupFinished is not called.
                loginAndSetupState = FINISHED;

                listener.onRequestError(error);

                releaseWakeLock();
            }

            @Override
            public void onRequestProgress(final String message)
            {
                listener.onRequestProgress(message);
            }

            @Override
            public void onRequestSuccess(final Object info)
            {
                try
                {
                    // Same guard as in getModuleAndData: the 102nd success callback throws, and
                    // the catch turns it into an error.
                    if(iterationCount++ > MAX_ITERATION_COUNT)
                    {
                        throw new IllegalStateException(context.getResources().getString(R.string.max_iterations_error));
                    }

                    switch(loginAndSetupState)
                    {
                        // Reached from login's success, whose payload is null.
                        case EULA_ACCEPTED_CHECK:
                        {
                            listener.onRequestProgress(context.getResources().getString(R.string.progress_settings));

                            loginAndSetupState = EULA_DOWNLOAD;
                            getEulaIsAccepted(tag, this);

                            break;
                        }

                        case EULA_DOWNLOAD:
                        {
                            // info is getEulaIsAccepted's BooleanResult.
                            BooleanResult result = (BooleanResult)info;

                            // Not accepted: the run ends after getEula, and FINISHED_EULA hands
                            // the Eula to the caller. Setup, modules and data are not fetched in
                            // this run.
                            if(result.isResult() == false)
                            {
                                // Eula has not been accepted, download from server
                                listener.onRequestProgress(context.getResources().getString(R.string.progress_settings));

                                loginAndSetupState = FINISHED_EULA;

                                getEula(tag, this);

                                break;
                            }
                            else
                            {
                                // Eula was accepted fall through
                                loginAndSetupState = GET_SETUP;
                            }
                        }

                        // Entered either by falling through from EULA_DOWNLOAD (there is no
                        // break), or directly when loginAndSetup was given a valid token.
                        case GET_SETUP:
                        {
                            listener.onRequestProgress(context.getResources().getString(R.string.progress_settings));

                            loginAndSetupState = GET_COMPANY_LOGO;
                            getSetup(tag, this);

                            break;
                        }

                        case GET_COMPANY_LOGO:
                        {
                            // getCompanyLogo reports success for every outcome, so a logo problem
                            // never stops the run.
                            loginAndSetupState = GET_MODULE_LIST;
                            getCompanyLogo(tag, this);

                            break;
                        }

                        case GET_MODULE_LIST:
                        {
                            listener.onRequestProgress(context.getResources().getString(R.string.progress_modules));

                            loginAndSetupState = GET_MODULES;
                            getModuleList(tag, this);

                            break;
                        }

                        case GET_MODULES:
                        {
                            loginAndSetupState = GET_MODULE_ICONS;
                            getModules(tag, this);

                            break;
                        }

                        case GET_MODULE_ICONS:
                        {
                            // info is getModules' dirtyModuleList, or null when no module needed
                            // an update. With null, the language-pack stage requests nothing.
                            updatedModules = (ModuleList)info;

                            // isEncoreBased builds go to carrier info and language packs next.
                            // Other builds skip both and go to GPS settings.
                            if(BuildConfigUtils.isEncoreBased() == true)
                            {
                                loginAndSetupState = SEND_CARRIER_INFO;
                            }
                            else
                            {
                                loginAndSetupState = GET_GPS_SETTINGS;
                            }

                            getModuleIcons(tag, this);

                            break;
                        }

                        case SEND_CARRIER_INFO:
                        {
                            // This stage is entered only under isEncoreBased, so the next stage is
                            // language packs. The else branch points to GPS settings.
                            if(BuildConfigUtils.isEncoreBased() == true)
                            {
                                loginAndSetupState = GET_LANGUAGE_PACKS;
                            }
                            else
                            {
                                loginAndSetupState = GET_GPS_SETTINGS;
                            }

                            String carrierInfo = dataAccess.getCarrierInfoForSend();

                            // With no carrier info to send, the stage calls onRequestSuccess
                            // itself synchronously. This moves straight to the language-pack stage
                            // in the same call stack and counts toward the iteration guard.
                            if(TextUtils.isEmpty(carrierInfo) == false)
                            {
                                sendCarrierInfo(carrierInfo, tag, this);
                            }
                            else
                            {
                                onRequestSuccess(null);
                            }

                            break;
                        }

                        case GET_LANGUAGE_PACKS:
                        {
                            loginAndSetupState = GET_GPS_SETTINGS;

                            // true: a failed language pack does not stop setup.
                            getLanguagePacks(dataAccess.getSelectedCulture(), updatedModules, tag, this, true);

                            break;
                        }

                        case GET_GPS_SETTINGS:
                        {
                            // The module list as stored after the earlier stages. The presence
                            // checks pick the first data stage, and each later data stage checks
                            // the remaining types again. For example, with only messaging and
                            // form-routing modules, the path is GPS, users, groups, messages,
                            // transfers, custom lists.
                            allModules = dataAccess.getModules(false);

                            if(allModules.isTimekeepingModulePresent())
                            {
                                loginAndSetupState = GET_TIMEKEEPING_STATE;
                            }
                            else if(allModules.isMessagingModulePresent())
                            {
                                loginAndSetupState = GET_USERS;
                            }
                            else if(allModules.isDispatchingModulePresent())
                            {
                                loginAndSetupState = GET_ORDERS;
                            }
                            else if(allModules.isFormRoutingModulePresent())
                            {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            }
                            else
                            {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }

                            getGpsSettings(tag, this);

                            break;
                        }

                        case GET_TIMEKEEPING_STATE:
                        {
                            if(allModules.isMessagingModulePresent())
                            {
                                loginAndSetupState = GET_USERS;
                            }
                            else if(allModules.isDispatchingModulePresent())
                            {
                                loginAndSetupState = GET_ORDERS;
                            }
                            else if(allModules.isFormRoutingModulePresent())
                            {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            }
                            else
                            {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }

                            // true and false: non-auth failures do not stop setup, and a null
                            // state is not saved.
                            getTimekeepingState(tag, this, true, false);

                            break;
                        }

                        case GET_USERS:
                        {
                            loginAndSetupState = GET_GROUPS;
                            getUsers(tag, this);

                            break;
                        }

                        case GET_GROUPS:
                        {
                            loginAndSetupState = GET_MESSAGES;
                            getGroups(tag, this);

                            break;
                        }

                        case GET_MESSAGES:
                        {
                            if(allModules.isDispatchingModulePresent())
                            {
                                loginAndSetupState = GET_ORDERS;
                            }
                            else if(allModules.isFormRoutingModulePresent())
                            {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            }
                            else
                            {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }

                            // true: a message failure other than an auth error does not stop
                            // setup.
                            getMessages(tag, this, true);

                            break;
                        }

                        case GET_ORDERS:
                        {
                            if(allModules.isFormRoutingModulePresent())
                            {
                                loginAndSetupState = GET_FORM_TRANSFERS;
                            }
                            else
                            {
                                loginAndSetupState = GET_CUSTOM_LISTS;
                            }

                            // true: an order failure other than an auth error does not stop setup.
                            getOrders(tag, this, true);

                            break;
                        }

                        case GET_FORM_TRANSFERS:
                        {
                            loginAndSetupState = GET_CUSTOM_LISTS;

                            // true: transfer failures other than auth errors become success.
                            getActiveTransfers(tag, this, true);

                            break;
                        }

                        case GET_CUSTOM_LISTS:
                        {
                            // The stage becomes FINISHED before the call, so the custom lists
                            // success arrives in the FINISHED case.
                            loginAndSetupState = FINISHED;

                            getCustomLists(tag, this);

                            break;
                        }

                        // FINISHED_EULA and FINISHED share this exit. Only a full run (FINISHED)
                        // calls setupFinished. Both forward the last payload, the Eula for the
                        // early exit or null after custom lists, and both release the wake lock.
                        case FINISHED_EULA:
                        case FINISHED:
                        {
                            if(loginAndSetupState == FINISHED)
                            {
                                dataAccess.setupFinished();
                            }

                            listener.onRequestSuccess(info);

                            releaseWakeLock();

                            break;
                        }

                        default:
                        {
                            Log.debug("Unknown loginAndSetupState: {}", loginAndSetupState);
                        }
                    }
                }
                catch (IllegalStateException ex)
                {
                    this.onRequestError(new TransportError(context, ex));
                }
            }
        };

        // Taken before the first call; released by the listener on the final stage or on any
        // error.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        // Without a valid token, the run starts with login, whose success enters
        // EULA_ACCEPTED_CHECK. With one, it starts at GET_SETUP and skips login and the EULA
        // check, by calling the listener's success directly with a non-null dummy payload.
        if(validToken == false)
        {
            loginAndSetupState = EULA_ACCEPTED_CHECK;

            // If not already logged in, perform login to get access and refresh tokens.
            listener.onRequestProgress(context.getResources().getString(R.string.progress_authenticating));
            login(userName, password, loginTime, location, passcodeEnabled, deviceRooted, tag, loginAndSetupListener);
        }
        else
        {
            loginAndSetupState = GET_SETUP;

            // Already have a valid token move to retrieving setup from server
            loginAndSetupListener.onRequestSuccess(false);
        }
    }

    /**
     * Removes the users with the given ids from the crew of the signed-in crew leader.
     */
    @Override
    public void removeCrewMembers(final String tag, final RequestListener listener, final long... crewMemberIds)
    {
        try
        {
            Log.debug("removeCrewMembers() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);
            // Copies the varargs ids into a List<Long> for the body. Calling with no ids sends an
            // empty list.
            List<Long> userIds = new ArrayList<>();

            for(long crewMemberId : crewMemberIds)
            {
                userIds.add(crewMemberId);
            }

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/timekeeping/crew/members/remove"),
                    headers,
                    new ModifyCrewMembersRequest(userIds).toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("removeCrewMembers(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("removeCrewMembers(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Requests a password reset for userName with no auth header and no token check, so it does
     * not depend on a stored token. The user name is URI-encoded into the query, for example a+b
     * becomes a%2Bb. The ResetPasswordResult goes to listener.
     */
    @Override
    public void resetPassword(final String userName, final String tag, final RequestListener listener)
    {
        try
        {
            if(BuildConfigUtils.isCabInternal() == true)
            {
                Log.debug("resetPassword() called - userName: {}", userName);
            }
            else
            {
                Log.debug("resetPassword() called");
            }

            if(userName == null)
            {
                throw new IllegalArgumentException("userName must be specified");
            }

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), null);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            String urlString = String.format(Locale.US, buildUrl("/api/v1/account/resetpassword?username=%s"), Uri.encode(userName));

            Request<?> request = new GsonRequest<>(
                    context,
                    urlString,
                    headers,
                    null,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    false,
                    ResetPasswordResult.class,
                    null,
                    new Response.Listener<ResetPasswordResult>()
                    {
                        @Override
                        public void onResponse(ResetPasswordResult response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("resetPassword(): {}", error.toString());

                            listener.onRequestError(error);
                        }
                    }
            );

            requestQueue.add(request);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("resetPassword(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts the carrier info string unchanged as the request body, and reports null on success. In
     * this class, loginAndSetup's carrier stage calls it only when the stored value is non-empty.
     */
    @Override
    public void sendCarrierInfo(final String carrierInfo, final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("sendCarrierInfo() called - carrierInfo: {}", carrierInfo);

            if(carrierInfo == null)
            {
                throw new IllegalArgumentException("carrierInfo must be specified");
            }

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/carrierinfo"),
                    headers,
                    carrierInfo,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("sendCarrierInfo(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("sendCarrierInfo(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Swaps the store used by every later request, and by callbacks still pending, since they read
     * the field when they run.
     */
    @Override
    public void setDataAccess(IDataAccess dataAccess)
    {
        this.dataAccess = dataAccess;
    }

    /**
     * Records acceptance of the given EULA version number, sent as a JSON EulaVersion. The
     * server's result object goes to listener, and errors go through errorHelper.
     */
    @Override
    public void setEulaAccepted(int eulaVersionNumber, final String tag, final RequestListener listener)
    {
        try
        {
            Log.debug("setEulaAccepted() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            EulaVersion eulaVersionObject = new EulaVersion();

            eulaVersionObject.setEULAVersion(eulaVersionNumber);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/eula/accept"),
                    headers,
                    eulaVersionObject.toJson(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String>headers)
                        {
                            listener.onRequestSuccess(result);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("setEulaAccepted(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("setEulaAccepted(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Tells the server the session ended, with the sign-out time and, when location is non-null,
     * its position. The request is queued directly without submitRequest, so a nearly expired
     * token is not renewed first, and errors go straight to listener without errorHelper.
     */
    @Override
    public void signOut(final DateTime signOutTime, final Location location, final String tag, final RequestListener listener)
    {
        try
        {
            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Position posRequest = null;

            if(location != null)
            {
                posRequest = Position.fromLocation(location);
            }

            String requestBody = new SignoutRequest(signOutTime, posRequest).toJson();

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/account/signout"),
                    headers,
                    requestBody,
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    false,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("signOut(): {}", error.toString());

                            listener.onRequestError(error);
                        }
                    }
            );

            requestQueue.add(request);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("signOut(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Uploads a binary item's bytes with PUT to the item's send URL, with no auth or device
     * headers. Success sets the item to state 4 with last argument true. Invalid input or a build
     * failure sets the same state 4, and every failure still reaches listener as an error.
     */
    @Override
    public void submitBinaryData(final TransportItem transportItem,
                                 final String tag,
                                 final RequestListener listener)
    {
        try
        {
            // getData() must be a byte[] here; it is cast both for this log line and for the body.
            Log.debug("submitBinaryData() called - id: {} size: {} url: {}", transportItem.getId(), ((byte[])transportItem.getData()).length, transportItem.getSendUrl());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = new HashMap<>();

            String contentType;

            // Images go as image/jpeg. Audio goes as audio/mp4 with a file name. For example, file
            // name note7 gives attachment; filename="note7.m4a", sent under both
            // Content-Disposition and the blob variant. Any other type throws, and the catch sets
            // state 4.
            if(transportItem.isImageBinaryDataType())
            {
                contentType = "image/jpeg";
            }
            else if(transportItem.isAudioBinaryDataType())
            {
                contentType = "audio/mp4";

                String contentDisp = String.format(Locale.US, "attachment; filename=\"%s%s\"", transportItem.getFileName(), ".m4a");

                headers.put("x-ms-blob-content-disposition", contentDisp);
                headers.put("Content-Disposition", contentDisp);
            }
            else
            {
                throw new IllegalArgumentException("Unknown binary data type");
            }

            // The blob-type header is added for both image and audio uploads.
            headers.put("x-ms-blob-type", "BlockBlob");

            final Request<?> request = new BinaryRequest<>(
                    context,
                    transportItem.getSendUrl(),
                    headers,
                    contentType,
                    (byte[])transportItem.getData(),
                    Request.Method.PUT,
                    tag,
                    Object.class,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 4, null, true);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitBinaryData(): {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                // Handle the case where invalid url's are being sent
                                dataAccess.updateTransportState(context, transportItem, 4, null, true);
                            }

                            listener.onRequestError(error);
                        }
                    });

            // Queued directly: the send URL is used as given and no token is sent, so no expiry
            // check applies.
            requestQueue.add(request);
        }
        catch (IllegalArgumentException ex)
        {
            Log.error("submitBinaryData(): ", ex);

            // Bail on this item and update so it isnt processed again
            dataAccess.updateTransportState(context, transportItem, 4, null, true);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    // Sends debug data (zip or text file) to a url given by the server and updates the
    // transport item's state.
    @Override
    public void submitDebugData(final TransportItem transportItem,
                                final String tag,
                                final RequestListener listener)
    {
        try
        {
            Log.debug("submitDebugData() called - id: {} file: {} size: {} url: {}",
                    transportItem.getId(),
                    transportItem.getFileName(),
                    ((byte[])transportItem.getData()).length,
                    transportItem.getSendUrl()
            );

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            String contentType;

            // A file name ending in zip, such as logs.zip, is sent as application/zip. Any other
            // name, such as trace.txt, is sent as text/plain.
            if(transportItem.getFileName().endsWith("zip"))
            {
                contentType = "application/zip";
            }
            else
            {
                contentType = "text/plain";
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("x-ms-blob-type", "BlockBlob");

            final Request<?> request = new BinaryRequest<>(
                    context,
                    transportItem.getSendUrl(),
                    headers,
                    contentType,
                    (byte[])transportItem.getData(),
                    Request.Method.PUT,
                    tag,
                    Object.class,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            // State 5 with last argument true on success, on invalid input and on
                            // a build failure alike.
                            dataAccess.updateTransportState(context, transportItem, 5, null, true);
                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitDebugData(): {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                dataAccess.updateTransportState(context, transportItem, 5, null, true);
                            }

                            listener.onRequestError(error);
                        }
                    });

            requestQueue.add(request);
        }
        catch (IllegalArgumentException ex)
        {
            Log.error("submitDebugData(): ", ex);

            // Bail on this item and update so it isnt processed again
            dataAccess.updateTransportState(context, transportItem, 5, null, true);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts an event item's data to /api/v1/events. Success and invalid input both set state 5
     * with last argument false, and other errors go through errorHelper. A build failure only
     * reports the error and leaves the item's state unchanged.
     */
    @Override
    public void submitEventData(final TransportItem transportItem,
                                final String tag,
                                final RequestListener listener)
    {
        try
        {
            Log.debug("submitEventData() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> eventRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/events"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 5, null, false);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitEventData(): {}", error.toString());

                            // If the event is no longer valid we need to remove it from the db
                            if(error.isInvalidInputError())
                            {
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(eventRequest, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitEventData(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts a form item. On success, it moves the item to state 3 with the status-check URL from
     * the ItemSubmitResponse (last argument true); getItemStatus polls the URL an item returns
     * from getStatusCheckUrl. Invalid input or a build failure records status "Failed", and other
     * errors go through errorHelper.
     */
    @Override
    public void submitFormData(final TransportItem transportItem,
                               final String tag,
                               final RequestListener listener)
    {
        try
        {
            Log.debug("submitFormData() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/form/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>()
                    {
                        @Override
                        public void onResponse(ItemSubmitResponse response, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 3, response.getStatusCheckUrl(), true);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitFormData: {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                // Invalid input, retry is never going to be successful
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitFormData(): ", ex);

            // Bail on this item and flag it as failed
            dataAccess.updateTransportStatus(context, transportItem, "Failed", ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts a location item's data to /api/v1/gps/submit. Success, invalid input and a build
     * failure all set state 5 with last argument false. Other errors go through errorHelper.
     */
    @Override
    public void submitLocationData(final TransportItem transportItem,
                                   final String tag,
                                   final RequestListener listener)
    {
        try
        {
            Log.debug("submitLocationData() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> locationRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/gps/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 5, null, false);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitLocationData(): {}", error.toString());

                            // If the location is no longer valid we need to remove it from the db
                            if(error.isInvalidInputError())
                            {
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(locationRequest, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitLocationData(): ", ex);

            dataAccess.updateTransportState(context, transportItem, 5, null, false);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts message data to /api/v1/messages, and passes the MessageSubmitResponse array with the
     * item to updateMessageStatus. Invalid input or a build failure sets state 5 with last
     * argument false. Other errors go through errorHelper.
     */
    @Override
    public void submitMessageData(final TransportItem transportItem,
                                  final String tag,
                                  final RequestListener listener)
    {
        try
        {
            Log.debug("submitMessageData() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/messages"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    MessageSubmitResponse[].class,
                    null,
                    new Response.Listener<MessageSubmitResponse[]>()
                    {
                        @Override
                        public void onResponse(MessageSubmitResponse[] response, Map<String, String> headers)
                        {
                            dataAccess.updateMessageStatus(context, transportItem, response);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitMessageData(): {}", error.toString());

                            // If the messages are invalid we need to remove it from the db
                            if(error.isInvalidInputError())
                            {
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitMessageData(): ", ex);

            dataAccess.updateTransportState(context, transportItem, 5, null, false);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Sends a message update whose data type picks the endpoint: 5 posts to messages/delete, 6 to
     * messages/markasread and 7 to messages/markasunread. Success, invalid input and a build
     * failure all set state 5 with last argument false. Other errors go through errorHelper.
     */
    @Override
    public void submitMessageUpdateData(final TransportItem transportItem, final String tag, final RequestListener listener)
    {
        try
        {
            String url = null;

            if(transportItem.getDataType() == 5)
            {
                url = buildUrl("/api/v1/messages/delete");
            }
            else if(transportItem.getDataType() == 6)
            {
                url = buildUrl("/api/v1/messages/markasread");
            }
            else if(transportItem.getDataType() == 7)
            {
                url = buildUrl("/api/v1/messages/markasunread");
            }

            Log.debug("submitMessageUpdate() called - id: {} - url: {}", transportItem.getId(), url);

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(
                    context,
                    url,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 5, null, false);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitMessageUpdate(): {}", error.toString());

                            // If the messages are invalid we need to remove it from the db
                            if(error.isInvalidInputError())
                            {
                                dataAccess.updateTransportState(context, transportItem, 5, null, false);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitMessageUpdate(): ", ex);

            dataAccess.updateTransportState(context, transportItem, 5, null, false);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts an order status item to /api/v1/orders/submit/start. Success stores state 3 with the
     * status-check URL. Invalid input or a build failure records "Failed". When isCabInternal is
     * true, the full body is logged.
     */
    @Override
    public void submitOrderStatusData(final TransportItem transportItem,
                                      final String tag,
                                      final RequestListener listener)
    {
        try
        {
            Log.debug("submitOrderStatusData() called - id: {}", transportItem.getId());

            if(BuildConfigUtils.isCabInternal() == true)
            {
                Log.debug(transportItem.getData().toString());
            }

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> statusRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit/start"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>()
                    {
                        @Override
                        public void onResponse(ItemSubmitResponse response, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 3, response.getStatusCheckUrl(), true);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitOrderStatusData(): {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(statusRequest, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitOrderStatusData(): ", ex);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts an order form item to /api/v1/orders/submit/form. Success stores state 3 with the
     * returned status-check URL. Invalid input or a build failure records "Failed", and other
     * errors go through errorHelper.
     */
    @Override
    public void submitOrderStatusFormData(final TransportItem transportItem,
                                          final String tag,
                                          final RequestListener listener)
    {
        try
        {
            Log.debug("submitOrderStatusFormData() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> formRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit/form"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>()
                    {
                        @Override
                        public void onResponse(ItemSubmitResponse response, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 3, response.getStatusCheckUrl(), true);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitOrderStatusFormData(): {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(formRequest, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitOrderStatusFormData(): ", ex);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts an order update item to /api/v1/orders/submit. Success stores state 3 with the
     * returned status-check URL. Invalid input or a build failure records "Failed". When
     * isCabInternal is true, the full body is logged.
     */
    @Override
    public void submitOrderUpdateData(final TransportItem transportItem,
                                      final String tag,
                                      final RequestListener listener)
    {
        try
        {
            Log.debug("submitOrderUpdateData() called - id: {}", transportItem.getId());

            if(BuildConfigUtils.isCabInternal() == true)
            {
                Log.debug(transportItem.getData().toString());
            }

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers =  HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> postOrderRequest = new GsonRequest<>(
                    context,
                    buildUrl("/api/v1/orders/submit"),
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>()
                    {
                        @Override
                        public void onResponse(ItemSubmitResponse response, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 3, response.getStatusCheckUrl(), true);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitOrderUpdateData(): {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                // Don't retry, wont be successful
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(postOrderRequest, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitOrderUpdateData(): ", ex);

            dataAccess.updateTransportStatus(context, transportItem, "Failed", ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Posts a timekeeping item whose data type picks the endpoint: 3 goes to timekeeping/submit,
     * 17 to submit/start, 20 to submit/end and 27 to crew/submit. Success stores state 3 with the
     * returned status-check URL. Invalid input or a build failure records "Failed", and other
     * errors go through errorHelper.
     */
    @Override
    public void submitTimekeepingData(final TransportItem transportItem,
                                      final String tag,
                                      final RequestListener listener)
    {
        try
        {
            Log.debug("submitTimekeepingData() called - id: {}", transportItem.getId());

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            String endPoint = null;

            if(transportItem.getDataType() == 3)
            {
                endPoint = buildUrl("/api/v1/timekeeping/submit");
            }
            else if(transportItem.getDataType() == 17)
            {
                endPoint = buildUrl("/api/v1/timekeeping/submit/start");
            }
            else if(transportItem.getDataType() == 20)
            {
                endPoint = buildUrl("/api/v1/timekeeping/submit/end");
            }
            else if(transportItem.getDataType() == 27)
            {
                endPoint = buildUrl("/api/v1/timekeeping/crew/submit");
            }

            Request<?> request = new GsonRequest<>(
                    context,
                    endPoint,
                    headers,
                    transportItem.getData().toString(),
                    Request.Method.POST,
                    null,
                    tag,
                    true,
                    true,
                    ItemSubmitResponse.class,
                    null,
                    new Response.Listener<ItemSubmitResponse>()
                    {
                        @Override
                        public void onResponse(ItemSubmitResponse response, Map<String, String> headers)
                        {
                            dataAccess.updateTransportState(context, transportItem, 3, response.getStatusCheckUrl(), true);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("submitTimekeepingData: {}", error.toString());

                            if(error.isInvalidInputError() == true)
                            {
                                // Invalid input, retry is never going to be successful
                                dataAccess.updateTransportStatus(context, transportItem, "Failed", error.toString());

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("submitTimekeepingData(): ", ex);

            // Bail on this item and flag it as failed
            dataAccess.updateTransportStatus(context, transportItem, "Failed", ex.toString());

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

    /**
     * Sends the registration's request model with PUT to D/api/v1/push/{regId}. On success, the
     * registration is marked done. An error flagged as an expired registration expires the id
     * locally and counts as success. Invalid input or a build failure deletes the registration,
     * and other errors go through errorHelper.
     */
    @Override
    public void updatePushReg(final PushRegItem pushRegItem,
                              final String tag,
                              final RequestListener listener)
    {
        try
        {
            Log.debug("updatePushReg() called - id: {} userId: {} regId: {}", pushRegItem.getId(), pushRegItem.getUserId(), pushRegItem.getRegId());

            if(listener == null)
            {
                throw new IllegalArgumentException("Listener must be specified");
            }

            String urlString = String.format(Locale.US, buildUrl("/api/v1/push/%s"), pushRegItem.getRegId());

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);

            Request<?> request = new GsonRequest<>(context,
                    urlString,
                    headers,
                    pushRegItem.getRequest().toJson(),
                    Request.Method.PUT,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object result, Map<String, String> headers)
                        {
                            dataAccess.setPushRegDone(pushRegItem);

                            listener.onRequestSuccess(null);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("updatePushReg(): {}", error.toString());

                            // Checked before the invalid-input case, so an expired registration is
                            // expired, not deleted, even if the error would also match invalid
                            // input.
                            if(error.isPushRegExpired())
                            {
                                dataAccess.expirePushRegId(pushRegItem);

                                listener.onRequestSuccess(null);
                            }
                            else if(error.isInvalidInputError())
                            {
                                // If the reg item is no longer valid it should be removed from the db
                                dataAccess.deletePushReg(pushRegItem);

                                listener.onRequestError(error);
                            }
                            else
                            {
                                // Handle the case where the current user no longer has permissions to submit data or
                                // the access token has expired.
                                errorHelper(error, tag, listener);
                            }
                        }
                    });

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("updatePushReg(): ", ex);

            // We're going to bail on this item so handle as if it's in error
            dataAccess.deletePushReg(pushRegItem);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }
    /**
     * Changes the amount, currency and receipt email of the payment intent of the payment
     * paymentId.
     */
    @Override
    public void updateStripePaymentIntent(final long paymentId,
                                          final int amount,
                                          final String currencyCode,
                                          final String receiptEmail,
                                          final String tag,
                                          final RequestListener listener)
    {
        try
        {
            Log.debug("updateStripePaymentIntent() called");

            if(listener == null)
            {
                throw new IllegalArgumentException("listener must be specified");
            }

            Map<String, String> headers = HeaderUtils.addAuthHeader(dataAccess.getAccessToken(), null);
            headers = HeaderUtils.addDeviceIdHeader(dataAccess.getDeviceId(context), headers);
            headers = HeaderUtils.addUserAgentHeader(context, headers);
            PaymentsStripeIntentUpdate intentUpdate = new PaymentsStripeIntentUpdate(amount, currencyCode, receiptEmail);

            // For example, paymentId 7 gives D/api/v1/payments/stripe/intent/7, sent with PUT and
            // the new amount, currency and receipt email as JSON.
            Request<?> request = new GsonRequest<>(
                    context,
                    String.format(Locale.US, buildUrl("/api/v1/payments/stripe/intent/%d"), paymentId),
                    headers,
                    intentUpdate.toJson(),
                    Request.Method.PUT,
                    null,
                    tag,
                    true,
                    true,
                    Object.class,
                    null,
                    new Response.Listener<Object>()
                    {
                        @Override
                        public void onResponse(Object response, Map<String, String> headers)
                        {
                            listener.onRequestSuccess(response);
                        }
                    },
                    new Response.Listener<TransportError>()
                    {
                        @Override
                        public void onResponse(TransportError error, Map<String, String> headers)
                        {
                            Log.error("updateStripePaymentIntent(): {}", error.toString());

                            errorHelper(error, tag, listener);
                        }
                    }
            );

            submitRequest(request, null, tag, listener, false);
        }
        catch (IllegalArgumentException | IOException ex)
        {
            Log.error("updateStripePaymentIntent(): ", ex);

            if(listener != null)
            {
                listener.onRequestError(new TransportError(context, ex));
            }
        }
    }

}

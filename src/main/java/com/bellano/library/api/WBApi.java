/*
 * Runs HTTP requests described by ApiParam and delivers the outcome to its WBNetHandler. The
 * getPar family fills an ApiParam: wbWhat holds the HTTP method, contentType holds REST or BITMAP.
 * doRequest runs quest on an AsyncTask and handleResult on the main thread; doRequestSync runs
 * both on the caller's thread. quest sends the request through NetworkManager and unpacks the
 * {status, result} envelope. It then overwrites apiParam.wbWhat with a success, server or
 * parse-fail code, and handleResult reads that value.
 */
package com.bellano.library.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.bellano.library.R;
import com.bellano.library.exception.WBApiException;
import com.bellano.library.utility.ErrorCode;
import com.bellano.library.utility.NetworkManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

public class WBApi {
    /**
     * Shared instance; the Context from the first instance call is the one kept.
     */
    private static WBApi mApi;
    private Context mCtx;
    private BaseResolver baseResolver;
    private NetworkManager mNetManager;

    /**
     * Method codes for ApiParam.wbWhat; quest overwrites wbWhat with a result code, so they only
     * hold before a request runs.
     */
    public final static int DO_GET = 99;
    public final static int DO_DELETE = 197;
    public final static int DO_PUT = 198;
    public final static int DO_POST = 199;
    public final static int REST = 299;
    public final static int BITMAP = 399;


    private WBApi(Context context) {
        mCtx = context;
        mNetManager = NetworkManager.instance(mCtx);
        baseResolver = new JSONResolver(mCtx);
    }

    public static WBApi instance(Context context) {
        if (mApi == null) {
            mApi = new WBApi(context);
        }
        return mApi;
    }

    /**
     * A bitmap GET with no result type; quest fetches it with getBitmap, not reqHandle.
     */
    public static ApiParam getBitmapPar(WBNetHandler handler,
            String serviceName) {
        return getPar(handler, serviceName, BITMAP, null, null,
                DO_GET);
    }

    public static ApiParam doGetPar(WBNetHandler handler,
            String serviceName) {
        return getPar(handler, serviceName, REST, null, null,
                DO_GET);
    }

    /**
     * A REST request with the given method and no result type or body.
     */
    public static ApiParam getPar(WBNetHandler handler,
            String serviceName, int doMethod) {
        return getPar(handler, serviceName, REST, null, null,
                null, doMethod);
    }

    /**
     * With no explicit method this overload posts.
     */
    public static ApiParam getPar(WBNetHandler handler,
            String serviceName, int contentType, Type resultType,
            Object postParam) {
        return getPar(handler, serviceName, contentType, resultType,
                postParam, null, DO_POST);
    }

    public static ApiParam getPar(WBNetHandler handler,
            String serviceName, int contentType, Type resultType,
            Object postParam, int doRestMethod) {
        return getPar(handler, serviceName, contentType, resultType,
                postParam, null, doRestMethod);
    }

    /**
     * A typed GET: resultType is the type parseData deserializes the result string into.
     */
    public static ApiParam getPar(WBNetHandler handler,
            String serviceName, int contentType, Type resultType) {
        return getPar(handler, serviceName, contentType, resultType,
                null, null, DO_GET);
    }

    /**
     * In this overload contentType is REST or BITMAP and doRestMethod is the HTTP method. They are
     * stored in contentType and wbWhat respectively.
     */
    public static ApiParam getPar(WBNetHandler handler,
            String serviceName, int contentType, Type resultType,
            Object postParam, Map<String, String> par, int doRestMethod) {
        ApiParam param = new ApiParam();
        param.nHandler = handler;

        param.wbUrl = serviceName;
        param.wbWhat = doRestMethod;
        param.mPar = par;
        param.resultType = resultType;
        param.contentType = contentType;
        param.postParam = postParam;
        return param;
    }

    /**
     * Shorthand that treats the body as REST content.
     */
    protected String reqHandle(String urlStr, Object postParam,
            Map<String, String> getPar, Map<String, File> postViaFile, int httpMethod)
            throws WBApiException {
        return reqHandle(urlStr, postParam, getPar, postViaFile, httpMethod,
                REST);
    }

    /**
     * GET and DELETE go through getData. POST and PUT with REST content encode postParam to JSON
     * and send it; with any other content type they upload postParam as a File through postBitmap.
     * NetworkManager returns {code, body}, and only code "200" yields the body. Any other code
     * throws a WBApiException with the message "code--body", which quest splits again.
     */
    private String reqHandle(String urlStr, Object postParam,
            Map<String, String> getPar, Map<String, File> postViaFile, int httpMethod,
            int contentType) throws WBApiException {
        String[] rtnValue = null;
        String doGetRtn = null;
        switch (httpMethod) {
            case DO_GET:
                rtnValue = mNetManager.getData(urlStr, getPar);
                break;
            case DO_DELETE:
                rtnValue = mNetManager.getData(urlStr, getPar, "DELETE");
                break;
            case DO_PUT:
            case DO_POST:
                switch (contentType) {
                    case REST:
                        String paramStr = null;
                        String requestMethod = null;
                        if (postParam != null) {
                            try {
                                // An encoding failure is reported in the same "code--message" form
                                // that quest parses.
                                paramStr = (String) baseResolver.decodeData(
                                        postParam,
                                        null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new WBApiException(String.valueOf(ErrorCode.WBErrorCode.WBErrorCodeError
                                        .ordinal())
                                        + "--" + "数据格式错误");
                            }
                        }
                        // DO_PUT shares this branch; only requestMethod differs.
                        if (httpMethod == DO_POST) {
                            requestMethod = "POST";
                        } else if (httpMethod == DO_PUT) {
                            requestMethod = "PUT";
                        }
                        rtnValue = mNetManager.postOrPutRest(urlStr,
                                paramStr,
                                requestMethod, WBApiConst.NET_CONNECT_TIMEOUT);
                        break;
                    default:
                        rtnValue = mNetManager.postBitmap(urlStr,
                                (File) postParam,
                                WBApiConst.NET_CONNECT_TIMEOUT);

                }
                break;
            default:
                break;
        }
        // Example: {"200", "{...}"} returns the JSON text; {"500", "error"} throws with message
        // "500--error".
        if (rtnValue != null && rtnValue.length > 0
                && WBApiConst.ServerCode.SUCC_REST_GET.equals(rtnValue[0])) {
            doGetRtn = rtnValue[1];
        }
        if (doGetRtn == null) {
            throw new WBApiException(String.valueOf(rtnValue[0]) + "--"
                    + rtnValue[1]);
        }

        return doGetRtn;
    }

    /**
     * quest runs on the task's background thread and handleResult in onPostExecute on the main
     * thread, so handler callbacks arrive there.
     */
    public void doRequest(final ApiParam apiParam) {
        new AsyncTask<ApiParam, Integer, Object>() {
            ApiParam apiParam;

            protected Object doInBackground(ApiParam... params) {
                apiParam = params[0];
                return quest(apiParam);
            }

            protected void onPostExecute(Object modelObj) {
                handleResult(apiParam, modelObj);
            }
        }.execute(apiParam);
    }

    /**
     * Blocks the calling thread for the whole request and the handler callback.
     */
    public void doRequestSync(ApiParam apiParam) {
        Object modelObj = quest(apiParam);
        handleResult(apiParam, modelObj);

    }

    /**
     * Exceptions do not escape. A transport error returns its message, with wbWhat set to the code
     * parsed from "code--message", or the generic error code if that fails. A parsing error sets
     * the parse-fail code and returns whatever resultobj held. On success wbWhat becomes the
     * success code.
     */
    public Object quest(ApiParam apiParam) {

        Object resultobj = null;
        try {
            switch (apiParam.wbWhat) {
                case WBApi.DO_GET:
                case WBApi.DO_DELETE:
                    switch (apiParam.contentType) {
                        case WBApi.REST:
                            resultobj = reqHandle(apiParam.wbUrl, null, null, null,
                                    apiParam.wbWhat);

                            break;
                        case WBApi.BITMAP:
                            resultobj = mNetManager.getBitmap(apiParam.wbUrl, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case WBApi.DO_POST:
                case WBApi.DO_PUT:
                    resultobj = reqHandle(apiParam.wbUrl, apiParam.postParam,
                            null, null, apiParam.wbWhat, apiParam.contentType);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            try {
                Log.e(getClass().getName(), e.getMessage());
                // Example: "404--Not Found" sets wbWhat to 404 and returns "Not Found". A message
                // that is null, lacks "--" or has a non-numeric code goes to the fallback below.
                String[] msgs = e.getMessage().split("--");
                apiParam.wbWhat = Integer.parseInt(msgs[0]);
                return msgs[1];
            } catch (Exception e2) {
                StringWriter sw = new StringWriter();
                e2.printStackTrace(new PrintWriter(sw));
                Log.e(getClass().getName(), sw.toString());
                apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeError
                        .ordinal();
                return ErrorCode.WBErrorCode.WBErrorCodeError
                        .getDisplayName();
            }

        }
        try {
            if (resultobj instanceof String) {
                Log.i("com.bellano", (String) resultobj);
                Object[] responseArr = JSONResolver
                        .getResponseObject((String) resultobj);
                // Checked after getResponseObject, so the string must parse as an envelope; the
                // request then counts as success and its value becomes the accomplished_btn text.
                if (apiParam.contentType == WBApi.BITMAP
                        && apiParam.wbWhat == WBApi.DO_GET) {
                    apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeSuccess
                            .getCode();
                    resultobj = mCtx.getText(R.string.accomplished_btn);

                } else if (baseResolver.isSuccess(responseArr[0])) {
                    // A successful DELETE keeps the raw response string as its result.
                    if (apiParam.wbWhat == WBApi.DO_DELETE) {
                        apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeSuccess
                                .getCode();

                    } else {
                        // No "result" field: success with a null result.
                        if (responseArr[1] == null) {
                            apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeSuccess
                                    .getCode();
                            resultobj = null;
                        } else {
                            resultobj = baseResolver
                                    .parseData((String) responseArr[1],
                                            apiParam.resultType);
                            apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeSuccess
                                    .getCode();
                        }
                    }
                } else {
                    // Server-side failure: getErrorMsg supplies the message and the status code
                    // becomes wbWhat; a non-numeric code is caught below as a parse failure.
                    resultobj = JSONResolver.getErrorMsg(responseArr[0]);
                    apiParam.wbWhat = Integer
                            .parseInt(((JSONObject) responseArr[0])
                                    .getString("code"));

                }
            } else if (resultobj instanceof Bitmap) {
                // A Bitmap from getBitmap needs no parsing.
                apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeSuccess
                        .getCode();
            }

        } catch (Exception e) {
            // Replaces whatever wbWhat held, the method or a server code, while resultobj keeps
            // what was assigned before the failure, possibly the raw JSON string.
            apiParam.wbWhat = ErrorCode.WBErrorCode.WBErrorCodeParseFail
                    .getCode();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("com.bellano", sw.toString());
        }
        return resultobj;
    }

    /**
     * Success hands the model object to handleMessage. Anything else goes to serverErr with the
     * code and a message. That message is the String result, or else the ErrorCode display name
     * for the code, or null when there is none.
     */
    private void handleResult(ApiParam apiParam, Object modelObj) {
        if (apiParam.wbWhat == ErrorCode.WBErrorCode.WBErrorCodeSuccess.getCode()) {
            apiParam.nHandler.handleMessage(modelObj);
        } else {
            String resultStr = null;
            if (modelObj != null) {
                if (modelObj instanceof String) {
                    resultStr = (String) modelObj;
                } else if ((ErrorCode.WBErrorCode.getDisplayName(apiParam.wbWhat)) != null) {
                    resultStr = ErrorCode.WBErrorCode.getDisplayName(apiParam.wbWhat);
                }
            } else {
                if ((ErrorCode.WBErrorCode.getDisplayName(apiParam.wbWhat)) != null) {
                    resultStr = ErrorCode.WBErrorCode.getDisplayName(apiParam.wbWhat);
                }
            }
            apiParam.nHandler.serverErr(apiParam.wbWhat, resultStr);
        }
    }



}

/*
 * Implements the resolver with Gson. parseData first tries a plain Gson; if that throws, it logs
 * the trace and retries with one built with the app's date format. decodeData serializes post
 * objects to JSON. Static helpers split a raw response into its status object and result string,
 * and derive an error message from a status object. Both Gson fields are static and are reassigned
 * by every constructor call.
 */
package com.bellano.library.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bellano.library.R;
import com.bellano.library.utility.ErrorCode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;

import org.json.JSONObject;

public class JSONResolver extends BaseResolver {
    private String resultJSONString;
    public static Gson gsonFormat;
    public static Gson gson;
    private Context mCtx;

    public JSONResolver(Context ctx) {
        mCtx = ctx;
        gsonFormat = new GsonBuilder()
                .setDateFormat(ctx.getString(R.string.gson_date_formatter))
                .create();
        gson = new Gson();
        
    }

    public String getResultJSONString() {
        return resultJSONString;
    }

    public void setResultJSONString(String resultJSONString) {
        this.resultJSONString = resultJSONString;
    }

    @Override
    public Object parseData(String json, Type restResultTyep) throws Exception {
        Object vo;
        try {
            vo = gson.fromJson(json, restResultTyep);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
            Log.e("", sw.toString());
            vo = gsonFormat.fromJson(json, restResultTyep);
        }
        return vo;
    }

    @Override
    public Object decodeData(Object postData, Type postParamTyep)
            throws Exception {
        return gson.toJson(postData);
    }

    /**
     * Returns {status JSONObject, result string}. A missing status throws, while a missing result
     * leaves the second slot null, which WBApi treats as success with no body.
     */
    public static Object[] getResponseObject(String json) throws Exception {
		JSONObject jsonObj = new JSONObject(json);
		JSONObject statusJSONObject = jsonObj
				.getJSONObject(WBApiConst.REST_RESPONSE_STATUS);
		String resultJSONString = null;
		try {
			resultJSONString = jsonObj
					.getString(WBApiConst.REST_RESPONSE_RESULT);
		} catch (Exception ex) {
		}
		return new Object[] { statusJSONObject, resultJSONString };
	}

    @Override
    public boolean isSuccess(Object jsonObj) throws Exception {
        String code = ((JSONObject) jsonObj)
                .getString(WBApiConst.REST_RESPONSE_CODE);
        return code.equals(WBApiConst.ServerCode.SUCC);
    }

    /**
     * Prefers the status "msg". Without it, the numeric "code" is mapped through ErrorCode, with
     * the generic error name as fallback when the code is not numeric or the lookup throws. If
     * "code" is missing as well, the exception propagates.
     */
    public static String getErrorMsg(Object jsonObj) throws Exception {
        String errormsg;
        try {
            errormsg = ((JSONObject) jsonObj)
                    .getString(WBApiConst.REST_RESPONSE_MSG);
        } catch (Exception e) {
            String code = ((JSONObject) jsonObj)
                    .getString(WBApiConst.REST_RESPONSE_CODE);
            try {
                errormsg = ErrorCode.WBErrorCode.getDisplayName(Integer
                        .parseInt(code));
            } catch (Exception e1) {
                errormsg = ErrorCode.WBErrorCode.WBErrorCodeError
                        .getDisplayName();
            }
        }
        return errormsg;
    }
}

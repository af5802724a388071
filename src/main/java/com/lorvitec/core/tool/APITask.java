/*
 * Base class for one HTTP call made with OkHttp. The constructor and fluent setters fix the URL,
 * GET or POST mode, JSON parameters and callbacks; run then executes sendAndGetResult on an
 * AsyncTask background thread and passes the body to the subclass's onResult. onResult stores its
 * outcome with setResultData, and onPostExecute hands that data to the success or fail callback on
 * the main thread, with an optional progress dialog around the call. Static parse helpers turn
 * response strings into JSON, lists or flags and return null or false instead of throwing.
 */
package com.lorvitec.core.tool;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvitec.core.Helper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class APITask<T> {
    public final static MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
    public final static int MODE_GET = 1;
    public final static int MODE_POST = 2;
    /**
     * Set true when run starts, and false in onPostExecute, or in onCancelled when cancelable.
     */
    public boolean isRunning;

    private OkHttpClient client = new OkHttpClient();
    String url;
    JSONObject params;
    boolean cancelable;
    boolean silence;
    int mode;
    /**
     * True once a non-null response body was received, even if onResult then reports failure; a
     * false value makes onPostExecute also take the cancel path.
     */
    private boolean callSuccess;
    protected Callback<T> onCallBackSuccessAction;
    protected Callback<T> onCallBackFailAction;
    protected Callback<Void> onCalcleAction;
    /**
     * Passed to whichever callback runs; it holds whatever setResultData last stored, null by
     * default.
     */
    T data;

    public APITask(String url, int mode, JSONObject params) {
        this.url = url;
        this.mode = mode;
        this.params = params;
        silence = false;
        cancelable = true;
        // Only the connect timeout is set, to 30 s.
        client.setConnectTimeout(30, TimeUnit.SECONDS);
    }

    public APITask(String url) {
        this(url, MODE_GET, new JSONObject());
    }

    /**
     * Blocking call: execute waits for the response, so it must run off the main thread as run
     * does. GET puts params in the query string, while POST sends params.toString() as a JSON
     * body. An unknown mode returns null without sending a request. Bodies of non-200 responses
     * are returned unchanged.
     */
    public String sendAndGetResult() throws JSONException, IOException {
        Request request = null;
        String returnString = null;
        switch (mode) {
            case MODE_GET:
                String newUrl = addParamsToUrl(url, params);
                Helper.logV("SEND HTTPS GET REQUEST: " + newUrl);
                request = new Request.Builder()
                        .url(newUrl)
                        .build();
                break;
            case MODE_POST:
                RequestBody body = RequestBody.create(JSON, params.toString());
                Helper.logV("SEND HTTPS POST REQUEST: " + this.url + " \nwith params: " + params.toString());
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                break;
        }
        if (request == null) { return null; }
        Response response = client.newCall(request).execute();
        int code = response.code();
        Helper.logV("Get Response Code " + code);

        returnString = response.body().string();
        Helper.logV("Get Response " + returnString);
        // An empty 200 body becomes {"result":"success"}, so parseToSuccess reports true for it.
        if (code == 200 && returnString.isEmpty()) {
            returnString = new JSONObject().put("result", "success").toString();
        }
        return returnString;
    }

    public abstract boolean onResult(String resultString) throws Exception;

    public void run() {
        run(null);
    }

    /**
     * The progress dialog appears only when a context is given and silence is off; run() with no
     * context never shows one.
     */
    public void run(final Context c) {
        isRunning = true;
        callSuccess = false;
        if (!silence && c != null) {
            ProgressUtil.showProgressDialog(c);
        }

        AsyncTask<Void, Integer, Boolean> asyncTask = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // An empty URL or no network counts as failure without sending a request, which
                // leaves callSuccess false.
                if (url.isEmpty()) {
                    return false;
                }
                if (!Helper.isNetworkAvailable()) {
                    return false;
                }
                try {
                    String resultString = sendAndGetResult();
                    if (resultString == null) {
                        return false;
                    } else {
                        callSuccess = true;
                        // onResult runs on the background thread; its return value picks the
                        // callback, and any exception it throws counts as failure.
                        return onResult(resultString);
                    }
                } catch (Exception ex) {
                    Helper.logE(ex);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                isRunning = false;
                if (!silence && c != null) {
                    ProgressUtil.hideProgressDialog();
                }
                // On failure the fail callback runs, or the success callback when no fail callback
                // was set, so a success callback used alone also sees failures and must check
                // data.
                if (success) {
                    if (onCallBackSuccessAction != null) {
                        onCallBackSuccessAction.execute(data);
                    }
                } else {
                    if (onCallBackFailAction != null) {
                        onCallBackFailAction.execute(data);
                    } else if (onCallBackSuccessAction != null) {
                        onCallBackSuccessAction.execute(data);
                    }
                }

                // When no response arrived, the cancel path runs after the callbacks; it does
                // nothing unless cancelable is set.
                if (!callSuccess) {
                    onCancelled();
                }
            }

            @Override
            protected void onCancelled() {
                Helper.logD("onCancelled");
                // With cancelable false the dialog is not hidden here; when this is reached from
                // onPostExecute, that method has already hidden it.
                if (cancelable) {
                    if (!silence && c != null) {
                        ProgressUtil.hideProgressDialog();
                    }
                    isRunning = false;
                    if (onCalcleAction != null) {
                        onCalcleAction.execute(null);
                    }
                    onCancel();
                    super.onCancelled();
                }
            }
        };
        asyncTask.execute();
    }

    public APITask<T> setOnCallBackSuccess(Callback<T> callback) {
        onCallBackSuccessAction = callback;
        return this;
    }

    public APITask<T> setOnCallBackFail(Callback<T> callback) {
        onCallBackFailAction = callback;
        return this;
    }

    public APITask<T> setOnCancel(Callback<Void> callable) {
        // Forces cancelable to true, since onCancelled skips the callback otherwise.
        this.cancelable(true);
        onCalcleAction = callable;
        return this;
    }

    public APITask<T> silence() {
        silence = true;
        return this;
    }

    public APITask<T> silence(boolean silence) {
        this.silence = silence;
        return this;
    }

    public APITask<T> cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public APITask<T> asGet() {
        mode = MODE_GET;
        return this;
    }

    public APITask<T> asPost() {
        mode = MODE_POST;
        return this;
    }

    public void setResultData(T result) {
        this.data = result;
    }

    public void onCancel() {

    }

    /**
     * Not called inside this class; it shows the network toast for callers that choose to use it.
     */
    public void onFailedCallBack(Context c) {
        FaceToast.showNetworkUnstableToast(c);
    }

    /* PARSE */

    public static boolean isSuccess(Boolean success) {
        // A null Boolean counts as false.
        return success != null && success == true;
    }

    /**
     * Malformed JSON is logged and yields null, the same result as a null input.
     */
    public static JSONObject parseToJSON(String resultString) {
        if (resultString == null) {
            return null;
        } else {
            JSONObject returnJSON = null;
            try {
                returnJSON = new JSONObject(resultString);
            } catch (JSONException e) {
                Helper.logE(e);
            }
            return returnJSON;
        }
    }

    public static Boolean parseToSuccess(String resultString) {
        JSONObject resultJSON = parseToJSON(resultString);
        if (resultJSON == null) {
            return false;
        } else {
            String flag = resultJSON.optString("result", "");
            // True only when "result" is exactly "success"; {"result":"ok"} or a missing key gives
            // false.
            return (flag.equals("success") ? true : false);
        }
    }

    public static JSONArray parseToJSONArray(String resultString) {
        if (resultString == null) {
            return null;
        } else {
            JSONArray returnArray = null;
            try {
                returnArray = new JSONArray(resultString);
            } catch (JSONException e) {
                Helper.logE(e);
            }
            return returnArray;
        }
    }

    /**
     * Each array element is converted with gson. Elements that fail, including non-object ones for
     * which optJSONObject returns null, are logged and skipped, so the list can be shorter than
     * the array. A null or non-array string returns null.
     */
    public static <T> List<T> parseToList(String resultString, Class<T> tClass) {
        JSONArray array = parseToJSONArray(resultString);
        if (array == null) {
            return null;
        } else {
            List<T> list = new ArrayList<T>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(
                            Helper.gson.fromJson(
                                    array.optJSONObject(i).toString(),
                                    tClass));
                } catch (Exception ex) {
                    Helper.logE(ex);
                }
            }
            return list;
        }
    }

    public static <T> T parseWithParser(String resultString, ResultParser<T> parser) {
        if (resultString == null) {
            return null;
        } else {
            try {
                // Any exception from the parser is logged and turned into null, so null means
                // either no input or a failed parse.
                return parser.parse(resultString);
            } catch (Exception ex) {
                Helper.logE(ex);
            }
            return null;
        }
    }

    public interface ResultParser<T> {
        public T parse(String resultString);
    }

    /* PARAMETERS */

    public APITask<T> withParams(JSONObject paramsJSON) {
        // Replaces the whole parameter object; the withParam overloads add keys to it and create
        // it when it is null.
        this.params = paramsJSON;
        return this;
    }

    public APITask<T> withParam(String key, JSONArray values) {
        if (params == null) { params = new JSONObject(); }
        try {
            params.put(key, values);
        } catch (JSONException ex) {
            Helper.logE(ex);
        }
        return this;
    }

    public APITask<T> withParam(String key, JSONObject value) {
        if (params == null) { params = new JSONObject(); }
        try {
            params.put(key, value);
        } catch (JSONException ex) {
            Helper.logE(ex);
        }
        return this;
    }

    public APITask<T> withParam(String key, int value) {
        if (params == null) { params = new JSONObject(); }
        try {
            params.put(key, value);
        } catch (JSONException ex) {
            Helper.logE(ex);
        }
        return this;
    }

    public APITask<T> withParam(String key, boolean value) {
        if (params == null) { params = new JSONObject(); }
        try {
            params.put(key, value);
        } catch (JSONException ex) {
            Helper.logE(ex);
        }
        return this;
    }

    public APITask<T> withParam(String key, double value) {
        if (params == null) {  params = new JSONObject(); }
        try {
            // org.json rejects NaN and infinite doubles with JSONException, which is logged, and
            // the key is left out.
            params.put(key, value);
        } catch (JSONException ex) {
            Helper.logE(ex);
        }
        return this;
    }

    public APITask<T> withParam(String key, String value) {
        if (params == null) { params = new JSONObject(); }
        try {
            params.put(key, value);
        } catch (JSONException ex) {
            Helper.logE(ex);
        }
        return this;
    }

    private static String addParamsToUrl(String url, JSONObject params) {
        // Builds url?k1=v1&k2=v2, with keys and values URL-encoded as UTF-8. params is left as
        // given, so a second run sends the same query.
        String newUrl = url + "?";

        // Values are read with getString, so numbers and booleans become text; a key that fails is
        // logged and skipped.
        Iterator<String> iterator = params.keys();
        String key;
        String value;
        while (iterator.hasNext()) {
            try {
                key = iterator.next();
                value = params.getString(key);
                newUrl += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
            } catch (Exception e) {
                Helper.logE(e);
            }
        }
        // Dropping the last character removes the trailing "&", or the "?" when params is empty:
        // "u" with {"a":"1 2"} becomes "u?a=1+2", and "u" with {} stays "u".
        return newUrl.substring(0, newUrl.length() - 1);
    }
}

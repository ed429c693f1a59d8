/*
 * Sends a free-text debug message to the server's message-by-user endpoint, posting the request
 * through the shared GVSHandler like the app log calls. Both response callbacks are empty, so no
 * event is raised and failures go unreported.
 */
package com.netease.gvs.http;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.util.GVSLogger;

import org.apache.http.Header;
import org.json.JSONObject;

public class GVSDebugHttp extends GVSNetworkHttp {

    private static final String TAG = GVSDebugHttp.class.getSimpleName();

    private static GVSDebugHttp mNetworkManager;

    /**
     * Lazily creates the single instance on the first call and returns it afterwards.
     */
    public static GVSDebugHttp getInstance() {
        if (mNetworkManager == null) mNetworkManager = new GVSDebugHttp();
        return mNetworkManager;
    }

    /**
     * The message is the only parameter; it is logged before the request is queued on the handler.
     */
    public void messageByUser(String message) {

        final RequestParams params = new RequestParams();
        params.put("message", message);
        // start
        GVSLogger.i(TAG, new String[]{">>>messageByUser: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/debug/message-by-user/", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    }
                });
            }
        });
    }
}

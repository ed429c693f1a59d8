/*
 * Sends system-level requests: the latest-version check, user feedback, the current activity, and
 * proposing a game as a candidate for an activity. As with the search requests, each method builds
 * its RequestParams on the calling thread and issues the GET or POST from a Runnable posted to
 * GVSHandler's handler. Successful replies become GVSSystemEvent or GVSOtherEvent posts on the
 * shared event bus. Failures go to handleFailure with a type for that request, and feedback and
 * activity also pass their pageId along.
 */
package com.netease.gvs.http;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

public class GVSSystemHttp extends GVSNetworkHttp {

    private static final String TAG = GVSSystemHttp.class.getSimpleName();

    private static GVSSystemHttp mNetworkHttp;

    /**
     * Lazily creates the single instance and returns that same instance on every later call.
     */
    public static GVSSystemHttp getInstance() {
        if (mNetworkHttp == null) {
            mNetworkHttp = new GVSSystemHttp();
        }
        return mNetworkHttp;
    }

    /**
     * Sends the installed app version with os 1 to /s/versions/latest; the VERSION event carries
     * the reply's version object unchanged.
     */
    public void version() {
        final RequestParams params = new RequestParams();
        params.put("os", 1);
        params.put("version", GVSUtils.getAppVersion());
        GVSLogger.i(TAG, ">>>version: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/versions/latest", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SYSTEM_VERSION, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<version: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSSystemEvent(
                                    GVSSystemEvent.GVSSystemEventType.VERSION,
                                    response.getJSONObject("version")));
                        } catch (Exception e) {
                            // Any exception here, including a missing or non-object version field,
                            // is handed to GVSExceptionHandler and no VERSION event is posted.
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts contact and content as form fields; pageId is not sent but is passed on with both the
     * failure and the FEEDBACK event, which carries no reply data.
     */
    public void feedback(final String contact, final String content, final int pageId) {
        final RequestParams params = new RequestParams();
        params.put("contact", contact);
        params.put("content", content);
        GVSLogger.i(TAG, ">>>feedback: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/feedbacks/", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Uses the longer handleFailure form so the pageId reaches the failure
                        // path as well.
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SYSTEM_FEEDBACK, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<feedback: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSSystemEvent(
                                    GVSSystemEvent.GVSSystemEventType.FEEDBACK, null, pageId));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the current activity; a reply without an activity key posts nothing, so in that case
     * a listener gets neither an ACTIVITY event nor a failure.
     */
    public void activity(final int pageId) {
        final RequestParams params = new RequestParams();
        params.put("os", 1);
        GVSLogger.i(TAG, ">>>activity: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/activities/latest", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.ACTIVITIES, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<activity: ", response.toString());
                            // has() guards the lookup; getJSONObject then throws JSONException if
                            // the value is not an object, and that exception is caught below.
                            if(response.has("activity") && response.get("activity") != null) {
                                GVSLogger.e(TAG, "activity:" + response.get("activity"));
                                GVSEventBusManager.getEventBus().post(new GVSSystemEvent(
                                        GVSSystemEvent.GVSSystemEventType.ACTIVITY, response.getJSONObject("activity"), pageId));
                            }
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Proposes an installed game for the activity: its name, package and icon file (os 1), as one
     * multipart POST. The reply tells whether it was added ("succeed") or had been proposed before
     * ("exists"); the ACTIVITY_CANDIDATE event carries both in its bundle.
     */
    public void candidate(final String activityId, String name, String packageName, String logo) {
        final RequestParams params = new RequestParams();
        // Multipart is switched on before any field is added, because the logo is sent as a file
        // part.
        setUseMultipartForm(params, true);
        params.put("name", name);
        params.put("os", 1);
        params.put("packageName", packageName);
        // If the logo file cannot be found, the exception is only handled, and the request still
        // goes out without a logo part.
        try {
            params.put("logo", new File(logo), "image/jpeg");
        } catch (FileNotFoundException e) {
            GVSExceptionHandler.handleException(e);
        }
        GVSLogger.i(TAG, ">>>candidates: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // activityId goes into the path as given; for example, an id of 42 gives
                // /s/activities/42/candidates.
                post("/s/activities/" + activityId + "/candidates", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.ACTIVITY_CANDIDATE, statusCode, headers, throwable, errorResponse, 0, 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        GVSLogger.i(TAG, "<<<candidates: ", response.toString());
                        Bundle bundle = new Bundle();
                        // optBoolean yields false when a key is absent or not a boolean, so a
                        // reply that lacks either flag reads as false rather than failing.
                        bundle.putBoolean("succeed", response.optBoolean("succeed"));
                        bundle.putBoolean("exists", response.optBoolean("exists"));
                        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.ACTIVITY_CANDIDATE, bundle));
                    }
                });
            }
        });
    }
}

/*
 * Sends app-usage log requests to the server: app start, activation, deactivation, game installs,
 * video shares, and page visits for videos, games and users. Each public method fills
 * RequestParams, logs them, and posts a Runnable to the shared GVSHandler, which makes the
 * inherited post call later. A failure goes to handleFailure with a GVSHttpFailedEvent type naming
 * the request. A success logs the response and posts a GVSOtherEvent of the matching type on the
 * event bus. The one instance comes from getInstance and holds no per-request state.
 */
package com.netease.gvs.http;

import android.os.Build;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSScreenHelper;
import com.netease.gvs.util.GVSUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class GVSAppHttp extends GVSNetworkHttp {

    private static final String TAG = GVSAppHttp.class.getSimpleName();

    /**
     * Created lazily in getInstance on the first call and reused afterwards.
     */
    private static GVSAppHttp mNetworkHttp;

    /**
     * Int values for the channelId parameter of videoShare, which sends whatever value it is given
     * without checking it against these.
     */
    public static final int SHARE_WEIBO = 1;
    public static final int SHARE_WECHAT = 2;
    public static final int SHARE_WECHAT_MONENTS = 3;
    public static final int SHARE_QQ = 4;
    public static final int SHARE_YIXIN = 5;
    public static final int SHARE_YIXIN_MONENTS = 6;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GVSAppHttp getInstance() {
        if (mNetworkHttp == null) mNetworkHttp = new GVSAppHttp();
        return mNetworkHttp;
    }

    public void initialize() {

        // Device and app descriptors sent with each initialize call: model, screen height and
        // width as GVSScreenHelper reports them, OS name and release, plus two values taken from
        // GVSUtils.
        final RequestParams params = new RequestParams();
        params.put("logDeviceModel", android.os.Build.MODEL);
        params.put("logDeviceHeight", GVSScreenHelper.getScreenHeight());
        params.put("logDeviceWidth", GVSScreenHelper.getScreenWidth());
        params.put("logOsName", "Android");
        params.put("logOsVersion", android.os.Build.VERSION.RELEASE);
        params.put("logMacAddr", GVSUtils.getMacAddress());
        params.put("logAppChannel", GVSUtils.getAppChannel());
        // start
        GVSLogger.i(TAG, new String[]{">>>initialize: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The request runs when GVSHandler's handler executes this Runnable, so initialize
                // returns before anything is sent; params is final because the Runnable reads it
                // then.
                post("/s/app/initialize", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The event type passed to handleFailure names this request; status,
                        // headers, throwable and error body are forwarded unchanged.
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_APP_INITIALIZE, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The response is only logged, never parsed, and the posted event carries
                        // no data from it. A JsonSyntaxException thrown here goes to
                        // GVSExceptionHandler.
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<initialize: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_APP_INITIALIZE));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    public void activate() {

        // Only the OS release and network operator are sent; otherwise activate follows
        // initialize's flow with its own path, failure type and success event.
        final RequestParams params = new RequestParams();
        params.put("logOsVersion", android.os.Build.VERSION.RELEASE);
        params.put("logIsp", GVSUtils.getNetworkOperator());
        // start
        GVSLogger.i(TAG, new String[]{">>>activate: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/activate", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // LOG_APP_ACTIVATE lets failure handling tell this request apart from the
                        // other log calls that share handleFailure.
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_APP_ACTIVATE, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<activate: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_APP_ACTIVATE));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    public void deActivate() {

        // Sends an empty parameter set, so the request is identified by its path alone.
        final RequestParams params = new RequestParams();
        // start
        GVSLogger.i(TAG, new String[]{">>>deActivate: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/deactivate", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_APP_DEACTIVATE, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<deActivate: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_APP_DEACTIVATE));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * game is dereferenced inside the Runnable to build the path, so it must be non-null when the
     * handler runs it. video is optional and adds videoId only when present; e.g. game 12 with no
     * video posts to /s/app/games/12/install with no parameters.
     */
    public void gameInstall(final GVSGame game, final GVSVideo video) {

        final RequestParams params = new RequestParams();
        if (video != null) {
            params.put("videoId", video.getVideoId());
        }
        // start
        GVSLogger.i(TAG, new String[]{">>>gameInstall: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/games/" + game.getGameId() + "/install", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_GAME_INSTALL, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<gameInstall: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_GAME_INSTALL));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * channelId is sent as given. video is read only inside the Runnable to build
     * /s/app/videos/<id>/share, so it must be non-null by then.
     */
    public void videoShare(final GVSVideo video, int channelId) {

        final RequestParams params = new RequestParams();
        params.put("channelId", channelId);
        // start
        GVSLogger.i(TAG, new String[]{">>>videoShare: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/videos/" + video.getVideoId() + "/share", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_VIDEO_SHARE, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<videoShare: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_VIDEO_SHARE));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    public void videoPageVisit(final GVSVideo video) {

        // No parameters are sent; the video id appears only in the path and is read when the
        // Runnable runs.
        final RequestParams params = new RequestParams();
        // start
        GVSLogger.i(TAG, new String[]{">>>videoPageVisit: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/pages/videos/" + video.getVideoId() + "/visit", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_VIDEO_PAGE_VISIT, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<videoPageVisit: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_VIDEO_PAGE_VISIT));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same optional videoId as gameInstall; game builds /s/app/pages/games/<id>/visit and must be
     * non-null when the handler runs it.
     */
    public void gamePageVisit(final GVSVideo video, final GVSGame game) {

        final RequestParams params = new RequestParams();
        if (video != null) {
            params.put("videoId", video.getVideoId());
        }
        // start
        GVSLogger.i(TAG, new String[]{">>>gamePageVisit: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/pages/games/" + game.getGameId() + "/visit", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_GAME_PAGE_VISIT, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<gamePageVisit: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_GAME_PAGE_VISIT));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * user supplies the id in the path and must be non-null when the Runnable runs; video adds
     * videoId only when non-null.
     */
    public void userPageVisit(final GVSVideo video, final GVSUser user) {

        final RequestParams params = new RequestParams();
        if (video != null) {
            params.put("videoId", video.getVideoId());
        }
        // start
        GVSLogger.i(TAG, new String[]{">>>userPageVisit: ", params.toString()});
        // request
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/app/pages/users/" + user.getUserId() + "/visit", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        GVSAppHttp.this.handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.LOG_USER_PAGE_VISIT, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // log
                            GVSLogger.i(TAG, new String[]{"<<<userPageVisit: ", response.toString()});
                            // post
                            GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.LOG_USER_PAGE_VISIT));

                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }
}

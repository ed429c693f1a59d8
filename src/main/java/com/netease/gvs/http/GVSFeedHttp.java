/*
 * Sends the app's feed and push requests to the server and turns the replies into events on the
 * app event bus. Each public method builds its RequestParams on the calling thread, then posts a
 * Runnable to the shared GVSHandler. That Runnable issues the inherited get or post with an
 * anonymous JsonHttpResponseHandler. On success the JSON becomes GVSVideo, GVSUser and
 * GVSNotification objects, posted as a GVSVideoEvent or GVSNotificationEvent with the caller's
 * objectId and pageId attached. Every failure goes to the inherited handleFailure with its own
 * failure type. All methods return void, so callers get results only by listening on the event
 * bus.
 */
package com.netease.gvs.http;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.bean.HBNotification;
import com.netease.gvs.http.bean.HBVideo;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state; each call carries its context (objectId, pageId) inside its own
 * callbacks.
 */
public class GVSFeedHttp extends GVSNetworkHttp {

    private static final String TAG = GVSFeedHttp.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static GVSFeedHttp mNetworkHttp;

    /**
     * Returns the same object on every call after the first.
     */
    public static GVSFeedHttp getInstance() {
        if (mNetworkHttp == null) {
            mNetworkHttp = new GVSFeedHttp();
        }
        return mNetworkHttp;
    }

//网络请求
    /**
     * 请求数量
     */
    public void count(final int objectId, final int pageId) {
        // No query parameters are added, so the logged params are empty; the endpoint is called
        // bare.
        final RequestParams params = new RequestParams();
        GVSLogger.i(TAG, ">>>count: ", params.toString());
        // The request is not sent on the caller's thread but queued on the GVSHandler's thread;
        // params must be final to be captured by the Runnable.
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/feeds/count", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Only pageId is passed on to the failure path; the argument before it is
                        // always 0 here, so objectId is dropped.
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.NOTIF_COUNT, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<count: ", response.toString());
                            // Subscribers read the counts by position: index 0 is videoCount, 1 is
                            // notificationCount, 2 is favoriteCount. A missing or non-numeric key
                            // makes getInt throw, and no COUNT event is posted.
                            int[] count = new int[]{response.getInt("videoCount"),
                                    response.getInt("notificationCount"),
                                    response.getInt("favoriteCount")};
                            GVSEventBusManager.getEventBus().post(new GVSNotificationEvent(GVSNotificationEvent.GVSNotificationEventType.COUNT, count, objectId, pageId));
                        } catch (Exception e) {
                            // Catches every Exception, not only JSON ones, so any error while
                            // building or posting the event is handled here instead of reaching
                            // the HTTP library.
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 视频新消息列表
     */
    public void videos(int limit, int offset, final int objectId, final int pageId) {
        final RequestParams params = new RequestParams();
        // Both paging values are sent unchanged; the server decides how many videos come back.
        params.put("limit", limit);
        params.put("offset", offset);
        GVSLogger.i(TAG, ">>>videos: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/feeds/videos", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.NOTIF_VIDEOS, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<videos: ", response.toString());
                            // The "videos" value is taken as a JSON string and handed to Gson; the
                            // TypeToken is needed because List<HBVideo> loses its element type at
                            // runtime.
                            List<HBVideo> videoList = getGson().fromJson(response.getString("videos"),
                                    new TypeToken<List<HBVideo>>() {
                                    }.getType());
                            List<GVSVideo> videos = new ArrayList<GVSVideo>();
                            // Each HTTP bean is wrapped in a GVSVideo one by one, keeping the
                            // server's order.
                            for (HBVideo hbVideo : videoList) {
                                videos.add(new GVSVideo(hbVideo));
                            }
                            // A parse failure in either library skips this post, so subscribers
                            // see no event at all rather than an empty list.
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEvent.GVSVideoEventType.NOTIF_VIDEOS, videos, null, 0, objectId, pageId));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 通知
     */
    public void notifications(int limit, int offset, final int objectId, final int pageId) {
        final RequestParams params = new RequestParams();
        params.put("limit", limit);
        params.put("offset", offset);
        GVSLogger.i(TAG, ">>>notifications: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/feeds/notifications", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.NOTIF_NOTIFICATIONS, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<notifications: ", response.toString());
                            List<HBNotification> hbNotifications;
                            hbNotifications = getGson()
                                    .fromJson(response.getString("notifications"),
                                            new TypeToken<List<HBNotification>>() {
                                            }.getType());
                            // Holds only the entries whose type is recognised below, so it can be
                            // shorter than the page the server sent.
                            List<GVSNotification> notificationList = new ArrayList<GVSNotification>();
                            for (HBNotification notice : hbNotifications) {
                                // Only "comment" and "follow" types are matched,
                                // case-insensitively; entries of any other type are dropped
                                // without notice.
                                if (notice.getType().equalsIgnoreCase("comment")) {
                                    // The video is assembled from two places: id and previews come
                                    // from the nested comment, the title from the notification
                                    // itself.
                                    GVSVideo video = new GVSVideo();
                                    video.setVideoId(notice.getComment().getVideoId());
                                    video.setPreviews(notice.getComment().getPreviews());
                                    video.setTitle(notice.getTitle());
                                    // Comment notifications carry no user and a timestamp of 0L;
                                    // the comment bean is wrapped in a GVSComment.
                                    GVSNotification notify = new GVSNotification(
                                            String.valueOf(notice.getId()),
                                            GVSNotification.GVSNotificationType.COMMENTED, null,
                                            video, new GVSComment(
                                            notice.getComment()), 0L);
                                    notificationList.add(notify);
                                } else if (notice.getType().equalsIgnoreCase(
                                        "follow")) {
                                    // For follows the acting user comes from the nested follow
                                    // object; its nickName is stored as the user name.
                                    GVSUser user = new GVSUser();
                                    HBNotification.HBFollow followObj = notice.getFollow();
                                    user.setUserId(followObj.getUserId());
                                    user.setUserName(followObj.getNickName());
                                    user.setAvatarUrl(followObj.getAvatarUrl());
                                    // Follow notifications carry no video or comment, and take
                                    // their timestamp from the follow object.
                                    GVSNotification notify = new GVSNotification(
                                            String.valueOf(notice.getId()),
                                            GVSNotification.GVSNotificationType.FOLLOWED, user,
                                            null, null, followObj.getTimeStamp());
                                    notificationList.add(notify);
                                }
                            }
                            // Posted even when the list is empty, for example when every entry had
                            // an unknown type.
                            GVSEventBusManager.getEventBus().post(new GVSNotificationEvent(GVSNotificationEvent.GVSNotificationEventType.NOTIFICATION, notificationList, objectId, pageId));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 受喜欢
     */
    public void favorites(int limit, int offset, final int objectId, final int pageId) {
        final RequestParams params = new RequestParams();
        params.put("limit", limit);
        params.put("offset", offset);
        GVSLogger.i(TAG, ">>>favorites: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/feeds/favorites", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.NOTIF_LIKES, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<favorites: ", response.toString());
                            // Unlike the other lists, favorites are read by hand with org.json:
                            // each element is a flat object mixing user fields and video fields.
                            JSONArray ary = response.getJSONArray("favorites");
                            List<GVSNotification> notificationList = new ArrayList<GVSNotification>();
                            // Any missing key or wrong type in any element throws and aborts the
                            // whole page, so no partial list is posted.
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject obj = ary.getJSONObject(i);
                                GVSUser user = new GVSUser();
                                GVSVideo video = new GVSVideo();
                                user.setUserId(obj.getInt("userId"));
                                user.setUserName(obj.getString("nickname"));
                                user.setAvatarUrl(obj.getString("avatarUrl"));

                                video.setVideoId(obj.getInt("videoId"));
                                video.setTitle(obj.getString("title"));
                                // getString on the "previews" value yields its JSON text, which
                                // Gson then parses into HBPreview beans.
                                List<HBVideo.HBPreview> previews = getGson()
                                        .fromJson(obj.getString("previews"),
                                                new TypeToken<List<HBVideo.HBPreview>>() {
                                                }.getType());
                                video.setPreviews(previews);
                                // The id is read as a string and the timestamp from "ts"; every
                                // favorite becomes a LIKED notification with both a user and a
                                // video and no comment.
                                GVSNotification notify = new GVSNotification(obj.getString("id"),
                                        GVSNotification.GVSNotificationType.LIKED, user, video, null, obj.getLong("ts"));
                                notificationList.add(notify);
                            }
                            // Uses the same NOTIFICATION event type as notifications(), so
                            // subscribers cannot tell the two apart by type alone; only objectId
                            // and pageId differ.
                            GVSEventBusManager.getEventBus().post(new GVSNotificationEvent(GVSNotificationEvent.GVSNotificationEventType.NOTIFICATION, notificationList, objectId, pageId));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 复位数量
     */
    public void reset() {
        // Sent as a POST with empty params; the server works out what to reset from the request
        // itself.
        final RequestParams params = new RequestParams();
        GVSLogger.i(TAG, ">>>reset: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/feeds/count/reset", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // No caller context exists for a reset, so both trailing arguments are 0.
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.NOTIF_RESET, statusCode, headers, throwable, errorResponse, 0, 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<reset: ", response.toString());
                            // The RESET event carries no data; it only signals that the server
                            // accepted the request.
                            GVSEventBusManager.getEventBus().post(new GVSNotificationEvent(GVSNotificationEvent.GVSNotificationEventType.RESET));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 更新token
     */
    public void token(final GVSUser user, String deviceId, String token) {
        final RequestParams params = new RequestParams();
        // A null user is sent as userId 0 instead of failing, so a token can be registered before
        // anyone logs in.
        params.put("userId", user == null ? 0 : user.getUserId());
        // The os value is a fixed constant, sent with every token update.
        params.put("os", 1);
        params.put("deviceId", deviceId);
        params.put("token", token);
        GVSLogger.i(TAG, ">>>token: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The token is posted, not queried, and the reply body is only logged.
                post("/s/push/token", params, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Like reset, no objectId or pageId is kept, so both trailing arguments
                        // are 0.
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.UPDATE_TOKEN, statusCode, headers, throwable, errorResponse, 0, 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<token: ", response.toString());
                            // A TOKEN event with no payload tells subscribers the server accepted
                            // the device token.
                            GVSEventBusManager.getEventBus().post(new GVSNotificationEvent(GVSNotificationEvent.GVSNotificationEventType.TOKEN));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }
//end 网络请求
}

/*
 * Client for the video server API: each public method builds its request parameters on the
 * caller's thread, queues the HTTP call on the shared GVSHandler, and reports the outcome only
 * through the event bus, never by return value. Successful responses are either parsed with the
 * inherited Gson instance into new entity objects or applied in place to the GVSVideo or
 * GVSComment the caller passed in, then posted as a GVSVideoEvent, GVSCommentEvent or
 * GVSSystemEvent. Every failure callback goes to the inherited handleFailure with a failed-event
 * type, the id of the video or comment involved (or 0), and a page id (or 0). List, detail,
 * comment and batch requests hand the caller's page id back in their events, while single-item
 * actions such as like, delete or update send 0.
 */
package com.netease.gvs.http;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideo.GVSVideoCategory;
import com.netease.gvs.event.GVSCommentEvent;
import com.netease.gvs.event.GVSCommentEvent.GVSCommentEventType;
import com.netease.gvs.event.GVSHttpFailedEvent.GVSHttpFailedEventType;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.event.GVSVideoEvent.GVSVideoEventType;
import com.netease.gvs.http.bean.HBComment;
import com.netease.gvs.http.bean.HBVideo;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频
 */
public class GVSVideoHttp extends GVSNetworkHttp {

    private static final String TAG = GVSVideoHttp.class.getSimpleName();

    public static final int PLAY_IN_LIST = 1;
    public static final int PLAY_IN_DETAIL = 2;

    /**
     * Single shared instance; only getInstance assigns it, and nothing in this class clears it, so
     * it lives as long as the class does.
     */
    private static GVSVideoHttp mNetworkHttp;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all video requests go through one GVSNetworkHttp.
     */
    public static GVSVideoHttp getInstance() {
        if (mNetworkHttp == null) {
            mNetworkHttp = new GVSVideoHttp();
        }
        return mNetworkHttp;
    }

    /**
     * Maps a video tab to the server's numeric listType: HOME_HOT and HOME_NEW have fixed values,
     * and every other category is numbered by its enum position counted from HOME_HOT, so
     * reordering the enum changes what is sent.
     */
    private int categoryToListType(GVSVideoCategory category) {
        int listType = 0;
        switch (category) {
            case HOME_HOT:
                listType = 1;
                break;
            case HOME_NEW:
                listType = 3;
                break;
            default:
                // Example: a constant declared three places after HOME_HOT gives 3 + 1 = 4; a
                // constant declared before HOME_HOT would give 0 or a negative number.
                listType = category.ordinal() - GVSVideoCategory.HOME_HOT.ordinal() + 1;
                break;
        }
        return listType;
    }

    /**
     * Delegates with both filter ids set to -1, so the request carries neither categoryId nor
     * styleId and the list is unfiltered.
     */
    public void get(final GVSVideoCategory category, final int limit, final int offset, final int pageId) {
        get(category, -1, -1, limit, offset, pageId);
    }

    /**
     * The same page, of the videos whose game is in one game category and/or one game style (the
     * channels of the Up tab); -1 leaves that filter out, and 0 is every category or style.
     */
    public void get(final GVSVideoCategory category, int categoryId, int styleId, final int limit, final int offset, final int pageId) {
        // Parameters are built now and captured as final by the queued Runnable, so later changes
        // by the caller to its own arguments cannot affect the request.
        final RequestParams params = new RequestParams();
        params.put("listType", categoryToListType(category));
        // The test is >= 0 rather than > 0 so that 0 is still sent; only negative ids leave the
        // filter out.
        if (categoryId >= 0) {
            params.put("categoryId", categoryId);
        }
        if (styleId >= 0) {
            params.put("styleId", styleId);
        }
        // The os value is fixed at 1 for every list request, whatever the category.
        params.put("os", 1);
        // Limit and offset are passed through unchecked, so paging correctness depends on the
        // caller.
        params.put("limit", limit);
        params.put("offset", offset);

        GVSLogger.i(TAG, ">>>get: ", params.toString());
        // Posting to the handler means the request starts when that handler runs the Runnable, not
        // during this call; callers must wait for the event rather than expect a result on return.
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/videos", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A list request concerns no single video, so the id passed for the
                        // failure is 0; only the page id identifies the requester.
                        handleFailure(GVSHttpFailedEventType.VIDEO_GET, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<get: ", response.toString());
                            // The "videos" field is read as a JSON string and parsed by Gson with
                            // a TypeToken because a generic List type cannot be expressed as a
                            // plain class literal.
                            List<HBVideo> hbVideos = getGson().fromJson(response.getString("videos"), new TypeToken<List<HBVideo>>() {
                            }.getType());
                            List<GVSVideo> gvsVideos = new ArrayList<>();
                            // Each wire bean is wrapped in a new GVSVideo in server order; an
                            // empty "videos" array still posts an event with an empty list.
                            for (HBVideo hbVideo : hbVideos) {
                                gvsVideos.add(new GVSVideo(hbVideo));
                            }
                            // The requested category and pageId travel back with the list, which
                            // lets subscribers for different tabs or pages tell whose page this
                            // is.
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.GET, gvsVideos, category, 0, 0, pageId));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Refreshes one video's details from the server and writes them into the caller's own GVSVideo
     * object.
     */
    public void getInfo(final GVSVideo video, final int pageId) {
        // Ids of 0 or below are skipped silently: no request is made and no event of any kind is
        // posted.
        if (video.getVideoId() > 0) {
            // The request carries no parameters; the id travels in the path.
            final RequestParams params = new RequestParams();

            GVSLogger.i(TAG, ">>>getInfo: ", params.toString());
            GVSHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    get("/s/videos/" + video.getVideoId(), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            handleFailure(GVSHttpFailedEventType.VIDEO_GET_INFO, statusCode, headers, throwable, errorResponse, video.getVideoId(), pageId);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                GVSLogger.i(TAG, "<<<getInfo: ", response.toString());

                                HBVideo hbVideo = getGson().fromJson(response.getString("video"), HBVideo.class);
                                // The existing object is updated in place, so every holder of this
                                // GVSVideo sees the new fields even before the event arrives.
                                video.update(hbVideo);
                                // The event carries the same instance that was passed in, not a
                                // new copy.
                                GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.GET_INFO, video, null, 0, video.getVideoId(), pageId));
                            } catch (JsonSyntaxException | JSONException e) {
                                GVSExceptionHandler.handleException(e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches one page of comments for a video and posts them as new GVSComment objects.
     */
    public void getComments(final GVSVideo video, int limit, int offset, final int pageId) {
        final RequestParams params = new RequestParams();
        params.put("limit", limit);
        params.put("offset", offset);

        GVSLogger.i(TAG, ">>>getComments: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/videos/" + video.getVideoId() + "/comments", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_GET_COMMENTS, statusCode, headers, throwable, errorResponse, video.getVideoId(), pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<getComments: ", response.toString());
                            // Same Gson and TypeToken parsing as the video list, but from the
                            // "comments" field; a parse failure posts no event.
                            List<HBComment> hbComments = getGson().fromJson(response.getString("comments"), new TypeToken<List<HBComment>>() {
                            }.getType());
                            List<GVSComment> gvsComments = new ArrayList<>();
                            for (HBComment hbComment : hbComments) {
                                gvsComments.add(new GVSComment(hbComment));
                            }
                            // The event is keyed by video id and page id so comment lists of
                            // different videos or pages are not mixed.
                            GVSEventBusManager.getEventBus().post(new GVSCommentEvent(GVSCommentEventType.GET, gvsComments, video.getVideoId(), pageId));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Publishes a comment, optionally as a reply and optionally with an image, and fills the
     * caller's GVSComment with the server's version on success.
     */
    public void comment(final GVSVideo video, final GVSComment comment, int refCommentId, final int pageId) {
        final RequestParams params = new RequestParams();
        // Multipart form encoding is switched on because the request may carry an image file.
        setUseMultipartForm(params, true);
        params.put("content", comment.getContent());
        // refCommentId is sent only when positive; 0 or a negative value publishes a top-level
        // comment.
        if (refCommentId > 0) {
            params.put("refCommentId", refCommentId);
        }
        // The image is sent only when the comment holds a path; the file is attached with a JPEG
        // content type.
        if (comment.getImage() != null) {
            try {
                params.put("image", new File(comment.getImage()), "image/jpeg");
            } catch (FileNotFoundException e) {
                // If the file cannot be found, the exception is handled and the comment is still
                // sent, without the image.
                GVSExceptionHandler.handleException(e);
            }
        }

        GVSLogger.i(TAG, ">>>comment: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Publishing uses the v2 comments path, while reading comments uses the
                // unversioned one.
                post("/s/v2/videos/" + video.getVideoId() + "/comments", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_COMMENT, statusCode, headers, throwable, errorResponse, video.getVideoId(), pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<comment: ", response.toString());

                            HBComment hbComment = getGson().fromJson(response.getString("comment"), HBComment.class);
                            // The caller's comment object is updated in place from the returned
                            // "comment" field, so its server-assigned fields become available
                            // through the same reference posted in the event.
                            comment.update(hbComment);
                            GVSEventBusManager.getEventBus().post(new GVSCommentEvent(GVSCommentEventType.PUBLISH, comment, video.getVideoId(), pageId));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Likes a video; the request has no body fields and the local GVSVideo is not changed here,
     * only echoed back in the event.
     */
    public void like(final GVSVideo video) {
        final RequestParams params = new RequestParams();

        GVSLogger.i(TAG, ">>>like: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/videos/" + video.getVideoId() + "/like", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_LIKE, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<like: ", response.toString());
                            // Nothing in the response is read beyond logging it; success alone
                            // triggers the LIKE event with page id 0.
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.LIKE, video, null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes a like with an HTTP DELETE on the same path the like was posted to; no parameters
     * are sent.
     */
    public void unLike(final GVSVideo video) {

        GVSLogger.i(TAG, ">>>unLike: ", "null");
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                delete("/s/videos/" + video.getVideoId() + "/like", new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_UNLIKE, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<unLike: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.UNLIKE, video, null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports a playback of a video together with the device id and a caller-supplied position.
     */
    public void play(final GVSVideo video, int position, final int pageId) {
        final RequestParams params = new RequestParams();
        // The device id comes from the application singleton, so it is the same for every play
        // report from this install.
        params.put("deviceId", GVSApplication.getInstance().getDeviceId_2());
        params.put("position", position);

        GVSLogger.i(TAG, ">>>play: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/videos/" + video.getVideoId() + "/play", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_PLAY, statusCode, headers, throwable, errorResponse, video.getVideoId(), pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<play: ", response.toString());
                            // Unlike the other single-video events, the PLAY event carries an
                            // empty list instead of the video, and page id 0 even though pageId is
                            // used for the failure case.
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.PLAY, new ArrayList<GVSVideo>(), null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds the video to favourites; the local GVSVideo is not changed here and is echoed back in
     * the FAVORITES event.
     */
    public void favorites(final GVSVideo video) {
        final RequestParams params = new RequestParams();

        GVSLogger.i(TAG, ">>>favorites: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/videos/" + video.getVideoId() + "/favorites", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_FAVORITES, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<favorites: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.FAVORITES, video, null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes one favourite with an HTTP DELETE on the path that favorites posts to.
     */
    public void unFavorites(final GVSVideo video) {

        GVSLogger.i(TAG, ">>>unFavorites: ", "null");
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                delete("/s/videos/" + video.getVideoId() + "/favorites", new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_UNFAVORITES, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<unFavorites: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.UNFAVORITES, video, null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the signed-in user's favourite off all the videos at once; the event carries the same
     * list.
     */
    public void unFavorites(final List<GVSVideo> videos, final int pageId) {
        // Ids are collected in list order; an empty list still produces a request.
        List<Integer> videoIds = new ArrayList<Integer>();
        for (GVSVideo video : videos) {
            videoIds.add(video.getVideoId());
        }
        final RequestParams params = new RequestParams();
        // All ids go in a single form field as JSON text built by GVSUtils.listToJson, rather than
        // as repeated fields.
        params.put("videoIds", GVSUtils.listToJson(videoIds));

        GVSLogger.i(TAG, ">>>unFavorites: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/videos/favorites/remove", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The batch has no single video, so 0 is passed as the id and the page id
                        // identifies the requester.
                        handleFailure(GVSHttpFailedEventType.VIDEO_BATCH_UNFAVORITES, statusCode, headers, throwable, errorResponse, 0, pageId);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // This success callback reads nothing from the response, so it has no
                        // exception handler.
                        GVSLogger.i(TAG, "<<<unFavorites: ", response.toString());
                        // The event carries the caller's original list object.
                        GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.BATCH_UNFAVORITES, videos, null, 0, 0, pageId));
                    }
                });
            }
        });
    }

    /**
     * Deletes a video on the server with an HTTP DELETE on its resource path and echoes the same
     * GVSVideo in the DELETE event.
     */
    public void delete(final GVSVideo video) {

        GVSLogger.i(TAG, ">>>delete: ", "null");
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                delete("/s/videos/" + video.getVideoId(), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_DELETE, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<delete: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.DELETE, video, null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Changes a video's title and game on the server, then copies the same values into the local
     * GVSVideo once the server accepts them.
     */
    public void update(final GVSVideo video, final String title, final GVSGame game) {
        final RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("gameId", game.getGameId());
        // Only for game id 99 is the game name sent as well; for every other id the server
        // receives the id alone.
        if (game.getGameId() == 99) {
            params.put("gameName", game.getGameName());
        }

        GVSLogger.i(TAG, ">>>update: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                put("/s/videos/" + video.getVideoId(), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_UPDATE, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<update: ", response.toString());
                            // The local title and game are set only after a successful response,
                            // so a failed update leaves the caller's object unchanged.
                            video.setTitle(title);
                            video.setGame(game);
                            GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEventType.UPDATE, video, null, 0, video.getVideoId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes a comment identified by comment id alone; no video id is needed in the path.
     */
    public void deleteComment(final GVSComment comment) {

        GVSLogger.i(TAG, ">>>deleteComment: ", "null");
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                delete("/s/videos/comments/" + comment.getCommentId(), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.COMMENT_DELETE, statusCode, headers, throwable, errorResponse, comment.getCommentId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<deleteComment: ", response.toString());
                            // The DELETE comment event uses the comment id where other comment
                            // events use the video id.
                            GVSEventBusManager.getEventBus().post(new GVSCommentEvent(GVSCommentEventType.DELETE, comment, comment.getCommentId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports a comment, sending the caller's blameType through unchecked, and posts a BLAME
     * comment event on success.
     */
    public void commentBlame(final GVSComment comment, int blameType) {
        final RequestParams params = new RequestParams();
        params.put("blameType", blameType);

        GVSLogger.i(TAG, ">>>commentBlame: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                post("/s/videos/comments/" + comment.getCommentId() + "/blame", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.COMMENT_BLAME, statusCode, headers, throwable, errorResponse, comment.getCommentId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<commentBlame: ", response.toString());
                            GVSEventBusManager.getEventBus().post(new GVSCommentEvent(GVSCommentEventType.BLAME, comment, comment.getCommentId(), 0));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for a video's share data and posts the raw response in a system event rather
     * than a video event.
     */
    public void getShareCode(final GVSVideo video) {
        final RequestParams params = new RequestParams();

        GVSLogger.i(TAG, ">>>getShareCode: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                String url = "/s/videos/share/" + video.getVideoId();
                get(url, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEventType.VIDEO_GET_SHARE_CODE, statusCode, headers, throwable, errorResponse, video.getVideoId(), 0);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<getShareCode: ", response.toString());
                            // The JSONObject is posted unparsed, so the subscriber must read the
                            // share fields from it itself.
                            GVSEventBusManager.getEventBus().post(new GVSSystemEvent(GVSSystemEvent.GVSSystemEventType.VIDEO_GET_SHARE_CODE, response));
                        } catch (JsonSyntaxException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }
}

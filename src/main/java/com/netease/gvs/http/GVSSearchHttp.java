/*
 * Issues the app's search requests: hot keywords and suggestions for one search type, and paged
 * keyword searches for videos, games and users. Each public method builds its query parameters on
 * the calling thread and logs them. It then posts a Runnable to the handler from
 * GVSHandler.getHandler(), and that Runnable issues a GET through the inherited get(). Replies
 * arrive in a JsonHttpResponseHandler. A failure goes to handleFailure with a failure type for
 * that request; a success is parsed with Gson into bean lists, turned into entities or plain
 * strings, and posted as an event on the shared event bus. Nothing is returned directly, so
 * callers must subscribe to the matching event.
 */
package com.netease.gvs.http;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSSearch;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSSearchEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.bean.HBGame;
import com.netease.gvs.http.bean.HBText;
import com.netease.gvs.http.bean.HBUser;
import com.netease.gvs.http.bean.HBVideo;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GVSSearchHttp extends GVSNetworkHttp {

    private static final String TAG = GVSSearchHttp.class.getSimpleName();

    /**
     * The one shared instance, created lazily by getInstance; the class keeps no other state of
     * its own.
     */
    private static GVSSearchHttp mNetworkHttp;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static GVSSearchHttp getInstance() {
        if (mNetworkHttp == null) {
            mNetworkHttp = new GVSSearchHttp();
        }
        return mNetworkHttp;
    }

    /**
     * Fetches hot search words for one search type and posts them as a HOT GVSSearchEvent that
     * also carries the type, so a listener can tell which type's list arrived.
     */
    public void hot(final GVSSearch.GVSSearchType type) {
        final RequestParams params = new RequestParams();
        // The os parameter is sent as 1 on every request in this class except users().
        params.put("os", 1);
        GVSLogger.i(TAG, ">>>hot: ", params.toString());
        // The request is issued from inside the posted Runnable rather than directly, so the
        // params and type are captured as finals for it.
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/search/hot/" + type.toString().toLowerCase(), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SEARCH_HOT, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<hot: ", response.toString());
                            // getString returns the JSON text of the words array, which Gson
                            // parses again; the anonymous TypeToken subclass keeps the
                            // List<HBText> element type that erasure would otherwise lose. A
                            // missing key throws JSONException and malformed text throws
                            // JsonSyntaxException, and both are caught below.
                            List<HBText> hbWords = getGson().fromJson(response.getString("words"), new TypeToken<List<HBText>>() {}.getType());
                            // Only each bean's text is kept, in the order the reply lists them.
                            List<String> words = new ArrayList<String>();
                            for (HBText hbWord : hbWords) {
                                words.add(hbWord.getText());
                            }
                            GVSEventBusManager.getEventBus().post(new GVSSearchEvent(
                                    GVSSearchEvent.GVSSearchEventType.HOT, words, type));
                        } catch (JsonSyntaxException | JSONException e) {
                            // On a parse error no HOT event is posted; the exception goes only to
                            // GVSExceptionHandler.
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks for up to limit completions of keyWord for one search type; the SUGGESTIONS event
     * carries both the type and keyWord, so a listener can match the reply to the text it was for.
     */
    public void suggestions(final GVSSearch.GVSSearchType type, final String keyWord, final int limit) {
        final RequestParams params = new RequestParams();
        params.put("q", keyWord);
        params.put("os", 1);
        params.put("limit", limit);
        GVSLogger.i(TAG, ">>>suggestions: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/search/suggestions/" + type.toString().toLowerCase(), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SEARCH_SUGGESTIONS, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<suggestions: ", response.toString());
                            // Reads the suggestions key instead of words; from here on the parsing
                            // matches hot.
                            List<HBText> hbWords = getGson().fromJson(response.getString("suggestions"), new TypeToken<List<HBText>>() {}.getType());
                            List<String> words = new ArrayList<String>();
                            for (HBText hbWord : hbWords) {
                                words.add(hbWord.getText());
                            }
                            GVSEventBusManager.getEventBus().post(new GVSSearchEvent(
                                    GVSSearchEvent.GVSSearchEventType.SUGGESTIONS, words, type, keyWord));
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Searches videos for keyword; limit and offset are sent as given, with no range check, so
     * paging is left to the caller.
     */
    public void videos(final String keyword, final int limit, final int offset) {
        final RequestParams params = new RequestParams();
        params.put("q", keyword);
        params.put("os", 1);
        params.put("limit", limit);
        params.put("offset", offset);
        GVSLogger.i(TAG, ">>>videos: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/search/videos", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SEARCH_VIDEOS, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<videos: ", response.toString());
                            // Each HBVideo bean is wrapped in a GVSVideo entity before the list is
                            // posted.
                            List<HBVideo> hbVideos = getGson().fromJson(response.getString("videos"), new TypeToken<List<HBVideo>>() {}.getType());
                            List<GVSVideo> videos = new ArrayList<GVSVideo>();
                            for (HBVideo hbVideo : hbVideos) {
                                videos.add(new GVSVideo(hbVideo));
                            }
                            // The event carries the keyword of this request, but not its limit
                            // or offset.
                            GVSVideoEvent event = new GVSVideoEvent(
                                    GVSVideoEvent.GVSVideoEventType.SEARCH_VIDEO, videos, null, 0, 0, 0);
                            event.setKeyWord(keyword);
                            GVSEventBusManager.getEventBus().post(event);
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Built the same way as videos(), but against /s/search/games, turning HBGame beans into
     * GVSGame and posting a SEARCH_GAME event.
     */
    public void games(final String keyword, final int limit, final int offset) {
        final RequestParams params = new RequestParams();
        params.put("q", keyword);
        params.put("os", 1);
        params.put("limit", limit);
        params.put("offset",offset);
        GVSLogger.i(TAG, ">>>games: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/search/games", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SEARCH_GAMES, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<games: ", response.toString());
                            // The games key must be present; if it is not, the JSONException is
                            // caught and no event is posted.
                            List<HBGame> hbGames = getGson().fromJson(response.getString("games"), new TypeToken<List<HBGame>>() {}.getType());
                            List<GVSGame> games = new ArrayList<GVSGame>();
                            for (HBGame hbGame : hbGames) {
                                games.add(new GVSGame(hbGame));
                            }
                            GVSGameEvent event = new GVSGameEvent(
                                    GVSGameEvent.GVSGameEventType.SEARCH_GAME, games, null, 0, 0);
                            event.setKeyWord(keyword);
                            GVSEventBusManager.getEventBus().post(event);
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the same paging parameters as the other searches, but unlike every other request in
     * this class it sends no os parameter.
     */
    public void users(final String keyword, final int limit, final int offset) {
        final RequestParams params = new RequestParams();
        params.put("q", keyword);
        params.put("limit", limit);
        params.put("offset", offset);
        GVSLogger.i(TAG, ">>>users: ", params.toString());
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                get("/s/search/users", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.SEARCH_USERS, statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            GVSLogger.i(TAG, "<<<users: ", response.toString());
                            List<HBUser> hbUsers = getGson().fromJson(response.getString("users"), new TypeToken<List<HBUser>>() {}.getType());
                            List<GVSUser> users = new ArrayList<GVSUser>();
                            for (HBUser hbUser : hbUsers) {
                                users.add(new GVSUser(hbUser));
                            }
                            GVSUserEvent event = new GVSUserEvent(
                                    GVSUserEvent.GVSUserEventType.SEARCH_USERS, users, 0, 0);
                            // The keyword is set on the event after construction, as in videos()
                            // and games(), so SEARCH_USERS results can be matched to their query.
                            event.setKeyWord(keyword);
                            GVSEventBusManager.getEventBus().post(event);
                        } catch (JsonSyntaxException | JSONException e) {
                            GVSExceptionHandler.handleException(e);
                        }
                    }
                });
            }
        });
    }
}

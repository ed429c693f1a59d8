/*
 * Wraps the server's game endpoints: listing games, loading one game's details, its videos,
 * followers and players, following and unfollowing, categories, styles and game proposals. Each
 * public method builds its RequestParams on the caller's thread, then posts a Runnable to
 * GVSHandler's handler, which starts the request through the inherited get, post or delete.
 * Success handlers use the shared Gson to parse the named JSON field into HB beans, wrap each bean
 * in its entity class and post an event on the event bus. Failures go through handleFailure with a
 * failure type, an object id and a page id. Results reach callers only as events, so callers must
 * subscribe before calling.
 */
package com.netease.gvs.http;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSGameCategory;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSGameCategoryEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.bean.HBGame;
import com.netease.gvs.http.bean.HBGameCategory;
import com.netease.gvs.http.bean.HBUser;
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
 * Extends GVSNetworkHttp to reuse its static client, headers, cookie store and Gson; it keeps no
 * per-request state of its own, so one instance serves every caller.
 */
public class GVSGameHttp extends GVSNetworkHttp {
	/**
	 * Lazily created singleton returned by getInstance.
	 */
	private static GVSGameHttp mNetworkHttp;
	private static final String TAG = GVSGameHttp.class.getSimpleName();
	
	/**
	 * Builds the instance on the first call and returns the same one afterwards; building it also
	 * runs the parent constructor, which sets up the shared client the first time it runs.
	 */
	public static GVSGameHttp getInstance() {
		if (mNetworkHttp == null) {
			mNetworkHttp = new GVSGameHttp();
		}
		
		return mNetworkHttp;
	}
	
	/**
	 * GVSGameFilter - 游戏过滤器类型
	 * HOT:2，NEW:3，ALL:4，其他:1
	 * @param filter
	 */
	private int gameFilterToListType(GVSGame.GVSGameFilter filter) {
		// Any filter not matched below keeps the value 1, e.g. HOT gives 2 and ALL gives 4; a null
		// filter throws NullPointerException at the switch.
		int result = 1;
		switch (filter) {
		case HOT:
			result = 2;
			break;
			
		case NEW:
			result = 3;
			break;
			
		case ALL:
			result = 4;
			break;
		}
		
		return result;
	}
	
	/**
	 * Requests one page of games for a list type and category. Example: filter NEW, categoryId 7,
	 * limit 20, offset 40 sends listType=3, os=1, categoryId=7, limit=20, offset=40 to /s/games.
	 * The GET event carries the filter and pageId so subscribers can tell which list and page a
	 * result belongs to; the object id is 0.
	 */
	public void get(GVSGame.GVSGameFilter filter, int categoryId, int limit, int offset, final int pageId) {
		RequestParams params = new RequestParams();
		params.put("listType", gameFilterToListType(filter));
		// os is always sent as 1 by this method.
		params.put("os", 1);
		params.put("categoryId", categoryId);
		params.put("limit", limit);
		params.put("offset", offset);
		
		// Kept for the callback so the event reports the filter this request was made with.
		final GVSGame.GVSGameFilter f = filter;
		
		GVSLogger.i(TAG, ">>>get: ", params.toString());
		// The request is started from GVSHandler's handler, not the caller's thread; the callback
		// reads only the finished params and final locals.
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				get("/s/games", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// objId is 0 because a list request is not tied to one game; pageId lets
						// the requesting page match the failure.
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_GET, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<get: ", response.toString());
							// Reads the "games" field as a string and lets Gson build the typed
							// list. A missing field throws JSONException and malformed content
							// throws JsonSyntaxException; both go only to the exception handler,
							// so no event is posted in those cases.
							List<HBGame> hbGames = getGson().fromJson(response.getString("games"), new TypeToken<List<HBGame>>(){}.getType());
							List<GVSGame> games = new ArrayList<GVSGame>();
							for (HBGame hbGame : hbGames) {
								games.add(new GVSGame(hbGame));
							}
							GVSEventBusManager.getEventBus().post(new GVSGameEvent(GVSGameEvent.GVSGameEventType.GET, games, f, 0, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Refreshes one game's details from /s/games/{id}; no query parameters are sent.
	 */
	public void getInfo(final GVSGame game) {
		RequestParams params = new RequestParams();

		GVSLogger.i(TAG, ">>>getInfo: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
				
			@Override
			public void run() {
				get("/s/games/" + game.getGameId(), params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_GET_INFO, statusCode, headers, throwable, errorResponse, game.getGameId(), 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<getInfo: ", response.toString());
							HBGame hbGame = getGson().fromJson(response.getString("game"), HBGame.class);
							// Merges the server's fields into the caller's own GVSGame object, so
							// every holder of that object sees the new data; the event then
							// carries that same object, with the game id as the object id.
							game.update(hbGame);
							GVSEventBusManager.getEventBus().post(new GVSGameEvent(GVSGameEvent.GVSGameEventType.GET_INFO, game, null, game.getGameId(), 0));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}	
	
	/**
	 * Lists a game's videos. Unlike get, the filter is already the numeric list type and is sent
	 * as is, then echoed in the GAME_VIDEOS event along with the game id and page id.
	 */
	public void videos(final int gameId, int filter, int limit, int offset, final int pageId) {
		RequestParams params = new RequestParams();
		params.put("listType", filter);
		params.put("limit", limit);
		params.put("offset", offset);
		
		GVSLogger.i(TAG, ">>>videos: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				get("/s/games/" + gameId + "/videos", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_VIDEO, statusCode, headers, throwable, errorResponse, gameId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<videos: ", response.toString());
							// Same parsing path as get, reading the "videos" field; a parse error
							// posts no event.
							List<HBVideo> hbVideos = getGson().fromJson(response.getString("videos"), new TypeToken<List<HBVideo>>(){}.getType());
							List<GVSVideo> videos = new ArrayList<GVSVideo>();
							for (HBVideo hbVideo : hbVideos) {
								videos.add(new GVSVideo(hbVideo));
							}
							GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEvent.GVSVideoEventType.GAME_VIDEOS, videos, null, filter, gameId, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Lists the users who follow a game, paged by limit and offset; results arrive as a
	 * GAME_FOLLOWERS user event with the game id and page id.
	 */
	public void followers(final int gameId, int limit, int offset, final int pageId) {
		RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		
		GVSLogger.i(TAG, ">>>followers: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				get("/s/games/" + gameId + "/followers", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_FOLLOWERS, statusCode, headers, throwable, errorResponse, gameId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<followers: ", response.toString());
							List<HBUser> hbUsers = getGson().fromJson(response.getString("users"), new TypeToken<List<HBUser>>(){}.getType());
							List<GVSUser> users = new ArrayList<GVSUser>();
							for (HBUser hbUser : hbUsers) {
								users.add(new GVSUser(hbUser));
							}
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.GAME_FOLLOWERS, users, gameId, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Follows a game by POSTing empty params to its followers path; the response body is only
	 * logged, and the FOLLOW event carries the caller's game object.
	 */
	public void follow(final GVSGame game) {
		RequestParams params = new RequestParams();
		
		GVSLogger.i(TAG, ">>>follow: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				post("/s/games/" + game.getGameId() + "/followers", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_FOLLOW, statusCode, headers, throwable, errorResponse, game.getGameId(), 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<follow: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSGameEvent(GVSGameEvent.GVSGameEventType.FOLLOW, game, null, game.getGameId(), 0));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Unfollows one game with a DELETE on the same followers path that follow POSTs to; no params
	 * are sent, so the log shows the literal text null.
	 */
	public void unFollow(final GVSGame game) {
		GVSLogger.i(TAG, ">>>unFollow: ", "null");
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				delete("/s/games/" + game.getGameId() + "/followers", new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_UNFOLLOW, statusCode, headers, throwable, errorResponse, game.getGameId(), 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<unFollow: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSGameEvent(GVSGameEvent.GVSGameEventType.UNFOLLOW, game, null, game.getGameId(), 0));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Unfollows all the games at once for the signed-in user; the event carries the same list.
	 */
	public void unFollow(final List<GVSGame> games, final int pageId) {
		// Only ids go to the server: games with ids 3 and 8 become a list [3, 8], which
		// GVSUtils.listToJson serializes into the single gameIds param.
		List<Integer> gameIds = new ArrayList<Integer>();
		for (GVSGame game : games) {
			gameIds.add(game.getGameId());
		}
		final RequestParams params = new RequestParams();
		params.put("gameIds", GVSUtils.listToJson(gameIds));
		GVSLogger.i(TAG, ">>>unFollow: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				// Batch removal is a POST to a separate path rather than one DELETE per game, so a
				// single request covers the whole list.
				post("/s/games/followers/remove", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// objId is 0 because the failure covers several games.
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_BATCH_UNFOLLOW, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						GVSLogger.i(TAG, "<<<unFollow: ", response.toString());
						// The response body is not parsed; success alone is reported.
						GVSEventBusManager.getEventBus().post(new GVSGameEvent(GVSGameEvent.GVSGameEventType.BATCH_UNFOLLOW, games, null, 0, pageId));
					}
				});
			}
		});
	}
	
	/**
	 * Lists a game's players with the same request and parse shape as followers, but against
	 * /players, and posts a GAME_PLAYERS event.
	 */
	public void players(final int gameId, int limit, int offset, final int pageId) {
		RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		
		GVSLogger.i(TAG, ">>>players: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				get("/s/games/" + gameId + "/players", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_PLAYERS, statusCode, headers, throwable, errorResponse, gameId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<players: ", response.toString());
							List<HBUser> hbUsers = getGson().fromJson(response.getString("users"), new TypeToken<List<HBUser>>(){}.getType());
							List<GVSUser> users = new ArrayList<GVSUser>();
							for (HBUser hbUser : hbUsers) {
								users.add(new GVSUser(hbUser));
							}
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.GAME_PLAYERS, users, gameId, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Shortcut for callers not tied to a page: uses page id 0.
	 */
	public void gameCategory() {
		gameCategory(0);
	}

	/**
	 * Loads every game category for the page with the given id, which the GET event carries.
	 */
	public void gameCategory(final int pageId) {
		RequestParams params = new RequestParams();

		GVSLogger.i(TAG, ">>>gameCategory: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				get("/s/gamecategories/", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_CATEGORY, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<gameCategory: ", response.toString());
							// The server's list sits under "categories"; a parse error ends in the
							// exception handler with no event.
							List<HBGameCategory> hbGameCategories = getGson().fromJson(response.getString("categories"), new TypeToken<List<HBGameCategory>>(){}.getType());
							List<GVSGameCategory> gameCategories = new ArrayList<GVSGameCategory>();
							for (HBGameCategory hbGameCategory : hbGameCategories) {
								gameCategories.add(new GVSGameCategory(hbGameCategory));
							}
							
							// Categories are not tied to a game; the page id is 0 unless a page asked.
							GVSEventBusManager.getEventBus().post(new GVSGameCategoryEvent(GVSGameCategoryEvent.GVSGameCategoryEventType.GET, gameCategories, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the game styles (the interests a player picks from), which come in the shape of the
	 * categories. The GET_STYLES event carries the page id.
	 */
	public void gameStyles(final int pageId) {
		RequestParams params = new RequestParams();

		GVSLogger.i(TAG, ">>>gameStyles: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				get("/s/gameStyles/", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_STYLES, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<gameStyles: ", response.toString());
							// Styles share the category bean and entity, so subscribers receive
							// GVSGameCategory objects that only the GET_STYLES event type tells
							// apart.
							List<HBGameCategory> hbGameStyles = getGson().fromJson(response.getString("styles"), new TypeToken<List<HBGameCategory>>(){}.getType());
							List<GVSGameCategory> gameStyles = new ArrayList<GVSGameCategory>();
							for (HBGameCategory hbGameStyle : hbGameStyles) {
								gameStyles.add(new GVSGameCategory(hbGameStyle));
							}
							GVSEventBusManager.getEventBus().post(new GVSGameCategoryEvent(GVSGameCategoryEvent.GVSGameCategoryEventType.GET_STYLES, gameStyles, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						} catch (JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Proposes a game that the app lacks: its name, the reason and up to three local image files
	 * (null for an empty slot), as one multipart POST. Success posts GAME_PROPOSAL_SUBMITTED.
	 */
	public void proposal(String name, String reason, String image1, String image2, String image3) {
		final RequestParams params = new RequestParams();
		// Forces a multipart body even when no image is attached, by adding an empty stream param
		// (see setUseMultipartForm).
		setUseMultipartForm(params, true);
		params.put("name", name);
		params.put("reason", reason);
		// The slot index gives the field name: images[0] is sent as image1 and images[2] as
		// image3. A null slot is skipped, so image1 and image3 alone may be sent.
		String[] images = {image1, image2, image3};
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				try {
					// Each file is declared as image/jpeg whatever its actual type.
					params.put("image" + (i + 1), new File(images[i]), "image/jpeg");
				} catch (FileNotFoundException e) {
					// A missing file is reported and left out; the proposal is still sent with the
					// remaining fields.
					GVSExceptionHandler.handleException(e);
				}
			}
		}
		GVSLogger.i(TAG, ">>>proposal: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				post("/s/gameProposals/", params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// No object or page id applies to a proposal, so both are 0.
						handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType.GAME_PROPOSAL, statusCode, headers, throwable, errorResponse, 0, 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						GVSLogger.i(TAG, "<<<proposal: ", response.toString());
						// Only GAME_PROPOSAL_SUBMITTED is posted; the response content is logged
						// but not passed on.
						GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.GAME_PROPOSAL_SUBMITTED));
					}
				});
			}
		});
	}
}

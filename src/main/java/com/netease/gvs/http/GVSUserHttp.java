/*
 * Sends the app's user-account requests to its server and turns each reply into an event on the
 * shared event bus. Each public method builds a RequestParams on the calling thread, then posts a
 * Runnable to GVSHandler's handler, and that Runnable issues the GET, POST, PUT or DELETE
 * inherited from GVSNetworkHttp with a JsonHttpResponseHandler. On success the handler logs the
 * reply and, where the reply carries data, parses it with the inherited Gson into HB* beans, wraps
 * them in GVSUser, GVSGame or GVSVideo, and posts a GVSUserEvent, GVSGameEvent, GVSVideoEvent or
 * GVSSystemEvent; a caught parse error goes to GVSExceptionHandler and no event is posted. On
 * failure each handler calls handleFailure with its own GVSHttpFailedEventType, an id and the
 * caller's pageId. Most sign-in replies also store a sync timestamp and a new sign-in token before
 * the SIGNIN event goes out.
 */
package com.netease.gvs.http;

import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent.GVSHttpFailedEventType;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.bean.HBGame;
import com.netease.gvs.http.bean.HBUser;
import com.netease.gvs.http.bean.HBVideo;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own besides the singleton, so every call's state lives in the final
 * locals captured by its Runnable and response handler.
 */
public class GVSUserHttp extends GVSNetworkHttp {

	private static final String TAG = GVSUserHttp.class.getSimpleName();

	/**
	 * Filled lazily by getInstance and never cleared, so one instance serves the whole process.
	 */
	private static GVSUserHttp mNetworkHttp;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static GVSUserHttp getInstance() {
		if (mNetworkHttp == null) {
			mNetworkHttp = new GVSUserHttp();
		}
		return mNetworkHttp;
	}

	/**
	 * Signs in with a ursId and ursToken. Unlike the other sign-in methods, this one stores no
	 * token, timestamp or user type; it only posts the SIGNIN event.
	 */
	public void signIn(final String ursId, final String ursToken, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("ursId", ursId);
		params.put("ursToken", ursToken);
		// Logs only the ursId, so the token stays out of the request log.
		GVSLogger.i(TAG, ">>>signIn: ", "ursId=" + ursId);
		// The params are final and captured here, so they must not be changed after this call
		// returns, because the request is built later inside the posted Runnable.
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/users/signin", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A failed sign-in has no user yet, so 0 goes in the id slot.
						handleFailure(GVSHttpFailedEventType.USER_SIGNIN, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signIn: ", response.toString());
							// The user comes from the "user" field as a JSON string. A missing
							// field throws JSONException and a malformed one throws
							// JsonSyntaxException; both land in the catch below and no event is
							// posted.
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							// The event's id is the server's id for the new user, read from hbUser
							// rather than from anything the caller passed.
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Sends a bodiless GET to sign out and reports the user who was signed in when this method was
	 * called.
	 */
	public void signOut(final int pageId) {
		final RequestParams params = new RequestParams();
		GVSLogger.i(TAG, ">>>signOut: ", params.toString());
		// The user is read now, before the request is queued, so both the SIGNOUT event and a
		// failure carry this user even if the application's user changes before the reply arrives.
		final GVSUser user = GVSApplication.getInstance().getUser_2();
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get("/s/users/signout", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SIGNOUT, statusCode, headers, throwable, errorResponse, user.getUserId(), pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signOut: ", response.toString());
							// No local sign-out state is cleared here; that is left to whoever
							// receives the SIGNOUT event.
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNOUT, user, user.getUserId(), pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Refreshes the given user object from the server. The GVSUser instance is updated in place
	 * and then handed out in the event, so every holder of that reference sees the new fields.
	 */
	public void find(final GVSUser user) {
		// A user id of 0 or less sends nothing and posts no event and no failure, so a caller
		// waiting on FIND for such a user never hears back.
		if (user.getUserId() > 0) {
			final RequestParams params = new RequestParams();
			GVSLogger.i(TAG, ">>>find: ", params.toString());
			GVSHandler.getHandler().post(new Runnable() {
				@Override
				public void run() {
					get("/s/users/" + user.getUserId(), params, new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
							handleFailure(GVSHttpFailedEventType.USER_FIND, statusCode, headers, throwable, errorResponse, user.getUserId(), 0);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
							try {
								GVSLogger.i(TAG, "<<<find: ", response.toString());
								HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
								// The update happens before the event is posted, so subscribers
								// read the refreshed fields.
								user.update(hbUser);
								GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.FIND, user, user.getUserId(), 0));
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
	 * Edits the profile with a multipart PUT; each of nickname, description and avatar is sent
	 * only when it is non-null, so a null field is left unchanged by this request.
	 */
	public void update(final GVSUser user, String nickname, String description, String avatar) {
		final RequestParams params = new RequestParams();
		// Multipart is needed here because the avatar is sent as a file part, not as a text field.
		setUseMultipartForm(params, true);
		if (nickname != null) {
			params.put("nickname", nickname);
		}
		if (description != null) {
			params.put("description", description);
		}
		// The avatar is a local file path. If that file is missing, the exception is handled here
		// and the PUT still goes out without the avatar, so the name and description changes are
		// still sent.
		if (avatar != null) {
			try {
				// The part is declared as "image/jpeg" whatever the file holds.
				params.put("avatar", new File(avatar), "image/jpeg");
			} catch (FileNotFoundException e) {
				GVSExceptionHandler.handleException(e);
			}
		}
		GVSLogger.i(TAG, ">>>update: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The reply's "user" object overwrites the passed user in place, the same way
				// find() does, before the UPDATE event is posted.
				put("/s/users/" + user.getUserId(), params, new JsonHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
								handleFailure(GVSHttpFailedEventType.USER_UPDATE, statusCode, headers, throwable, errorResponse, user.getUserId(), 0);
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
								try {
									GVSLogger.i(TAG, "<<<update: ", response.toString());
									HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
									user.update(hbUser);
									GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.UPDATE, user, user.getUserId(), 0));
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
	 * Reads one page of a user's games. limit and offset go out as request parameters unchanged;
	 * for example limit=20 with offset=40 asks for 20 games starting after the first 40.
	 */
	public void games(final int userId, final int limit, final int offset, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		GVSLogger.i(TAG, ">>>games: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get("/s/users/" + userId +"/games", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						// The failure carries the userId that was asked about, so an error can be
						// matched to the list it belongs to.
						handleFailure(GVSHttpFailedEventType.USER_GAMES, statusCode, headers, throwable, errorResponse, userId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<games: ", response.toString());
							// The TypeToken's anonymous subclass keeps the element type
							// List<HBGame> at runtime, so Gson builds HBGame objects instead of
							// generic maps.
							List<HBGame> hbGames =
									(List<HBGame>) getGson().fromJson(response.getString("games"), new TypeToken<List<HBGame>>() {}.getType());
							// Conversion keeps the server's order, and an empty "games" array
							// still posts an event with an empty list.
							List<GVSGame> games = new ArrayList<>();
							for (HBGame hbGame : hbGames) {
								games.add(new GVSGame(hbGame));
							}
							// The event's second list slot is null here; only the games list and
							// the userId and pageId of the request are filled.
							GVSEventBusManager.getEventBus().post(new GVSGameEvent(GVSGameEvent.GVSGameEventType.USER_GAMES, games, null, userId, pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Same paging as games(), on the user's videos. The reply's "videos" array is converted one by
	 * one into GVSVideo.
	 */
	public void videos(final int userId, final int limit, final int offset, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		GVSLogger.i(TAG, ">>>videos: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get("/s/users/" + userId +"/videos", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_VIDEOS, statusCode, headers, throwable, errorResponse, userId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<videos: ", response.toString());
							List<HBVideo> hbVideos =
									(List<HBVideo>) getGson().fromJson( response.getString("videos"), new TypeToken<List<HBVideo>>() {}.getType());
							List<GVSVideo> videos = new ArrayList<>();
							for (HBVideo hbVideo : hbVideos) {
								videos.add(new GVSVideo(hbVideo));
							}
							// The null and the 0 are passed as they stand for this event type; the
							// list, userId and pageId come from this request.
							GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEvent.GVSVideoEventType.USER_VIDEOS, videos, null, 0, userId, pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Pages through the users who follow userId. The reply's "users" array becomes GVSUser objects
	 * in the server's order.
	 */
	public void followers(final int userId, final int limit, final int offset, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		GVSLogger.i(TAG, ">>>followers: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get("/s/users/" + userId +"/followers", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_FOLLOWERS, statusCode, headers, throwable, errorResponse, userId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<followers: ", response.toString());
							List<HBUser> hbUsers =
									(List<HBUser>) getGson().fromJson(response.getString("users"), new TypeToken<List<HBUser>>() {}.getType());
							List<GVSUser> users = new ArrayList<>();
							for (HBUser hbUser : hbUsers) {
								users.add(new GVSUser(hbUser));
							}
							// This uses the list form of GVSUserEvent with the asked userId, while
							// getUsers() sends 0 in that slot.
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.FOLLOWERS, users, userId, pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Follows the given user with a bodiless POST to that user's followers path; unFollow uses a
	 * DELETE on the same path.
	 */
	public void follow(final GVSUser user) {
		final RequestParams params = new RequestParams();
		GVSLogger.i(TAG, ">>>follow: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/users/" + user.getUserId() +"/followers", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_FOLLOW, statusCode, headers, throwable, errorResponse, user.getUserId(), 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<follow: ", response.toString());
							// Nothing in the user object is changed here, so any follower count or
							// follow flag stays as it was until it is read again, for example with
							// find().
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.FOLLOW, user, user.getUserId(), 0));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Undoes follow() with a DELETE, which takes no params, so the request log prints a fixed
	 * "null" instead.
	 */
	public void unFollow(final GVSUser user) {
		GVSLogger.i(TAG, ">>>unFollow: ", "null");
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				delete("/s/users/" + user.getUserId() +"/followers", new JsonHttpResponseHandler(){
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_UNFOLLOW, statusCode, headers, throwable, errorResponse, user.getUserId(), 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<unFollow: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.UNFOLLOW, user, user.getUserId(), 0));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Same as followers(), but for the users that userID follows. Only the path and the event and
	 * failure types differ.
	 */
	public void followings(final int userID, final int limit, final int offset, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		GVSLogger.i(TAG, ">>>followings: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get("/s/users/" + userID +"/followings", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_FOLLOWINGS, statusCode, headers, throwable, errorResponse, userID, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<followings: ", response.toString());
							List<HBUser> hbUsers =
									(List<HBUser>) getGson().fromJson(response.getString("users"), new TypeToken<List<HBUser>>() {}.getType());
							List<GVSUser> users = new ArrayList<>();
							for (HBUser hbUser : hbUsers) {
								users.add(new GVSUser(hbUser));
							}
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.FOLLOWINGS, users, userID, pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Pages through the videos userId has marked as favorite, with the same parsing as videos().
	 * It shares that method's log labels, so log lines alone don't tell the two apart.
	 */
	public void favoriteVideos(final int userId, final int limit, final int offset, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		GVSLogger.i(TAG, ">>>videos: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get("/s/users/" + userId +"/favorites/videos", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_FAVORITE_VIDEOS, statusCode, headers, throwable, errorResponse, userId, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<videos: ", response.toString());
							List<HBVideo> hbVideos =
									(List<HBVideo>) getGson().fromJson( response.getString("videos"), new TypeToken<List<HBVideo>>() {}.getType());
							List<GVSVideo> videos = new ArrayList<>();
							for (HBVideo hbVideo : hbVideos) {
								videos.add(new GVSVideo(hbVideo));
							}
							// USER_FAVORITE_VIDEOS is the only thing that separates this event
							// from the one videos() posts.
							GVSEventBusManager.getEventBus().post(new GVSVideoEvent(GVSVideoEvent.GVSVideoEventType.USER_FAVORITE_VIDEOS, videos, null, 0, userId, pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Token sign-in with silent set to true.
	 */
	public void signInToken(final int userId, final String token, final int pageId) {
		signInToken(userId, token, pageId, true);
	}
	/**
	 * Signs in again with a stored userId and token. The silent flag is used only on the failure
	 * path, where it is forwarded to handleFailure.
	 */
	public void signInToken(final int userId, final String token, final int pageId, final boolean silent) {
		final RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("token", token);
		GVSLogger.i(TAG, ">>>signInToken: ", "userId=" + userId);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/users/signin/token", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// The failure slot holds 0 and not userId, the same as the other sign-in
						// methods.
						handleFailure(GVSHttpFailedEventType.USER_SIGNIN_TOKEN, statusCode, headers, throwable, errorResponse, 0, pageId, silent);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signInToken: ", response.toString());
							// The order of the steps matters: the timestamp is stored first, then
							// the token, then the user is parsed. A missing "ts" throws before
							// anything is stored; a missing "user" throws after the token has been
							// saved, but no SIGNIN event is posted.
							GVSTimeHelper.setTimestamp4sync(response.getLong("ts"));
							// The token from the reply replaces the stored one, so the next
							// signInToken call uses the token the server just issued. Unlike the
							// methods below, this one leaves the stored user type unchanged.
							GVSSharedPreference.setSigninToken(response.getString("token"));
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Signs in with a third-party uid and token on the weibo token path and logs only the uid.
	 */
	public void signInWeibo(final String uid, final String token, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", token);
		GVSLogger.i(TAG, ">>>signInWeibo: ", "uid=" + uid);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/users/signin/weibo/token", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SIGNIN_WEIBO, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signInWeibo: ", response.toString());
							// The provider is recorded only as the user type stored in shared
							// preferences; the posted event type is still SIGNIN for every
							// provider.
							GVSSharedPreference.setUserType(GVSUserEvent.GVSUserEventType.SIGNIN_WEIBO.toString());
							GVSTimeHelper.setTimestamp4sync(response.getLong("ts"));
							GVSSharedPreference.setSigninToken(response.getString("token"));
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Same sequence as signInWeibo, on the qq token path, storing the SIGNIN_QQ user type.
	 */
	public void signInQQ(final String uid, final String token, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", token);
		GVSLogger.i(TAG, ">>>signInQQ: ", "uid=" + uid);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/users/signin/qq/token", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SIGNIN_QQ, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signInQQ: ", response.toString());
							GVSSharedPreference.setUserType(GVSUserEvent.GVSUserEventType.SIGNIN_QQ.toString());
							GVSTimeHelper.setTimestamp4sync(response.getLong("ts"));
							GVSSharedPreference.setSigninToken(response.getString("token"));
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Signs in by fetching a complete URL built by the caller. getWithFullUrl uses that URL as
	 * given, not a path under the server base the other calls use, and no params are added.
	 */
	public void signInNetease(final String url, final int pageId) {
		final RequestParams params = new RequestParams();
		GVSLogger.i(TAG, ">>>signInNetease: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				getWithFullUrl(url, params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						// headers are null when no response was received
						if (headers != null) {
							// On failure every response header is written to the log.
							GVSLogger.e(TAG, "Header size=" + headers.length);
							for (Header header : headers) {
								GVSLogger.w(TAG, header.getName() + "=" + header.getValue());
							}
						}
						// This failure is always reported with silent set to true.
						handleFailure(GVSHttpFailedEventType.USER_SIGNIN_NETEASE, statusCode, headers, throwable, errorResponse, 0, pageId, true);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						// The headers are logged on success as well, before the reply is parsed.
						GVSLogger.e(TAG, "Header size=" + headers.length);
						for (Header header : headers) {
							GVSLogger.w(TAG, header.getName() + "=" + header.getValue());
						}
						try {
							GVSLogger.i(TAG, "<<<signInNetease: ", response.toString());
							// From here on the steps match signInWeibo, with the SIGNIN_NETEASE
							// user type.
							GVSSharedPreference.setUserType(GVSUserEvent.GVSUserEventType.SIGNIN_NETEASE.toString());
							GVSTimeHelper.setTimestamp4sync(response.getLong("ts"));
							GVSSharedPreference.setSigninToken(response.getString("token"));
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Asks the server to send a sign-up SMS code to the mobile number. The reply carries no data,
	 * so the SMS_VERICODE event only reports that the request succeeded.
	 */
	public void smsVeriCode(final String mobile, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		GVSLogger.i(TAG, ">>>smsVeriCode: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/signup/mobile/smsVeriCode", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable,
											JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SMS_VERICODE, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<smsVeriCode: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSSystemEvent(GVSSystemEvent.GVSSystemEventType.SMS_VERICODE, null, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Creates an account from the mobile number, the SMS code and a password, and signs in with it
	 * in the same step: the reply is handled like a mobile sign-in.
	 */
	public void signupMobile(final String mobile, final String smsVeriCode, final String password, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("smsVeriCode", smsVeriCode);
		params.put("password", password);
		// Logs only the mobile; params.toString() would include the code and the password.
		GVSLogger.i(TAG, ">>>signupMobile: ", "mobile=" + mobile);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/signup/mobile", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
											Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SIGNUP_MOBILE, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signupMobile: ", response.toString());
							// A new sign-up stores the SIGNIN_MOBILE user type, the same as
							// signinMobile, so later code cannot tell sign-up from sign-in by the
							// stored type.
							GVSSharedPreference.setUserType(GVSUserEvent.GVSUserEventType.SIGNIN_MOBILE.toString());
							GVSTimeHelper.setTimestamp4sync(response.getLong("ts"));
							GVSSharedPreference.setSigninToken(response.getString("token"));
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Signs in with a mobile number and password. It stores the SIGNIN_MOBILE user type, the
	 * timestamp and the token, then posts SIGNIN.
	 */
	public void signinMobile(final String mobile, final String password, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("password", password);
		GVSLogger.i(TAG, ">>>signinMobile: ", "mobile=" + mobile);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/signin/mobile", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
											Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SIGNIN_MOBILE, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<signinMobile: ", response.toString());
							GVSSharedPreference.setUserType(GVSUserEvent.GVSUserEventType.SIGNIN_MOBILE.toString());
							GVSTimeHelper.setTimestamp4sync(response.getLong("ts"));
							GVSSharedPreference.setSigninToken(response.getString("token"));
							HBUser hbUser = getGson().fromJson(response.getString("user"), HBUser.class);
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.SIGNIN,
									new GVSUser(hbUser), hbUser.getId(), pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Requests the SMS code for a password reset; it is the first of three calls, followed by
	 * resetPasswordSmsVeriCodeVerify and then resetPassword.
	 */
	public void resetPasswordSmsVeriCode(final String mobile, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		GVSLogger.i(TAG, ">>>resetPasswordSmsVeriCode: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/resetPassword/smsVeriCode", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable,
											JSONObject errorResponse) {
						// This method shares both its failure type and its success event with
						// smsVeriCode, so subscribers can tell the two apart only by pageId.
						handleFailure(GVSHttpFailedEventType.USER_SMS_VERICODE, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<resetPasswordSmsVeriCode: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSSystemEvent(GVSSystemEvent.GVSSystemEventType.SMS_VERICODE, null, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Second reset step: sends the mobile and the code it received to be checked, and posts
	 * SMS_VERICODE_VERIFY when the server accepts them.
	 */
	public void resetPasswordSmsVeriCodeVerify(final String mobile, final String smsVeriCode, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("smsVeriCode", smsVeriCode);
		GVSLogger.i(TAG, ">>>resetPasswordSmsVeriCodeVerify: ", "mobile=" + mobile);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/resetPassword/smsVeriCode/verify", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
											Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_SMS_VERICODE_VERIFY, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<resetPasswordSmsVeriCodeVerify: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSSystemEvent(GVSSystemEvent.GVSSystemEventType.SMS_VERICODE_VERIFY, null, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Last reset step. The request carries only the new password, with no mobile or code, so this
	 * call relies on the verify step having succeeded on the server.
	 */
	public void resetPassword(final String password, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("password", password);
		// The password is kept out of the log on purpose, so the label is followed by an empty
		// string.
		GVSLogger.i(TAG, ">>>resetPassword: ", "");
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/resetPassword", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
											Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_RESET_PASSWORD, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<resetPassword: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSSystemEvent(GVSSystemEvent.GVSSystemEventType.RESET_PASSWORD, null, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Changes the password of the signed-in account given the old and new passwords. Neither
	 * password is logged, and the stored sign-in token is left as it is.
	 */
	public void changePassword(final String oldPassword, final String newPassword, final int pageId) {
		final RequestParams params = new RequestParams();
		params.put("oldPassword", oldPassword);
		params.put("newPassword", newPassword);
		GVSLogger.i(TAG, ">>>changePassword: ", "");
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				post("/s/user/changePassword", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
											Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_CHANGE_PASSWORD, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
						try {
							GVSLogger.i(TAG, "<<<changePassword: ", response.toString());
							GVSEventBusManager.getEventBus().post(new GVSSystemEvent(GVSSystemEvent.GVSSystemEventType.CHANGE_PASSWORD, null, pageId));
						} catch (JsonSyntaxException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the users of the given ids at once (a blacklist's users, say), in the order asked; ids
	 * the server doesn't know are left out.
	 */
	public void fetchUsers(List<Integer> userIds, final int pageId) {
		// The request is built here on the caller's thread; getUsers then does the queuing and the
		// parsing.
		final RequestParams params = new RequestParams();
		// The whole id list goes out as one parameter, built by GVSUtils.listToJson.
		params.put("userIds", GVSUtils.listToJson(userIds));
		GVSLogger.i(TAG, ">>>fetchUsers: ", params.toString());
		getUsers("/s/users", params, GVSUserEvent.GVSUserEventType.FIND_LIST, GVSHttpFailedEventType.USER_FIND_LIST, pageId);
	}

	/**
	 * Same paging pattern as followers(), for the users who wrote the most comments, the most
	 * first.
	 */
	public void topCommentators(final int limit, final int offset, final int pageId) {
		// The paging params are built the same way as in followers(), but with no user id in the
		// path.
		final RequestParams params = new RequestParams();
		params.put("limit", limit);
		params.put("offset", offset);
		GVSLogger.i(TAG, ">>>topCommentators: ", params.toString());
		getUsers("/s/users/topCommentators", params, GVSUserEvent.GVSUserEventType.TOP_COMMENTATORS,
				GVSHttpFailedEventType.USER_TOP_COMMENTATORS, pageId);
	}

	/**
	 * Shared by fetchUsers and topCommentators: sends a GET to path and turns the reply's "users"
	 * array into GVSUser objects. Only the path, the params and the two event types change between
	 * callers.
	 */
	private void getUsers(final String path, final RequestParams params, final GVSUserEvent.GVSUserEventType eventType,
			final GVSHttpFailedEventType failedType, final int pageId) {
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				get(path, params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode,Header[] headers, Throwable throwable,JSONObject errorResponse) {
						// There is no single user behind these lists, so 0 is used as the id for
						// failures.
						handleFailure(failedType, statusCode, headers, throwable, errorResponse, 0, pageId);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							// The log label is the event type's name, since one method serves more
							// than one request.
							GVSLogger.i(TAG, "<<<" + eventType + ": ", response.toString());
							List<HBUser> hbUsers =
									(List<HBUser>) getGson().fromJson(response.getString("users"), new TypeToken<List<HBUser>>() {}.getType());
							List<GVSUser> users = new ArrayList<>();
							for (HBUser hbUser : hbUsers) {
								users.add(new GVSUser(hbUser));
							}
							// The id slot is 0 here as well, so subscribers match the reply by
							// event type and pageId.
							GVSEventBusManager.getEventBus().post(new GVSUserEvent(eventType, users, 0, pageId));
						} catch (JsonSyntaxException | JSONException e) {
							GVSExceptionHandler.handleException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * Puts the user on the signed-in user's chat blacklist kept by the server, or takes them off:
	 * a POST or a DELETE on the same path, as follow and unFollow do.
	 */
	public void updateBlackList(final int userId, final boolean inBlackList) {
		// Empty params, used only by the POST branch; the DELETE call takes none.
		final RequestParams params = new RequestParams();
		GVSLogger.i(TAG, ">>>updateBlackList: ", "userId=" + userId + ", inBlackList=" + inBlackList);
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// One handler is built first and then shared by both branches, so adding to and
				// removing from the list report the same failure type and the same BLACKLIST
				// event.
				JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_BLACKLIST, statusCode, headers, throwable, errorResponse, userId, 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						GVSLogger.i(TAG, "<<<updateBlackList: ", response.toString());
						// The reply body is not parsed. The event carries whatever GVSDataCache
						// holds for userId, so the user is read from the cache only when the reply
						// arrives.
						GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.BLACKLIST,
								GVSDataCache.getInstance().getUser(userId), userId, 0));
					}
				};
				// true sends a POST that adds the user to the blacklist; false sends a DELETE on
				// the same path that removes them.
				if (inBlackList) {
					post("/s/users/" + userId + "/blacklist", params, responseHandler);
				} else {
					delete("/s/users/" + userId + "/blacklist", responseHandler);
				}
			}
		});
	}

	/**
	 * Reports chat messages of one conversation, blameType counted from 1 as in commentBlame. The
	 * report is on the other user of the chat; each message goes with its id, time, sender, type
	 * and content (the text, or the file's URL). No messages sends nothing.
	 */
	public void chatBlame(int blameType, List<EMMessage> messages) {
		// An empty list returns before any request is made, so no event or failure is posted.
		if (messages.isEmpty()) {
			return;
		}
		EMMessage first = messages.get(0);
		// The reported user is the other party of the chat, read from the first message alone: for
		// a received message it is the sender, otherwise the recipient. For example, if the first
		// message was sent by the signed-in user to HX id X, the report goes to
		// getUserIdFromHXId(X).
		final int userId = GVSUser.getUserIdFromHXId(first.direct == EMMessage.Direct.RECEIVE ? first.getFrom() : first.getTo());
		JSONArray list = new JSONArray();
		try {
			for (EMMessage message : messages) {
				MessageBody body = message.getBody();
				// Every message is recorded with its own sender's id, so the list holds lines from
				// both sides of the chat, not only those of the reported user.
				list.put(new JSONObject()
						.put("msgId", message.getMsgId())
						.put("time", message.getMsgTime())
						.put("userId", GVSUser.getUserIdFromHXId(message.getFrom()))
						.put("type", message.getType().name())
						.put("content", body instanceof TextMessageBody ? ((TextMessageBody) body).getMessage()
								: ((FileMessageBody) body).getRemoteUrl()));
			}
		} catch (JSONException e) {
			// If any message fails to serialize, the whole report is dropped; no partial list is
			// sent and no failure event is posted.
			GVSExceptionHandler.handleException(e);
			return;
		}
		final RequestParams params = new RequestParams();
		params.put("blameType", blameType);
		// The messages go out as a single string holding the JSON array, next to the blameType
		// number.
		params.put("messages", list.toString());

		GVSLogger.i(TAG, ">>>chatBlame: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The report is posted under the reported user's id, and the reply body is not
				// parsed; the CHAT_BLAME event carries the cached user for that id.
				post("/s/users/" + userId + "/blame", params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						handleFailure(GVSHttpFailedEventType.USER_CHAT_BLAME, statusCode, headers, throwable, errorResponse, userId, 0);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						GVSLogger.i(TAG, "<<<chatBlame: ", response.toString());
						GVSEventBusManager.getEventBus().post(new GVSUserEvent(GVSUserEvent.GVSUserEventType.CHAT_BLAME,
								GVSDataCache.getInstance().getUser(userId), userId, 0));
					}
				});
			}
		});
	}
}

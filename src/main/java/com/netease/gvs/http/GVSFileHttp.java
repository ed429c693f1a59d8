/*
 * Drives a server-side video upload through its stages: initiate, per-part registration, a direct
 * part PUT to a supplied URL, complete, abort and list. Each public method builds its query map,
 * headers and body on the caller's thread, then posts a Runnable to the handler from
 * GVSHandler.getHandler(), which sends the request. A successful JSON reply is unwrapped to one
 * named sub-object and published on the event bus as a GVSSystemEvent tagged with the caller's
 * pageId. Failures go to handleFailure with a matching GVSHttpFailedEventType. The part, complete,
 * abort and list methods all identify the upload by the uploadId and videoId that the caller
 * passes in.
 */
package com.netease.gvs.http;

import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSFileParter;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSHttpFailedEvent.GVSHttpFailedEventType;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSSystemEvent.GVSSystemEventType;
import com.netease.gvs.http.nos.GVSNosClient;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GVSFileHttp extends GVSNetworkHttp {

	/**
	 * Tag for every request (">>>") and response ("<<<") log line written here.
	 */
	private final static String TAG = GVSFileHttp.class.getSimpleName();

	private static GVSFileHttp mNetworkHttp;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static GVSFileHttp getInstance() {
		if (mNetworkHttp == null) {
			mNetworkHttp = new GVSFileHttp();
		}
		return mNetworkHttp;
	}

	/**
	 * Appends each map entry as key=value, putting "?" before the first and "&" before the rest.
	 * For example, "/s/videos/upload" with {action=abort, videoId=7} gives
	 * "/s/videos/upload?action=abort&videoId=7", or the other order, because HashMap iteration
	 * order is not fixed. Keys and values are appended verbatim, and an empty map returns the url
	 * unchanged.
	 */
	private String createQueryParams(String url, Map<String, String> queryParam) {
		String queryParams = url;
		boolean firstParam = true;
		for (final Map.Entry<String, String> param : queryParam.entrySet()) {
			if (firstParam) {
				queryParams += "?" + param.getKey() + "=" + param.getValue();
			} else {
				queryParams += "&" + param.getKey() + "=" + param.getValue();
			}
			firstParam = false;
		}
		return queryParams;
	}

	/**
	 * Same as the content-type overload below, with a null content type.
	 */
	private void post(String url, Map<String, String> queryParam,
			Header[] headers, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		post(url, queryParam, headers, params, null, responseHandler);
	}

	/**
	 * Folds the query map into the URL, then hands the request to the inherited RequestParams
	 * post.
	 */
	private void post(String url, Map<String, String> queryParam,
			Header[] headers, RequestParams params, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		super.post(createQueryParams(url, queryParam), headers, params,
				contentType, responseHandler);
	}

	/**
	 * Entity variant used by complete for its JSON body; no content type is passed here, and
	 * complete sets the JSON type on the entity itself.
	 */
	private void post(String url, Map<String, String> queryParam,
			Header[] headers, HttpEntity entity,
			AsyncHttpResponseHandler responseHandler) {
		super.post(createQueryParams(url, queryParam), headers, entity, null,
				responseHandler);
	}

	/**
	 * Expands the query map into the URL and delegates to the inherited three-argument get.
	 */
	private void get(String url, Map<String, String> queryParam,
			RequestParams params, AsyncHttpResponseHandler responseHandler) {
		get(createQueryParams(url, queryParam), params, responseHandler);
	}

	/**
	 * Expands the query map into the URL and delegates to the inherited two-argument delete.
	 */
	private void delete(String url, Map<String, String> queryParam,
			AsyncHttpResponseHandler responseHandler) {
		delete(createQueryParams(url, queryParam), responseHandler);
	}

	/**
	 * Sends a PUT to the uri exactly as given, with no query expansion. The three flags enable
	 * normal, relative and circular redirects on the shared client, so the setting also stays in
	 * force for later requests made through that client.
	 */
	protected void put(String uri, Header[] headers, HttpEntity entity,
			String contentType, AsyncHttpResponseHandler responseHandler) {
		client.setEnableRedirects(true, true, true);
		client.put(GVSApplication.getInstance(), uri, headers, entity,
				contentType, responseHandler);
	}

	/**
	 * Opens an upload for the video. The game id and title go in the form body, and the server's
	 * "uploadInitiate" object is published as VIDEO_UPLOAD_INITIATE.
	 */
	public void initiate(final GVSVideo video, final int pageId) {

		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("action", "initiate");

		final RequestParams params = new RequestParams();
		params.put("gameId", video.getGame().getGameId());
		params.put("title", video.getTitle());
		// The game name is sent only when the game id equals 99.
		if (video.getGame().getGameId() == 99) {
			params.put("gameName", video.getGame().getGameName());
		}

		final Header[] headers = { new BasicHeader("Date",
				GVSTimeHelper.nowTimeRFC1123()) };

		GVSLogger.i(TAG, ">>>initiate: ", params.toString(), " [headers] ",
				headers[0].toString());
		// The request is built here but sent from the handler's thread.
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				post("/s/videos/upload", queryParams, headers, params,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								GVSFileHttp.this.handleFailure(
										GVSHttpFailedEventType.VIDEO_UPLOAD_INITIATE,
										statusCode, headers, throwable,
										errorResponse, 0, pageId);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									GVSLogger.i(TAG, "<<<initiate: ",
											response.toString());
									// A reply without "uploadInitiate" throws JSONException, which
									// is passed to the exception handler, so neither a success
									// event nor a failure event is published.
									GVSEventBusManager.getEventBus().post(
											new GVSSystemEvent(
													GVSSystemEventType.VIDEO_UPLOAD_INITIATE,
													response.getJSONObject("uploadInitiate"),
													pageId));
								} catch (JsonSyntaxException | JSONException e) {
									GVSExceptionHandler.handleException(e);
								}
							}
						});
			}
		});
	}

	/**
	 * Registers one part of an upload. Part number, size and MD5 come from fileParter, and the
	 * "uploadPart" object from the reply is published as VIDEO_UPLOAD_PART.
	 */
	public void part(final String uploadId, final int videoId,
			final GVSFileParter fileParter, final int pageId) {
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("action", "part");
		queryParams.put("uploadId", String.valueOf(uploadId));
		queryParams.put("videoId", String.valueOf(videoId));
		queryParams.put("partNumber", String.valueOf(fileParter.getPartNumber()));

		final RequestParams params = new RequestParams();

		// The server receives the part's length and checksum through these custom headers rather
		// than through a body.
		final Header[] headers = {
				new BasicHeader("Date", GVSTimeHelper.nowTimeRFC1123()),
				new BasicHeader("x-a3-Content-Length", String.valueOf(fileParter.getPartSize())),
				new BasicHeader("x-a3-Content-MD5", fileParter.getMD5())
				};
		GVSLogger.i(TAG, ">>>part: ", queryParams.toString() + " md5=" + fileParter.getMD5());
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				// The RequestParams are empty, so everything the server needs travels in the query
				// string and headers.
				post("/s/videos/upload", queryParams, headers, params,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								GVSFileHttp.this.handleFailure(
										GVSHttpFailedEventType.VIDEO_UPLOAD_PART,
										statusCode, headers, throwable,
										errorResponse, 0, pageId);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									GVSLogger.i(TAG, "<<<part: ", response
											.toString());
									GVSEventBusManager.getEventBus().post(
											new GVSSystemEvent(
													GVSSystemEventType.VIDEO_UPLOAD_PART,
													response.getJSONObject("uploadPart"),
													pageId));
								} catch (JsonSyntaxException | JSONException e) {
									GVSExceptionHandler.handleException(e);
								}
							}
						});
			}
		});
	}

	/**
	 * PUTs one part's bytes to the URL held in paramObject. It copies the headers listed there and
	 * publishes VIDEO_UPLOAD_PART_NOS with no data on success.
	 */
	public void nosUpload(JSONObject paramObject, final GVSFileParter fileParter, final int pageId) {

		try {
			// The value is discarded; the call only makes a missing "method" key throw, which
			// skips the upload entirely.
			paramObject.getString("method");
			final String url = paramObject.getString("url");

			final JSONObject headersJson = paramObject
					.getJSONObject("headers");
			// Every header except Content-Length is copied
			final Header[] headers = new Header[headersJson.length() - 1];
			// Index of the next free slot in headers; it advances only when a header is copied.
			int i = 0;
			for (Iterator<String> iter = headersJson.keys(); iter.hasNext();) {
				String name = iter.next();
				if (!name.equals("Content-Length")) {
					headers[i] = new BasicHeader(name,
							headersJson.getString(name));
					i++;
				}
			}
			// The entity streams directly from the part's input stream. No length is set on it,
			// and the JSON's Content-Length value is not forwarded.
			final BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(fileParter.getInputStream());
			GVSLogger.i(TAG, ">>>nosUpload: ", url);
			GVSHandler.getHandler().post(new Runnable() {

				@Override
				public void run() {
					// The PUT goes to the absolute URL from the JSON, not to a path on this
					// service.
					put(url, headers, entity, null,
							new AsyncHttpResponseHandler() {

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									GVSFileHttp.this.handleFailure(
											GVSHttpFailedEventType.VIDEO_UPLOAD_PART_NOS,
											statusCode, headers, error, null, 0,
											pageId);
									// The error body is logged only when the server sent one.
									if (responseBody != null) {
										GVSLogger.e(TAG, new String(responseBody));
									}
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									GVSLogger.i(TAG, "<<<nosUpload: ", new String(responseBody));
									// The reply body is not parsed, so the event carries null
									// data.
									GVSEventBusManager.getEventBus().post(
											new GVSSystemEvent(
													GVSSystemEventType.VIDEO_UPLOAD_PART_NOS,
													null, pageId));
								}
							});
				}
			});
		} catch (JSONException e) {
			GVSExceptionHandler.handleException(e);
		}
	}

	/**
	 * Variant of nosUpload that gives the part to GVSNosClient.uploadPart without going through
	 * the handler. It also drops Content-Length, but reports through VIDEO_UPLOAD_PART types and
	 * expects an "uploadPart" object in the reply.
	 */
	public void __nosUpload(JSONObject paramObject, GVSFileParter fileParter,
			final int pageId) {
		try {
			paramObject.getString("method");
			final String url = paramObject.getString("url");

			final JSONObject headersJson = paramObject
					.getJSONObject("headers");
			final Map<String, String> headers = new HashMap<String, String>();
			for (Iterator<String> iter = headersJson.keys(); iter.hasNext();) {
				String name = iter.next();
				if (!name.equals("Content-Length")) {
					headers.put(name, headersJson.getString(name));
				}
			}

			// The callback expects a JSON reply; success and failure both use the
			// VIDEO_UPLOAD_PART types, not the _NOS ones.
			GVSNosClient.getInstance().uploadPart(url, headers, fileParter,
					new JsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							GVSFileHttp.this.handleFailure(
									GVSHttpFailedEventType.VIDEO_UPLOAD_PART,
									statusCode, headers, throwable,
									errorResponse, 0, pageId);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								GVSLogger.i(TAG, "<<<part: ", response
										.toString());
								GVSEventBusManager.getEventBus().post(
										new GVSSystemEvent(
												GVSSystemEventType.VIDEO_UPLOAD_PART,
												response.getJSONObject("uploadPart"),
												pageId));
							} catch (JsonSyntaxException | JSONException e) {
								GVSExceptionHandler.handleException(e);
							}
						}

					});
		} catch (JSONException e) {
			GVSExceptionHandler.handleException(e);
		}
	}

	/**
	 * Same as __nosUpload, except that every header, Content-Length included, is passed on to
	 * GVSNosClient.
	 */
	public void _nosUpload(JSONObject paramObject, GVSFileParter fileParter,
			final int pageId) {
		try {
			paramObject.getString("method");
			final String url = paramObject.getString("url");

			final JSONObject headersJson = paramObject
					.getJSONObject("headers");
			final Map<String, String> headers = new HashMap<String, String>();
			for (Iterator<String> iter = headersJson.keys(); iter.hasNext();) {
				String name = iter.next();
				headers.put(name, headersJson.getString(name));
			}

			GVSNosClient.getInstance().uploadPart(url, headers, fileParter,
					new JsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							GVSFileHttp.this.handleFailure(
									GVSHttpFailedEventType.VIDEO_UPLOAD_PART,
									statusCode, headers, throwable,
									errorResponse, 0, pageId);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								GVSLogger.i(TAG, "<<<part: ", response
										.toString());
								GVSEventBusManager.getEventBus().post(
										new GVSSystemEvent(
												GVSSystemEventType.VIDEO_UPLOAD_PART,
												response.getJSONObject("uploadPart"),
												pageId));
							} catch (JsonSyntaxException | JSONException e) {
								GVSExceptionHandler.handleException(e);
							}
						}

					});
		} catch (JSONException e) {
			GVSExceptionHandler.handleException(e);
		}
	}

	/**
	 * Finishes an upload. partsMD5 must hold at least one entry, because entry 0 is sent as the
	 * whole video's MD5 header and the remaining entries form the JSON parts list.
	 */
	public void complete(final String uploadId, final int videoId,
			final List<String> partsMD5, final int pageId) {


		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("action", "complete");
		queryParams.put("uploadId", uploadId);
		queryParams.put("videoId", String.valueOf(videoId));

		// The JSON body and Date header are built on the handler's thread, so the Date reflects
		// when the request is actually sent.
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				StringEntity entity = null;
				final JSONObject body = new JSONObject();
				final JSONArray partArray = new JSONArray();
				try {
					// Entry 0 holds the whole video's MD5; the parts follow it
					for (int i = 1; i < partsMD5.size(); i++) {
						JSONObject md5Json = new JSONObject();
						// Part numbers start at 1. For example, ["v", "a", "b"] gives parts
						// [{"number":1,"md5":"a"},{"number":2,"md5":"b"}].
						md5Json.put("number", i);
						md5Json.put("md5", partsMD5.get(i));
						partArray.put(md5Json);
					}
					body.put("parts", partArray);
					entity = new StringEntity(body.toString());
					entity.setContentType(new BasicHeader("Content-Type",
							"application/json"));
				} catch (JSONException | UnsupportedEncodingException e) {
					// If building the body fails, entity stays null and the post below is still
					// made.
					GVSExceptionHandler.handleException(e);
				}

				Header[] headers = {
						new BasicHeader("Date", GVSTimeHelper
								.nowTimeRFC1123()),
						new BasicHeader("x-a3-Video-MD5", String
								.valueOf(partsMD5.get(0))) };
				GVSLogger.i(TAG, ">>>complete: ", body.toString());
				post("/s/videos/upload", queryParams, headers, entity,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								GVSFileHttp.this.handleFailure(
										GVSHttpFailedEventType.VIDEO_UPLOAD_COMPLETE,
										statusCode, headers, throwable,
										errorResponse, 0, pageId);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									GVSLogger.i(TAG, "<<<complete: ", response
											.toString());
									GVSEventBusManager.getEventBus().post(
											new GVSSystemEvent(
													GVSSystemEventType.VIDEO_UPLOAD_COMPLETE,
													response.getJSONObject("uploadComplete"),
													pageId));
								} catch (JsonSyntaxException | JSONException e) {
									GVSExceptionHandler.handleException(e);
								}
							}
						});
			}
		});
	}

	/**
	 * Cancels an upload with a DELETE carrying the action, uploadId and videoId in the query. The
	 * reply's "uploadAbort" object is published as VIDEO_UPLOAD_ABORT.
	 */
	public void abort(final String uploadId, final int videoId, final int pageId) {
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("action", "abort");
		queryParams.put("uploadId", uploadId);
		queryParams.put("videoId", String.valueOf(videoId));

		final RequestParams params = new RequestParams();

		// params is always empty here, so this log line carries none of the query values.
		GVSLogger.i(TAG, ">>>abort: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				delete("/s/videos/upload", queryParams,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								GVSFileHttp.this.handleFailure(
										GVSHttpFailedEventType.VIDEO_UPLOAD_ABORT,
										statusCode, headers, throwable,
										errorResponse, 0, pageId);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									GVSLogger.i(TAG, "<<<abort: ", response.toString());
									GVSEventBusManager.getEventBus().post(
											new GVSSystemEvent(
													GVSSystemEventType.VIDEO_UPLOAD_ABORT,
													response.getJSONObject("uploadAbort"),
													pageId));
								} catch (JsonSyntaxException | JSONException e) {
									GVSExceptionHandler.handleException(e);
								}
							}
						});
			}
		});
	}

	/**
	 * Asks for a page of the upload's state, using limit and offset as query values. The reply's
	 * "uploadList" object is published as VIDEO_UPLOAD_LIST.
	 */
	public void list(final String uploadId, final int videoId,
			final int limit, final int offset, final int pageId) {
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("action", "list");
		queryParams.put("uploadId", uploadId);
		queryParams.put("videoId", String.valueOf(videoId));
		queryParams.put("limit", String.valueOf(limit));
		queryParams.put("offset", String.valueOf(offset));

		final RequestParams params = new RequestParams();

		GVSLogger.i(TAG, ">>>list: ", params.toString());
		GVSHandler.getHandler().post(new Runnable() {

			@Override
			public void run() {
				get("/s/videos/upload", queryParams, params,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								// List failures are reported with the VIDEO_UPLOAD_LIST type and
								// the caller's pageId, the same way as the other requests.
								GVSFileHttp.this.handleFailure(
										GVSHttpFailedEventType.VIDEO_UPLOAD_LIST,
										statusCode, headers, throwable,
										errorResponse, 0, pageId);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									GVSLogger.i(TAG, "<<<list: ", response
											.toString());
									GVSEventBusManager.getEventBus().post(
											new GVSSystemEvent(
													GVSSystemEventType.VIDEO_UPLOAD_LIST,
													response.getJSONObject("uploadList"),
													pageId));
								} catch (JsonSyntaxException | JSONException e) {
									GVSExceptionHandler.handleException(e);
								}
							}
						});
			}
		});
	}
}

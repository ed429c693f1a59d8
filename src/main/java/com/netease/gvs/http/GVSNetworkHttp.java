/*
 * Base class holding the one HTTP client, cookie store and Gson that every subclass shares; all
 * three are static, so every instance reuses them. The first instance built creates the client
 * with a per-request context, a persistent cookie store, a timeout and fixed device and version
 * headers. The protected get, post, put and delete helpers set the current network type header,
 * add GVSConfig.HOST_ADDR in front unless a full-URL variant is used, and pass GVSApplication's
 * context to the client. handleFailure turns a failed response into a GVSHttpFailedEvent on the
 * event bus.
 */
package com.netease.gvs.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSNetworkManager;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.http.bean.HBError;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSUtils;

import java.io.ByteArrayInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class GVSNetworkHttp {    
    private static final String TAG = GVSNetworkHttp.class.getSimpleName();
    
    private static final String STORE_ALIAS = "a2ca";
    private static final String STORE_PASS = "STORE_PASSWORD";
    /**
     * Timeout in milliseconds, passed to setTimeout: 60000 ms is 60 s.
     */
    private static final int TIMEOUT = 60000;
    
    protected static AsyncHttpClient client; // 调用者可在类库基础上进行Header、Cookie等操作
    /**
     * Kept alongside the client so addCookie can add to the store and read from it.
     */
    private static PersistentCookieStore cookieStore;

    /**
     * Built lazily by getGson and shared by every subclass.
     */
    private static Gson gson;
    
    /**
     * Only the first call does the setup. Later instances return early and reuse the static
     * client, so its fixed headers are set once per process. GVSApplication.getInstance() must
     * already return the application when the first instance is built.
     */
    protected GVSNetworkHttp() {
        if (client != null) {
            return;
        }
        client = new AsyncHttpClient() {
            // loopj hands every request the client's one HttpContext, where httpclient keeps the request's
            // connection: a concurrent request read another's released one. Each request gets its own
            // context over the shared one (cookie store and settings still come from it).
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                    HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
                        responseHandler, context);
            }
        };

        // Cookies are kept through the application context, so they outlast this client object.
        cookieStore = new PersistentCookieStore(GVSApplication.getInstance());
        client.setCookieStore(cookieStore);
        client.setTimeout(TIMEOUT);
        client.addHeader("x-a3-deviceId", GVSApplication.getInstance().getDeviceId_2());
        client.addHeader("x-a3-version", GVSUtils.getAppVersion());
    }
    
    /**
     * Called before every request so the header holds the network type at send time rather than at
     * startup.
     */
    private void addHeaderNetwork() {
    	client.addHeader("x-a3-network", GVSNetworkManager.getNetworkType());
    }
    
    /**
     * Turning the JSON streamer off lets RequestParams build a multipart body when it holds
     * streams or files. The empty "_no_use" stream gives it one such param, so the body is
     * multipart even when only text fields are set.
     */
    protected void setUseMultipartForm(RequestParams params, boolean addEmptyStreamParam) {
    	params.setUseJsonStreamer(false);
    	if (addEmptyStreamParam) {
    		params.put("_no_use", new ByteArrayInputStream(new byte[0]));
    	}
    }
    
    /**
     * Adds the cookie to the persistent store and logs the domain and name of every stored cookie.
     * It also sets a client-wide cookie header from this cookie's name and value.
     */
    public void addCookie(Cookie cookie) {
    	cookieStore.addCookie(cookie);
    	for (Cookie c : cookieStore.getCookies()) {
    		GVSLogger.e(TAG, "!!" + c.getDomain() + ":" + c.getName());	
    	}
    	client.addHeader("cookie", cookie.getName() + "=" + cookie.getValue());
    }
    
    /**
     * Splits a header-style string on "; " and each piece on "=". Example: "a=1; b=2" stores
     * cookies a=1 and b=2 under the given domain. A piece without "=" throws
     * ArrayIndexOutOfBoundsException, and only the text between the first and second "=" becomes
     * the value.
     */
    public void addCookie(String domain, String cookieStr) {
        String[] cookies = cookieStr.split("; ");
        for (String s : cookies) {
            String[] kv = s.split("=");
            GVSLogger.e(TAG, "@@:" + kv[0] + ", " + domain);
            BasicClientCookie cookie = new BasicClientCookie(kv[0], kv[1]);
            cookie.setDomain(domain);
            cookieStore.addCookie(cookie);
        }
        // The whole original string is also sent as a client-wide cookie header.
        client.addHeader("cookie", cookieStr);
    }
    
    
    protected void post(String requestUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.post(GVSApplication.getInstance(), getAbsoluteUrl(requestUrl), params, responseHandler);
    }
    
    /**
     * For absolute URLs: skips the HOST_ADDR prefix.
     */
    protected void postWithFullUrl(String requestUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.post(GVSApplication.getInstance(), requestUrl, params, responseHandler);
    }
    
    protected void post(String requestUrl, Header[] headers,RequestParams entity, String str, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.post(GVSApplication.getInstance(), getAbsoluteUrl(requestUrl), headers, entity, str, responseHandler);
    }
    
    protected void post(String requestUrl, Header[] headers,HttpEntity entity, String str, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.post(GVSApplication.getInstance(), getAbsoluteUrl(requestUrl), headers, entity, str, responseHandler);
    }
    
    protected void get(String requestUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.get(GVSApplication.getInstance(), getAbsoluteUrl(requestUrl), params, responseHandler);
    }
    
    protected void getWithFullUrl(String requestUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.get(GVSApplication.getInstance(), requestUrl, params, responseHandler);
    }
    
    protected void put(String requestUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.put(GVSApplication.getInstance(), getAbsoluteUrl(requestUrl), params, responseHandler);
    }
    
    protected void delete(String requestUrl, AsyncHttpResponseHandler responseHandler) {
    	addHeaderNetwork();
        client.delete(GVSApplication.getInstance(), getAbsoluteUrl(requestUrl), responseHandler);
    }

    /**
     * Plain concatenation, so requestUrl must start with its path: "/s/games" becomes HOST_ADDR +
     * "/s/games", and no slash is added or removed.
     */
    private String getAbsoluteUrl(String requestUrl) {
        return GVSConfig.HOST_ADDR + requestUrl;
    }
    
    /**
     * Synchronized so that concurrent first calls build only one Gson.
     */
    public synchronized Gson getGson() {
    	if (gson == null) {
            gson = new GsonBuilder().create();
    	}
    	
    	return gson;
    }
    
    /**
     * These overloads default objId and pageId to 0 and silent to false.
     */
    protected void handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType eventType, int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    	handleFailure(eventType, statusCode, headers, throwable, errorResponse, 0, 0);
    }
    
    protected void handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType eventType, int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse, int objId) {
    	handleFailure(eventType, statusCode, headers, throwable, errorResponse, objId, 0);
    }
    
    protected void handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType eventType, int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse, int objId, int pageId) {
    	handleFailure(eventType, statusCode, headers, throwable, errorResponse, objId, pageId, false);
    }
    
    /**
     * Logs the failure, passes any throwable to the exception handler, then posts one
     * GVSHttpFailedEvent. When the error body has an "error" field, that field is parsed into
     * HBError and attached; otherwise the event carries null. If the field can't be read or
     * parsed, the exception is handled and no event is posted, so subscribers waiting on the
     * request get no signal.
     */
    protected void handleFailure(GVSHttpFailedEvent.GVSHttpFailedEventType eventType, int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse, int objId, int pageId, boolean silent) {
		try {
	        GVSLogger.e(TAG, "<<<handleFailure:eventType=" + eventType + ", statusCode=" + statusCode + ", errorResponse:" + errorResponse);
	        if (throwable != null) {
	        	GVSExceptionHandler.handleException(throwable);
	        }
	        if (errorResponse != null && errorResponse.has("error")) {
		    	HBError hbError = getGson().fromJson(errorResponse.getString("error"), HBError.class);
		        GVSEventBusManager.getEventBus().post(new GVSHttpFailedEvent(eventType, hbError, objId, pageId).setSilent(silent));
	        } else {
	        	GVSEventBusManager.getEventBus().post(new GVSHttpFailedEvent(eventType, null, objId, pageId).setSilent(silent));
	        }
		} catch (JsonSyntaxException e) {
			GVSExceptionHandler.handleException(e);
		} catch (JSONException e) {
			GVSExceptionHandler.handleException(e);
		}
    }
}

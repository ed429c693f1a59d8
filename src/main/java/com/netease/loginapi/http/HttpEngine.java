package com.netease.loginapi.http;

import com.netease.loginapi.NELog;
import com.netease.loginapi.protocol.NEProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests for the login API. A path such as "/services/initMobApp?..." is sent to
 * NEProtocol.BASE_DOMAIN, or to the host the system property loginapi.host names; an absolute
 * http(s) URL is sent as it is, or to that host with its own path when loginapi.host is set.
 */
public class HttpEngine {

    private static final String TAG = "HttpEngine";
    private static final int TIMEOUT = 15 * 1000;

    private static HttpEngine instance;

    public static synchronized HttpEngine getInstance() {
        if (instance == null) {
            instance = new HttpEngine();
        }
        return instance;
    }

    private HttpEngine() {
    }

    /**
     * The address a passport path or URL goes to (see above).
     */
    public static String resolveUrl(String urlOrPath) {
        String host = System.getProperty("loginapi.host");
        if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {
            return host == null ? urlOrPath : host + urlOrPath.replaceFirst("^https?://[^/]*", "");
        }
        return (host == null ? NEProtocol.BASE_DOMAIN : host) + urlOrPath;
    }

    /**
     * Returns the response body as UTF-8 text, line breaks kept.
     */
    public String doRequestGet(String urlOrPath) throws HttpCodeException, IOException {
        String url = resolveUrl(urlOrPath);
        NELog.d(TAG, "GET " + url);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new HttpCodeException(code, connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

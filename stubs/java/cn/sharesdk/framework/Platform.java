/*
 * Stand-in for ShareSDK's Platform, which no package registry serves: only the members this app
 * calls. No platform client app is installed, so no client counts as valid. Platforms that the SDK
 * reaches through their web service without a client (Sina Weibo, QQ) complete share and showUser:
 * a share prints what was shared and reports it as the result; an authorisation stores a stand-in
 * identity of this install (user id, token, name) in the platform's PlatformDb. The others
 * (WeChat, Yixin) share only through their client apps and end in onError. The listener is called
 * on the main looper.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public abstract class Platform {
    // the SDK's action codes for user info and share
    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final PlatformDb mDb;
    private PlatformActionListener mListener;

    public Platform(Context context) {
        mContext = context;
        mDb = new PlatformDb(context, getName());
    }

    public abstract String getName();

    public PlatformDb getDb() {
        return mDb;
    }

    /**
     * Reads an attribute of this platform's element in assets/ShareSDK.xml, where the SDK keeps
     * the app's keys. Null when the file or the attribute is missing.
     */
    public String getDevinfo(String key) {
        try {
            InputStream in = mContext.getAssets().open("ShareSDK.xml");
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "utf-8");
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                        type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && getName().equals(parser.getName())) {
                        return parser.getAttributeValue(null, key);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // no developer info
        }
        return null;
    }

    public boolean isClientValid() {
        return false;
    }

    /** True where the SDK shares and authorises through the platform's web service. */
    protected boolean hasWebService() {
        return false;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mDb.getToken());
    }

    public void removeAccount() {
        mDb.removeAccount();
    }

    public void removeAccount(boolean removeCookie) {
        removeAccount();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void share(ShareParams params) {
        if (!hasWebService()) {
            fail(ACTION_SHARE, getName() + ": no client app");
            return;
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> param : params.mParams.entrySet()) {
            if (param.getValue() != null) {
                result.put(param.getKey(), param.getValue());
            }
        }
        result.put("id", String.valueOf(System.currentTimeMillis()));
        System.out.println("[ShareSDK stand-in] shared to " + getName() + ": " + result);
        complete(ACTION_SHARE, result);
    }

    public void showUser(String account) {
        if (!hasWebService()) {
            fail(ACTION_USER_INFOR, getName() + ": no client app");
            return;
        }
        // the same account each time on this install; a new access token each authorisation
        SharedPreferences accounts = mContext.getSharedPreferences("cn_sharesdk_standin",
                Context.MODE_PRIVATE);
        String userId = accounts.getString(getName(), null);
        if (userId == null) {
            userId = String.valueOf(1000000000L + RANDOM.nextInt(Integer.MAX_VALUE));
            accounts.edit().putString(getName(), userId).commit();
        }
        String name = getName() + "_" + userId.substring(userId.length() - 4);
        mDb.putAuthorization(String.format("%032x", new BigInteger(128, RANDOM)), userId, name);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", userId);
        result.put("name", name);
        complete(ACTION_USER_INFOR, result);
    }

    private void complete(final int action, final HashMap<String, Object> result) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Platform.this, action, result);
            }
        });
    }

    private void fail(final int action, final String reason) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Platform.this, action, new Throwable(reason));
            }
        });
    }

    public static class ShareParams {
        private final HashMap<String, Object> mParams = new HashMap<String, Object>();

        public void setText(String text) {
            mParams.put("text", text);
        }

        public void setTitle(String title) {
            mParams.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            mParams.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            mParams.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            mParams.put("imageUrl", imageUrl);
        }

        public void setShareType(int shareType) {
            mParams.put("shareType", shareType);
        }
    }
}

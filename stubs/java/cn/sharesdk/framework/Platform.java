/*
 * Stand-in for ShareSDK's Platform, which no package registry serves: only the members this app
 * calls. No platform client or web service can be reached from the stand-in, so no client counts
 * as valid, and share and showUser end as the SDK ends a failed action: onError on the listener,
 * posted to the main looper.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

public abstract class Platform {
    // the SDK's action codes for user info and share
    private static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;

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
        fail(ACTION_SHARE, getName() + ": no client app and no share service");
    }

    public void showUser(String account) {
        fail(ACTION_USER_INFOR, getName() + ": no client app and no authorisation service");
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

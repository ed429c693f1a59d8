/*
 * Stand-in for ShareSDK's Yixin YixinHandlerActivity, which no package registry serves: only the
 * members this app calls. The SDK's activity took the Yixin client's reply and handed it to
 * onReceiveMessageFromYX; no Yixin client talks to the stand-in, so it just closes.
 */
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

public class YixinHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public void onReceiveMessageFromYX(YXMessage message) {
    }
}

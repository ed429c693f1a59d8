/*
 * Registers each instance with the shared event bus from onCreate until onDestroy. While
 * registered, it shows an alert for each stored, non-silent HTTP failure that has a matching error
 * string.
 */
package com.netease.gvs.activity;

import android.os.Bundle;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSEventBusActivity extends GVSBaseActivity {

    private static final String TAG = GVSEventBusActivity.class.getSimpleName();

    protected int mPageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hashCode gives each instance its own id for the life of that object; a recreated
        // activity is a new object and gets a new id.
        mPageId = hashCode();
        GVSEventBusManager.getEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GVSEventBusManager.getEventBus().unregister(this);
        GVSCroutonHelper.cancelAll();
    }

    protected int getPageId() {
        return mPageId;
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.d(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && !event.isSilent()) {
            // The resource name is the ERROR_PREFIX string followed by the error number. When the
            // lookup finds no positive id, no alert is shown.
            int resId = GVSResourceHelper.getStringIdentifier(GVSResourceHelper.getString(R.string.ERROR_PREFIX) + event.getErrNo());
            if (resId > 0) {
                GVSCroutonHelper.makeAlertText(this, resId);
            }
        }
    }
}

/*
 * Shows one blacklist row inflated from view_user_blacklist. Callers fill the public avatar, name
 * and intro views and must set user. Tapping the row posts a PAGE_USER page event on the shared
 * event bus carrying that user's id.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSPageEvent;

/**
 * 黑名单列表项
 */
public class GVSUserBlacklistView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = GVSUserBlacklistView.class.getSimpleName();

    public GVSUser user;
    public ImageView avatarView;
    public TextView nameView;
    public TextView introView;

    public GVSUserBlacklistView(Context context) {
        super(context);

        initView(context);
    }

    public GVSUserBlacklistView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    /**
     * Both constructors run this, so the view lookups and the row click listener exist whichever
     * constructor is used.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_user_blacklist, this);

        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        introView = (TextView) findViewById(R.id.tv_intro);
        findViewById(R.id.root).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                Bundle bundle = new Bundle();
                // user must be set before any tap, since its id is read here. The key is GVSUser's
                // simple class name, so receivers must read the id with that same key.
                bundle.putInt(GVSUser.class.getSimpleName(), user.getUserId());
                GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_USER, bundle));
                break;
        }
    }
}

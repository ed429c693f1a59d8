/*
 * Full-screen dialog that lists filter options from a string array over a blurred screenshot of
 * the calling activity, and reports each tap to a listener. The constructor stores the array
 * resource and the starting index, and onCreate builds one TextView per entry and marks the
 * starting one selected. Each item's view id is its array index, which is how onClick maps a tap
 * back to a tab. Tapping an item does not close the dialog; the cancel button dismisses it.
 */
package com.netease.gvs.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.enrique.stackblur.StackBlurManager;
import com.netease.gvs.R;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSFilterDialog extends GVSEventBaseDialog implements View.OnClickListener {
    private static final String TAG = GVSFilterDialog.class.getSimpleName();

    private Activity mActivity;
    private GVSOnFilterChangeListener mListener;

    private LinearLayout llContainer;
    private TextView tvSample;

    private int itemsResId;
    private int mTabSelected;
    private TextView[] tvItems;
    private Button btCancel;

    public GVSFilterDialog(Context context, int itemsResId, int tabSelected) {
        super(context, android.R.style.Theme_NoTitleBar);
        // The context must be an Activity, because it supplies the screenshot, the resources and
        // the layout inflater.
        mActivity = (Activity) context;
        this.itemsResId = itemsResId;
        this.mTabSelected = tabSelected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_filter);
        initView();
    }

    private void initView() {
        FrameLayout vRoot = (FrameLayout) findViewById(R.id.fl_root);
        // The activity's screenshot is blurred with radius 20 and becomes the background of the
        // root layout.
        Bitmap bitmap = GVSImageHelper.takeScreenShot(mActivity);
        StackBlurManager blurManager = new StackBlurManager(bitmap);
        blurManager.process(20);
        // setBackground needs API 16; older versions get the same drawable through
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            vRoot.setBackground(new BitmapDrawable(mActivity.getResources(), blurManager.returnBlurredImage()));
        } else {
            vRoot.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), blurManager.returnBlurredImage()));
        }

        llContainer = (LinearLayout) findViewById(R.id.ll_container);
        tvSample = (TextView) findViewById(R.id.tv_sample);

        String[] itemName = GVSResourceHelper.getStringArray(itemsResId);
        tvItems = new TextView[itemName.length];
        for (int i = 0; i < itemName.length; i++) {
            TextView view = (TextView) mActivity.getLayoutInflater().inflate(R.layout.dialog_filter_item, llContainer, false);
            view.setText(itemName[i]);
            // The id equals the array index, so the third entry gets id 2, and onClick stores 2 as
            // the new tab when it is tapped.
            view.setId(i);
            view.setOnClickListener(this);
            // Index i + 1 leaves the container's first child in place and adds the items after it
            // in array order.
            llContainer.addView(view, i + 1);
            tvItems[i] = view;
        }
        // tabSelected must be a valid index into the array, from 0 to its length minus 1.
        tvItems[mTabSelected].setSelected(true);

        btCancel = (Button) findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GVSFilterDialog.this.dismiss();
            }
        });
    }

    public void setOnFilterChangeListener(GVSOnFilterChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With tab 2 selected, tapping item 0 reports 2 and then 0. Tapping the selected item
        // again reports equal tabs and still calls the listener.
        tvItems[mTabSelected].setSelected(false);
        v.setSelected(true);

        int srcTab = mTabSelected;
        mTabSelected = v.getId();

        if (mListener != null) {
            mListener.onFilterChanged(this, srcTab, mTabSelected);
        }
    }

    public interface GVSOnFilterChangeListener {
        void onFilterChanged(Dialog dialog, int srcTab, int dstTab);
    }
}

/*
 * A row of selectable tabs separated by thin divider views, built either from text labels (an XML
 * attribute or a string-array resource) or from views the caller supplies, and reporting taps to a
 * listener. Each tab's view id is set to its index, so onClick turns the tapped view's id back
 * into a position. setTabSelected unselects the previous tab, selects the new one, stores it in
 * curTab and notifies the listener. Subclasses can override setSelected and setUnSelected to
 * change how selection is drawn.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSTabView extends GVSEventBusView implements View.OnClickListener {

	private final static String				TAG	= GVSTabView.class.getSimpleName();

	/**
	 * Tabs in display order; index i is also the view id of tab i.
	 */
	protected View[]									tabList;
	protected int											curTab;
	protected OnGVSTabChangeListener	listener;

	private LinearLayout							llContainer;
	private RelativeLayout						rlSample;
	private View											spSample;
	private LayoutInflater mInflater;

	public GVSTabView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public GVSTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public GVSTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	protected void init(Context context, AttributeSet attrs, int defStyle) {
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.view_tab, this);
		llContainer = (LinearLayout) findViewById(R.id.ll_container);
		rlSample = (RelativeLayout) findViewById(R.id.rl_sample);
		spSample = findViewById(R.id.v_sperator);
		// When no labels attribute is present, no tabs are built until a setTabs overload is
		// called.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.GVSTabView, defStyle, 0);
		CharSequence[] tabTextList = typedArray.getTextArray(0);
		if (tabTextList != null) {
			setTabs(tabTextList);
		}
		typedArray.recycle();
	}

	public void setTabs(int arrayResId) {
		setTabs(GVSResourceHelper.getStringArray(arrayResId));
	}

	private void setTabs(CharSequence[] tabTextList) {
		llContainer.removeAllViews();
		// Every text tab reuses the layout params of the sample item in view_tab, so tab sizing is
		// set in that layout.
		ViewGroup.LayoutParams layoutParams = rlSample.getLayoutParams();
		tabList = new RelativeLayout[tabTextList.length];
		for (int i = 0; i < tabTextList.length; i++) {
			if (i > 0) {
				// A divider goes before every tab except the first, so n tabs produce n - 1
				// dividers and the container alternates tab and divider.
				View vSeparator = new View(getContext());
				vSeparator.setLayoutParams(spSample.getLayoutParams());
				vSeparator.setBackgroundColor(GVSResourceHelper.getColor(R.color.G));
				llContainer.addView(vSeparator);
			}
			RelativeLayout item = (RelativeLayout) mInflater.inflate(R.layout.view_tab_list_item, null);
			// The index doubles as the view id; onClick relies on this to find the position.
			item.setId(i);
			((TextView) item.findViewById(R.id.tv_title)).setText(tabTextList[i]);
			item.setLayoutParams(layoutParams);
			item.setBackgroundResource(R.drawable.theme_tab_indicator_ab_gvs);
			item.setOnClickListener(this);
			llContainer.addView(item);
			tabList[i] = item;
		}
		// Rebuilding resets the selection to the first tab without notifying the listener; at
		// least one label is required because tab 0 is selected unconditionally.
		curTab = 0;
		setSelected(tabList[0]);
	}

	public void setTabs(View[] views) {
		llContainer.removeAllViews();
		// Caller views get width 0 and weight 1, so they share the row width evenly.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		// The array is kept as given, and each view's id, click listener, layout params and
		// background are overwritten below.
		tabList = views;
		for (int i = 0; i < tabList.length; i++) {
			if (i > 0) {
				View vSeparator = new View(getContext());
				vSeparator.setLayoutParams(spSample.getLayoutParams());
				vSeparator.setBackgroundColor(GVSResourceHelper.getColor(R.color.G));
				llContainer.addView(vSeparator);
			}
			tabList[i].setId(i);
			tabList[i].setOnClickListener(this);
			tabList[i].setLayoutParams(lp);
			tabList[i].setBackgroundResource(R.drawable.theme_tab_indicator_ab_gvs);
			llContainer.addView(tabList[i]);
		}
		curTab = 0;
		setSelected(tabList[0]);
	}

	public void setOnGVSTabChangeListener(OnGVSTabChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		setTabSelected(view.getId());
	}

	/**
	 * The position is not range-checked and must be below getTabCount; choosing the current tab
	 * unselects then reselects it and still notifies the listener.
	 */
	public void setTabSelected(int position) {
		onTabChanged(curTab, position);
		curTab = position;
		if (this.listener != null) {
			this.listener.onTabChanged(this, this.curTab);
		}
	}

	public int getTabSelected() {
		return this.curTab;
	}

	public void setRedPointVisibility(int tab, int visibility) {
		// Each tab view must contain a child with id v_rp.
		tabList[tab].findViewById(R.id.v_rp).setVisibility(visibility);
	}

	public int getTabCount() {
		return this.tabList.length;
	}

	private void onTabChanged(int preTab, int curTab) {
		setUnSelected(tabList[preTab]);
		setSelected(tabList[curTab]);
	}

	protected void setSelected(View view) {
		view.setSelected(true);
	}

	protected void setUnSelected(View view) {
		view.setSelected(false);
	}

	public interface OnGVSTabChangeListener {
		void onTabChanged(GVSTabView tabView, int position);
	}
}

/*
 * A settings row that inflates a fixed layout holding a title, content text, circular avatar,
 * arrow icon, toggle button and separator, and decides at construction which parts to show from
 * XML attributes. The public setters then change the title and content text, the avatar image, the
 * toggle state and listener, and the separator's visibility. Visibility of the content, avatar,
 * toggle and arrow is set only in the constructor.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cengalabs.flatui.views.FlatToggleButton;
import com.netease.gvs.R;
import com.netease.gvs.util.GVSImageHelper;

public class GVSSettingsItemView extends FrameLayout {

	private final static String			TAG	= GVSSettingsItemView.class.getSimpleName();

	private TextView								tvTitle;
	private TextView								tvContent;
	private GVSCircleImageView			civAvatar;
	private FlatToggleButton			tbOnOff;
	private View									vSeparator;

	public GVSSettingsItemView(Context context) {
		this(context, null);
	}

	public GVSSettingsItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GVSSettingsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.view_settings_item, this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvContent = (TextView) findViewById(R.id.tv_content);
		civAvatar = (GVSCircleImageView) findViewById(R.id.civ_avatar);
		ImageView ivArrows = (ImageView) findViewById(R.id.iv_arrows);
		tbOnOff = (FlatToggleButton) findViewById(R.id.ftb_onoff);
		vSeparator = findViewById(R.id.sperator);

		// Rows created in code without attributes keep every part as the layout defines it.
		if (attrs != null) {
			// Attributes are read by index in the Preference styleable: 0 sets the title, and
			// indexes 1, 2 and 4 show the content, avatar and toggle only when true (all default
			// false).
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Preference);
			if (!(typedArray.getString(0) == null)) {
				tvTitle.setText(typedArray.getString(0));
			}
			if (!typedArray.getBoolean(1, false)) {
				tvContent.setVisibility(GONE);
			}
			if (!typedArray.getBoolean(2, false)) {
				civAvatar.setVisibility(GONE);
			}
			if (!typedArray.getBoolean(4, false)) {
				tbOnOff.setVisibility(GONE);
			}
			// The arrow hides when its flag (index 3, default true) is false or when the avatar or
			// toggle is showing, so this check must come after those two visibility updates.
			if (!typedArray.getBoolean(3, true) || civAvatar.getVisibility() == View.VISIBLE || tbOnOff.getVisibility() == View.VISIBLE) {
				ivArrows.setVisibility(GONE);
			}
			// The separator (index 5) is shown unless the attribute is explicitly false.
			if (!typedArray.getBoolean(5, true)) {
				vSeparator.setVisibility(GONE);
			}
			typedArray.recycle();
		}
	}

	public void displayAvatar(String path) {
		GVSImageHelper.displayAvatar(path, civAvatar);
	}

	public void setAvatarResource(int resId) {
		civAvatar.setImageResource(resId);
	}

	public void showSeparator(boolean toShow) {
		if (toShow) {
			vSeparator.setVisibility(VISIBLE);
		} else {
			vSeparator.setVisibility(GONE);
		}
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}

	public void setContentColor(int color) {
		tvContent.setTextColor(color);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		tbOnOff.setOnCheckedChangeListener(listener);
	}

	public void setChecked(boolean checked) {
		tbOnOff.setChecked(checked);
	}

}

/*
 * A drop-down menu in a PopupWindow that lists the strings of a string-array resource, highlights
 * the selected entry, and reports selection changes to a listener. The constructor builds a
 * ListView backed by the inner ArrayAdapter and wraps it in a focusable, full-width popup. show
 * anchors the popup over a view; item taps go through setItemSelected, which updates the adapter's
 * selected index, redraws the list and notifies the listener.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSPullDownMenuView implements AdapterView.OnItemClickListener {

	private static final String TAG = GVSPullDownMenuView.class.getSimpleName();

	private PopupWindow mPopupWindow = null;

	private ListView lvItems;

	private GVSPullDownMenuAdapter mAdapter;

	private Context mContext;

	private OnPullDownMenuListener mListener;

	public GVSPullDownMenuView(Context context, int itemArrayResId) {
		this(context, itemArrayResId, R.layout.view_pulldown_menu_item);
	}

	public GVSPullDownMenuView(Context context, int itemArrayResId, int itemLayoutResId) {
		mContext = context;
		GVSResourceHelper.getStringArray(itemArrayResId);
		String[] itemList = GVSResourceHelper.getStringArray(itemArrayResId);
		// 初始化列表
		lvItems = (ListView) LayoutInflater.from(context).inflate(R.layout.view_pulldown_menu, null);
		mAdapter = new GVSPullDownMenuAdapter(context, itemLayoutResId, itemList);
		lvItems.setAdapter(mAdapter);
		lvItems.setOnItemClickListener(this);

		// 初始化弹出框
		mPopupWindow = new PopupWindow(lvItems, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);

		// 触屏后隐藏弹出框
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(GVSResourceHelper.getColor(R.color._A)));
	}

	/**
	 * Takes a color resource id, resolved through the helper, not a color value.
	 */
	public void setBackgroundColor(int colorResId) {
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(GVSResourceHelper.getColor(colorResId)));
	}

	public void setOnPullDownMenuListener(OnPullDownMenuListener listener) {
		mListener = listener;
	}

	public void show(View view) {
		// 弹出选项列表
		mPopupWindow.showAsDropDown(view, 0, view.getHeight() * -1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setItemSelected(position);
	}

	/**
	 * Also usable to preselect an entry from code; the position is not range-checked, and the
	 * listener fires even if the position is unchanged.
	 */
	public void setItemSelected(int position) {
		mAdapter.setItemSelected(position);
		mAdapter.notifyDataSetChanged();
		if (mListener != null) {
			mListener.onSelectedItemChanged(position);
		}
	}

	public class GVSPullDownMenuAdapter extends ArrayAdapter<String> {

		private final String						TAG		= GVSPullDownMenuAdapter.class.getSimpleName();
		private final LayoutInflater	mInflater;
		private final int							mResource;
		/**
		 * Index of the highlighted row; it starts at 0, so the first entry is highlighted before
		 * anything is chosen.
		 */
		private int										itemSelected;

		public GVSPullDownMenuAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			itemSelected = 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when no old view is passed in, and its
			// TextView is cached in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both branches set color and text, so a recycled row never keeps the previous row's
			// styling; the selected row gets color _B and text wrapped in an HTML underline tag,
			// others color _F and plain text.
			if (itemSelected == position) {
				holder.textView.setTextColor(GVSResourceHelper.getColor(R.color._B));
				holder.textView.setText(Html.fromHtml("<u>" + getItem(position) + "</u>"));
			} else {
				holder.textView.setTextColor(GVSResourceHelper.getColor(R.color._F));
				holder.textView.setText(getItem(position));
			}
			return convertView;
		}

		public void setItemSelected(int position) {
			itemSelected = position;
		}

		private class ViewHolder {
			public TextView textView;
		}
	}

	public interface OnPullDownMenuListener {
		public void onSelectedItemChanged(int position);
	}
}

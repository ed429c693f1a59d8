/*
 * Asks the user to confirm one installed app as a game candidate for a task activity. onCreate
 * looks up the app's label and icon by package name through the PackageManager. If the lookup
 * fails, the page closes itself after it has been added. Confirming saves the icon as a temporary
 * JPEG and sends the activity id, label, package name and image path in a candidate request. The
 * outcome arrives as events: success leaves two pages back, an "exists" result shows a dialog that
 * leaves one page back, and a failed request shows a toast.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.http.GVSSystemHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;

/**
 * GVS任务活动游戏添加确认页.
 */
public class GVSActivityGameConfirmFragment extends GVSOptionMenuFragment {
	private final static String TAG = GVSActivityGameConfirmFragment.class.getSimpleName();
	
	private final static String ARG_ACTIVITY = "arg_activity"; // 任务活动ID
	private final static String ARG_PACKAGE = "arg_package"; // 包名
	
	private String activityId; // 任务活动ID
	/**
	 * Stays null when the package cannot be found, which onActivityCreated checks.
	 */
	private GVSActivityGameFragment.AppInfo game; // 应用
	
	/** 创建实例 */
	public static GVSActivityGameConfirmFragment newInstance(String activityId, String packageName) {
	    GVSActivityGameConfirmFragment fragment = new GVSActivityGameConfirmFragment();
	    
	    Bundle args = new Bundle();
	    args.putString(ARG_ACTIVITY, activityId);
	    args.putString(ARG_PACKAGE, packageName);
	    fragment.setArguments(args);
	    
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		    this.activityId = getArguments().getString(ARG_ACTIVITY);
		    
		    // GET_META_DATA loads the ApplicationInfo that gives both the label and the icon.
		    PackageManager pm = getContext().getPackageManager();
		    try {
		        ApplicationInfo ai = pm.getApplicationInfo(getArguments().getString(ARG_PACKAGE), PackageManager.GET_META_DATA);
		        this.game = new GVSActivityGameFragment.AppInfo();
		        this.game.packageName = ai.packageName;
                this.game.label = pm.getApplicationLabel(ai).toString();
                this.game.icon = ai.loadIcon(pm);
		    } catch (PackageManager.NameNotFoundException e) {
		        GVSExceptionHandler.handleException(e);
            }
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_activity_game_confirm, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (this.game == null) {
		    // Left once the transaction adding this page has run.
		    GVSHandler.getHandler().post(new Runnable() {
		        @Override
		        public void run() {
		            if (isAdded()) {
		                mListener.onNavigationUp();
		            }
		        }
		    });
		    // Nothing is bound when game is null, so the confirm button gets no listener.
		    return;
		}
		View view = getView();
		
		view.findViewById(R.id.bt_confirm).setOnClickListener(this);
		
		((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(this.game.icon);
		((TextView) view.findViewById(R.id.tv_name)).setText(this.game.label);
	}
	
	/**
	 * Any view other than the confirm button goes to the parent's click handling.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_confirm: // 确认
		    // The loading indicator is dismissed in the ACTIVITY_CANDIDATE handler, or on failure.
		    GVSProgressDialog.show(getContext());
		    // 保存图片
		    final String tempPath = GVSFileUtils.createTempPath(".jpg");
		    // The icon drawable is turned into a bitmap and written to the temp path, which the
		    // candidate request then sends as the image.
		    GVSImageHelper.saveImage(GVSImageHelper.drawableToBitmap(this.game.icon), tempPath);
		    // 提交数据
		    GVSSystemHttp.getInstance().candidate(this.activityId, this.game.label, this.game.packageName, tempPath);
			break;

		default:
			super.onClick(view);
			break;
		}
	}
	
	@Override
	protected final String getTitle() {
		return GVSResourceHelper.getString(R.string.title_game_proposals);
	}
	
	/**
	 * A result that is neither "succeed" nor "exists" only closes the progress dialog and leaves
	 * the user on this page.
	 */
	public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.e(TAG, "onEvent: " + event);
        // Only RECEIVED is handled. A failed create that is not flagged "exists" only hides the
        // loading indicator.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
    	    switch (event.getEventType()) {
    	    case ACTIVITY_CANDIDATE: // 创建游戏候选
    	        GVSProgressDialog.close();
    	        if (event.getBundle().getBoolean("succeed")) {
    	            // 返回两级页面
    	            mListener.onNavigationUp();
                    // The second call leaves the page below this one as well.
                    mListener.onNavigationUp();
    	        } else if (event.getBundle().getBoolean("exists")) {
                    // 已添加相应游戏候选
                    new AlertDialog.Builder(getContext())
                    .setTitle(R.string.game_candidates_exists_title)
                    .setMessage(R.string.game_candidates_exists_text)
                    .setPositiveButton(R.string.common_confirm, new ExistsDialogListener(this))
                    .create().show();
                }
    	        break;

    	    default:
    	        break;
    	    }
        }
    }
	
	/** 监听添加游戏失败 */
    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.e(TAG, "onEvent: " + event);
        // Only STORED is handled. ACTIVITY_CANDIDATE is the candidates request of onClick.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case ACTIVITY_CANDIDATE:
                GVSToastHelper.makeText(R.string.toast_game_proposals_failed);
                break;
                
            default:
                break;
            }
        }
    }

    /** 已添加过的游戏: 关闭提示并回到应用列表 */
    static final class ExistsDialogListener implements DialogInterface.OnClickListener {
        private final GVSActivityGameConfirmFragment fragment;

        ExistsDialogListener(GVSActivityGameConfirmFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            fragment.mListener.onNavigationUp();
        }
    }
}

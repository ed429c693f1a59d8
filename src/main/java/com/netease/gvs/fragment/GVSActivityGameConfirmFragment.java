package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.BitmapUtils;
import unnamed.CandidateCallback;
import unnamed.CandidateManager;
import unnamed.ApiClient;
import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.ImageFileUtils;
import unnamed.Loading;
import unnamed.Logger;
import unnamed.MultipartParams;
import unnamed.RequestEvent;
import unnamed.ResourceUtils;
import unnamed.ResponseEvent;
import unnamed.ExistsDialogListener;

/**
 * GVS任务活动游戏添加确认页.
 */
public class GVSActivityGameConfirmFragment extends GVSOptionMenuFragment {
	private final static String TAG = GVSActivityGameConfirmFragment.class.getSimpleName();
	
	private final static String ARG_ACTIVITY = "arg_activity"; // 任务活动ID
	private final static String ARG_PACKAGE = "arg_package"; // 包名
	
	private String activityId; // 任务活动ID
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
		    
		    // On NameNotFoundException the error is reported and game stays null.
		    PackageManager pm = getContext().getPackageManager();
		    try {
		        ApplicationInfo ai = pm.getApplicationInfo(getArguments().getString(ARG_PACKAGE), PackageManager.GET_META_DATA);
		        this.game = new GVSActivityGameFragment.AppInfo();
		        this.game.packageName = ai.packageName;
                this.game.label = pm.getApplicationLabel(ai).toString();
                this.game.icon = ai.loadIcon(pm);
		    } catch (PackageManager.NameNotFoundException e) {
		        ErrorReporter.report(e);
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
		View view = getView();
		
		view.findViewById(R.id.bt_confirm).setOnClickListener(this);
		
		((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(this.game.icon);
		((TextView) view.findViewById(R.id.tv_name)).setText(this.game.label);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_confirm: // 确认
		    // The loading indicator is dismissed only in the ResponseEvent handler for code 34.
		    Loading.show(getContext());
		    // 保存图片
		    final String tempPath = FileUtils.createTempPath(".jpg");
		    ImageFileUtils.saveBitmap(BitmapUtils.drawableToBitmap(this.game.icon), tempPath);
		    // 提交数据
		    CandidateManager manager = CandidateManager.getInstance();
		    // Fields are copied into locals before the params are built from them.
		    String activityId = this.activityId;
		    String label = this.game.label;
		    String packageName = this.game.packageName;
		    MultipartParams.Builder params = new MultipartParams.Builder();
		    params.type = 2;
		    params.put("name", label);
		    params.put("os", 1);
		    params.put("packageName", packageName);
		    // If the file cannot be opened, the error is reported and the request is still sent
		    // without "logo".
		    try {
		        params.put("logo", new File(tempPath));
		    } catch (FileNotFoundException e) {
		        ErrorReporter.report(e);
		    }
		    Logger.info(CandidateManager.TAG, new String[]{">>>candidates: ", params.toString()});
		    // Request id 97 must match the case in the RequestEvent handler below, which shows the
		    // failure toast.
		    ApiClient.getInstance().request(1, "/s/activities/" + activityId + "/candidates", params,
		            new CandidateCallback(manager), 97, 0, 0);
			break;

		default:
			super.onClick(view);
			break;
		}
	}
	
	@Override
	protected final String getTitle() {
		return ResourceUtils.getString(R.string.title_game_proposals);
	}
	
	public void onEventMainThread(ResponseEvent event) {
        Logger.error(TAG, "onEvent: " + event);
        // Only result 1 is handled. A failed create that is not flagged "exists" only hides the
        // loading indicator.
        if (event.getResult() == 1) {
    	    switch (event.getCode()) {
    	    case 34: // 创建游戏候选
    	        Loading.dismiss();
    	        if (event.getBundle().getBoolean("succeed")) {
    	            // 返回两级页面
    	            hostActivity.goBack();
                    hostActivity.goBack();
    	        } else if (event.getBundle().getBoolean("exists")) {
                    // 已添加相应游戏候选
                    new AlertDialog.Builder(getContext())
                    .setTitle(R.string.game_candidates_exists_title)
                    .setMessage(R.string.game_candidates_exists_text)
                    .setPositiveButton(R.string.alert_dialog_confirm, new ExistsDialogListener(this))
                    .create().show();
                }
    	        break;

    	    default:
    	        break;
    	    }
        }
    }
	
	/** 监听添加游戏失败 */
    public void onEventMainThread(RequestEvent event) {
        Logger.error(TAG, "onEvent: " + event);
        // Only result 2 is handled. Case 97 is the id passed with the candidates request in
        // onClick.
        if (event.getResult() == 2) {
            switch (event.code) {
            case 97:
                hostActivity.showToast(R.string.toast_game_proposals_failed);
                break;
                
            default:
                break;
            }
        }
    }
}

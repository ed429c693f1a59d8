/*
 * Shows the installed app version, with a "[Beta] " prefix in debuggable builds, next to the
 * newest version held in GVSSharedPreference, and offers the update from a dialog. onCreate starts
 * a version request; when a VERSION GVSSystemEvent in STORED status arrives, the label is re-read
 * from preferences. The label and the dialog both use GVSUtils.versionNewer on the stored new
 * version to decide between "up to date" and an offer. The offer's text and download url come from
 * the stored version-detail JSON.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.http.GVSSystemHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GVSSettingsVersionFragment extends GVSOptionMenuFragment implements View.OnClickListener {
    private static final String TAG = GVSSettingsVersionFragment.class.getSimpleName();

    public static GVSSettingsVersionFragment newInstance() {
        return new GVSSettingsVersionFragment();
    }

    private TextView tvNewVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is fired before the view exists; its answer is not returned here but arrives
        // later as a GVSSystemEvent handled in onEventMainThread.
        GVSSystemHttp.getInstance().version();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_version, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is only non-null after onCreateView, so the views are bound here rather than
        // in onCreate.
        initView(getView());
    }

    private void initView(View view) {
        if(GVSUtils.debuggable()) {
            ((TextView) view.findViewById(R.id.tv_version)).setText("[Beta] " + GVSUtils.getAppVersion());
        } else {
            ((TextView) view.findViewById(R.id.tv_version)).setText(GVSUtils.getAppVersion());
        }
        tvNewVersion = (TextView) view.findViewById(R.id.tv_version_new);
        // Shows whatever is already stored, which may be from an earlier check, until the VERSION
        // event refreshes it.
        tvNewVersion.setText(getNewVersion());

        view.findViewById(R.id.ll_version_new).setOnClickListener(this);
    }

    private String getNewVersion() {
        // When the stored version is not newer than the installed one, the up-to-date string is
        // shown; otherwise the stored version string itself is shown.
        return !GVSUtils.versionNewer(GVSSharedPreference.getAppNewVersion()) ? GVSResourceHelper.getString(R.string.settings_version_up_to_date) : GVSSharedPreference.getAppNewVersion();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_version_new:
                showAppUpdateDialog();
                break;
        }
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_check_update);
    }

    private void showAppUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_new_ver_dialog_title);
        // Same test as getNewVersion, so the label and the dialog always agree; the confirm button
        // has a null listener, which only closes the dialog.
        if (!GVSUtils.versionNewer(GVSSharedPreference.getAppNewVersion())) {
            builder.setMessage(GVSResourceHelper.getString(R.string.settings_new_ver_already));
            builder.setPositiveButton(GVSResourceHelper.getString(R.string.common_confirm), null);
        }
        else {
            try {
                // The stored detail must be JSON with "description" and "url"; if parsing or
                // either lookup throws, the exception is handled and the dialog still shows with
                // whatever was set before the failure.
                JSONObject versionDetail = new JSONObject(GVSSharedPreference.getAppVersionDetail());
                String msg = GVSResourceHelper.getString(R.string.settings_new_ver_change_log) + "\n";
                builder.setMessage(msg + versionDetail.getString("description"));
                // Declared final so the anonymous button listener can capture it and hand it to
                // GVSUtils.download.
                final String url = versionDetail.getString("url");
                builder.setPositiveButton(GVSResourceHelper.getString(R.string.settings_new_ver_dialog_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GVSUtils.download(getActivity(), url);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(GVSResourceHelper.getString(R.string.settings_new_ver_dialog_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } catch (JSONException e) {
                GVSExceptionHandler.handleException(e);
            }
        }
        // Reached in both branches and after a caught JSONException, so a dialog always appears.
        builder.create().show();
    }

    public void onEventMainThread(GVSSystemEvent event) {
        GVSLogger.d(TAG, "onEvent: " + event);

        // Only STORED events are acted on; a VERSION event re-runs getNewVersion against the
        // freshly stored value.
        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                case VERSION:
                    tvNewVersion.setText(getNewVersion());
                    break;
            }
        }
    }
}

/*
 * Lists the installed non-system apps so the user can pick one as the game for an activity,
 * narrowed by the text in a search box. A background task reads each app's label, icon and package
 * file size once, starting from onCreate, then on the UI thread adds them to the full list and
 * runs the filter. Filtering copies matching entries from the full list into the filtered list
 * that the adapter shows, sorted largest package first. The nested listeners and task reach the
 * fragment's private state through the static accessors. Picking an app opens a confirmation page
 * for the activity name from the arguments and the app's package.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.netease.gvs.R;
import com.netease.gvs.util.GVSResourceHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GVSActivityGameFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSActivityGameFragment.class.getSimpleName();

    /**
     * Static accessors let the static nested listeners and the task use private fields through the
     * fragment reference they were given.
     */
    public static NXSwipeListView getAppList(GVSActivityGameFragment fragment) {
        return fragment.appList;
    }

    public static void requestFilter(GVSActivityGameFragment fragment) {
        fragment.filterApps();
    }

    public static ImageButton getClearButton(GVSActivityGameFragment fragment) {
        return fragment.clearButton;
    }

    public static void showKeyboard(GVSActivityGameFragment fragment) {
        fragment.inputMethodManager.showSoftInput(fragment.searchInput, 0);
    }

    public static String getActivityName(GVSActivityGameFragment fragment) {
        return fragment.activityName;
    }

    /**
     * One app row, built in the background task and bound by the adapter.
     */
    public static final class AppInfo implements Comparable {

        public String packageName;
        Drawable icon;
        String label;
        long size;

        /**
         * Orders by package size, largest first: with sizes 300 for this and 100 for other, 100 -
         * 300 = -200, so this one sorts ahead.
         */
        @Override
        public final int compareTo(Object other) {
            return (int) (((AppInfo) other).size - size);
        }
    }

    /**
     * The activity name goes into the arguments, where onCreate reads it back.
     */
    public static GVSActivityGameFragment newInstance(String activityName) {

        GVSActivityGameFragment fragment = new GVSActivityGameFragment();

        Bundle args = new Bundle();

        args.putString(ARG_ACTIVITY, activityName);

        fragment.setArguments(args);

        return fragment;
    }
    private static final String ARG_ACTIVITY = "arg_activity";

    private NXSwipeListView appList;
    private View emptyView;
    private EditText searchInput;
    private InputMethodManager inputMethodManager;
    /**
     * allApps holds everything loaded; filteredApps is the adapter's backing list, so it is
     * cleared and refilled in place, never replaced.
     */
    private ArrayList<AppInfo> allApps, filteredApps;
    private AppListAdapter appAdapter;
    private ImageButton clearButton;
    private String activityName;
    /**
     * An AsyncTask can execute only once, so this field serves a single load per fragment
     * instance.
     */
    private final LoadAppsTask loadAppsTask = new LoadAppsTask(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            activityName = getArguments().getString(ARG_ACTIVITY);
        }

        // Both lists must exist before the adapter, which wraps filteredApps.
        allApps = new ArrayList<AppInfo>();
        filteredApps = new ArrayList<AppInfo>();
        appAdapter = new AppListAdapter(getContext(), filteredApps);

        // The results are applied in onPostExecute, which uses the search box and list set up in
        // onActivityCreated.
        loadAppsTask.execute();
    }

    @Override
    public void onDestroy() {
        // Cancelling interrupts the background read, and AsyncTask then skips onPostExecute.
        loadAppsTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_game, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View contentView = getView();

        // The search and clear buttons both go to this fragment's onClick.
        contentView.findViewById(R.id.bt_search).setOnClickListener(this);

        clearButton = (ImageButton) contentView.findViewById(R.id.bt_cancel);
        clearButton.setOnClickListener(this);

        emptyView = contentView.findViewById(R.id.tv_empty);
        searchInput = (EditText) contentView.findViewById(R.id.et_input);
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        searchInput.setOnFocusChangeListener(new SearchFocusChangeListener(this));
        searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));

        appList = (NXSwipeListView) contentView.findViewById(R.id.xlv_list);
        // Pull-load is on while apps load; onPostExecute switches it off once the list is filled.
        appList.setPullLoadEnable(true);
        appList.setPullRefreshEnable(false);
        appList.setClickable(false);
        appList.e();
        appList.setOnItemClickListener(new AppItemClickListener(this));
        appList.setAdapter(appAdapter);

        // Used by showKeyboard when the search box gains focus and by onHide.
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected final void onHide() {
        super.onHide();
        // The keyboard is closed whenever this page is hidden.
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Rebuilds the shown list from the full list. contains is case-sensitive, and trimmed empty
     * text matches every label, so an empty box shows all apps; for example "  Ma " becomes "Ma",
     * which matches "Maps" but not "maps".
     */
    private void filterApps() {

        filteredApps.clear();

        final String text = searchInput.getText().toString().trim();

        for (AppInfo info : allApps) {
            if (info.label.contains(text)) {
                filteredApps.add(info);
            }
        }

        // The adapter's override sorts the matches and toggles the empty view before redrawing.
        appAdapter.notifyDataSetChanged();
    }

    @Override
    protected final String getTitle() {
        return GVSResourceHelper.getString(R.string.title_game_proposals);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_search:
                filterApps();
                break;
            case R.id.bt_cancel:
                // Emptying the text fires afterTextChanged, which hides this button and refilters
                // to all apps; taking focus can bring up the keyboard through the focus listener.
                searchInput.setText("");
                searchInput.requestFocus();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Holds the fragment weakly, so a load still running does not keep a destroyed fragment alive.
     */
    static final class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<GVSActivityGameFragment> fragmentRef;

        /**
         * Apps read in the background. They are handed to the fragment's lists on the UI thread.
         */
        private final ArrayList<AppInfo> loadedApps = new ArrayList<AppInfo>();

        public LoadAppsTask(GVSActivityGameFragment fragment) {
            fragmentRef = new WeakReference<GVSActivityGameFragment>(fragment);
        }

        @Override
        protected final Void doInBackground(Void... params) {

            // The fragment may already be gone, in which case nothing is loaded.
            final GVSActivityGameFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return null;
            }

            final PackageManager packageManager =
                    fragment.getContext().getPackageManager();

            for (ApplicationInfo ai : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {

                // don't show system packages
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }

                final AppInfo info = new AppInfo();
                info.packageName = ai.packageName;
                info.label = packageManager.getApplicationLabel(ai).toString();
                // Size is the length in bytes of the app's package file; File.length gives 0 if
                // that file cannot be read.
                info.size = new File(ai.publicSourceDir).length();
                // Label and icon are loaded here, off the UI thread, so the adapter only binds
                // them.
                info.icon = ai.loadIcon(packageManager);

                // Only this background thread fills loadedApps; onPostExecute reads it after
                // doInBackground has returned.
                loadedApps.add(info);
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void o) {
            final GVSActivityGameFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.allApps.addAll(loadedApps);
                // The loaded apps are shown as the search text filters them, all while it is empty.
                requestFilter(fragment);
                // Loading is over, so the pull-load footer is switched off.
                getAppList(fragment).setPullLoadEnable(false);
            }
        }
    }

    /**
     * A non-static inner class, so notifyDataSetChanged can reach the fragment's filteredApps and
     * emptyView.
     */
    final class AppListAdapter extends ArrayAdapter<AppInfo> {

        private LayoutInflater inflater;
        private final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        public AppListAdapter(Context context, List<AppInfo> apps) {
            super(context, R.layout.view_app, apps);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // A new row is inflated only when none is recycled; its views are looked up once and
            // kept in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_app, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.label = (TextView) convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo info = getItem(position);
            holder.icon.setImageDrawable(info.icon);
            holder.label.setText(info.label);

            return convertView;
        }

        @Override
        public final void notifyDataSetChanged() {

            // emptyView is null until onActivityCreated runs, hence the checks; with no matches
            // the empty text shows.
            if (filteredApps.isEmpty()) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                // Sorting the backing list in place before the base call makes the redrawn rows
                // follow AppInfo.compareTo.
                Collections.sort(filteredApps);
            }
            super.notifyDataSetChanged();
        }

        final class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * A tap on an app opens the page confirming it as the activity's game, on the stack this page
     * is on.
     */
    static final class AppItemClickListener implements AdapterView.OnItemClickListener {
        private final GVSActivityGameFragment fragment;

        AppItemClickListener(GVSActivityGameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's header rows come before the apps.
            AppInfo info = (AppInfo) parent.getItemAtPosition(position);
            // Null for positions that are not apps. The tag joins the page class name with the
            // package name's hash code, so each app gets its own tag; the parent must be a
            // GVSEventBusFragment for the cast to hold.
            if (info != null) {
                ((GVSEventBusFragment) fragment.getParentFragment()).addFragment(
                        GVSActivityGameConfirmFragment.newInstance(getActivityName(fragment), info.packageName),
                        GVSActivityGameConfirmFragment.class.getSimpleName() + "#" + info.packageName.hashCode() + "#");
            }
        }
    }

    /**
     * The clear button shows while there is text, and the list follows the text as it is typed.
     */
    static final class SearchTextWatcher implements TextWatcher {
        private final GVSActivityGameFragment fragment;

        SearchTextWatcher(GVSActivityGameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Visible only while the box holds at least one character.
            getClearButton(fragment).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            requestFilter(fragment);
        }
    }

    /**
     * Shows the keyboard when the search box gains focus; losing focus does nothing here.
     */
    static final class SearchFocusChangeListener implements View.OnFocusChangeListener {
        private final GVSActivityGameFragment fragment;

        SearchFocusChangeListener(GVSActivityGameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showKeyboard(fragment);
            }
        }
    }

    /**
     * The keyboard's search key filters the list.
     */
    static final class SearchEditorActionListener implements TextView.OnEditorActionListener {
        private final GVSActivityGameFragment fragment;

        SearchEditorActionListener(GVSActivityGameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            requestFilter(fragment);
            // Returning true consumes every editor action, so the keyboard's default handling does
            // not run.
            return true;
        }
    }
}

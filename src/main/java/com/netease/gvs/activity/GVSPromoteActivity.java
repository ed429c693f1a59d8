/*
 * Splash-style promotion screen that shows a campaign image and, unless the user taps it, forwards
 * to the main activity after three seconds. A single Runnable drives the automatic hand-off;
 * tapping the image cancels it, reveals the action bar and swaps the image for a WebView that
 * loads the campaign URL, with page progress shown in the action-bar progress bar. The main
 * activity can then be reached from the home button, the exit menu item or the timer, each through
 * startMain, which marks app initialisation finished and forwards the original launch extras.
 */
package com.netease.gvs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.util.GVSImageHelper;

public class GVSPromoteActivity extends GVSEventBusActivity {

    public static final String TAG = GVSPromoteActivity.class.getSimpleName();

    private ImageView ivPromote;
    private WebView wvPromote;
    private ProgressBar pbActionBarProgress;
    private ActionBar mActionBar;

    /**
     * Kept as a field so the same instance can be both posted and removed from the shared handler;
     * a new Runnable each time could not be cancelled.
     */
    private Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            startMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote);
        initView();
    }

    private void initView() {
        mActionBar = getSupportActionBar();
        pbActionBarProgress = (ProgressBar) findViewById(R.id.pb_progress);
        wvPromote = (WebView) findViewById(R.id.wv_web);
        ivPromote = (ImageView) findViewById(R.id.iv_image);
        // Color.parseColor throws IllegalArgumentException if the stored colour string is not a
        // valid colour such as "#RRGGBB", so the preference must hold a parsable value.
        ivPromote.setBackgroundColor(Color.parseColor(GVSSharedPreference.getActivityBgColor()));
        GVSImageHelper.displayActivityImage(ivPromote);
        // Tapping the promotion image cancels the automatic jump to the main page and opens the promotion page
        ivPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GVSHandler.getHandler().removeCallbacks(startMainRunnable);
                if (mActionBar != null) {
                    mActionBar.show();
                }
                ivPromote.setVisibility(View.GONE);
                wvPromote.setVisibility(View.VISIBLE);
                // Page progress runs from 0 to 100 and is copied straight into the action-bar
                // progress bar.
                wvPromote.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        pbActionBarProgress.setProgress(newProgress);
                    }
                });
                wvPromote.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Loading every link in this same WebView keeps navigation inside the
                        // activity, so the back key can walk its history.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        pbActionBarProgress.setVisibility(View.VISIBLE);
                        // Reset to 0 so a new page does not start from the previous page's final
                        // value.
                        pbActionBarProgress.setProgress(0);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        pbActionBarProgress.setVisibility(View.GONE);
                    }
                });
                wvPromote.loadUrl(GVSSharedPreference.getActivityUrl());
            }
        });
        // Auto-jump after 3000 ms; cancelled by the image tap or by onDestroy so it never fires
        // after the activity is gone.
        GVSHandler.getHandler().postDelayed(startMainRunnable, 3000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.menu_exit:
                startMain();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating because this runs every time the menu is prepared,
        // and re-inflating without clearing would add the promote items again.
        menu.clear();
        this.getMenuInflater().inflate(R.menu.promote, menu);
        return true;
    }

    public void startMain() {
        // Marking init finished makes a later GVSWelcomeActivity launch go straight to the main
        // page instead of repeating startup.
        GVSApplication.getInstance().setInitFinished(true);
        Intent intent = new Intent(getApplicationContext(), GVSMainActivity.class);
        // Extras from the launch intent (for example a notification's video id) are passed on so
        // the main activity can act on them.
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history; only when there is nothing to go back to
        // does the activity itself close.
        if (wvPromote != null && wvPromote.canGoBack()) {
            wvPromote.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        GVSHandler.getHandler().removeCallbacks(startMainRunnable);
        super.onDestroy();
    }
}

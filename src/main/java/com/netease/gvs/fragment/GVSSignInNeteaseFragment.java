/*
 * Signs the user in through a web login page loaded into a WebView. CustomWebViewClient inspects
 * each navigation: on the IURL path it copies that url's cookies into GVSUserHttp and hands the
 * full url to signInNetease; on the REG_SUCCESS path it reloads the login page; anything else
 * loads normally. mWebViewRequest decides whether a finished page closes the progress dialog, so
 * the dialog stays up while the HTTP sign-in runs. Results come back as GVSUserEvent or
 * GVSHttpFailedEvent filtered by page id, and both outcomes clear session cookies and leave the
 * page.
 */
package com.netease.gvs.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class GVSSignInNeteaseFragment extends GVSOptionMenuFragment {
    private static final String TAG = GVSSignInNeteaseFragment.class.getSimpleName();
    public static final String ARG_HIND_BOTTOM_BAR = "hind_bottom_bar";

    private boolean mHindBottomBar;

    public static GVSSignInNeteaseFragment newInstance(boolean hindBottomBar) {
        GVSSignInNeteaseFragment fragment = new GVSSignInNeteaseFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIND_BOTTOM_BAR, hindBottomBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mHindBottomBar stays false.
        if (getArguments() != null) {
            mHindBottomBar = getArguments().getBoolean(ARG_HIND_BOTTOM_BAR);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        // Unlike GVSSignInFragment, the logged-in case navigates up first and then posts
        // PAGE_PROFILE_NEW, so this page does not stay underneath the profile page.
        if(GVSApplication.isSignIned()) {
            mListener.onNavigationUp();
        } else if (GVSApplication.isLogined()) {
            mListener.onNavigationUp();
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
        } else if(mHindBottomBar) {
            mListener.hindBottomBar();
        }
    }

    @Override
    protected void onHide() {
        super.onHide();

        if(mHindBottomBar) {
            mListener.showBottomBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout inflated here must contain the wv_web view that initView looks up.
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView(getView());

        GVSLogger.e(TAG, "URL="+URL);
        // mWebview is only assigned inside initView, so the load has to come after that call.
        mWebview.loadUrl(URL);
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_signin_netease);
    }

    WebView mWebview;

    private void initView(View view) {
        mWebview = (WebView) view.findViewById(R.id.wv_web);
        doSetWebView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs whatever mHindBottomBar says, so the bar is hidden while this page is resumed and
        // shown again in onPause.
        mListener.hindBottomBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        mListener.showBottomBar();
    }

    /**
     * 设置WebView的一些属性
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void doSetWebView(){
        // JavaScript and DOM storage are enabled for the login page, while saving passwords and
        // form data is turned off.
        WebSettings webSettings=mWebview.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 是否允许访问文件
        webSettings.setAllowFileAccess(true);
        // 是否让webView支持JS
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(true);
        // 设置出现页面缩放控制器
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebview.setWebViewClient(new CustomWebViewClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());
    }

    /**
     * The host is chosen by GVSUtils.debuggable(), passed through GVSConfig.host, and the login
     * path is appended to it.
     */
    private final String URL = GVSConfig.host(GVSUtils.debuggable() ? "https://oauth-dev.videoapp.example" : "https://s.videoapp.example")
            + "/users/login/netease";
    /**
     * Compared with URI.getPath(), which excludes the query string, so a callback url with
     * parameters still matches.
     */
    private final String IURL = "/s/users/signin/netease/code";
    private final String REG_SUCCESS = "/reg/mobile/success.do";

    /**
     * Starts as true so the first page load closes the progress dialog when it finishes.
     */
    private boolean mWebViewRequest = true;

    private void clearCookie(){
        CookieManager cookieManager = CookieManager.getInstance();
        // removeSessionCookie drops only session cookies; persistent cookies survive.
        cookieManager.removeSessionCookie();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mWebview is null after this, so nothing may touch it once the fragment is destroyed.
        mWebview.removeAllViews();
        mWebview.destroy();
        mWebview = null;
    }

    class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // Cancelling aborts the load on any certificate error, so such a page is never shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // handled stays true for the IURL and REG_SUCCESS paths, so the WebView itself does
            // not load those urls.
            boolean handled = true;
            GVSLogger.e(TAG, "url:"+url);
            try {
                URI uri = new URI(url);
                GVSLogger.e(TAG, "Path="+uri.getPath());
                if (IURL.equals(uri.getPath())) {
                    // Setting this to false keeps the progress dialog open past onPageFinished
                    // while the sign-in request runs.
                    mWebViewRequest = false;
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The cookie string for the callback url is stored in GVSUserHttp under the
                    // url's host, so the HTTP request can carry the web session.
                    String cookieStr = cookieManager.getCookie(url);
                    GVSUserHttp.getInstance().addCookie(uri.getHost(), cookieStr);
                    GVSUserHttp.getInstance().signInNetease(url, getPageId());
                }
                else if(REG_SUCCESS.equals(uri.getPath())) {
                    // After registering, the user is sent back to the login page instead of the
                    // success page.
                    mWebview.loadUrl(URL);
                } else {
                    mWebViewRequest = true;
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
            } catch (URISyntaxException e) {
                // A url that cannot be parsed is logged and then loaded with the default handling.
                GVSExceptionHandler.handleException(e);

                mWebViewRequest = true;
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Every page start shows the dialog; onPageFinished closes it only when
            // mWebViewRequest is true.
            GVSProgressDialog.show(getActivity());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(mWebViewRequest) {
                GVSProgressDialog.close();
            }
        }
    }

    class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url,
                                 String message, JsResult result) {
            // Delegates to the default WebChromeClient, so JavaScript alerts get the standard
            // handling.
            return super.onJsAlert(view, url, message, result);
        }
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event+", "+getPageId());

        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case SIGNIN:
                    // Session cookies from this web login are removed so they are not reused on a
                    // later visit.
                    clearCookie();
                    GVSProgressDialog.close();
                    mListener.onNavigationUp();
                    // Navigation up has already happened, so a user with status 2 ends on
                    // PAGE_PROFILE_NEW.
                    if(event.getUser().getStatus() == 2) {
                        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_PROFILE_NEW));
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && getPageId() == event.getPageId()) {
            switch (event.getEventType()) {
                case USER_SIGNIN_NETEASE:
                case USER_SIGNIN:
                    // A failed sign-in shows a toast, leaves the page and clears session cookies,
                    // so the next attempt starts from a fresh web session.
                    GVSToastHelper.makeText(R.string.toast_signin_failed);
                    mListener.onNavigationUp();
                    clearCookie();
                    break;
            }
        }
    }
}

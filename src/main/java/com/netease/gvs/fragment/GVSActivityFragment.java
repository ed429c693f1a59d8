/*
 * Shows a task activity page in a WebView and connects the page to the native app. onCreate
 * derives the web URL and activity id from the URL argument. onActivityCreated configures the
 * WebView, copies the app's session cookies into it and loads the page. Links with the "iyosee"
 * scheme are handled by native code, such as sign-in, sharing, recommending a game or opening a
 * video, instead of being loaded. Sign-in state is pushed into the page as JavaScript after the
 * main page finishes loading and again on sign-in or sign-out events. The WebView field is null
 * after onDestroy.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.PersistentCookieStore;
import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.dialog.GVSShareDialog;
import com.netease.gvs.entity.GVSActivity;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;

import org.apache.http.cookie.Cookie;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * GVS任务活动详情页.
 */
public class GVSActivityFragment extends GVSOptionMenuFragment {
    private final static String TAG = GVSActivityFragment.class.getSimpleName();

    private final static String ARG_URL = "arg_url"; // 活动链接地址
    
    /**
     * The URL as passed to newInstance; it is also the link passed to the share dialog.
     */
    private String rawUrl; // 不带参数的活动链接地址
    /**
     * Null when no URL argument was given.
     */
    private String webUrl; // 带参数的网页地址链接
    /**
     * The last path segment of rawUrl, used as the id in share and game-recommend actions.
     */
    private String activityId; // 任务活动ID
    
    private SwipeRefreshLayout swipeRefresh; // 刷新
    private WebView webView = null; // 网页
    
    /** 创建一个新的实例 */
    public static GVSActivityFragment newInstance(String url) {
        GVSActivityFragment fragment = new GVSActivityFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);

        return fragment;
    }
    
    /** 登录状态变化 */
    public void onEventMainThread(GVSUserEvent event) {
    	GVSLogger.e(TAG, "onEvent: " + event + ", " + getPageId());
    	// Only STORED is handled. On login, cookies are synced before the page is told, so the
    	// page's next request already carries the session.
    	if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SIGNIN: // 登录
				// 同步Cookie并更新登录状态
				syncCookies(this.webUrl);
    			updateSignInState(true);
				break;
				
			case SIGNOUT: // 登出
				updateSignInState(false);
				break;

			default:
				break;
			}
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {
            this.rawUrl = getArguments().getString(ARG_URL);
            GVSLogger.d(TAG, "mRawUrl=" + this.rawUrl);
            
            if (this.rawUrl != null) {
                this.webUrl = this.rawUrl + "?isWebView=true";
                String[] ss = this.rawUrl.split("/");
                this.activityId = ss[ss.length - 1];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }
    
    /**
     * Both clients are set before the first load so the first page and its links are already
     * handled by them.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        View view = getView();

		// 加载刷新手势
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.v_swipe_refresh);
        this.swipeRefresh.setColorSchemeResources(R.color._A_, R.color._N_, R.color._L_, R.color._K_);
        this.swipeRefresh.setOnRefreshListener(new RefreshListener(this));

		// 加载网页
        this.webView = (WebView) view.findViewById(R.id.wv_web);
        WebSettings settings = this.webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 使用默认缓存工作方式：根据cache-control决定是否从网络上取数据
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true); // 设置WebView是否支持Javascript
        settings.setSupportZoom(true); // 设置是否支持变焦
        settings.setBuiltInZoomControls(true); // 设置是否支持缩放
        settings.setDisplayZoomControls(false); // 不显示缩放按钮
        settings.setUseWideViewPort(true); // 支持网页中的viewport设置
        settings.setLightTouchEnabled(true);
        settings.setDomStorageEnabled(true); // 打开DOM存储API权限
        settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(true);
        
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 是否允许通过Javascript直接打开新窗口

        this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条覆盖在内容之上
		this.webView.setWebViewClient(new ActivityWebClient());
		this.webView.setWebChromeClient(new ChromeClient());

        // Cookies are synced before loadUrl so the first request already carries the session.
        syncCookies(this.webUrl); // 同步Cookie
		this.webView.loadUrl(this.webUrl);
	}
    
    /** 对于网站js中window.alert()的重写调用 */
    public final class ChromeClient extends WebChromeClient {
        ChromeClient() {
        }

        /**
         * Returning true means the app shows the alert itself; the page's script waits until the
         * JsResult is confirmed by the button or cancelled when the dialog is dismissed.
         */
        @Override
        public final boolean onJsAlert(WebView view, String url, String message,
                JsResult res) {
            new AlertDialog.Builder(getContext())
            .setMessage(message)
            .setPositiveButton(R.string.common_confirm, new JsAlertClickListener(this, res))
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    res.cancel();
                }
            })
            .create().show();
            return true;
        }
    }
	
	/**
	 * 对于网页应用WebViewClient的重写
	 */
	final class ActivityWebClient extends WebViewClient {
		/** SSL证书出错时不再继续加载 */
        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
        }
		
		/** 拦截网页中的自定义链接 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		   // Returns true for every "iyosee" link, so the WebView never tries to load it, even
		   // when no action matches the host; other URLs, or a URL that fails to parse, go to the
		   // default behaviour.
		   try {
               URI uri = new URI(url);
               String scheme = uri.getScheme();
               if (scheme.equals("iyosee")) {
                   String host = uri.getHost();
                   
                   // Hosts are matched by prefix, so the first matching branch in this chain wins.
                   if (host.startsWith("recommendActivityGame")) { // 推荐游戏
                       if (GVSApplication.getInstance().checkSignIn(true)) { // 判断是否登录
                           // The app picker goes on the stack this page is on.
                           ((GVSEventBusFragment) getParentFragment()).addFragment(GVSActivityGameFragment.newInstance(activityId),
                                   GVSActivityGameFragment.class.getSimpleName() + "#" + activityId + "#");
                       }
                   } else if (host.startsWith("recommendActivityVideo")) { // 推荐视频
                       if (GVSApplication.getInstance().checkSignIn(true)) { // 判断是否登录
                           // This version has no page choosing one of the user's videos.
                           GVSLogger.i(TAG, "recommendActivityVideo: no video selector page");
                       }
                   } else if (host.startsWith("shareActivity")) { // 分享
                       // For example, the query "title=Hi&x&a=b=c" yields only {title: "Hi"},
                       // because a pair that does not split into exactly two parts is dropped;
                       // missing keys reach GVSActivity as null.
                       String query = uri.getQuery() == null ? "" : uri.getQuery();
                       Map<String, String> queryMap = new HashMap<String, String>();
                       for (String it : query.split("&")) {
                           String[] s = it.split("=");
                           if (s.length == 2) {
                               try {
                                   queryMap.put(s[0], URLDecoder.decode(s[1], "UTF-8"));
                               } catch (UnsupportedEncodingException e) {
                                   GVSExceptionHandler.handleException(e);
                               }
                           }
                       }
                       new GVSShareDialog(getContext(), new GVSActivity(activityId, rawUrl, queryMap.get("title"), queryMap.get("desc"), queryMap.get("tweet"), queryMap.get("imgUrl"))).show();
                   } else if (host.startsWith("showLogin")) { // 登录
                       GVSApplication.getInstance().checkSignIn(true);
                   } else if (host.startsWith("showVideo")) { // 视频详情页
                       // For example, path "/123" gives video id 123, sent as a one-element list
                       // under the key "GVSVideo" in a PAGE_VIDEO page event.
                       Bundle video = new Bundle();
                       video.putIntegerArrayList(GVSVideo.class.getSimpleName(), new ArrayList<Integer>(
                               Collections.singletonList(Integer.parseInt(uri.getPath().replace("/", "")))));
                       GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, video));
                   }
                   
                   return true;
               }
           } catch (URISyntaxException e) {
               GVSExceptionHandler.handleException(e);
           }
		   
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		/** 页面加载完成时调用 */
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a finished URL that is a prefix of webUrl, such as the main page itself, pushes
            // the sign-in state and stops the pull-to-refresh spinner; other pages loaded in this
            // WebView leave both alone.
            if (getWebUrl(GVSActivityFragment.this).startsWith(url)) {
                // 更新登录状态
                updateSignInState(GVSApplication.isSignIned());
                swipeRefresh.setRefreshing(false);
            }
		}
	}
	
	/** 构建活动链接 */
	public static String buildActivityUrl(String activityId) {
	    // For example, id "42" gives HOST_ADDR + "/activities/42", which newInstance can take as
	    // its URL.
	    return GVSConfig.HOST_ADDR + "/activities/" + activityId;
	}

	/** 获取活动网页链接 */
    public static String getWebUrl(GVSActivityFragment fragment) {
        return fragment.webUrl;
    }

	/** 获取网页控件 */
    public static WebView getWebView(GVSActivityFragment fragment) {
        return fragment.webView;
    }
    
    @Override
    protected final String getTitle() {
         return GVSResourceHelper.getString(R.string.title_activity_detail);
    }
    
    /**
     * The bundle's page_id is compared with this page so that only the page that started the pick
     * handles the event; the activity id is added to that same bundle.
     */
    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.e(TAG, "onEvent: " + event);
        
        switch (event.getEventType()) {
        case IMAGE_PICK:
            if (event.getBundle().getInt("page_id") == getPageId()) { // 只有当前页面才处理
                event.getBundle().putString("activity_id", this.activityId);
                // This version has no page (23) that recommends the picked video.
                GVSLogger.i(TAG, "video picked for activity " + this.activityId + ": no page takes it");
            }
            break;

        default:
            break;
        }
    }
    
    /** 将登录状态通知网页 */
    private void updateSignInState(boolean signedIn) {
    	// For example, true gives "javascript:setNativeState({signedIn:true})", which runs the
    	// page's setNativeState function.
    	String format = "javascript:setNativeState({signedIn:%s})";
		this.webView.loadUrl(String.format(format, signedIn));
    }
    
    /** 将已有的Cookie同步到WebView */
    private static void syncCookies(String url) {
        // The app's HTTP client keeps its session cookies in the PersistentCookieStore.
        PersistentCookieStore store = new PersistentCookieStore(GVSApplication.getInstance());
        android.webkit.CookieManager manager = android.webkit.CookieManager.getInstance();
        try {
            URI uri = new URI(url);
            uri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), "/", null, null);
            url = uri.toString();
            for (Cookie cookie : store.getCookies()) {
                if (cookie.getDomain() == null || uri.getHost().endsWith(cookie.getDomain())) {
                    // Domain and path, when set, are appended so the WebView scopes each cookie as
                    // the Java store does.
                    manager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + (cookie.getDomain() == null ? "" : "; domain=" + cookie.getDomain()) + (cookie.getPath() == null ? "" : "; path=" + cookie.getPath()));
                }
            }
        } catch (URISyntaxException e) {
            GVSExceptionHandler.handleException(e);
        }
    }
    
    /**
     * Child views are removed before destroy so the WebView's native resources are released; the
     * field is then nulled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.webView.removeAllViews();
        this.webView.destroy();
        this.webView = null;
    }

    /** 下拉刷新网页 */
    static final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final GVSActivityFragment fragment;

        RefreshListener(GVSActivityFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            getWebView(fragment).reload();
        }
    }

    /** 网页alert的确定按钮 */
    static final class JsAlertClickListener implements DialogInterface.OnClickListener {
        private final JsResult result;

        JsAlertClickListener(ChromeClient chrome, JsResult result) {
            this.result = result;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            result.confirm();
        }
    }
}

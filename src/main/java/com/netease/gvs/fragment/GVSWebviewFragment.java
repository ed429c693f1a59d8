/*
 * Builds its WebView in code rather than from a layout. It loads the url argument once the
 * activity exists and gives the title argument to the action bar through getTitle, which
 * GVSOptionMenuFragment reads when the page is shown.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, such as the service agreement from the assets, under the given title.
 */
public class GVSWebviewFragment extends GVSOptionMenuFragment {
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private WebView mWebview;

    public static GVSWebviewFragment newInstance(String url, String title) {
        GVSWebviewFragment fragment = new GVSWebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        // The arguments survive the fragment being recreated, so a restored page gets its url and
        // title back.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebview = new WebView(getActivity());
        // Links open in this page rather than in a browser.
        mWebview.setWebViewClient(new WebViewClient());
        return mWebview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView made a fresh WebView, so a rebuilt view loads the page again here.
        mWebview.loadUrl(getArguments().getString(ARG_URL));
    }

    @Override
    protected String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This frees the WebView's resources, and mWebview must not be used after this point.
        mWebview.destroy();
    }
}

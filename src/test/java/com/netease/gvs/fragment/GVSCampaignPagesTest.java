/*
 * Drives the campaign web page, the picker of installed games and the game confirm page in a
 * GVSDevice, hosting each fragment on the main activity and checking views, Robolectric shadows
 * and what the stub server records. The server is started once for the class, and each test's
 * device is shut down after it. A game counts as installed once install has written an APK file of
 * a chosen size to the cache directory and registered a PackageInfo for it with the shadow package
 * manager. labels reads the picker's adapter back as label strings. The confirm test depends on
 * the server keeping candidates between its two sends, so the second send for the same game is
 * answered as already existing.
 */
package com.netease.gvs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gvs.GVSDevice;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.dialog.GVSShareDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gvsserver.GVSStubServer;

/** The later-version campaign pages: the web page, the picker of installed games, the confirm page. */
@RunWith(RobolectricTestRunner.class)
public class GVSCampaignPagesTest {
    /**
     * One server for all tests in the class; candidates it records carry over between tests, so
     * the confirm test counts from the size it finds before acting.
     */
    private static GVSStubServer sServer;
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once, before any test of the class runs.
        sServer = GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        // Runs after every test, failed ones included, so no device is left running into the next
        // test.
        mDevice.shutdown();
    }

    @Test
    public void campaignPageOpensItsUrlAndSharesItself() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // buildActivityUrl turns campaign id "1" into the page URL, which must load as
        // GVSConfig.HOST_ADDR plus /activities/1 with isWebView=true.
        GVSActivityFragment page = mDevice.host(main, GVSActivityFragment.newInstance(GVSActivityFragment.buildActivityUrl("1")));
        WebView web = (WebView) page.getView().findViewById(R.id.wv_web);
        ShadowWebView shadow = shadowOf(web);
        String url = GVSConfig.HOST_ADDR + "/activities/1?isWebView=true";
        assertEquals(url, shadow.getLastLoadedUrl());
        // The action bar takes the campaign page's fixed title.
        assertEquals("活动详情", main.getSupportActionBar().getTitle());

        // loaded, the page is told the sign-in state; its share link opens the share sheet
        shadow.getWebViewClient().onPageFinished(web, url);
        // onPageFinished is called directly on the client the fragment installed; the client
        // answers by loading a javascript: URL, so the last loaded URL becomes the setNativeState
        // call with signedIn false, as no one has signed in on this device.
        assertEquals("javascript:setNativeState({signedIn:false})", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "iyosee://shareActivity?title=%E5%A4%8F%E6%97%A5&desc=d"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof GVSShareDialog);
    }

    @Test
    public void campaignShareLinkWithoutQueryOpensTheShareSheet() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSActivityFragment page = mDevice.host(main, GVSActivityFragment.newInstance(GVSActivityFragment.buildActivityUrl("1")));
        WebView web = (WebView) page.getView().findViewById(R.id.wv_web);

        // A share link with no query string at all must still be caught and open the share sheet.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "iyosee://shareActivity"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof GVSShareDialog);
    }

    @Test
    public void appPickerListsTheInstalledGamesAndFiltersThem() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // Star Gazer's APK is 300 bytes and Road Racer's 100; the list must put Star Gazer first.
        install(main, "com.example.racer", "Road Racer", 100);
        install(main, "com.example.stargazer", "Star Gazer", 300);
        GVSActivityGameFragment picker = mDevice.host(main, GVSActivityGameFragment.newInstance("1"));
        // settle(500) lets pending work run before the list is read.
        mDevice.settle(500);
        View view = picker.getView();
        ListView list = (ListView) view.findViewById(R.id.xlv_list);
        List<String> labels = labels(list);
        // indexOf gives -1 for a missing label, so the first half of the check also proves Star
        // Gazer is listed at all.
        assertTrue(labels.indexOf("Star Gazer") >= 0 && labels.indexOf("Star Gazer") < labels.indexOf("Road Racer"));

        ((EditText) view.findViewById(R.id.et_input)).setText(" Star ");
        // The filter " Star " has spaces around it and still matches only Star Gazer, so
        // surrounding spaces are ignored; the cancel button shows once there is filter text.
        assertEquals(Arrays.asList("Star Gazer"), labels(list));
        assertTrue(view.findViewById(R.id.bt_cancel).isShown());
        ((EditText) view.findViewById(R.id.et_input)).setText("Chess");
        // A filter that matches nothing leaves no AppInfo rows and shows the empty view.
        assertTrue(labels(list).isEmpty());
        assertTrue(view.findViewById(R.id.tv_empty).isShown());
    }

    @Test
    public void confirmPageSendsTheGameToTheServerWhichAnswersExistsTheSecondTime() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        install(main, "com.example.chess", "Pocket Chess", 200);
        // Counted before acting, as earlier tests may already have sent candidates to the shared
        // server.
        int before = sServer.activityCandidates().size();
        GVSActivityGameConfirmFragment confirm = mDevice.host(main, GVSActivityGameConfirmFragment.newInstance("1", "com.example.chess"));
        // The confirm page shows the label of the installed package it was given.
        assertEquals("Pocket Chess", ((TextView) confirm.getView().findViewById(R.id.tv_name)).getText().toString());

        confirm.getView().findViewById(R.id.bt_confirm).performClick();
        mDevice.settle(1500);
        List<Map<String, Object>> candidates = sServer.activityCandidates();
        // One new candidate, found at index before.
        assertEquals(before + 1, candidates.size());
        Map<String, Object> candidate = candidates.get(before);
        // The activity id arrives as the number 1, though the page was given the string "1".
        assertEquals(Arrays.asList("Pocket Chess", "com.example.chess", 1), Arrays.asList(candidate.get("name"), candidate.get("packageName"), candidate.get("activityId")));
        // A logo is sent along with name and package.
        assertNotNull(candidate.get("logo"));
        // After a successful send the page removes itself.
        assertFalse(confirm.isAdded());

        GVSActivityGameConfirmFragment again = mDevice.host(main, GVSActivityGameConfirmFragment.newInstance("1", "com.example.chess"));
        again.getView().findViewById(R.id.bt_confirm).performClick();
        mDevice.settle(1500);
        // The second send for the same game stores nothing new; the server's answer shows an alert
        // with game_candidates_exists_text.
        assertEquals(before + 1, sServer.activityCandidates().size());
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.game_candidates_exists_text), shadowOf(exists).getMessage());
        exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDevice.settle(300);
        // Confirming that alert closes the second page as well.
        assertFalse(again.isAdded());
    }

    @Test
    public void confirmPageForAGameNoLongerInstalledGoesBack() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSActivityGameConfirmFragment confirm = mDevice.host(main, GVSActivityGameConfirmFragment.newInstance("1", "com.example.absent"));
        // The package was never installed, so the page is gone again by the time host returns.
        assertFalse(confirm.isAdded());
    }

    /** A game installed on the device, its APK of the given size. */
    private static void install(GVSMainActivity main, String packageName, String label, int size) throws Exception {
        // A real file of size bytes backs sourceDir and publicSourceDir, so anything that reads
        // the APK finds a file of that length.
        File apk = new File(main.getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[size]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the package manager reports for the app, which the picker
        // lists and the confirm page shows.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    /**
     * Collects the labels of adapter items that are AppInfo, skipping items of any other kind.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof GVSActivityGameFragment.AppInfo) {
                labels.add(((GVSActivityGameFragment.AppInfo) item).label);
            }
        }
        return labels;
    }
}

package com.netease.gvs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.fragment.GVSVideoListFragment;
import com.netease.gvs.view.GVSFavoritesVideoView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The video page and the ways to it, from the app's start as a user would (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class GVSVideoPageTest {
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        mDevice.shutdown();
    }

    @Test
    public void favouriteVideoOpensItsPage() {
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        main.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.bt_collect).performClick();
        mDevice.settle(1500);
        // seed: user 1 keeps a video
        View row = first(main.getWindow().getDecorView(), GVSFavoritesVideoView.class);
        String title = ((TextView) row.findViewById(R.id.tv_title)).getText().toString();

        row.findViewById(R.id.root).performClick();
        mDevice.settle(1000);
        assertEquals(title, title(main));
    }

    @Test
    public void pushTappedAfterBackingOutOpensItsVideo() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSVideo video = homeVideos(main).get(0);
        main.onBackPressed();
        mDevice.settle(300);

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string",
                "{\"body\":\"新视频\",\"action\":1,\"videoId\":" + video.getVideoId() + "}"));
        mDevice.settle(100);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();

        assertEquals(video.getTitle(), title((GVSMainActivity) mDevice.settle(1500)));
    }

    private GVSMainActivity signIn(String mobile, String password) {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        enter(main, mobile, password);
        return main;
    }

    private void enter(GVSMainActivity main, String mobile, String password) {
        ((EditText) main.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.bt_signin).performClick();
        mDevice.settle(1500);
    }

    /** The videos of the home tab's first list, in its order. */
    private static List<GVSVideo> homeVideos(GVSMainActivity main) {
        ListView list = homeList(main);
        List<GVSVideo> videos = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof GVSVideo) {
                videos.add((GVSVideo) list.getItemAtPosition(i));
            }
        }
        return videos;
    }

    private static ListView homeList(GVSMainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager()
                .getFragments()) {
            // the list on screen (issue 7: a stale copy of the first page may stand beside it)
            if (page instanceof GVSVideoListFragment && ((ListView) page.getView().findViewById(R.id.xlv_list)).getChildCount() > 0) {
                return (ListView) page.getView().findViewById(R.id.xlv_list);
            }
        }
        throw new AssertionError("no video list");
    }

    private static String title(GVSMainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private static View first(View view, Class<? extends View> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}

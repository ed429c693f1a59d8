package com.netease.gvs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.gvs.activity.GVSMainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.netease.gvs.fragment.GVSEventBusFragment;
import com.netease.gvs.http.GVSNetworkHttp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import gvsserver.GVSStubServer;
import passportserver.PassportStubServer;

/**
 * Does under Robolectric what the device does for the app: starts the manifest's launcher, runs the
 * activities and services the app starts, and lets the main looper run. The app reaches the
 * replacement server in stubs/server through the gvs.host setting, the login SDK the passport
 * stand-in through loginapi.host.
 */
public class GVSDevice {
    private static GVSStubServer sServer;
    private static PassportStubServer sPassport;

    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();
    private File mGalleryPick;

    /**
     * One server for the whole run: GVSConfig reads its address once. Each test class starts it
     * from its seed again, so that no class meets what another one changed.
     */
    public static synchronized GVSStubServer server(int port) throws java.io.IOException {
        if (sServer == null) {
            sServer = GVSStubServer.start(port, new File("stubs/server/data"));
            System.setProperty("gvs.host", sServer.getBaseUrl());
            // the login SDK's passport server can't be had: its init call goes to the stand-in
            passport();
        } else {
            sServer.reset();
        }
        return sServer;
    }

    /** The login SDK's passport stand-in, one for the whole run, reached through loginapi.host. */
    public static synchronized PassportStubServer passport() throws java.io.IOException {
        if (sPassport == null) {
            sPassport = PassportStubServer.start(0);
            System.setProperty("loginapi.host", sPassport.getBaseUrl());
        }
        return sPassport;
    }

    /** Starts the launcher activity that the manifest declares and runs the app until it settles. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launcher);
        return settle(3000);
    }

    /**
     * Runs the app until its HTTP client has had no request in flight for a while (at most 20 s): after a
     * sign-in the service reads every cached item again, and a late answer would overwrite a later one.
     */
    public Activity quiet() {
        ThreadPoolExecutor requests;
        try {
            Field client = GVSNetworkHttp.class.getDeclaredField("client");
            client.setAccessible(true);
            requests = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            settle(50);
            quiet = requests.getActiveCount() == 0 ? quiet + 1 : 0;
        }
        return current();
    }

    /** Runs the main looper for about the given time, starting what the app asked to start. */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                ServiceController<? extends Service> service =
                        Robolectric.buildService(classOf(intent, Service.class), intent);
                mServices.add(service.create().startCommand(0, mServices.size() + 1));
            }
            // the shadow hands out the most recent start first: start them in the order asked
            List<Intent> started = new ArrayList<>();
            while ((intent = app.getNextStartedActivity()) != null) {
                started.add(0, intent);
            }
            for (Intent next : started) {
                if (next.getComponent() == null) {
                    answerPick(next);
                } else {
                    startActivity(next);
                }
            }
            for (ActivityController<? extends Activity> activity : new ArrayList<>(mActivities)) {
                if (activity.get().isFinishing()) {
                    mActivities.remove(activity);
                    activity.pause().stop().destroy();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /**
     * Pushes page onto the shown tab of the main activity as GVSEventBusFragment.addFragment pushes
     * a page, and lets it settle: the later-version pages have no page type that opens them.
     */
    public <T extends GVSEventBusFragment> T host(GVSMainActivity main, T page) {
        GVSEventBusFragment tab = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                tab = (GVSEventBusFragment) fragment;
            }
        }
        try {
            Method add = GVSEventBusFragment.class.getDeclaredMethod("addFragment", GVSEventBusFragment.class, String.class);
            add.setAccessible(true);
            add.invoke(tab, page, page.getClass().getSimpleName() + "#0#");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle(500);
        return page;
    }

    /** A finger's tap on the middle of view: DOWN and UP dispatched through its window, then the app runs. */
    public Activity tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return settle(1000);
    }

    /** The file the device's gallery gives back when the app next asks for one (null: the user backs out). */
    public void setGalleryPick(File file) {
        mGalleryPick = file;
    }

    private void answerPick(Intent request) {
        Intent result = mGalleryPick == null ? null : new Intent().setData(Uri.fromFile(mGalleryPick));
        shadowOf(current()).receiveResult(request, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    /**
     * What the device's media framework reads from a video file, as ffprobe reads it: from then on
     * MediaMetadataRetriever answers the file's duration (ms), width and height.
     */
    public static void probe(File video) throws IOException, InterruptedException {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "format=duration:stream=width,height", "-of", "default=nw=1", video.getPath())
                .redirectErrorStream(true).start();
        String[] lines = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
        if (ffprobe.waitFor() != 0) {
            throw new IOException("ffprobe " + video + ": " + String.join(" ", lines));
        }
        for (String line : lines) {
            String[] pair = line.trim().split("=", 2);
            switch (pair[0]) {
                case "duration":
                    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                            String.valueOf(Math.round(Double.parseDouble(pair[1]) * 1000)));
                    break;
                case "width":
                    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, pair[1]);
                    break;
                case "height":
                    ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, pair[1]);
                    break;
            }
        }
    }

    /** The ids of the items the server lists under key at path. */
    public static List<Integer> serverIds(String path, String key) {
        try (InputStream in = new URL(sServer.getBaseUrl() + path).openStream()) {
            JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(key);
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                ids.add(items.getJSONObject(i).getInt("id"));
            }
            return ids;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity on top: the last one started that has not finished. */
    public Activity current() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** Ends every activity and service, so that none of them still listens on the event bus. */
    public void shutdown() {
        for (ActivityController<? extends Activity> activity : mActivities) {
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the activity's screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private void startActivity(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(intent)) {
            return;
        }
        ActivityController<? extends Activity> activity =
                Robolectric.buildActivity(classOf(intent, Activity.class), intent);
        mActivities.add(activity.setup());
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP: the activities above a running one of the class asked for finish; that one
     * takes the intent in onNewIntent unless its launch mode is standard, then it finishes too and a new
     * one starts. Returns whether the intent was delivered.
     */
    private boolean clearTop(Intent intent) {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> target = mActivities.get(i);
            if (!target.get().isFinishing() && target.get().getComponentName().equals(intent.getComponent())) {
                for (ActivityController<? extends Activity> above : mActivities.subList(i + 1, mActivities.size())) {
                    above.get().finish();
                }
                try {
                    if (target.get().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                            != ActivityInfo.LAUNCH_MULTIPLE) {
                        target.newIntent(intent);
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                target.get().finish();
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(Intent intent, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Drives the login demo's screens under Robolectric against a PassportStubServer that starts once
 * per class. Tests either click buttons by their visible text and type into fields by id, or call
 * the SDK directly through request(), where mHandler records each reply's what code. SDK replies
 * come from its own threads, so until() keeps settling the device in 100 ms steps until a
 * condition holds. Order matters: the server starts before any LoginApp, each test waits in
 * @Before for the app's init to reach it, and @After shuts the device down and clears the SDK's
 * static instance so the next test's LoginApp builds a fresh one.
 */
package com.netease.logindemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.netease.gvs.GVSDevice;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.logindemo.activity.AppActivity;
import com.netease.logindemo.activity.LoginActivity;
import com.netease.logindemo.activity.MobileLoginStepTwoActivity;
import com.netease.logindemo.activity.MobileURSLoginActivity;
import com.netease.logindemo.activity.PasswdManageActivity;
import com.netease.logindemo.activity.RegisterActivity;
import com.netease.logindemo.activity.URSLoginActivity;
import com.netease.logindemo.app.LoginApp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import passportserver.PassportStubServer;

/** The login SDK's demo program (LoginApp, LoginActivity first) against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginApp.class)
public class LoginDemoTest {
    /**
     * Shared by every test: they read SMS codes and the base URL from it.
     */
    private static PassportStubServer sPassport;

    /**
     * Settles the main looper and reports the activity on top; every wait in this class goes
     * through it.
     */
    private final GVSDevice mDevice = new GVSDevice();
    /**
     * Collects reply codes for request(), which clears it before each call.
     */
    private final List<Integer> mReplies = new ArrayList<>();
    /**
     * The SDK answers through this handler, so its replies arrive as messages on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mReplies.add(msg.what);
        }
    };

    @BeforeClass
    public static void startPassport() throws Exception {
        sPassport = GVSDevice.passport();
        // Also cleared here, in case an earlier test class left an instance bound to its own
        // application.
        forgetLoginApi();
    }

    /** LoginApp's start-up init has reached the stand-in. */
    @Before
    public void initialised() {
        // needMobInit turns false once LoginApp's start-up init has been answered; a test starting
        // earlier would race it.
        until(() -> !NEConfig.needMobInit());
    }

    @After
    public void shutdown() throws Exception {
        // Shuts the device down first, then drops the SDK instance, so nothing from this test's
        // app can reach the next one.
        mDevice.shutdown();
        forgetLoginApi();
    }

    /**
     * The SDK keeps its instance (with the application that made it) in a static field, which outlives
     * a test here: each test's LoginApp makes its own, as a new process would.
     */
    private static void forgetLoginApi() throws Exception {
        // Reflection on the SDK's private static field; if it is renamed, getDeclaredField throws
        // and every test fails at setup.
        Field instance = NELoginAPIFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void startShowsLoginActivity() {
        Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));

        assertTrue(screen instanceof LoginActivity);
        // Both sign-in choices must be visible buttons or texts on the first screen.
        assertTrue(GVSDevice.visibleTexts(screen).containsAll(Arrays.asList("手机号登录", "通行证登录")));
    }

    @Test
    public void accountSignInReachesAppActivityAndWrongPasswordIsRefused() {
        click(start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "通行证登录");
        // A click only queues the next activity; settling brings it to the top.
        Activity urs = mDevice.settle(300);
        type(urs, R.id.urs_account, "alice@passport.example");
        type(urs, R.id.urs_passwd, "alice999");
        click(urs, "登录");
        // The refusal arrives asynchronously as a toast, so it waits instead of checking at once.
        until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("登录失败：412:wrong password", ShadowToast.getTextOfLatestToast());
        // A refused password keeps the user on the account screen, so the same activity object is
        // reused below.
        assertTrue(mDevice.current() instanceof URSLoginActivity);

        type(urs, R.id.urs_passwd, "alice123");
        click(urs, "登录");
        until(() -> mDevice.current() instanceof AppActivity);
    }

    @Test
    public void mobileSignInInTwoStepsAndWrongCodeIsRefused() {
        click(start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "手机号登录");
        Activity stepOne = mDevice.settle(300);
        type(stepOne, R.id.phone_num, "13912345678");
        click(stepOne, "下一步");
        Activity stepTwo = mDevice.settle(300);
        assertTrue(stepTwo instanceof MobileLoginStepTwoActivity);
        click(stepTwo, "获取验证码");
        until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The code is read from the server, not from any screen.
        String code = sPassport.lastSmsCode("13912345678");

        // Picks whichever of two fixed codes differs from the real one, so the first attempt is
        // always wrong.
        type(stepTwo, R.id.sms_code, code.equals("000000") ? "111111" : "000000");
        click(stepTwo, "登录");
        // The refusal toast carries only the code 412 here, with no reason text.
        until(() -> "登录失败：412".equals(ShadowToast.getTextOfLatestToast()));
        type(stepTwo, R.id.sms_code, code);
        click(stepTwo, "登录");
        until(() -> mDevice.current() instanceof AppActivity);
    }

    @Test
    public void passwordSetAfterSmsSignInSignsIn() {
        // Signs in by SMS through the SDK directly, so the account has no password yet and the
        // set-password button is shown.
        request(() -> NELoginAPIFactory.getInstance().requestSmsCode(mHandler, "13900000002"), 102);
        request(() -> NELoginAPIFactory.getInstance().requestSmsLogin(mHandler, "13900000002",
                sPassport.lastSmsCode("13900000002")), 103);
        Activity manage = passwdManage();
        click(manage, "设置密码");
        confirm(R.id.pass_init_one, R.id.pass_init_two, "mobile456");
        until(() -> "密码设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a password is set, the change button becomes visible.
        assertEquals(View.VISIBLE, manage.findViewById(R.id.btn_change_passwd).getVisibility());

        // signed out, the mobile password screen signs in with it
        click(signOut(manage), "手机号登录");
        Activity stepOne = mDevice.settle(300);
        type(stepOne, R.id.phone_num, "13900000002");
        click(stepOne, "下一步");
        // Step two offers a switch to password sign-in for a number that has one.
        click(mDevice.settle(300), "使用密码登录");
        Activity mobileUrs = mDevice.settle(300);
        assertTrue(mobileUrs instanceof MobileURSLoginActivity);
        type(mobileUrs, R.id.mobile_urs_passwd, "mobile456");
        click(mobileUrs, "登录");
        until(() -> mDevice.current() instanceof AppActivity);
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() {
        request(() -> NELoginAPIFactory.getInstance().requestURSLogin(mHandler, "carol@passport.example", "carol123"), 106);
        Activity manage = passwdManage();
        // An account that already has a password shows no set-password button.
        assertEquals(View.GONE, manage.findViewById(R.id.btn_set_passwd).getVisibility());
        click(manage, "修改密码");
        // Checks the dialog title so confirm() below fills the change dialog, not some other one.
        assertEquals("修改密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm(R.id.pass_change_one, R.id.pass_change_two, "carol456");
        until(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));

        Activity login = signOut(manage);
        // The old password now gets 406 instead of the 106 it got before the change.
        request(() -> NELoginAPIFactory.getInstance().requestURSLogin(mHandler, "carol@passport.example", "carol123"), 406);
        click(login, "通行证登录");
        Activity urs = mDevice.settle(300);
        assertTrue(urs instanceof URSLoginActivity);
        type(urs, R.id.urs_account, "carol@passport.example");
        type(urs, R.id.urs_passwd, "carol456");
        click(urs, "登录");
        until(() -> mDevice.current() instanceof AppActivity);
    }

    @Test
    public void signOutReturnsToLoginActivityAndEndsTheToken() {
        request(() -> NELoginAPIFactory.getInstance().requestURSLogin(mHandler, "bob@passport.example", "bob12345"), 106);
        // Kept so it can be checked on the server after the app forgets it.
        String token = NEConfig.getToken();
        signOut(passwdManage());
        assertNull(NEConfig.getToken());

        // Putting the old token back locally and getting 407 shows the server ended it too, not
        // just the app.
        NEConfig.setToken(token);
        request(() -> NELoginAPIFactory.getInstance().requestCheckToken(mHandler), 407);
    }

    @Test
    public void storedTokenIsCheckedAtStart() {
        // A made-up token makes LoginActivity's start-up check fail.
        NEConfig.setToken("not-a-token");
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // A failed check stays on the same LoginActivity.
        assertSame(login, mDevice.current());

        // A phone number also works as the account name; this stores a valid token.
        request(() -> NELoginAPIFactory.getInstance().requestURSLogin(mHandler, "13900000001", "mobile123"), 106);
        start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // With a valid token, a fresh LoginActivity moves on to AppActivity itself.
        until(() -> mDevice.current() instanceof AppActivity);
    }

    @Test
    public void registerOpensThePassportPageOnThisMachine() throws Exception {
        // Starts on the account screen directly, where the register button lives.
        click(start(new Intent(RuntimeEnvironment.getApplication(), URSLoginActivity.class)), "注册");
        Activity register = mDevice.settle(300);

        assertTrue(register instanceof RegisterActivity);
        // RegisterActivity's content view holds the WebView as its first child.
        WebView page = (WebView) ((ViewGroup) register.findViewById(android.R.id.content)).getChildAt(0);
        // The page must be on the local server, not any remote host.
        assertEquals(sPassport.getBaseUrl() + "/reg/regClient.jsp", shadowOf(page).getLastLoadedUrl());
    }

    /** The demo's R.java keeps its numbers: each is the one aapt gave the name (res/values/public.xml). */
    @Test
    public void demoIdsAreTheGeneratedOnes() throws Exception {
        // Each nested class of the demo's R, such as id or layout.
        for (Class<?> type : R.class.getClasses()) {
            // The app's R must have a nested class with the same simple name, or Class.forName
            // throws.
            Class<?> generated = Class.forName("com.netease.gvs.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                // getField throws if the name is missing there; a differing number fails with the
                // message naming the field.
                assertEquals(type.getSimpleName() + "." + field.getName(),
                        generated.getField(field.getName()).getInt(null), field.getInt(null));
            }
        }
    }

    /** Back on LoginActivity before its token check answers: the late reply is ignored. */
    @Test
    public void tokenReplyAfterLeavingLoginActivityIsIgnored() {
        NEConfig.setToken("not-a-token");
        // Created only, so its token check is sent but not yet answered.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).create();
        // Destroyed before any reply can be handled.
        login.pause().stop().destroy();
        // The reply would be handled with a null context and throw here.
        mDevice.settle(2000);
    }

    private Activity start(Intent intent) {
        // NEW_TASK is needed because the intent is started from the application context, not an
        // activity.
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return mDevice.settle(300);
    }

    /** From the signed-in AppActivity to PasswdManageActivity. */
    private Activity passwdManage() {
        // Starting AppActivity directly assumes the test has already signed in.
        click(start(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)), "密码管理");
        Activity manage = mDevice.settle(300);
        assertTrue(manage instanceof PasswdManageActivity);
        return manage;
    }

    /**
     * Signs out on PasswdManageActivity, which returns to LoginActivity: the password sign-in screens are
     * reached from there, so that their CLEAR_TOP finds it and no new one checks the token.
     */
    private Activity signOut(Activity manage) {
        click(manage, "退出登录");
        // Sign-out finishes asynchronously, so it waits for LoginActivity to reach the top.
        until(() -> mDevice.current() instanceof LoginActivity);
        return mDevice.current();
    }

    /** Types the password twice into the dialog shown and confirms. */
    private void confirm(int one, int two, String passwd) {
        // The dialog opened by the last click; confirm must follow that click directly.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(one)).setText(passwd);
        ((TextView) dialog.findViewById(two)).setText(passwd);
        // The positive button sends the request; its result is the toast the caller waits for.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Sends an SDK request and waits for its reply code. */
    private void request(Runnable call, int expected) {
        // Clearing first keeps a reply from an earlier call from ending the wait.
        mReplies.clear();
        call.run();
        until(() -> !mReplies.isEmpty());
        // Exactly one reply with the expected code must have arrived by the time the wait ends.
        assertEquals(Arrays.asList(expected), mReplies);
    }

    /** Runs the device until the condition holds (the SDK answers from its own threads), at most 10 s. */
    private void until(BooleanSupplier condition) {
        // At most 100 steps of 100 ms, about 10 s of device time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            mDevice.settle(100);
        }
        // If the condition never held, this reports the timeout as a failure.
        assertTrue(condition.getAsBoolean());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown button with this text. */
    private static void click(Activity activity, String text) {
        // Searches the whole window from the decor view, so buttons inside any layout are found.
        Button button = find(activity.getWindow().getDecorView(), text);
        // The button text is the failure message, which shows which click failed.
        assertNotNull(text, button);
        button.performClick();
    }

    private static Button find(View view, String text) {
        // isShown skips hidden buttons, so a GONE button with the same text is never clicked;
        // contentEquals compares with any CharSequence label.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Depth-first in child order: the first shown match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing in this branch matches; click() turns that into a failure.
        return null;
    }
}

package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.WelcomeActivity;
import com.melderio.eventship.activity.account.ForgetPasswordStepOneActivity;
import com.melderio.eventship.activity.account.ForgetPasswordStepTwoActivity;
import com.melderio.eventship.activity.account.LoginActivity;
import com.melderio.eventship.activity.account.NewUserGuideActivity;
import com.melderio.eventship.activity.account.RegisterStepOneActivity;
import com.melderio.eventship.activity.account.RegisterStepTwoActivity;
import com.melderio.eventship.activity.account.UpdatePasswordStepOneActivity;
import com.melderio.eventship.activity.account.UpdatePasswordStepTwoActivity;
import com.melderio.eventship.activity.more.ReadLoginUserInfoActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.constants.api.ErrorMessages;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.receiver.TTSSmsReceiver;
import com.melderio.eventship.server.FakeServer;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.Md5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Random;

/** Accounts, sign-in and the user's own profile, driven from their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String PASSWORD = "secret1";
    private final Context context = RuntimeEnvironment.getApplication();
    private final String phone = "1870" + (1000000 + new Random().nextInt(9000000));
    private FakeServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        LogoutServiceStopper.stopServicesOnLogout(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- register in two steps ----

    @Test
    public void registerInTwoStepsWithSmsCode() {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.account_login_view_register_textview);
        RegisterStepOneActivity one = open(RegisterStepOneActivity.class, follow(login, RegisterStepOneActivity.class));
        type(one, R.id.account_register_step_one_view_phonenumber_edittext, phone);
        type(one, R.id.account_register_step_one_view_password_edittext, PASSWORD);
        click(one, R.id.account_register_step_one_view_next_button);
        RegisterStepTwoActivity two = open(RegisterStepTwoActivity.class, follow(one, RegisterStepTwoActivity.class));
        requestCode(two, R.id.account_register_step_two_view_get_verifycode_button);
        type(two, R.id.account_register_step_two_view_verifycode_edittext, server.verifyCode(phone));
        click(two, R.id.account_register_step_two_view_activate_button);
        assertEquals(phone, follow(two, NewUserGuideActivity.class).getStringExtra("user_id"));
        assertEquals(phone, AuthStore.getUserId(context));
        assertNotNull(AuthStore.getAccessToken(context));
        assertEquals(AuthStore.getUid(context), String.valueOf(me().getUid()));
        assertNoPasswordInAQuery();
    }

    /** A password goes in a request's body, never in its URL. */
    private void assertNoPasswordInAQuery() {
        assertTrue(server.queries().stream().noneMatch(q -> q.contains("password=")));
    }

    @Test
    public void registerRejectsBadPhoneAndShortPassword() {
        RegisterStepOneActivity one = open(RegisterStepOneActivity.class, null);
        type(one, R.id.account_register_step_one_view_phonenumber_edittext, "12345");
        type(one, R.id.account_register_step_one_view_password_edittext, PASSWORD);
        click(one, R.id.account_register_step_one_view_next_button);
        assertEquals(one.getString(R.string.mobilephone_number_illegal), text(one, R.id.account_register_step_one_view_prompt_textview));
        type(one, R.id.account_register_step_one_view_phonenumber_edittext, phone);
        type(one, R.id.account_register_step_one_view_password_edittext, "12345");
        click(one, R.id.account_register_step_one_view_next_button);
        assertEquals(one.getString(R.string.password_type_error), text(one, R.id.account_register_step_one_view_prompt_textview));
        assertNull(shadowOf(one).getNextStartedActivity());
    }

    @Test
    public void registerRejectsWrongCode() {
        RegisterStepTwoActivity two = open(RegisterStepTwoActivity.class,
                new Intent().putExtra("phone_number", phone).putExtra("password", PASSWORD));
        requestCode(two, R.id.account_register_step_two_view_get_verifycode_button);
        type(two, R.id.account_register_step_two_view_verifycode_edittext, "1");
        click(two, R.id.account_register_step_two_view_activate_button);
        String wrongCode = ErrorMessages.ERROR_MESSAGES.get(ErrorMessages.ERR_WRONG_VERIFY_CODE);
        await(() -> wrongCode.equals(text(two, R.id.account_register_step_two_view_prompt_textview)));
        assertNull(AuthStore.getUid(context));
        assertNull(shadowOf(two).getNextStartedActivity());
    }

    // ---- new-user guide ----

    @Test
    public void newUserGuideSetsNameAndAvatar() {
        TestSupport.signIn(context, phone, PASSWORD);
        NewUserGuideActivity guide = open(NewUserGuideActivity.class, new Intent().putExtra("user_id", phone));
        type(guide, R.id.account_new_user_guide_view_name_edittext, "小明");
        pickAvatar(guide, R.id.account_new_user_guide_view_logo_imageview, 0);
        click(guide, R.id.account_new_user_guide_view_set_button);
        follow(guide, MainActivity.class);
        assertEquals("小明", me().getName());
        String logo = me().getLogo();
        assertTrue(logo, logo.startsWith(server.url() + "/file/"));
        Users onServer = (Users) TestSupport.call(cb -> UserApi.readUserProfile(context, new ContentValues(), cb));
        assertEquals("小明", onServer.getName());
        assertEquals(logo, onServer.getLogo());
    }

    @Test
    public void newUserGuideSkipOpensMain() {
        TestSupport.signIn(context, phone, PASSWORD);
        NewUserGuideActivity guide = open(NewUserGuideActivity.class, new Intent().putExtra("user_id", phone));
        click(guide, R.id.account_new_user_guide_view_ingore_textview);
        follow(guide, MainActivity.class);
        assertTrue(broadcastSent("com.melderio.eventship.ACTION_LOGIN_SUCCESS"));
    }

    // ---- log in ----

    @Test
    public void loginChecksInReadsProfileAndOpensMain() {
        TestSupport.signIn(context, phone, PASSWORD);
        LogoutServiceStopper.stopServicesOnLogout(context);
        JPushInterface.setDebugMode(true); // the push stand-in logs the alias it is given
        LoginActivity login = open(LoginActivity.class, null);
        logIn(login, phone, PASSWORD);
        follow(login, MainActivity.class);
        assertTrue(broadcastSent("com.melderio.eventship.ACTION_LOGIN_SUCCESS"));
        assertEquals(phone, AuthStore.getUserId(context));
        assertEquals(AuthStore.getUid(context), String.valueOf(me().getUid()));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("JPushInterface").stream()
                .anyMatch(log -> log.msg.startsWith("setAlias " + phone))); // the push alias
        assertNoPasswordInAQuery();
    }

    @Test
    public void loginNeedsBothFields() {
        LoginActivity login = open(LoginActivity.class, null);
        View button = login.findViewById(R.id.account_login_view_login_button);
        assertFalse(button.isEnabled());
        type(login, R.id.account_login_view_userid_edittext, phone);
        assertFalse(button.isEnabled());
        type(login, R.id.account_login_view_password_edittext, PASSWORD);
        assertTrue(button.isEnabled());
    }

    @Test
    public void loginShowsServerErrorOnWrongPassword() {
        TestSupport.signIn(context, phone, PASSWORD);
        LogoutServiceStopper.stopServicesOnLogout(context);
        LoginActivity login = open(LoginActivity.class, null);
        logIn(login, phone, "wrong12");
        String wrongPassword = ErrorMessages.ERROR_MESSAGES.get(ErrorMessages.ERR_WRONG_PASSWORD);
        await(() -> wrongPassword.equals(TestSupport.toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AuthStore.getUid(context));
    }

    // ---- auto sign-in from the splash ----

    @Test
    public void splashWithStoredSessionChecksInAndOpensMain() {
        TestSupport.signIn(context, phone, PASSWORD);
        follow(open(WelcomeActivity.class, null), MainActivity.class);
    }

    @Test
    public void splashWithUidButNoUserRowLogsOut() {
        AuthStore.setUid(context, "42");
        AuthStore.setUserId(context, phone);
        follow(open(WelcomeActivity.class, null), LoginActivity.class);
        assertNull(AuthStore.getUid(context));
        assertNull(AuthStore.getUserId(context));
    }

    // ---- forgotten password ----

    @Test
    public void forgottenPasswordIsResetWithSmsCode() {
        TestSupport.signIn(context, phone, PASSWORD);
        LogoutServiceStopper.stopServicesOnLogout(context);
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.account_login_view_forgetpassword_textview);
        ForgetPasswordStepOneActivity one = open(ForgetPasswordStepOneActivity.class, follow(login, ForgetPasswordStepOneActivity.class));
        type(one, R.id.account_forget_password_step_one_view_phonenumber_edittext, phone);
        type(one, R.id.account_forget_password_step_one_view_password_edittext, "newpass1");
        click(one, R.id.account_forget_password_step_one_view_next_button);
        ForgetPasswordStepTwoActivity two = open(ForgetPasswordStepTwoActivity.class, follow(one, ForgetPasswordStepTwoActivity.class));
        type(two, R.id.account_forget_password_step_two_view_verifycode_edittext, server.verifyCode(phone));
        click(two, R.id.account_forget_password_step_two_view_reset_button);
        LoginActivity again = open(LoginActivity.class, follow(two, LoginActivity.class));
        assertEquals(phone, text(again, R.id.account_login_view_userid_edittext));
        logIn(again, phone, "newpass1");
        follow(again, MainActivity.class);
    }

    // ---- change the password while signed in ----

    @Test
    public void passwordIsChangedFromTheProfile() {
        TestSupport.signIn(context, phone, PASSWORD);
        ReadLoginUserInfoActivity profile = open(ReadLoginUserInfoActivity.class, null);
        click(profile, R.id.read_login_userinfo_view_update_password_textview);
        UpdatePasswordStepOneActivity one = open(UpdatePasswordStepOneActivity.class, follow(profile, UpdatePasswordStepOneActivity.class));
        type(one, R.id.account_update_password_step_one_view_password_edittext, "changed1");
        click(one, R.id.account_update_password_step_one_view_next_button);
        UpdatePasswordStepTwoActivity two = open(UpdatePasswordStepTwoActivity.class, follow(one, UpdatePasswordStepTwoActivity.class));
        type(two, R.id.account_update_password_step_two_view_verifycode_edittext, server.verifyCode(phone));
        click(two, R.id.account_update_password_step_two_view_reset_button);
        await(two::isFinishing);
        ContentValues params = new ContentValues();
        params.put("user_id", phone);
        params.put("password", Md5Utils.md5("changed1"));
        TestSupport.call(cb -> UserApi.login(context, params, cb));
    }

    // ---- my profile, its logo and fields ----

    @Test
    public void profileFromDrawerShowsRefreshedUserAndNewLogo() {
        TestSupport.signIn(context, phone, PASSWORD);
        ContentValues name = new ContentValues();
        name.put("uid", AuthStore.getUid(context));
        name.put("name", "服务端名");
        TestSupport.call(cb -> UserApi.updateProfile(context, name, cb));
        name.put("name", "旧名"); // the stored row falls behind the server
        UsersDao.getInstance(context).update(name);
        MainActivity main = open(MainActivity.class, null);
        click(main, R.id.main_view_slidemenu_userinfo_rl);
        ReadLoginUserInfoActivity profile = open(ReadLoginUserInfoActivity.class, follow(main, ReadLoginUserInfoActivity.class));
        await(() -> shown(profile).contains("服务端名"));
        assertTrue(shown(profile).contains(phone));
        pickAvatar(profile, R.id.read_login_userinfo_view_logo_rl, 1);
        await(() -> profile.getString(R.string.update_logo_success).equals(TestSupport.toast()));
        assertTrue(me().getLogo().startsWith(server.url() + "/file/"));
        assertNotNull(((android.widget.ImageView) profile.findViewById(R.id.read_login_userinfo_view_logo_imageview)).getDrawable());
    }

    @Test
    public void profileFieldsAreEditedAndShown() {
        TestSupport.signIn(context, phone, PASSWORD);
        ActivityController<ReadLoginUserInfoActivity> controller = Robolectric.buildActivity(ReadLoginUserInfoActivity.class).setup();
        ReadLoginUserInfoActivity profile = controller.get();
        int[][] rows = { // list, row, editor's field, editor's save button
                { R.id.read_login_userinfo_view_baseinfo_listview, 0, R.id.edit_userinfo_name_view_edittext, R.id.edit_userinfo_name_view_save_imageview },
                { R.id.read_login_userinfo_view_moreinfo_listview, 0, R.id.edit_userinfo_cellphone_view_edittext, R.id.edit_userinfo_cellphone_view_save_imageview },
                { R.id.read_login_userinfo_view_moreinfo_listview, 1, R.id.edit_userinfo_email_view_edittext, R.id.edit_userinfo_email_view_save_imageview },
                { R.id.read_login_userinfo_view_moreinfo_listview, 2, R.id.edit_userinfo_memo_view_edittext, R.id.edit_userinfo_memo_view_save_imageview } };
        String[] values = { "新名字", "13912345678", "me@mail.example", "周末有空" };
        for (int i = 0; i < rows.length; i++) {
            clickRow((ListView) profile.findViewById(rows[i][0]), rows[i][1]);
            Intent intent = TestSupport.nextStarted(profile);
            Activity editor = open(intent.getComponent().getClassName(), intent);
            type(editor, rows[i][2], values[i]);
            click(editor, rows[i][3]);
            await(editor::isFinishing);
            controller.pause().stop().restart().start().resume();
            String value = values[i];
            await(() -> shown(profile).contains(value));
        }
        Users onServer = (Users) TestSupport.call(cb -> UserApi.readUserProfile(context, new ContentValues(), cb));
        assertEquals("周末有空", onServer.getMore());
        assertEquals(13912345678L, onServer.getCellphone());
    }

    // ---- log out ----

    @Test
    public void logoutFromProfileOpensLoginWithPhone() {
        TestSupport.signIn(context, phone, PASSWORD);
        ReadLoginUserInfoActivity profile = open(ReadLoginUserInfoActivity.class, null);
        click(profile, R.id.read_login_userinfo_view_logout_textview);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        LoginActivity login = open(LoginActivity.class, follow(profile, LoginActivity.class));
        assertEquals(phone, text(login, R.id.account_login_view_userid_edittext));
        assertTrue(broadcastSent("com.melderio.eventship.ACTION_LOGOUT_SUCCESS"));
        assertNull(AuthStore.getUid(context));
    }

    @Test
    public void tokenErrorForcesLogoutFromMain() {
        TestSupport.signIn(context, phone, PASSWORD);
        server.expireSessions();
        MainActivity main = open(MainActivity.class, null);
        String forced = main.getString(R.string.your_account_forced_to_logoff);
        await(() -> forced.equals(dialogText(R.id.message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Intent login = TestSupport.nextStarted(main);
        while (login.getComponent().getClassName().equals(MainActivity.class.getName())) {
            login = TestSupport.nextStarted(main); // the token error itself reopens the main screen
        }
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(phone, login.getStringExtra("user_id"));
        assertNull(AuthStore.getUid(context));
        assertTrue(main.isFinishing());
    }

    // ---- SMS send results ----

    @Test
    public void smsResultsAreFiledAndTheLastNotifies() {
        sendSmsResult("13900000001", Activity.RESULT_OK, false);
        sendSmsResult("13900000002", 1, true);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals("content://sms/sent", inserts.get(0).getUri().toString());
        assertEquals("13900000001", inserts.get(0).getContentValues().getAsString("address"));
        assertEquals("content://sms/failed", inserts.get(1).getUri().toString());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    // ---- new version ----

    @Test
    public void versionCheckShowsDialogOrLatestText() {
        TestSupport.signIn(context, phone, PASSWORD);
        server.setLatestVersion(2, "2.0", "修复若干问题", server.url() + "/file/app.apk");
        try {
            MainActivity main = open(MainActivity.class, null);
            await(() -> main.findViewById(R.id.main_view_notice_imageview).getVisibility() == View.VISIBLE);
            ListView drawer = (ListView) main.findViewById(R.id.main_view_slidemenu_listview3);
            clickRow(drawer, 1);
            String title = main.getString(R.string.find_new_version) + "2.0";
            await(() -> title.equals(dialogText(R.id.title)));
            server.setLatestVersion(1, "1.0", "", "");
            clickRow(drawer, 1);
            await(() -> main.getString(R.string.current_version_is_latest).equals(TestSupport.toast()));
        } finally {
            server.setLatestVersion(0, "", "", "");
        }
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(String className, Intent intent) {
        try {
            return open((Class<? extends Activity>) Class.forName(className), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the screen starts; it must be of the expected type. */
    private static Intent follow(Activity from, Class<?> expected) {
        Intent next = TestSupport.nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.account_login_view_userid_edittext, phone);
        type(login, R.id.account_login_view_password_edittext, password);
        click(login, R.id.account_login_view_login_button);
    }

    /** Asks for the SMS code and waits for the button's 60 s countdown to begin. */
    private static void requestCode(Activity activity, int buttonId) {
        click(activity, buttonId);
        await(() -> !activity.findViewById(buttonId).isEnabled());
        assertEquals("60秒后重新获取", text(activity, buttonId));
    }

    /** Logo menu row 0 (gallery) or 1 (camera), then answers that screen and the crop screen. */
    private static void pickAvatar(Activity activity, int logoId, int row) {
        click(activity, logoId);
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview), row);
        ShadowActivity screen = shadowOf(activity);
        Intent source = screen.getNextStartedActivity();
        assertEquals(row == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
        // the camera writes to the file named in EXTRA_OUTPUT and returns no data
        screen.receiveResult(source, Activity.RESULT_OK,
                row == 0 ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null);
        Intent crop = screen.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        screen.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));
    }

    /** The texts on the screen once its list rows are laid out (a frame later). */
    private static List<String> shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return TestSupport.visibleTexts(activity);
    }

    private Users me() {
        return UsersDao.getInstance(context).findByUserId(Long.parseLong(phone));
    }

    private boolean broadcastSent(String action) {
        return shadowOf((Application) context).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** A text of the dialog shown last, null when it has no such view. */
    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private void sendSmsResult(String number, int resultCode, boolean end) {
        Intent sent = new Intent(TTSSmsReceiver.ACTION_SEND_SMS).setClass(context, TTSSmsReceiver.class)
                .putExtra("number", number).putExtra("content", "邀请").putExtra("end", end);
        context.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

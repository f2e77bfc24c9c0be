/*
 * Robolectric tests for MainActivity's startup, consent popup, bottom tabs, release menu,
 * permission dialogs and update flow, and for UpdateService's download. @Before starts a fresh
 * local API server on port 8088 and @After stops it. launch sets the consent flag and clears the
 * last dialog, then goes through AppStart.launch and runs the main looper until a given condition
 * holds. The helpers read the latest dialog, popup and started intents through Robolectric
 * shadows. Every click also runs the main looper, so posted work has finished before assertions
 * run.
 */
package com.example.zhibaoteacher;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.zhibaoteacher.activity.*;
import com.example.zhibaoteacher.fragment.*;
import com.example.zhibaoteacher.messagehome.MessageOfHomeActivity;
import com.example.zhibaoteacher.mission.AddMissionActivity;
import com.example.zhibaoteacher.service.*;
import com.example.zhibaoteacher.start.StarOfDevelopmentActivity;
import com.example.zhibaoteacher.util.*;
import com.sun.net.httpserver.HttpServer;

import apistub.ApiServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four permissions the release and update flows need, in the order MainActivity requests
     * them, which assertArrayEquals checks. Tests grant them up front to skip the permission
     * dialogs.
     */
    private static final String[] PERMISSIONS = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};
    /**
     * Expected list of shown fragments while the home tab is selected.
     */
    private static final List<Class<?>> HOME = Collections.singletonList(HomeFragment.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startStub() throws Exception {
        // Fails with BindException if something else, such as a server left running by AppStart,
        // holds port 8088.
        server = ApiServer.start(8088, ApiServer.DATA);
    }

    @After
    public void stopStub() {
        server.stop(0);
    }

    private void launch(String classid, String agree, BooleanSupplier ready) throws Exception {
        // With agree2 set to "1" no consent popup appears. An empty value shows it, as
        // consentLinksAndAgree checks.
        new LocalData().SaveData(app, "agree2", agree);
        // Clears the latest dialog, so dialog() cannot return one from an earlier launch in the
        // same test.
        ShadowDialog.reset();
        controller = AppStart.launch(app, classid);
        activity = controller.get();
        // Fails the test unless ready becomes true within 5 s of running the main looper.
        assertTrue(AppStart.idleUntil(ready, 5000));
    }

    private boolean hasTabs() {
        // Fragments are added only after class info arrives, so an empty list means no class info
        // was loaded.
        return !activity.getSupportFragmentManager().getFragments().isEmpty();
    }

    /** Both answers are in: class info and the update dialog. */
    private boolean answered() {
        return hasTabs() && dialog() != null;
    }

    private List<Class<?>> shownTabs() {
        // Runs the looper first so pending fragment transactions are committed before hidden
        // states are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown.add(fragment.getClass());
            }
        }
        return shown;
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View releaseItem(int id) {
        click(activity.ivRelease);
        // The release icon must open a popup. The item is looked up in that popup's content, so
        // permissions and class info must already be in place.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static AlertDialog dialog() {
        // Null until a dialog has been shown since the last ShadowDialog.reset().
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // android.R.id.message is the standard message TextView of an AlertDialog.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void clickDialog(int button) {
        click(dialog().getButton(button));
    }

    private Intent started() {
        // Takes the next started intent off the queue, so each call consumes one; returns null
        // when none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startShowsBottomBarAndLogsSignature() throws Exception {
        // With an empty classid no class info is requested, so the test only waits for the update
        // dialog.
        launch("", "1", () -> dialog() != null);
        assertTrue(activity.llBottom.isShown());
        // MainActivity registers itself under "main" in ActivityManagerApplication's registry.
        assertEquals(activity, ActivityManagerApplication.getDestoryMap().get("main"));
        // Both log entries come from the signature set in AppStart.launch: tag 11111111 holds the
        // MD5 string and tag 111111111 holds the Base64 of the certificate bytes.
        assertEquals("B17B868DE0E58743074D211D5F1FCC9B", activity.getMD5Signature(app));
        assertEquals("B17B868DE0E58743074D211D5F1FCC9B", ShadowLog.getLogsForTag("11111111").get(0).msg);
        assertEquals(Base64.encodeToString(AppStart.CERTIFICATE, Base64.DEFAULT), ShadowLog.getLogsForTag("111111111").get(0).msg);
        assertEquals("1", MainActivity.getAppVersion(app));
    }

    @Test
    public void consentLinksAndAgree() throws Exception {
        // An empty agree2 shows the consent popup with tvCover visible over the screen.
        launch("", "", () -> dialog() != null);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(View.VISIBLE, activity.tvCover.getVisibility());
        // The spans are in text order: index 0 carries WHERE "YHXY" and index 1 carries "YSZC".
        // links[1] is clicked first, so the first started intent is the "YSZC" one.
        ClickableSpan[] links = ((Spanned) activity.tvPop.getText()).getSpans(0, activity.tvPop.length(), ClickableSpan.class);
        links[1].onClick(activity.tvPop);
        assertEquals("YSZC", started().getStringExtra("WHERE"));
        links[0].onClick(activity.tvPop);
        Intent page = started();
        assertEquals("YHXY", page.getStringExtra("WHERE"));
        // HFiveActivity loads its intent's "URL" extra, so this checks the URL MainActivity puts
        // on the "YHXY" link.
        ViewGroup content = Robolectric.buildActivity(HFiveActivity.class, page).setup().get().findViewById(android.R.id.content);
        assertEquals("http://platform.app.example/albums/use.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        // No PushManager log before agreeing shows the push SDK is not initialized until consent;
        // the log appears after tvAgree is clicked.
        assertTrue(ShadowLog.getLogsForTag("PushManager").isEmpty());
        click(activity.tvAgree);
        assertEquals("1", new LocalData().GetStringData(app, "agree2"));
        assertFalse(ShadowLog.getLogsForTag("PushManager").isEmpty());
        assertEquals(View.INVISIBLE, activity.tvCover.getVisibility());
    }

    @Test
    public void disagreeSavesEmptyAndFinishes() throws Exception {
        launch("", "", () -> dialog() != null);
        // Disagreeing leaves agree2 empty, so the popup would show again on the next launch, and
        // it finishes the activity.
        click(activity.tvDisagree);
        assertEquals("", new LocalData().GetStringData(app, "agree2"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreedStartInitializesPush() throws Exception {
        launch("", "1", () -> dialog() != null);
        // Prior consent initializes push at startup and keeps the cover hidden without any popup.
        assertFalse(ShadowLog.getLogsForTag("PushManager").isEmpty());
        assertEquals(View.INVISIBLE, activity.tvCover.getVisibility());
    }

    @Test
    public void classInfoShowsHomeAndTabsSwitch() throws Exception {
        // classid 1001 exists in the API server's data, so tabs appear; answered also waits for
        // the update dialog.
        launch("1001", "1", this::answered);
        assertEquals(HOME, shownTabs());
        click(activity.rlMine);
        assertEquals(Collections.singletonList(MineFragment.class), shownTabs());
        // The selected tab's text turns R.color.blue and the other tab's turns R.color.six.
        assertEquals(app.getColor(R.color.blue), activity.tvMine.getCurrentTextColor());
        assertEquals(app.getColor(R.color.six), activity.tvHome.getCurrentTextColor());
        // A pause and resume must keep the selected tab.
        controller.pause().resume();
        assertEquals(Collections.singletonList(MineFragment.class), shownTabs());
        click(activity.rlHome);
        assertEquals(HOME, shownTabs());
        assertEquals(app.getColor(R.color.blue), activity.tvHome.getCurrentTextColor());
        click(activity.rlMine);
        // After the order home, mine, home, mine, only two fragments exist, so switching tabs
        // hides and shows fragments instead of adding new ones.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void unknownClassToastsMsg() throws Exception {
        // 9999 is not in the server's data, so the returned message is shown as a toast and no
        // tabs are added.
        launch("9999", "1", () -> ShadowToast.getLatestToast() != null && dialog() != null);
        assertEquals("班级不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(hasTabs());
    }

    @Test
    public void noServerToastsAndShowsRl() throws Exception {
        // With the server stopped before launch, the request fails; the failure path shows the
        // network error toast and makes rl visible.
        server.stop(0);
        launch("1001", "1", () -> activity.rl.isShown() && ShadowToast.getLatestToast() != null);
        assertEquals("网络连接错误,请重试", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(PERMISSIONS);
        click(activity.ivRelease); // no class info: no release menu to open
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void releaseMenuOpensEachScreen() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch("1001", "1", this::answered);
        // Each row holds a menu item id, the expected activity, an extra key and the expected
        // value. The letter item's 36 comes from the class data for 1001.
        Object[][] items = {{R.id.llLetter, SchoolTimeDetailActivity.class, "ID", "36"},
                {R.id.llSchool, ReleaseSchoolActivity.class, "WHERE", "RELEASE"},
                {R.id.llMission, AddMissionActivity.class, "WHERE", "RELEASE"},
                {R.id.llJY, MessageOfHomeActivity.class, "WHERE", "RELEASE"},
                {R.id.llPX, StarOfDevelopmentActivity.class, "WHERE", "RELEASE"}};
        for (Object[] item : items) {
            // releaseItem opens the popup again on each round, because clicking an item dismisses
            // it.
            View view = releaseItem((Integer) item[0]);
            assertTrue(view.isShown());
            click(view);
            assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
            Intent intent = started();
            assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
            assertEquals(item[3], intent.getStringExtra((String) item[2]));
        }
        // ivClose only dismisses the popup and leaves the home tab shown.
        click(releaseItem(R.id.ivClose));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(HOME, shownTabs());
    }

    @Test
    public void letterFollowsDreamAndReplayId() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch("1002", "1", this::answered);
        // For classid 1002 the letter item is INVISIBLE. For 1003 it is shown, but clicking it
        // opens a prompt whose positive button starts a screen with WHERE "dream" and closes the
        // prompt.
        assertEquals(View.INVISIBLE, releaseItem(R.id.llLetter).getVisibility());
        // Second launch in the same test; the dialog reset in launch stops the first launch's
        // update dialog from satisfying answered.
        launch("1003", "1", this::answered);
        click(releaseItem(R.id.llLetter));
        assertEquals("暂未发布过我们的梦想", message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("dream", started().getStringExtra("WHERE"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void schoolWaitsWhileReleaseServiceRuns() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch("1001", "1", this::answered);
        // Creating the service sets ReleaseService.running to true. destroy in finally clears the
        // static flag again, so later tests see it false.
        ServiceController<ReleaseService> release = Robolectric.buildService(ReleaseService.class).create();
        try {
            click(releaseItem(R.id.llSchool));
        } finally {
            release.destroy();
        }
        // While an upload runs, the school item is refused with a toast, nothing is started, and
        // the home tab stays shown.
        assertEquals("正在上传上一条动态，请稍后", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertEquals(HOME, shownTabs());
    }

    @Test
    public void releaseWithoutPermissionsAsksFirst() throws Exception {
        launch("1001", "1", this::answered);
        // Without permissions the release icon shows an explanation dialog instead of the menu;
        // its positive button requests the four permissions.
        click(activity.ivRelease);
        assertTrue(message().startsWith("发布动态需要获取您的相机、录音、存储权限"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // On the second click, with permissions still missing, no tab fragment shows while the
        // dialog is up; the negative button closes it and the home tab shows again.
        click(activity.ivRelease);
        assertEquals(Collections.emptyList(), shownTabs());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertEquals(HOME, shownTabs());
    }

    @Test
    public void newVersionDownloadsAndHandsOverApk() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        launch("", "1", () -> dialog() != null);
        assertFalse(hasTabs()); // no classid: no class info
        assertEquals("教师端更新啦！", message());
        // With permissions granted, the positive button toasts, dismisses the update dialog and
        // starts UpdateService.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("更新中...", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        Intent[] update = new Intent[1];
        // The one-element array carries the intent out of the lambda; the service start is polled
        // because it is recorded asynchronously.
        assertTrue(AppStart.idleUntil(() -> (update[0] = shadowOf(app).getNextStartedService()) != null, 5000));
        // titleId names the APK file, so the expected path below uses R.string.app_name.
        assertEquals(R.string.app_name, update[0].getIntExtra("titleId", 0));

        // Robolectric only records startService, so the captured intent is used to create and
        // start UpdateService by hand.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, update[0]).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        assertTrue(AppStart.idleUntil(() -> (install[0] = started()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The URI authority is the package name plus ".fileprovider", as UpdateService.install
        // builds it.
        assertEquals("com.example.zhibaoteacher.fileprovider", install[0].getData().getAuthority());
        File apk = new File(app.getCacheDir(), app.getString(R.string.app_name) + ".apk");
        // The downloaded file must match the file the server serves, byte for byte, read relative
        // to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/teacher.apk")), Files.readAllBytes(apk.toPath()));
        // stopSelf follows the install hand-off.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failedDownloadTellsUser() throws Exception {
        // The API server gives a non-success status for this path, so UpdateService reaches
        // onFailure and shows its toast.
        Intent intent = new Intent(app, UpdateService.class).putExtra("titleId", R.string.app_name)
                .putExtra("downloadUrl", "http://api.app.example:8088/files/missing.apk");
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        assertTrue(AppStart.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithoutPermissionsRequestsThem() throws Exception {
        launch("", "1", () -> dialog() != null);
        // Without permissions the positive button requests them and the update dialog stays open;
        // negative closes it and no service is started.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(dialog().isShowing());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sameVersionOpensNoDialog() throws Exception {
        server.stop(0);
        Path data = Files.createTempFile("api-data", ".tsv");
        // A data file with one class row and one version row; with these values the app finds no
        // newer version.
        Files.write(data, Arrays.asList("class\t1001\t1\t1\t36", "version\t2\t2\t1\thttp://api.app.example:8088/files/teacher.apk"));
        server = ApiServer.start(8088, data);
        launch("1001", "1", this::hasTabs);
        // Gives a late version answer 500 ms to arrive before checking that no dialog appeared.
        AppStart.idleUntil(() -> false, 500);
        assertNull(dialog());
    }

    @Test
    public void deniedPermissionOffersSettings() throws Exception {
        launch("", "1", () -> dialog() != null);
        AlertDialog version = dialog();
        // With all four granted, the current dialog stays the latest one, so no new dialog is
        // shown.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(version, dialog());
        // With one denied, a dialog joins the app name and the camera reason string; its positive
        // button opens this package's system settings page.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.app_name) + app.getString(R.string.camera_qx_ly), message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.zhibaoteacher", settings.getDataString());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        launch("", "1", () -> dialog() != null);
        // The first back press toasts. A press after 2100 ms, which is over two seconds, toasts
        // again instead of exiting. A third press within two seconds finishes the activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Two toasts means the second press restarted the two-second window.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyStopsReleaseService() throws Exception {
        launch("", "1", () -> dialog() != null);
        // Destroying MainActivity stops ReleaseService, which the application shadow records as a
        // stopped service.
        controller.pause().stop().destroy();
        assertEquals(ReleaseService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

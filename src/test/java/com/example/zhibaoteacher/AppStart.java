/*
 * Starts the local API server on port 8088, or goes on if that port is already bound, and launches
 * MainActivity. It then runs the main looper for two seconds. Afterwards it prints the visible
 * text of the window, the tabs, the latest popup, the dialog and the toast to stdout.
 * MainActivityTest reuses launch and idleUntil, so both classes share one startup path.
 */
package com.example.zhibaoteacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.zhibaoteacher.util.LocalData;
import com.sun.net.httpserver.HttpServer;

import apistub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.function.BooleanSupplier;

/**
 * The start: does the Android host's part under Robolectric. It gives the package a signing
 * certificate, saves a classid (-Dclassid, default 1001) as the larger app's login would,
 * launches MainActivity against the API stub (started here unless one is up) and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Arbitrary bytes installed as the package's signature. The signature values that
     * MainActivityTest expects in the logs depend on these bytes.
     */
    static final byte[] CERTIFICATE = "zhibaoteacher test certificate".getBytes();

    @Test
    public void start() throws Exception {
        HttpServer server = null;
        try {
            // A BindException means port 8088 is already taken. server then stays null, so the
            // running server is not stopped at the end.
            server = ApiServer.start(8088, ApiServer.DATA);
        } catch (BindException e) {
            System.out.println("API stub already up on port 8088");
        }
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch(app, System.getProperty("classid", "1001")).get();
        // The supplier is never true, so idleUntil runs the full 2000 ms, giving the asynchronous
        // API answers time to arrive and be posted.
        idleUntil(() -> false, 2000);
        print("screen", activity.getWindow().getDecorView());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("tab: " + fragment.getClass().getSimpleName() + (fragment.isHidden() ? " (hidden)" : ""));
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            print("popup", popup.getContentView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog", dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Only a server started here is stopped; one that was already running is left up.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The host's part: the installed package's signing certificate (Robolectric has none), the classid, the launch. */
    static ActivityController<MainActivity> launch(Application app, String classid) {
        // Set before buildActivity, so the signature is in place whenever MainActivity asks the
        // package manager for it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERTIFICATE)};
        // Saved before the activity is set up; per MainActivityTest, an empty classid means no
        // class info is loaded.
        new LocalData().SaveData(app, "classid", classid);
        // setup() runs create, start, postCreate, resume and visible; windowFocusChanged(true)
        // then also delivers window focus.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** Runs the main looper while answers come in, until done or timeout (ms). */
    static boolean idleUntil(BooleanSupplier done, long timeout) throws InterruptedException {
        // timeout is in milliseconds and converted to nanoseconds, so 2000 becomes 2,000,000,000.
        // The 50 ms sleep lets OkHttp threads finish and post their results between passes.
        for (long end = System.nanoTime() + timeout * 1000000; System.nanoTime() < end; Thread.sleep(50)) {
            // Runs everything already queued on the paused main looper, including callbacks posted
            // from network threads.
            shadowOf(Looper.getMainLooper()).idle();
            // done is checked after each idle, so true comes from the first pass where it holds;
            // false means the deadline passed.
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static void print(String title, View view) {
        System.out.println("== " + title);
        texts(view);
    }

    private static void texts(View view) {
        // Prints only shown, non-empty TextViews; Buttons also count because they extend TextView.
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Visits children depth-first in layout order. The isShown check in the loop skips every
        // child of a hidden group.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i));
        }
    }
}

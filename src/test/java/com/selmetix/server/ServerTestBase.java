package com.selmetix.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selmetix.device.DeviceTestBase;
import com.selmetix.stub.ApiServer;
import com.selmetix.tools.ReportUploadTool;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.settings.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/** Starts the API server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ApiServer api;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, so no state carries over between tests.
        api = ApiServer.start();
        // The app reads these properties to find the server. They are set before the upload tool
        // is remade.
        System.setProperty("selmetix.api.url", api.baseUrl());
        System.setProperty("selmetix.version.url", api.versionUrl());
        renewReportUploadTool(true);
    }

    @After
    public void stopServer() throws Exception {
        // The timer is stopped before the server goes down, so no queued upload fires against it.
        renewReportUploadTool(false);
        api.stop();
        System.clearProperty("selmetix.api.url");
        System.clearProperty("selmetix.version.url");
    }

    /**
     * ReportUploadTool is a process-wide singleton made on first use; each test is a fresh app, so
     * it gets a fresh one (the old one's upload timer stopped) as a new process would.
     */
    public static void renewReportUploadTool(boolean renew) throws Exception {
        Field instance = ReportUploadTool.class.getDeclaredField("instance");
        Field timer = ReportUploadTool.class.getDeclaredField("uploadTimer");
        instance.setAccessible(true);
        timer.setAccessible(true);
        // The timer belongs to the current singleton. Any pending task is dropped when it is
        // cancelled.
        Timer old = (Timer) timer.get(instance.get(null));
        if (old != null) {
            old.cancel();
        }
        // On teardown the tool is only stopped, and the next test's setup replaces it.
        if (!renew) {
            return;
        }
        Constructor<ReportUploadTool> make = ReportUploadTool.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The private constructor is used directly, so later getInstance() calls return this new
        // tool.
        instance.set(null, make.newInstance());
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        waitUntil(what, 10000, condition);
    }

    static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // This shares one polling loop with the device tests.
        DeviceTestBase.waitUntil(what, timeoutMs, condition);
    }

    /** Waits until the request behind the screen's loading dialog has been answered. */
    static void waitForReply() throws InterruptedException {
        // This must follow the action that shows the loading dialog. Otherwise an older or
        // different dialog is the one watched.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        waitUntil("the server's reply", () -> !loading.isShowing());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the app started, checked to be of the given class. */
    static Intent started(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        // The intent holds only the class name, so names are compared.
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + ", expected " + type.getName());
        }
        return next;
    }

    /** Types into a field the user can see (one hidden by the screen is an error). */
    public static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        // isShown() also fails when a parent is hidden, so a field on a tab that is not selected
        // is caught.
        assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown", field.isShown());
        field.setText(text);
    }

    /** Seeds an account and logs in to it through the login screen. */
    void signIn(String account) throws InterruptedException {
        api.addUser(account, "secret1");
        logIn(account, "secret1");
        // This takes the screen opened after login, so later started() calls see only what
        // follows.
        started(ConnectBleHintActivity.class);
    }

    /** Opens the login screen, enters the account (phone or e-mail) and password, taps log in. */
    static LoginActivity logIn(String account, String password) throws InterruptedException {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // An "@" marks an e-mail account; anything else goes into the phone field.
        boolean email = account.contains("@");
        // The e-mail tab is chosen only when its field is not already showing.
        if (email && !login.findViewById(R.id.email_text).isShown()) {
            login.findViewById(R.id.chose2Lay).performClick();
        }
        type(login, email ? R.id.email_text : R.id.phone_text, account);
        // The password goes into code_text.
        type(login, R.id.code_text, password);
        login.findViewById(R.id.loginBtn).performClick();
        waitForReply();
        return login;
    }
}

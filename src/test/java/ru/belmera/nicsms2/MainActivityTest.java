package ru.belmera.nicsms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.GatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SentSms.class)
public class MainActivityTest {
    private static final int PORT = freePort();
    static {
        System.setProperty("nicsms.server", "http://127.0.0.1:" + PORT);
    }

    // keeps every SMS sent, where Robolectric keeps the last one alone
    @Implements(SmsManager.class)
    public static class SentSms extends ShadowSmsManager {
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String center, String text, PendingIntent sentIntent, PendingIntent delivered) {
            sent.add(to + " " + text);
        }
    }

    private GatewayServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Tools.period = 100;
        SentSms.sent.clear();
        server = new GatewayServer(PORT, "me@mail.ru", "secret");
    }

    @After
    public void tearDown() throws Exception {
        Autocheck.getInstance().stop();
        awaitAutocheckEnd();
        SignOn.id = null;
        SignOn.token = null;
        server.stop();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // AsyncTask runs its tasks in turn: a task queued behind them ends last; then the main thread gets their results
    private void finishTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitAutocheck(boolean running) throws Exception {
        for (int i = 0; i < 100 && Autocheck.getInstance().isRunning() != running; i++) Thread.sleep(20);
        assertEquals(running, Autocheck.getInstance().isRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a stopped Autocheck's thread ends within a period; then its last checks finish
    private void awaitAutocheckEnd() throws Exception {
        Thread.sleep(3 * Tools.period);
        finishTasks();
    }

    private void signOn(String email, String pass) throws Exception {
        ((TextView) activity.findViewById(R.id.text_sign_email)).setText(email);
        ((TextView) activity.findViewById(R.id.text_sign_pass)).setText(pass);
        activity.butt_sign_ok.performClick();
        finishTasks();
    }

    private String lastError() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    // the inbox as the phone gives it: _id, address, body, date
    private void check(Object[]... inbox) throws Exception {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_id", "address", "body", "date"));
        cursor.setResults(inbox);
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse(MainActivity.INBOX), cursor);
        activity.buttCheck.performClick();
        finishTasks();
    }

    @Test
    public void opensOnSignOnWithSavedLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("login", "me@mail.ru").putString("pass", "secret").commit();
        start();
        assertEquals("me@mail.ru", activity.login.getText().toString());
        assertEquals("secret", activity.pass.getText().toString());
        assertTrue(shown(R.id.layout_sign));
        assertFalse(shown(R.id.layout_check));
        assertFalse(menu().findItem(R.id.action_start).isVisible());
        assertTrue(menu().findItem(R.id.erasedb).isVisible());
    }

    @Test
    public void signOnSavesLoginShowsCheckAndStartsAutocheck() throws Exception {
        start();
        signOn("me@mail.ru", "wrong"); // saved, then replaced by the login typed next
        signOn("me@mail.ru", "secret");
        assertEquals("me@mail.ru", activity.getPreferences(Context.MODE_PRIVATE).getString("login", ""));
        assertEquals("secret", activity.getPreferences(Context.MODE_PRIVATE).getString("pass", ""));
        assertTrue(SignOn.id != null && SignOn.token != null);
        assertFalse(shown(R.id.layout_sign));
        assertTrue(shown(R.id.layout_check));
        for (int id : new int[]{R.id.action_start, R.id.action_stop, R.id.action_login}) {
            assertTrue(menu().findItem(id).isVisible());
        }
        awaitAutocheck(true);
        assertEquals("Auto Check", activity.buttCheck.getText().toString());
    }

    @Test
    public void signOnErrors() throws Exception {
        start();
        signOn("", "secret");
        assertEquals("Fill all fields", lastError());
        signOn("me@mail.ru", "wrong");
        assertEquals("wrong login or pass!", lastError());
        server.stop();
        signOn("me@mail.ru", "secret");
        assertEquals("server error", lastError());
        assertTrue(SignOn.id == null);
        assertTrue(shown(R.id.layout_sign));
    }

    @Test
    public void startAndStopSwitchAutocheck() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_start);
        awaitAutocheck(true);
        assertEquals("Auto Check", activity.buttCheck.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_stop);
        awaitAutocheck(false);
        assertEquals("Manual Check", activity.buttCheck.getText().toString());
    }

    @Test
    public void checkForwardsNewSmsOnceUntilEraseDbAndSendsQueued() throws Exception {
        start();
        signOn("me@mail.ru", "secret");
        awaitAutocheck(true);
        shadowOf(activity).clickMenuItem(R.id.action_stop);
        awaitAutocheckEnd();
        Object[] first = {1L, "+79001112233", "Привет & hi", "1700000000000"};
        Object[] second = {2L, "+79004445566", "second", "1700000001000"};
        server.queue("+79007778899", "to send one");
        server.queue("+79000000000", "to send \"two\"");

        check(first, second);
        assertEquals(Arrays.asList("+79001112233 1700000000000 Привет & hi", "+79004445566 1700000001000 second"),
                server.received);
        assertEquals(Arrays.asList("+79007778899 to send one", "+79000000000 to send \"two\""), SentSms.sent);

        check(first, second);
        assertEquals(2, server.received.size());
        assertEquals(2, SentSms.sent.size());

        shadowOf(activity).clickMenuItem(R.id.erasedb);
        assertTrue(shown(R.id.layout_sign));
        assertFalse(shown(R.id.layout_check));
        check(first, second);
        assertEquals(4, server.received.size());

        // a refused forward is not stored, and a refused sendsms sends nothing
        Object[] third = {3L, "+79001112233", "third", "1700000002000"};
        server.queue("+79007778899", "later");
        String token = SignOn.token;
        SignOn.token = "stale";
        check(first, second, third);
        assertEquals(4, server.received.size());
        assertEquals(2, SentSms.sent.size());
        SignOn.token = token;
        check(first, second, third);
        assertEquals("+79001112233 1700000002000 third", server.received.get(4));
        assertEquals(5, server.received.size());
        assertEquals("+79007778899 later", SentSms.sent.get(2));
    }

    @Test
    public void loginMenuStopsAutocheckAndShowsSignOn() throws Exception {
        start();
        signOn("me@mail.ru", "secret");
        awaitAutocheck(true);
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertFalse(Autocheck.getInstance().isRunning());
        assertTrue(shown(R.id.layout_sign));
        assertFalse(shown(R.id.layout_check));
    }

    @Test
    public void exitFinishesAndDestroyStopsAutocheck() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_start);
        awaitAutocheck(true);
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(Autocheck.getInstance().isRunning());
    }
}

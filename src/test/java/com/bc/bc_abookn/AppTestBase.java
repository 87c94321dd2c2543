/*
 * Base class for the Robolectric tests. Before each test it starts a new StubServer on the
 * stub.port system property (18080 by default), pins the local clock to 10:00:00 and clears the
 * consultation screens' statics. After each test it stops the server and restores the machine's
 * time zone. Its helpers store an account, seed today's consultations, set the top task, deliver
 * push messages and pump the main looper while waiting for replies.
 */
package com.bc.bc_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import bcstub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Starts the stand-in servers for a test class and gives the tests a stored account to start from. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = new StubServer(Integer.getInteger("stub.port", 18080));
        stub.start();
    }

    @After
    public void stopStub() {
        stub.stop();
        // Undoes atLocalTime, so a changed default zone does not carry over into later tests.
        TimeZone.setDefault(MACHINE_ZONE);
    }

    static final TimeZone MACHINE_ZONE = TimeZone.getDefault();

    /**
     * Makes the local time now the given HHmmss of the day by choosing the default time zone, so
     * that tests of the clock-driven screens do not depend on when they run. Time goes on from there.
     */
    static void atLocalTime(String hhmmss) {
        // Milliseconds since midnight: for "100000" this is ((10*60+0)*60+0)*1000 = 36,000,000.
        long target = ((Integer.parseInt(hhmmss.substring(0, 2)) * 60L + Integer.parseInt(hhmmss.substring(2, 4))) * 60 + Integer.parseInt(hhmmss.substring(4, 6))) * 1000;
        // The zone offset is the target minus the current UTC milliseconds into the day, so UTC
        // plus the offset lands on the target. For example, at 08:00 UTC (28,800,000) the offset
        // is +7,200,000.
        TimeZone.setDefault(new SimpleTimeZone((int) (target - Math.floorMod(System.currentTimeMillis(), 86400000L)), "test"));
    }

    @Before
    public void resetStatics() {
        // Every test starts at 10:00:00 local time, and the tests' consultation hours are set
        // relative to that.
        atLocalTime("100000");
        Bsangdam_main.sdid = "";
        Bsangdam_main.sdnm = "";
        Bsangdam_main.sangdamcookiestore = null;
        Bsangdam_main.catelist = null;
        Bsangdam_main.codelist = null;
        Xidstory_main.sitename = "XID";
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the account as loginActivity does, and reads it into Xidstory_main's statics. */
    static void storeAccount(String id, String pass, String name, String type) {
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        db.execSQL("delete from xid_log2");
        // Device id and xid_gubun are fixed, while type goes into xid_sgubun, so it must be an
        // integer string for loadAccount's parseInt.
        db.execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,?,?,'device','P',?)", new Object[]{id, pass, name, type});
        db.close();
        Xidstory_main.loadAccount(app());
    }

    /** Stores a consultation of today at the stand-in, from and to HHmmss. */
    static JSONObject consultToday(String counselor, String client, String from, String to, int category) throws JSONException {
        String day = StubServer.dayFromToday(0);
        // Start and end are today's day string followed by HHmmss.
        return stub.addConsult(counselor, client, day + from, day + to, new JSONArray().put(category));
    }

    /** Tells the system's part, played by the test, which of the app's screens is on top. */
    static void onTop(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), activity);
        // Replaces the task list that the activity manager reports with one task whose top
        // activity is the given screen.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Delivers a data message to the push service as Firebase does; values are URL-encoded as the school sends them. */
    static CustomFirebaseMessagingService push(String... keyValues) throws Exception {
        Bundle data = new Bundle();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on it), at most a few seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds of idle plus a 10 ms sleep, about four seconds. It returns
        // without failing when time runs out, so the caller's next assertion reports the problem.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs any work posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.bc.bc_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import bcstub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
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
    }

    @Before
    public void resetStatics() {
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
        db.execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,?,?,'device','P',?)", new Object[]{id, pass, name, type});
        db.close();
        Xidstory_main.loadAccount(app());
    }

    /** Today's time, minutes from now, as HHmmss, kept within today. */
    static String todayAt(int minutes) {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        cal.add(Calendar.MINUTE, minutes);
        if (cal.get(Calendar.DATE) != day) return minutes < 0 ? "000000" : "235959";
        return new SimpleDateFormat("HHmmss", Locale.KOREA).format(cal.getTime());
    }

    /** Stores a consultation of today at the stand-in, minutes from now. */
    static JSONObject consultToday(String counselor, String client, int fromMinutes, int toMinutes, int category) throws JSONException {
        String day = StubServer.dayFromToday(0);
        return stub.addConsult(counselor, client, day + todayAt(fromMinutes), day + todayAt(toMinutes), new JSONArray().put(category));
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on it), at most a few seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

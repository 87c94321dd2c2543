package com.bc.bc_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import bcstub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the stand-in servers for a test class and gives the tests a stored account to start from. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new StubServer(Integer.getInteger("stub.port", 18080));
        stub.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void resetStatics() {
        Bsangdam_main.sdid = "";
        Bsangdam_main.sdnm = "";
        Bsangdam_main.sangdamcookiestore = null;
        Xidstory_main.sitename = "XID";
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the account as loginActivity does, and reads it into Xidstory_main's statics. */
    static void storeAccount(String id, String pass, String name, String type) {
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        db.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
        db.execSQL("delete from xid_log2");
        db.execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,?,?,'device','P',?)", new Object[]{id, pass, name, type});
        db.close();
        Xidstory_main.loadAccount(app());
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

/*
 * Application class that creates the xid_menu tables before any screen runs and lazily builds the
 * one RxBleClient that the app shares.
 */
package com.bc.bc_abookn;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.polidea.rxandroidble2.RxBleClient;

/** The application: it holds the one Bluetooth LE client the app uses. */
public class Xidsys_App extends Application {

    private RxBleClient rxBleClient;

    /** Sets up the tables that the screens read and no screen creates. */
    @Override
    public void onCreate() {
        super.onCreate();
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // xid_log2 holds the account: loadAccount reads it and loginActivity replaces its row, and
        // neither of them creates it.
        db.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
        db.execSQL("create table if not exists moptions(okey TEXT,ovalue TEXT);");
        db.execSQL("create table if not exists roll_book_subject(scode TEXT,sdcode TEXT,sname TEXT,sclass TEXT,sgubun TEXT);");
        db.close();
    }

    /**
     * Synchronized so that two first callers cannot each create a client; any Context of this app
     * works, because only its application context is used.
     */
    public static synchronized RxBleClient getRxBleClient(Context context) {
        Xidsys_App app = (Xidsys_App) context.getApplicationContext();
        if (app.rxBleClient == null) {
            app.rxBleClient = RxBleClient.create(app);
        }
        return app.rxBleClient;
    }
}

/*
 * Main screen that keeps the signed-in account in public statics for the other screens to read.
 * onCreate creates the cookie store and the two buttons, then calls loadAccount to fill the
 * statics from the xid_menu database, and opens loginActivity when no row is stored. onResume
 * reloads the account and shows its name, so a sign-in that finished in the meantime appears on
 * return. loginActivity calls loadAccount itself after storing the row, and the tests call it
 * through storeAccount.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;

/** The app's main screen and launcher: it holds the signed-in account the other screens read. */
public class Xidstory_main extends Activity {

    /**
     * Parsed from xid_sgubun by loadAccount, and 0 until an account has been loaded.
     */
    public static int studentgubun;
    public static String xidid = "", xidpass = "", xidname = "", did = "", pdid = "", USER_ID = "";
    public static String sitename = "", chatfsize = "15";
    public static long logouttime;
    public static ArrayList<String> list, list1, pblist;
    /**
     * Created in onCreate before the login screen can open; loginActivity gives it to its HTTP
     * client, so cookies from sign-in are kept on disk.
     */
    public static PersistentCookieStore myCookieStoremain;

    TextView maintext;

    /** The main school server's base URL, ending in "/". */
    public static String MainURL(Context context, String userid) {
        return context.getResources().getString(R.string.mainurl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        sitename = getString(R.string.sitename);
        myCookieStoremain = new PersistentCookieStore(getApplicationContext());

        maintext = (TextView) findViewById(R.id.maintext);
        findViewById(R.id.consultbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), Bsangdam_main.class));
            }
        });
        findViewById(R.id.chatbotbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ChatingWebView.class));
            }
        });

        // The login screen opens on top of this one, which stays underneath, and onResume
        // refreshes the name when the user comes back.
        if (!loadAccount(this)) {
            startActivity(new Intent(getApplicationContext(), loginActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAccount(this);
        maintext.setText(xidname);
    }

    /** Reads the stored account (the first xid_log2 row) into the statics; false when there is none. */
    static boolean loadAccount(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        Cursor c = db.rawQuery("select xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
        // Only the first row is read; loginActivity deletes the table before each insert, so at
        // most one row exists.
        boolean found = c.moveToFirst();
        if (found) {
            xidid = c.getString(0);
            xidpass = c.getString(1);
            xidname = c.getString(2);
            did = c.getString(3);
            USER_ID = c.getString(4);
            // xid_sgubun must hold an integer string, because parseInt throws
            // NumberFormatException on anything else.
            studentgubun = Integer.parseInt(c.getString(5));
        }
        c.close();
        db.close();
        return found;
    }
}

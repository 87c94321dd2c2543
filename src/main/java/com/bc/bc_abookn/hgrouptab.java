/*
 * Looks up the newest hnoticedbs1 row whose notice_num equals the sfnum extra. For that row it
 * opens ChatingActivity with gubun "1", the row's wuid as userid and the decoded subject as
 * usernm. The screen closes in every case, so when no row is found nothing opens.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Opens the conversation of the note that a notification names (extra sfnum) in ChatingActivity. */
public class hgrouptab extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sfnum = getIntent().getStringExtra("sfnum");
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // The table is created here as well, so a lookup before any note is stored gives an empty
        // cursor instead of a missing-table error.
        db.execSQL("CREATE TABLE if not exists hnoticedbs1 (sun INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,g_num TEXT,gl_num TEXT,gl_name TEXT,deadline TEXT,notice_num TEXT,notice_contents TEXT,read_state TEXT,userid TEXT,wuid TEXT,wutel TEXT)");
        Cursor c = db.rawQuery("select subject,wuid from hnoticedbs1 where notice_num=? order by sun desc", new String[]{sfnum});
        if (c.moveToFirst()) {
            Intent intent = new Intent(getApplicationContext(), ChatingActivity.class);
            intent.putExtra("gubun", "1");
            intent.putExtra("notice_num", sfnum);
            intent.putExtra("userid", c.getString(1));
            try {
                // The subject is URL-decoded before it is shown; if decoding fails, the stored
                // text is passed on unchanged.
                intent.putExtra("usernm", URLDecoder.decode(c.getString(0), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                intent.putExtra("usernm", c.getString(0));
            }
            startActivity(intent);
        }
        c.close();
        db.close();
        finish();
    }
}

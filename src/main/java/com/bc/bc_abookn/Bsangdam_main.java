/*
 * Runs the consultation home screen. When the screen comes to the front it makes sure a session
 * exists, logging in with the account stored in the local xid_menu database if needed, then
 * fetches the user's consultations from the server into the sdlist_r table. Category codes and
 * names are cached in ctlist and held in the parallel static lists codelist and catelist, which
 * sdmainstatus uses to render today's panel and to decide through sdbtn what the main button does.
 * Each full refresh also rebuilds the sdchktime table and reschedules reminder alarms, and a
 * handler tick keeps the panel in step with the clock while the screen is showing. Every server
 * call posts a JSON body passed through shinc.sencrypt as the ikey parameter and reads the reply
 * back through shinc.sdecrypt or shinc.sdecryptutf.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_main extends Activity {


    TextView sdmaintitle1, sdmaintitle2;
    TextView sdtoday112;
    TextView sdtoday121, sdtoday122, sdtoday132;

    Button sdmainbtn;
    LinearLayout sdrefresh;
    LinearLayout sdtoday1, sdtoday2;
    LinearLayout sdmainmenu1, sdmainmenu2, sdmainmenu3;

    /**
     * Set to this activity in onCreate, so code elsewhere can reach the running instance through a
     * static field.
     */
    public static Context mContext;
    /**
     * One toast shared by every toastshow call; a new message replaces the text of the toast on
     * screen instead of queueing another toast behind it.
     */
    static Toast sharedToast = null;

    /**
     * Created in onCreate before any request can run; every request body and every reply text
     * passes through it.
     */
    kisa shinc;

    /**
     * Button mode written by sdmainstatus and read by the click listener. 0 means nothing is
     * pending today and the button opens reservation, 1 means a consultation is shown but not
     * running and the button only toasts, 2 means one is running and the button enters its room.
     */
    int sdbtn = 0;
    /**
     * cnum, rid and sname hold the running consultation once sdmainstatus sets sdbtn to 2. adate
     * and atime hold now as yyyyMMdd and HHmmss from the latest sdmainstatus, and sendalarm reads
     * adate, so it must run after that method.
     */
    String cnum = "", rid = "", sname = "", adate, atime;

    /**
     * Bracketed, possibly shortened category label that is prefixed to sname to form the room
     * title.
     */
    String cate = "";

    int catechk;

    /**
     * Session state shared across screens. An empty sdid or sdnm makes onResume log in again.
     * jidogubun collects the letters B and J according to the latest login reply, and hk_y and
     * hk_s come from the HK_list entry with the highest HK_NUM.
     */
    public static String sdid = "", sdnm = "", jidogubun = "", hk_y = "", hk_s = "", sdalarm = "";

    /**
     * Only the value 2 shows the reservation menu and the reserve button. The initializer reads
     * studentgubun once, at class load, so onResume reads it again.
     */
    public static int sdgubun = Xidstory_main.studentgubun;
    final int DEFAULT_PROGRESS_BAR = 1;
    ProgressDialog dlgProgress;

    /**
     * Parallel lists: catelist.get(i) is the name of the code codelist.get(i). getcatelist clears
     * and refills both together.
     */
    public static ArrayList<String> codelist;
    public static ArrayList<String> catelist;

    //토큰값을 쿠키형식으로 저장할 전역변수
    public static PersistentCookieStore sangdamcookiestore;

    /**
     * Each message on this handler re-renders today's panel with sdmainstatus(0), which queues the
     * next message, so ticks repeat while the screen shows.
     */
    Handler sdtodaychk;
    /** The period of the sdtodaychk ticks that keep today's panel in step with the clock. */
    static final long TICK_MS = 10000;
    /**
     * Static so that other code can post to it; any message triggers a server refresh.
     * sdmainstatus discards refreshes still queued once it has rendered.
     */
    public static Handler handlermainview;

    /**
     * Builds the cancelable spinner for showDialog(DEFAULT_PROGRESS_BAR). Each removeDialog that
     * follows a dismiss drops the cached dialog, so the next showDialog comes back here and
     * dlgProgress again points at the dialog on screen. The callbacks that call
     * dlgProgress.dismiss expect a showDialog to have run first.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(true);
                return dlgProgress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Reuses sharedToast when it exists: setText then show updates the toast in place, so rapid
     * messages do not stack up.
     */
    public void toastshow(String msg) {

        if (sharedToast == null) {
            sharedToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            sharedToast.setText(msg);
        }
        sharedToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        // Only wires views and handlers here; loading data is left to onResume, which runs after
        // onCreate and again on every return to this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_main);

        shinc = new kisa();

        sdtoday1 = (LinearLayout) findViewById(R.id.sdtoday1);
        sdtoday2 = (LinearLayout) findViewById(R.id.sdtoday2);

        sdmaintitle1 = (TextView) findViewById(R.id.sdmaintitle1);
        sdmaintitle2 = (TextView) findViewById(R.id.sdmaintitle2);

        sdtoday121 = (TextView) findViewById(R.id.sdtoday121);
        sdtoday112 = (TextView) findViewById(R.id.sdtoday112);
        sdtoday122 = (TextView) findViewById(R.id.sdtoday122);
        sdtoday132 = (TextView) findViewById(R.id.sdtoday132);


        sdmainbtn = (Button) findViewById(R.id.sdmainbtn);
        sdrefresh = (LinearLayout) findViewById(R.id.sdrefresh);


        sdmainbtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled at once so repeated taps cannot start a screen twice; onResume enables it
            // again on return.
            sdmainbtn.setEnabled(false);
            if(sdbtn == 0){
                Intent intent = new Intent(getApplicationContext(), Bsangdam_res.class);
                startActivity(intent);
            }else if(sdbtn == 1 ){
                toastshow("상담 시작시간 전 입니다.");
                // No screen opens, so no onResume enables the button again.
                sdmainbtn.setEnabled(true);
            }else if(sdbtn == 2 ){
                // sdbtn 2 is set only after sdmainstatus has filled cnum, rid, cate and sname for
                // the running consultation, so the extras are current.
                Intent intent = new Intent(getApplicationContext(), Bsangdam_act.class);
                intent.putExtra("cnum", cnum);
                intent.putExtra("roomid", rid);
                intent.putExtra("title", cate + sname);
                startActivity(intent);
            }
        }
         });

        sdrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the spinner first; the success and failure callbacks of the fetch dismiss
                // it.
                showDialog(DEFAULT_PROGRESS_BAR);
                getconsultlist_today(1);

            }
        });

        sdmainmenu1 = (LinearLayout)findViewById(R.id.sdmainmenu1);
        sdmainmenu2 = (LinearLayout)findViewById(R.id.sdmainmenu2);
        sdmainmenu3 = (LinearLayout) findViewById(R.id.sdmainmenu3);

        sdmainmenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Bsangdam_list.class);
                // Both list menus open the same screen, told apart only by the gubun extra, "1"
                // here and "2" below.
                intent.putExtra("gubun", "1");
                startActivity(intent);
            }
        });

        sdmainmenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Bsangdam_list.class);
                intent.putExtra("gubun", "2");
                startActivity(intent);
            }
        });

        // 상담예약
        sdmainmenu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Bsangdam_res.class);
                startActivity(intent);
            }
        });

        // The same visibility check is repeated in onResume after sdgubun is read again.
        if(sdgubun != 2){
            sdmainmenu3.setVisibility(View.GONE);
        }else{
            sdmainmenu3.setVisibility(View.VISIBLE);
        }


        // Passing 0 makes sdmainstatus skip the title update and the alarm rebuild, which only
        // full refreshes do.
        sdtodaychk = new Handler() {
            public void handleMessage(Message msg) {
                sdmainstatus(0);
            }
        };



        handlermainview = new Handler() {
            public void handleMessage(Message msg) {
                getconsultlist_today(1);

            }
        };



        mContext = Bsangdam_main.this;

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stops the ticks while the screen is hidden. The refresh started in onResume reaches
        // sdmainstatus when it succeeds, and that queues them again.
        sdtodaychk.removeMessages(0); //핸들러삭제
    }


    @Override
    protected void onResume(){
        super.onResume();

        sdmainbtn.setEnabled(true);

        // A session counts as missing when either name field is empty or no cookie store exists
        // yet. Both paths end in getconsultlist_today(1): sdlogin calls it from each of its
        // callbacks.
        if (sdid.equals("") || sdnm.equals("") || sangdamcookiestore == null ) {
             sdlogin();
        }else{
            showDialog(DEFAULT_PROGRESS_BAR);
            getconsultlist_today(1); //최신것가져오기
        }

        // studentgubun may have changed while another screen was in front, so the menu visibility
        // is recomputed.
        sdgubun = Xidstory_main.studentgubun;

        if(sdgubun != 2){
            sdmainmenu3.setVisibility(View.GONE);
        }else{
            sdmainmenu3.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Reads the stored account, posts b_login, and on an exact "OK" reply records the user in
     * sduser and in the static session fields. The consultation fetch follows on success and on
     * failure alike.
     */
    public void sdlogin() {
        //상담에 로그인시(안되어있을경우)실행
        //xid에서 가져오기

        SQLiteDatabase xiddb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

        String sql = "select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2";
        Cursor c = xiddb.rawQuery(sql, null);
        c.moveToFirst();

        // With no row in xid_log2 the Xidstory_main fields keep whatever values they already held.
        if (c.getCount() > 0) {
            Xidstory_main.xidid = c.getString(0);
            Xidstory_main.xidpass = c.getString(1);
            Xidstory_main.xidname = c.getString(2);
            Xidstory_main.did = c.getString(3);
            Xidstory_main.USER_ID = c.getString(4);
        }

        c.close();
        xiddb.close();

        String url = "";
        // An empty userid makes BsangdamURL choose the server by Xidstory_main.xidid.
        url = BsangdamURL(getApplicationContext(), "") + "b_login";

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        JSONObject jObject = new JSONObject();   // json

        try {
            jObject.put("usernm", Xidstory_main.xidpass);
            jObject.put("userid", Xidstory_main.xidid);
            jObject.put("role", "PRO");
            // The receive field joins the app versionName, the device model and the OS release
            // with hyphens.
            String version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            jObject.put("dvc_id", Xidstory_main.did);
            jObject.put("dvc_gb", "Android");
            jObject.put("receive", version + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
            jObject.put("mac_id", "");
            jObject.put("mac_name", "");
            jObject.put("tel_num", "");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.e("jj", url);
        // The login callbacks never dismiss this spinner; the fetch they start does.
        showDialog(DEFAULT_PROGRESS_BAR);

        String encode = "";
        try {
            encode = shinc.sencrypt(jObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            //쿠키를 클라이언트에 저장하기 위해 아래 코드를 추가한다.

            sangdamcookiestore = new PersistentCookieStore(getApplicationContext());

            client.setCookieStore(sangdamcookiestore);


        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("ikey", encode);
        // Every request in this class uses the same 25-second timeout.
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String log = "";
                if (response != null) {
                    try {
                        log = shinc.sdecryptutf(new String(response));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty reply only toasts here. new JSONObject("") below then throws, the
                // exception is logged, and the fetch still runs.
                if (log.equals("")) {

                    Bsangdam_main.this.toastshow(getText(R.string.all_message1).toString());

                }

                try {
                    Log.e("jj", "l=" + log);

                    JSONObject jobject = new JSONObject(log);      // json


                    // The login reply must say exactly "OK"; the list, category and streaming
                    // replies are compared with "Ok", and equals is case-sensitive.
                    if (jobject.getJSONObject("base").getString("msg").equals("OK")) {

                        String sduid = jobject.getJSONObject("user").getString("userid");
                        String sdunm = jobject.getJSONObject("user").getString("usernm");


                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        // Dropping first leaves sduser holding only the latest login's row.
                        db.execSQL("drop table if exists sduser;");
                        db.execSQL("create table if not exists sduser(sun INTEGER PRIMARY KEY AUTOINCREMENT,uid TEXT,uname TEXT,loginid TEXT,pass TEXT);");
                        String sql = "insert into sduser (uid,uname,loginid,pass) values(?,?,?,?);";
                        Object[] sqlargs = new Object[]{sduid, sdunm, Xidstory_main.xidid, Xidstory_main.xidpass};

                        // sdid is set before the fetch at the end of this callback, which sends it
                        // as user_id.
                        sdid = sduid;
                        sdnm = sdunm;
                        db.execSQL(sql, sqlargs);
                        db.close();

                        //last hk data jido data 가저오기
                        JSONArray jarray = jobject.getJSONObject("result").getJSONArray("HK_list");

                        int hknum = 0;
                        int tempnum = 0;

                        //last data check
                        for (int i = 0; i < jarray.length(); i++) {

                            String ghk = jarray.getJSONObject(i).getString("HK_NUM");
                            if (Integer.parseInt(ghk) > hknum) {
                                hknum = Integer.parseInt(ghk);
                                tempnum = i;
                            }
                        }


                        String sgubun = jarray.getJSONObject(tempnum).getString("bojik_check");
                        String jcnt = jarray.getJSONObject(tempnum).getString("jido_cnt");
                        String hky = jarray.getJSONObject(tempnum).getString("HK_Y");
                        String hks = jarray.getJSONObject(tempnum).getString("HK_S");

                        hk_y = hky;
                        hk_s = hks;

                        // B is present exactly when bojik_check is a non-empty value other than
                        // "null", and J when jido_cnt is not "0". Starting from "", bojik_check Y
                        // with jido_cnt 2 gives "BJ"; a later null with "0" removes both letters
                        // again.
                        if (sgubun == null || sgubun.equals("null") || sgubun.equals("")) {
                            if (jidogubun.contains("B")) {
                                //없는경우
                                jidogubun = jidogubun.replace("B", "");

                            }
                        } else {
                            jidogubun = jidogubun + (jidogubun.contains("B") ? "" : "B");
                        }
                        if (!jcnt.equals("0")) {
                            jidogubun = jidogubun + (jidogubun.contains("J") ? "" : "J");
                        } else {
                            if (jidogubun.contains("J")) {
                                //없는경우
                                jidogubun = jidogubun.replace("J", "");
                            }
                        }

                    }


                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }

                // Runs whatever the login result, including after a parse failure.
                getconsultlist_today(1); //최신것가져오기

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                Log.e("받은값zzzzz:", "ㅠㅠ");
                getconsultlist_today(1);
            }
        });
    }



    //오늘의 상담 리스트를 가져오기
    public void getconsultlist_today(int gubun) {

        Log.e("jj", "today refresh=" + gubun);

        if(gubun == 0){ //폰에 저장된 내용보고
            long mNow = System.currentTimeMillis();
            Date mReDate = new Date(mNow);
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            SimpleDateFormat mFormat2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
            String adate = mFormat.format(mReDate);
            String atime = mFormat2.format(mReDate);

            SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
            // Creating the table here keeps the select from failing before any fetch has run. If
            // the table already exists it keeps its columns.
            db.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "cnum TEXT," +
                    "cate TEXT," +
                    "sid TEXT," +
                    "sname TEXT," +
                    "date TEXT," +
                    "starttime TEXT," +
                    "endtime TEXT," +
                    "realst TEXT," +
                    "realet TEXT," +
                    "state TEXT"+
                    ");");

            // Times are compared as text: an endtime of 1450 against an atime of 143015 sorts
            // after it, so that row still counts as not ended.
            String sql = "select * from sdlist_r where date='"+adate +"' and endtime>='"+ atime +"'" + "order by starttime";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();

            // Cached rows go straight to rendering through the cached categories; no rows for the
            // rest of today sends the request to the server.
            if(c.getCount() > 0){ //내역이 있으면
                getcatelist(0);
            }else{ //내역이 없으면
                getconsultlist_today(1);
            }

        }else if(gubun == 1){ //서버에서 최근 리스트 불러오기

            String url = "";

            url = BsangdamURL(getApplicationContext(),"") + "c_consult_list";
            RequestParams params = new RequestParams();
            JSONObject jObject = new JSONObject();   // json


            try {
                Calendar cal = Calendar.getInstance();
                long mNow = System.currentTimeMillis();

                Date mReDate = new Date(mNow);

                SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                cal.setTime(mReDate);
                String from = mFormat.format(cal.getTime());
                // The window runs from today to the same day next month. Calendar clamps the day
                // when the next month is shorter, so a 31st ends on that month's last day.
                cal.add(cal.MONTH, 1);
                String to = mFormat.format(cal.getTime());

                jObject.put("gubun", "RESERVED");
                jObject.put("user_id", sdid);
                // Times are padded so the window covers both end days in full.
                jObject.put("s_date", from + "000000");
                jObject.put("e_date", to + "235959");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("jj", url);
            Log.e("jj", jObject.toString());
            String encode = "";

            try {
                encode = shinc.sencrypt(jObject.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            params.put("ikey", encode);

            AsyncHttpClient client = new AsyncHttpClient();

            try {
                client.setCookieStore(sangdamcookiestore);
            } catch (Exception e) {
                e.printStackTrace();
            }


            client.setTimeout(25000);
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String log = "";
                    if (response != null) {
                        try {
                            log = shinc.sdecrypt(new String(response));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (log.equals("")) {
                        toastshow("c - " + getText(R.string.all_message1).toString());

                    }

                    try {
                        Log.e("jj", log);
                        JSONObject jObject = new JSONObject(log);
                        String msg = jObject.getJSONObject("base").getString("msg");
                        // Any other msg leaves sdlist_r as it was and renders nothing; the spinner
                        // is still dismissed below.
                        if (msg.equals("Ok")) {

                            JSONArray jArray = jObject.getJSONArray("result");
                            SQLiteDatabase db = Bsangdam_main.this.openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);


                            // Dropping first makes the table hold only this fetch. It also ensures
                            // the full column set, including stcd, csinfo, ctinfo and sdgubun that
                            // sdmainstatus reads, which the smaller table from gubun 0 lacks.
                            db.execSQL("drop table if exists sdlist_r;");
                            db.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");

                            for (int i = 0; i < jArray.length(); i++) {

                                String cnum = jArray.getJSONObject(i).getString("cc_num");
                                String stcd = jArray.getJSONObject(i).getString("streaming_cd");
                                // Quotes are stripped so a value like ["3","5"] is stored as
                                // [3,5]; readers later strip the brackets and split on commas.
                                String cate = jArray.getJSONObject(i).getString("category_nums").replace("\"","");
                                // The first eight characters of c_sd are the date and the rest is
                                // the start time, so a 12-character value gives HHmm and a
                                // 14-character one HHmmss. This is why the time comparisons handle
                                // both lengths. Only the time of c_ed is kept, and the row's date
                                // comes from c_sd.
                                String date = jArray.getJSONObject(i).getString("c_sd").substring(0, 8);
                                String starttime = jArray.getJSONObject(i).getString("c_sd").substring(8);
                                String endtime = jArray.getJSONObject(i).getString("c_ed").substring(8);

                                JSONArray j_csinf = jArray.getJSONObject(i).getJSONArray("counselor_inf");
                                JSONArray j_ctinf = jArray.getJSONObject(i).getJSONArray("client_inf");

                                String csid = "", ctid = "";
                                String csnm = "", ctnm = "";

                                String sid = "", sname = "", gubun = "";
                                //리스트 만들기...
                                for (int j = 0; j < j_csinf.length(); j++) {
                                    if (sdid.equals(j_csinf.getJSONObject(j).getString("cs_id"))) {
                                        gubun = "counselor";
                                    }
                                    csid += (csid.length() != 0 ? "," : "") + j_csinf.getJSONObject(j).getString("cs_id");
                                    csnm += (csnm.length() != 0 ? "," : "") + j_csinf.getJSONObject(j).getString("cs_nm");
                                }
                                for (int j = 0; j < j_ctinf.length(); j++) {
                                    if (sdid.equals(j_ctinf.getJSONObject(j).getString("ct_id"))) {
                                        gubun = "client";
                                    }
                                    ctid += (ctid.length() != 0 ? "," : "") + j_ctinf.getJSONObject(j).getString("ct_id");
                                    ctnm += (ctnm.length() != 0 ? "," : "") + j_ctinf.getJSONObject(j).getString("ct_nm");

                                }

                                // 상대방 정보를 sid, sname 으로 저장
                                if (gubun.equals("counselor")) {
                                    sid = ctid;
                                    sname = ctnm;
                                }else{
                                    sid = csid;
                                    sname = csnm;
                                }

                                String sql = "insert into sdlist_r (cnum, stcd, cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime) values(?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                Object[] sqlargs = new Object[]{cnum, stcd, cate, csid, csnm, ctid, ctnm, gubun, sid, sname, date, starttime, endtime};


                                db.execSQL(sql, sqlargs);

                            }
                            db.close();

                            // Category names are needed to render, so missing lists are fetched
                            // first; getcatelist(1) then renders with 3, and otherwise rendering
                            // happens directly with 1.
                            if(catelist==null || codelist == null || catelist.isEmpty()|| codelist.isEmpty()){
                                getcatelist(1);
                            }else{
                                sdmainstatus(1);
                            }
                        }


                    } catch (JSONException e) {
                        Log.e("jj", "e=" + e);
                    }

                    // Reached on every success path, including parse failures, so the spinner
                    // never stays up after a reply.
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                    Log.e("jj", "fail");
                }
            });

        }
    }

    /**
     * Clears both lists first, so they stay empty until this call fills them. gubun 0 reads the
     * ctlist cache and falls back to the server when no consult rows exist; gubun 1 reads from the
     * server. Both fill the lists in the same row order, keeping index i of codelist and catelist
     * paired.
     */
    public void getcatelist(int gubun) {
        catelist =  new ArrayList<String>();
        codelist =  new ArrayList<String>();

        if (gubun == 0) {
            SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

            // The sort columns are TEXT, so they order as strings: a ctord of "10" sorts before
            // "9".
            String sql = "select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            Log.e("jj", "count=" + c.getCount());
            if (c.getCount() > 0) {

                for (int i = 0; i < c.getCount(); i++) {
                    codelist.add(c.getString(c.getColumnIndex("ctnum")));
                    catelist.add(c.getString(c.getColumnIndex("ctnm")));
                    c.moveToNext();
                }
                c.close();
                db.close();
                // Renders with 2, then dismisses the spinner that the caller showed.
                sdmainstatus(2);

                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            } else {
                getcatelist(1);
            }

        } else if (gubun == 1) { //서버에서 가져오기

            String url = "";

            url = BsangdamURL(getApplicationContext(), "")+"c_category_list_nosession";
            RequestParams params = new RequestParams();
            JSONObject jObject = new JSONObject();   // json

            try {
                // This endpoint is called without setting the cookie store, unlike the other
                // requests.
                jObject.put("category_gb", "consult");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("jj", url);
            Log.e("jj", jObject.toString());

            String encode = "";

            try {
                encode = shinc.sencrypt(jObject.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            params.put("ikey", encode);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(25000);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String log = "";
                    if (response != null) {
                        try {
                            log = shinc.sdecrypt(new String(response));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (log.equals("")) {
                        toastshow("c - " + getText(R.string.all_message1).toString());

                    }

                    try {
                        Log.e("jj", log);
                        JSONObject jObject = new JSONObject(log);

                        String msg = jObject.getJSONObject("base").getString("msg");

                        if (msg.equals("Ok")) {

                            JSONArray jArray = jObject.getJSONArray("result");

                            SQLiteDatabase db = Bsangdam_main.this.openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                            // ctlist is rebuilt from the reply with every category group, but only
                            // the consult group is read back into the lists.
                            db.execSQL("drop table if exists ctlist;");
                            db.execSQL("create table if not exists ctlist(sun INTEGER PRIMARY KEY AUTOINCREMENT,ctgb TEXT,ctnum TEXT,ctnm TEXT,ctord TEXT,cthigh TEXT);");

                            for(int i = 0; i < jArray.length();i++){

                                String sql = "insert into ctlist (ctgb, ctnum, ctnm ,ctord, cthigh) values(?,?,?,?,?);";
                                Object[] sqlargs = new Object[]{
                                        jArray.getJSONObject(i).getString("category_gb"),
                                        jArray.getJSONObject(i).getString("category_num"),
                                        jArray.getJSONObject(i).getString("category_nm"),
                                        jArray.getJSONObject(i).getString("category_ord"),
                                        jArray.getJSONObject(i).getString("category_higher")};

                                db.execSQL(sql, sqlargs);

                            }
                            Cursor c = db.rawQuery("select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum",null);
                            c.moveToFirst();

                            for (int i = 0; i < c.getCount(); i++){
                                codelist.add(c.getString(c.getColumnIndex("ctnum")));
                                catelist.add(c.getString(c.getColumnIndex("ctnm")));
                                c.moveToNext();
                            }
                            c.close();
                            db.close();
                        }


                    } catch (JSONException e) {
                        Log.e("jj", "e=" + e);
                    }

                    // Runs even when parsing failed or msg was not Ok; the lists may then be empty
                    // and category names render blank.
                    sdmainstatus(3);
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                    Log.e("jj", "fail");
                }
            });
        }

    }


    /**
     * Renders today's panel from sdlist_r. It shows the first row, by start time, that has not
     * ended, sets sdbtn and the button image, then queues the next tick. where 0 comes from the
     * tick; any other value marks a full refresh, which also sets the title and rebuilds the
     * alarms through sendalarm.
     */
    public void sdmainstatus(int where){
        // 0 : 핸들러에서 호출
        // 그 외 : 상담목록/카테고리 갱신 후 호출


        if(where != 0){ //핸들러 호출이 아닌경우
            sdmaintitle1.setText(sdnm + "님");
            Log.e("jj", "where=" + where);
        }

        // Stays 1 unless a row below proves the consultation is running, or every row today has
        // ended.
        sdbtn = 1;

        long mNow = System.currentTimeMillis();
        Date mReDate = new Date(mNow);

        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat mFormat2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
        adate = mFormat.format(mReDate);
        atime = mFormat2.format(mReDate);

        Log.i("jj","adate=" + adate +", atime=" + atime);
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

        String sql = "select * from sdlist_r where date='" + adate + "' order by starttime";

        Cursor c2 = db.rawQuery(sql, null);
        c2.moveToFirst();

        Log.e("jj", "count=" + c2.getCount());
        Log.e("jj", "sql=" + sql);

        String nowtime = "";

        // Rows come sorted by start time; ended rows are skipped until the first row still to come
        // or running, which is shown before the loop breaks.
        if (c2.getCount() > 0){
            //있는데 비교 start -> end 사이일경우. on air, 아직아닐경우 off

            for (int i = 0; i < c2.getCount(); i++,c2.moveToNext()) { //(아무런 상담도 없으면 실행하지 않음)

                String cst = c2.getString(c2.getColumnIndex("starttime"));
                String cet = c2.getString(c2.getColumnIndex("endtime"));

                // 저장된 시간 길이(HHmm / HHmmss)에 맞춰 현재시각 비교
                nowtime = (cst.length()>4 ? atime : atime.substring(0,4));
                String endnowtime = (cet.length()>4 ? atime : atime.substring(0,4));

                // The ended test applies only to rows that have started. An endtime of 1420
                // against 1430 counts as ended; one of 1450 does not.
                if (Integer.parseInt(cst) < Integer.parseInt(nowtime)){

                    if (Integer.parseInt(cet) <= Integer.parseInt(endnowtime)){ //이미 끝난 상담



                        // Only when the last row of today has ended does the panel switch to the
                        // empty view; earlier ended rows are simply passed over.
                        if(c2.getCount() == i +1){
                            sdbtn = 0;
                            sdtoday1.setVisibility(View.GONE);
                            sdtoday2.setVisibility(View.VISIBLE);

                            if(sdgubun != 2){
                                sdmainbtn.setVisibility(View.GONE);
                                sdmaintitle2.setText("");
                            }else{
                                sdmainbtn.setVisibility(View.VISIBLE);
                                sdmainbtn.setBackgroundResource(R.drawable.sd_main_btn_reserve);
                                sdmaintitle2.setText("새로운 상담을 신청해보세요:)");
                            }

                        }
                        continue; //아닐경우 다음 루프로이동
                    }
                }



                // Reaching here means this row has not ended: it is running or still to come, and
                // it is the one shown.
                sdbtn = 1;
                sdtoday1.setVisibility(View.VISIBLE);
                sdtoday2.setVisibility(View.GONE);

                // The other party's label depends on the stored role: counselors see a student
                // name, everyone else a counselor name.
                sdtoday121.setText(!c2.getString(c2.getColumnIndex("sdgubun")).equals("counselor") ? "상담사명" : "학생이름"); //학생, 상담사 여부로 라벨명수정

                // A stored [3,5] becomes the codes 3 and 5. With codelist 3, 4 and catelist A, B,
                // the names come out as "A", since code 5 has no name.
                String[] catearraynum = c2.getString(c2.getColumnIndex("cate")).replace("[","").replace("]","").split(",");
                String catearrayname = "";
                //카테고리 이름 리스트 match
                if(catelist != null && catelist.size() > 0){

                    // getcatelist fills codelist and catelist in the same order, so the name for a
                    // code sits at the code's index. A code missing from codelist has no name and
                    // is left out.
                    for (int j= 0; j < catearraynum.length; j++) {
                        if (codelist.indexOf(catearraynum[j]) < 0) continue;
                        catearrayname += (catearrayname.length()!=0? "," : "") +  catelist.get(codelist.indexOf(catearraynum[j]));
                    }

                }
                sdtoday112.setText(catearrayname);
                sdtoday122.setText(c2.getString(c2.getColumnIndex("sname")));
                // Shows the first four digits of each time, so 1400 and 1450 become "14:00~14:50".
                sdtoday132.setText(cst.substring(0, 2) + ":" + cst.substring(2, 4) + "~" + cet.substring(0, 2) + ":" + cet.substring(2, 4));


                // The start uses <=, so a consultation whose start equals now already counts as
                // running. Example: 1400 to 1450 at 1430 sets sdbtn to 2; 1500 to 1550 at 1430
                // gets the off button.
                if (Integer.parseInt(cst) <= Integer.parseInt(nowtime) && (Integer.parseInt(cet) > Integer.parseInt(endnowtime))){


                        sdbtn = 2;

                        // 실제강의실 가져오는부분
                        cnum = c2.getString(c2.getColumnIndex("cnum"));

                        String stcd = c2.getString(c2.getColumnIndex("stcd"));
                        rid = stcd;

                        // With no streaming code stored, the room id is built from the
                        // consultation number and the participant ids: cnum 77, csinfo a1 and
                        // ctinfo b2 give 77-a1b2.
                        if(rid == null || rid.equals("null")|| rid.equals("")){
                            rid = c2.getString(c2.getColumnIndex("cnum")) + "-" + c2.getString(c2.getColumnIndex("csinfo")) + c2.getString(c2.getColumnIndex("ctinfo"));
                        }

                        // Labels longer than eight characters keep seven and add "..":
                        // "Career,Study" becomes "[Career,..]". A label of exactly eight
                        // characters stays whole.
                        cate = "[" + (catearrayname.length() > 8 ? catearrayname.substring(0,7) + ".." : catearrayname) + "]";
                        sname = c2.getString(c2.getColumnIndex("sname"));

                    sdmainbtn.setBackgroundResource(R.drawable.sd_main_btn_on);
                }else{
                    sdbtn = 1;
                    sdmainbtn.setBackgroundResource(R.drawable.sd_main_btn_off);

                }

                sdmainbtn.setVisibility(View.VISIBLE);
                sdmaintitle2.setText("오늘 상담 잊지 않으셨죠?:)");

                break;
            }

            // Clears queued ticks so that only the one queued below is pending.
            sdtodaychk.removeMessages(0); //핸들러삭제

        }else{
            Log.e("jj", "gone");
            sdbtn = 0;
            sdtoday1.setVisibility(View.GONE);
            sdtoday2.setVisibility(View.VISIBLE);

            if(sdgubun != 2){
                sdmainbtn.setVisibility(View.GONE);
                sdmaintitle2.setText("");
            }else{
                sdmainbtn.setVisibility(View.VISIBLE);
                sdmainbtn.setBackgroundResource(R.drawable.sd_main_btn_reserve);
                sdmaintitle2.setText("새로운 상담을 신청해보세요:)");
            }

            sdtodaychk.removeMessages(0); //핸들러삭제
        }
        // Both branches cleared the queued ticks: the next one follows, so the panel follows the clock.
        sdtodaychk.sendEmptyMessageDelayed(0, TICK_MS);


        c2.close();
        db.close();


        // Alarms are rebuilt only after full refreshes, not on each tick.
        if(where != 0){
            sendalarm();
        }

        // Any refresh still queued on handlermainview is discarded, since the panel has just been
        // rebuilt.
        handlermainview.removeMessages(0);

    }

    /**
     * Posts the current cnum and the given room id to c_add_streaming_cd with the session cookies.
     * On an "Ok" reply it opens the room like the button does with sdbtn 2, so cnum, cate and
     * sname must already be set by sdmainstatus. Its failure path dismisses dlgProgress, which
     * expects a spinner to have been shown.
     */
    public void setstcd(final String rid) { //강의실 세팅
        String url = "";
        url = BsangdamURL(getApplicationContext(), "")+"c_add_streaming_cd";
        RequestParams params = new RequestParams();
        JSONObject jObject = new JSONObject();   // json

        try {
            jObject.put("cc_num", cnum);
            jObject.put("streaming_cd", rid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", url);
        Log.e("jj", jObject.toString());
        String encode = "";

        try {
            encode = shinc.sencrypt(jObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", encode);

        AsyncHttpClient client = new AsyncHttpClient();

        try {
            client.setCookieStore(sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String log = "";
                if (response != null) {
                    try {
                        log = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (log.equals("")) {
                    toastshow("c - " + getText(R.string.all_message1).toString());

                }

                try {
                    Log.e("jj", log);
                    JSONObject jObject = new JSONObject(log);
                    String msg = jObject.getJSONObject("base").getString("msg");

                    if (msg.equals("Ok")) {
                        Intent intent = new Intent(getApplicationContext(), Bsangdam_act.class);
                        intent.putExtra("cnum", cnum);
                        intent.putExtra("roomid", rid);
                        intent.putExtra("title", cate + sname);
                        startActivity(intent);
                    } else {
                        toastshow("일시적인 오류입니다. 앱을 재실행하여 입장하세요.");
                    }

                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
                toastshow("일시적인 오류입니다. 앱을 재실행하여 입장하세요.");
            }
        });

    }

    /**
     * Cancels the alarms recorded by the previous run, rebuilds sdchktime with five rows for each
     * consultation from today on, and schedules reminders for each consultation that has not
     * ended. It relies on adate set by sdmainstatus and on codelist and catelist for category
     * names.
     */
    public void sendalarm(){

        Log.e("jj","push send...");

        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

        // The stored option is a comma list whose entries from index 1 are minutes before the
        // start. The default "1,5,0,-1" means 5 minutes before, at the start, and 1 minute after.
        // Index 0 is never used as an offset here, and at least four entries are needed for the
        // chchk lookups below.
        Cursor c = db.rawQuery("select ovalue from moptions where okey='sdalarm'",null);
        c.moveToFirst();

        String[] value;


        if(c.getCount() != 0){
            value = c.getString(0).split(",");
        }else{
            value = "1,5,0,-1".split(",");
        }

        c.close();

        // Created up front so the select below works before any earlier run has made the table.
        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cnum TEXT," +
                "stcd TEXT," +
                "cate TEXT," +
                "catenm TEXT," +
                "csinfo TEXT," +
                "csnm TEXT," +
                "ctinfo TEXT," +
                "ctnm TEXT," +
                "sdgubun TEXT," +
                "sid TEXT," +
                "sname TEXT," +
                "date TEXT," +
                "starttime TEXT," +
                "endtime TEXT," +
                "chchk TEXT," +
                "alarmtype TEXT"+
                ");");

        // Request codes start after 250000 and rise by one per alarm, across every consultation of
        // this run.
        int chattim = 250000;
        //알람 캔슬
        int cancelcode = chattim;

        Cursor cursor = db.rawQuery("select * from sdchktime ", null);
        cursor.moveToFirst();

        // Cancels codes 250001 up to 250000 plus the number of rows the previous run left. With
        // the default option each consultation leaves five rows and uses at most three codes, so
        // the count reaches every code that run used.
        for (int ii = 0; ii < cursor.getCount(); ii++) {
            cancelcode++;
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), cancelcode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }

        }

        db.execSQL("drop table if exists sdchktime;");
        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,chchk TEXT,alarmtype TEXT);");

        // Includes today's rows; adate comes from the sdmainstatus call that led here.
        String qry = "select * from sdlist_r where date>=" + adate + " order by date,starttime";

        Cursor c2 = db.rawQuery(qry, null);
        c2.moveToFirst();

        for (int i = 0; i < c2.getCount(); i++){
            String cnum = c2.getString(c2.getColumnIndex("cnum"));
            String date = c2.getString(c2.getColumnIndex("date"));
            String starttime = c2.getString(c2.getColumnIndex("starttime"));
            String endtime = c2.getString(c2.getColumnIndex("endtime"));


            //카테고리 이름 리스트 match
            String[] catearraynum = c2.getString(c2.getColumnIndex("cate")).replace("[","").replace("]","").split(",");
            String catearrayname = "";
            if(catelist != null && catelist.size() > 0){

                for (int j= 0; j < catearraynum.length; j++) {
                    if (codelist.indexOf(catearraynum[j]) < 0) continue;
                    catearrayname += (catearrayname.length()!=0? "," : "") +  catelist.get(codelist.indexOf(catearraynum[j]));
                }

            }

            Log.e("jj","cate="+catearraynum[0]);
            Log.e("jj","cate="+catearrayname);

            // The statement is left open after eleven placeholders; each of the five versions
            // below appends its own chchk and alarmtype literals.
            String sql = "insert into sdchktime(" +
                    "cnum," +
                    "stcd," +
                    "cate," +
                    "catenm," +
                    "csinfo," +
                    "ctinfo," +
                    "sid," +
                    "sname," +
                    "date," +
                    "starttime," +
                    "endtime," +
                    "chchk," +
                    "alarmtype)" +
                    " values(?,?,?,?,?,?,?,?,?,?,?,";
            Object[] sqlargs = new Object[]{
                    c2.getString(c2.getColumnIndex("cnum")),
                    c2.getString(c2.getColumnIndex("stcd")),
                    c2.getString(c2.getColumnIndex("cate")),
                    catearrayname,
                    c2.getString(c2.getColumnIndex("csinfo")),
                    c2.getString(c2.getColumnIndex("ctinfo")),
                    c2.getString(c2.getColumnIndex("sid")),
                    c2.getString(c2.getColumnIndex("sname")),
                    c2.getString(c2.getColumnIndex("date")),
                    c2.getString(c2.getColumnIndex("starttime")),
                    c2.getString(c2.getColumnIndex("endtime"))};

            // Alarm types -1, 0 and 1 take their chchk from option entries 1, 2 and 3, becoming
            // "1" only when that entry is "n". Types 2 and 3 always get "0". With the default
            // entries all five rows get "0".
            String sql1 = sql + "\'" + (value[1].equals("n") ? "1" : "0") + "\',\'-1\');";
            String sql2 = sql + "\'" + (value[2].equals("n") ? "1" : "0") + "\',\'0\');";
            String sql3 = sql + "\'" + (value[3].equals("n") ? "1" : "0") + "\',\'1\');";
            String sql4 = sql + "\'" + "0" + "\',\'2\');";
            String sql5 = sql + "\'" + "0" + "\',\'3\');";

            db.execSQL(sql1, sqlargs);
            db.execSQL(sql2, sqlargs);
            db.execSQL(sql3, sqlargs);
            db.execSQL(sql4, sqlargs);
            db.execSQL(sql5, sqlargs);

            // The cursor moves on here, but date, starttime and endtime were read into locals
            // above, so the rest of the body still uses this row.
            c2.moveToNext();
            long mNow = System.currentTimeMillis();
            Date mReDate = new Date(mNow);

            // Now is formatted as yyyyMMddHHmmss and compared with date followed by endtime, an
            // HHmm endtime taking 00 seconds, so this holds while the consultation has not ended.
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);

            //현재시각이 끝난시간 전 이면 알람건다
            if(Long.parseLong(mFormat.format(mReDate)) < Long.parseLong(date + (endtime.length() > 4 ? endtime : endtime.substring(0, 4) + "00"))){

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
                // Calendar months count from zero, so "06" becomes 5.
                cal.set(Calendar.MONTH, (Integer.parseInt(date.substring(4,6)))-1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6,8)));
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(starttime.substring(0,2)));
                cal.set(Calendar.MINUTE, Integer.parseInt(starttime.substring(2,4)));
                cal.set(Calendar.SECOND,0);

                // Entries equal to "n" are skipped. For a start of 1400 and the default entries
                // this schedules 13:55, 14:00 and 14:01 on that date.
                for(int ii=1; ii < value.length; ii++){
                    if(!value[ii].equals("n")){
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(starttime.substring(0,2)));
                        cal.set(Calendar.MINUTE, Integer.parseInt(starttime.substring(2,4)));
                        cal.add(Calendar.MINUTE,Integer.parseInt(value[ii])*-1);
                        Log.e("jjj","cal1=" + cal.getTime().toString());
                        chattim++;
                        Intent intent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
                        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), chattim, intent, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                        //버전체크후 알람설정
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), sender), sender);
                        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                        }
                    }
                }
            }

        }

        cursor.close();
        c2.close();
        db.close();
    }

    /**
     * Upserts one sdchktime row per consultation number, then schedules a single reminder five
     * minutes before each start that is still ahead. Request codes count up from 250001 as in
     * sendalarm.
     */
    public void sendalarm_backup(){

        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cnum TEXT," +
                "stcd TEXT," +
                "cate TEXT," +
                "csinfo TEXT," +
                "csnm TEXT," +
                "ctinfo TEXT," +
                "ctnm TEXT," +
                "sdgubun TEXT," +
                "sid TEXT," +
                "sname TEXT," +
                "date TEXT," +
                "starttime TEXT," +
                "endtime TEXT," +
                "chchk TEXT," +
                "alarmtype TEXT"+
                ");");

        String qry = "select * from sdlist_r where date>=" + adate + " order by starttime";

        Cursor c2 = db.rawQuery(qry, null);
        c2.moveToFirst();

        int chattim = 250000;
        //알람 캔슬
        int cancelcode = 250000;

        // Cancels twice as many codes as there are rows from today on, counting from 250001.
        for (int i = 0; i < c2.getCount() * 2; i++) {
            cancelcode++;
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), cancelcode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

        for (int i = 0; i < c2.getCount(); i++){
            String cnum = c2.getString(c2.getColumnIndex("cnum"));
            String date = c2.getString(c2.getColumnIndex("date"));
            String starttime = c2.getString(c2.getColumnIndex("starttime"));
            String endtime = c2.getString(c2.getColumnIndex("endtime"));

            Cursor cursor = db.rawQuery("select * from sdchktime where cnum=?", new String[]{cnum});
            cursor.moveToFirst();


            //등록하고... status = 0
            if (cursor.getCount() == 0){
                // Values are read by column position, so they depend on the column order of
                // sdlist_r, where sun sits at index 0.
                db.execSQL("insert into sdchktime(cnum,stcd,cate,csinfo,ctinfo,sid,sname,date,starttime,endtime,chchk) values(?,?,?,?,?,?,?,?,?,?,\'0\');",
                        new Object[]{
                        c2.getString(1),
                        c2.getString(2),
                        c2.getString(3),
                        c2.getString(4),
                        c2.getString(5),
                        c2.getString(6),
                        c2.getString(7),
                        c2.getString(8),
                        c2.getString(9),
                        c2.getString(10)});
            }else{
                //업데이트..

                db.execSQL("update sdchktime set " +
                         "stcd=?,"+
                         "cate=?,"+
                         "csinfo=?,"+
                         "ctinfo=?,"+
                         "sid=?,"+
                         "sname=?,"+
                         "date=?, "+
                         "starttime=?, "+
                         "endtime=?" +
                         " where cnum=?",
                        new Object[]{
                         c2.getString(2),
                         c2.getString(3),
                         c2.getString(4),
                         c2.getString(5),
                         c2.getString(6),
                         c2.getString(7),
                         c2.getString(8),
                         c2.getString(9),
                         c2.getString(10),
                         c2.getString(1)});

            }
            cursor.close();
            c2.moveToNext();
            long mNow = System.currentTimeMillis();
            Date mReDate = new Date(mNow);

            SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA);

            //현재시각이 시작시간 전 이면 알람건다
            if(Long.parseLong(mFormat.format(mReDate)) < Long.parseLong(date + starttime)){

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
                cal.set(Calendar.MONTH, (Integer.parseInt(date.substring(4,6)))-1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6,8)));
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(starttime.substring(0,2)));
                cal.set(Calendar.MINUTE, Integer.parseInt(starttime.substring(2,4)));
                cal.set(Calendar.SECOND,0);
                cal.add(Calendar.MINUTE,-5);  //5분전 알람

                chattim++;
                Intent intent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);

                PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), chattim, intent, PendingIntent.FLAG_IMMUTABLE);

                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                //버전체크후 알람설정
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), sender), sender);
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

                }
            }


        }



        // The result is only logged as a count.
        String sql = "select cnum,stcd,cate,csinfo,ctinfo,date,starttime,endtime from sdchktime where date='" + adate + "' and ( starttime <='" + atime + "' and endtime >='" + atime + "') " + " ";

        Cursor c = db.rawQuery(sql, null);

        Log.e("jj", "sqll=" + sql);
        Log.e("jj", "c_web=" + c.getCount());

    }

    /**
     * Picks the server base URL from resources. An empty userid is replaced by
     * Xidstory_main.xidid, and the lowercased sitename followed by prof or by stud1 to stud10
     * selects the bsangdamurld resource instead of bsangdamurl.
     */
    public static String BsangdamURL(Context context, String userid) {
        String retrunvalue = context.getResources().getString(R.string.bsangdamurl);

        if (userid.equals("")) {
            userid = Xidstory_main.xidid;
        }

        String sitename = Xidstory_main.sitename.toLowerCase();
        // Only exact matches count: with sitename Abc, "abcprof" and "abcstud10" match while
        // "abcstud11" and "Abcprof" do not.
        if (userid.equals(sitename+"prof") || userid.equals(sitename+"stud1") || userid.equals(sitename+"stud2")
                || userid.equals(sitename+"stud3") || userid.equals(sitename+"stud4") || userid.equals(sitename+"stud5")
                || userid.equals(sitename+"stud6") || userid.equals(sitename+"stud7") || userid.equals(sitename+"stud8")
                || userid.equals(sitename+"stud9") || userid.equals(sitename+"stud10")
                )
        {
            retrunvalue = context.getResources().getString(R.string.bsangdamurld);
        }
        return retrunvalue;
    }



}

/*
 * Runs the screen shown after a counselling session ends. Here the user either defers or right
 * away enters the session's actual start and end times, then moves on to the result screen. Every
 * server call builds a small JSON request, passes its text through shinc.sencrypt, and posts it as
 * the single "ikey" parameter with the shared cookie store and a 25-second timeout. The response
 * goes through shinc.sdecrypt and counts only when "base.msg" is "Ok". Both buttons first call
 * getlogforrealtime, which replays the session's connection log to fill logstarttime and
 * logendtime; "later" then continues with getconsultinfo and "now" with getconsultlist. Those two
 * cache the session in the sdlist_c table of the local "xid_menu" database and, when the server
 * still lacks real times, pass the log-derived times to setRealtime, so the log request must
 * finish before any real time can be posted.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an Intent extra "cnum" holding the session number; every request and every sdlist_c or
 * sdlogtime query is keyed on that one value.
 */
public class Bsangdam_act_finish extends Activity {
    // 객체 구성
    TextView laterbtn, nowbtn;

    // 토스트 메시지
    static Toast toast;

    // 전달받은 상담 번호
    String cnum = "";
    // 암호화
    kisa shinc;

    // 실제 상담 시작/종료시간
    String logstarttime = "";
    /**
     * Both fields hold i_time strings taken from the connection log and stay empty until
     * getlogforrealtime fills them; no real time is ever posted unless both are non-empty.
     */
    String logendtime = "";

    // 토스트 메시지
    public void toastshow(String msg) {
        // One static Toast is reused across instances, so a new message replaces the visible text
        // instead of queueing a second toast; only the first call creates it, with this activity
        // as context.
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_act_finish);

        // 전달받은 값
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If the extra is absent cnum keeps its empty default; it must be numeric text,
            // because getlogforrealtime parses it with Integer.parseInt.
            cnum = extras.getString("cnum");
        }

        // 상담 화면 종료
        Bsangdam_act.actactivity.finish();

        laterbtn = (TextView) findViewById(R.id.laterbtn);
        nowbtn = (TextView) findViewById(R.id.nowbtn);

        // 상담 실제 시작/종료시간 입력
        laterbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log request is asynchronous, so finish() below runs right after the post and
                // not after the response; the handler then goes through getconsultinfo, which
                // posts times with place "late" and therefore opens no further screen.
                getlogforrealtime("later");
                finish();
            }
        });
        nowbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity stays open here; the move to the result screen is left to
                // getconsultlist or setRealtime once their responses arrive.
                getlogforrealtime("now");
            }
        });

        // 디비추출
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Uses the same column set as every other method here, so later inserts and updates find
        // sdlist_c even before getconsultlist rebuilds it.
        db.execSQL("create table if not exists sdlist_c"
                + "(sun INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT" +
                ",ctinfo TEXT,ctnm TEXT" +
                ",sdgubun TEXT,sid TEXT,sname TEXT,date TEXT" +
                ",starttime TEXT,endtime TEXT" +
                ",realst TEXT,realet TEXT" +
                ",state TEXT,img TEXT);");

        Cursor csrsdlist = db.rawQuery("select * from sdlist_r where cnum='" + cnum + "'", null);
        csrsdlist.moveToFirst();
        csrsdlist.close();
        db.close();
        // At this point logstarttime and logendtime are still empty, so this first call only reads
        // r_sd and r_ed and never reaches setRealtime.
        getconsultinfo();
    }


    // 0. 상담 내용 입력시 - 필요 데이터(userid, date, starttime)
    public void getconsultlist(String cdate, String starttime) {
        // A fresh shinc is assigned before each request chain; setRealtime creates none of its own
        // and reuses the instance set here or in the other request methods.
        shinc = new kisa();
        String url = Bsangdam_main.BsangdamURL(getApplicationContext(), "") + "c_consult_list";
        String ikey = "";
        RequestParams params = new RequestParams();
        JSONObject jo = new JSONObject();

        try {
            jo.put("gubun", "RESERVED");
            jo.put("user_id", Bsangdam_main.sdid);
            // Asks for the user's reserved sessions from the stored date with starttime appended,
            // with no separator, up to the same date followed by the fixed "235959"; both parts
            // come from the sdlist_r row read in getlogforrealtime.
            jo.put("s_date", cdate + starttime);
            jo.put("e_date", cdate + "235959");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", jo.toString());

        try {
            // If encryption throws, ikey stays empty and the request is still posted with it.
            ikey = shinc.sencrypt(jo.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", ikey);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        try {
            asyncHttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            // Using Bsangdam_main.sangdamcookiestore sends the cookies already collected for the
            // logged-in session; a failure while configuring the client is only logged and the
            // post still goes ahead.
            asyncHttpClient.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 25 * 1000 gives a 25000 ms timeout, the same value used by every request in this class.
        int DEFAULT_TIMEOUT = 25 * 1000;
        asyncHttpClient.setTimeout(DEFAULT_TIMEOUT);
        asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("jj", "fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String dkey = "";
                // 전달값
                if (responseBody != null) {
                    try {
                        // The response bytes are turned into a String with the platform default
                        // charset before decryption.
                        dkey = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // 오류시
                if (dkey.equals("")) {
                    // After this toast the empty dkey makes new JSONObject("") throw, so the
                    // handler ends in the JSONException catch without touching the database or the
                    // screen.
                    toastshow("c - " + getText(R.string.all_message1).toString());
                }
                String message = "";

                try {
                    Log.e("jj", dkey);
                    JSONObject jsonObject = new JSONObject(dkey);
                    JSONObject base = jsonObject.getJSONObject("base");
                    // Any msg other than "Ok" is dropped silently: no toast, no table change and
                    // no navigation.
                    message = base.getString("msg");
                    // 정상일때
                    if (message.equals("Ok")) {
                        JSONArray result = jsonObject.getJSONArray("result");
                        // An empty list means the server found no reserved session in the
                        // requested window, so the activity closes with the message.
                        if (result.length() == 0) {
                            toastshow("상담이 정상적으로 진행되지 않아 결과를 입력할 수 없습니다.");
                            finish();
                        } else {

                            String cate, sdgubun, sid = "", sname = "";

                            // 디비저장
                            // 디비생성
                            SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                            // Dropping the table first means the select after the loop sees only
                            // rows written from this response.
                            db.execSQL("drop table if exists sdlist_c;");
                            db.execSQL("create table if not exists sdlist_c"
                                    + "(sun INTEGER PRIMARY KEY AUTOINCREMENT" +
                                    ",cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT" +
                                    ",ctinfo TEXT,ctnm TEXT" +
                                    ",sdgubun TEXT,sid TEXT,sname TEXT,date TEXT" +
                                    ",starttime TEXT,endtime TEXT" +
                                    ",realst TEXT,realet TEXT" +
                                    ",state TEXT,img TEXT);");


                            for (int i = 0; i < result.length(); i++) {

                                // cc_num
                                String ccnum = result.getJSONObject(i).getString("cc_num");
                                // 현재 상담만 저장
                                if (!ccnum.equals(cnum)) {
                                    // Only the entry whose cc_num equals cnum is stored; if none
                                    // matches, the table stays empty and the toast after the loop
                                    // is shown.
                                    continue;
                                }
                                // category_nums
                                cate = result.getJSONObject(i).getString("category_nums").replace("\"", "");
                                // 날짜
                                String sd = "";
                                if (!result.getJSONObject(i).isNull("c_sd")) {
                                    // c_sd is split by position: its first eight characters become
                                    // the date column and everything from index 8 becomes
                                    // starttime, so a 14-character value yields 8 and 6
                                    // characters; a value shorter than eight characters throws
                                    // StringIndexOutOfBoundsException.
                                    sd = result.getJSONObject(i).getString("c_sd").substring(0, 8);
                                }
                                // 시작시간
                                String st = "";
                                if (!result.getJSONObject(i).isNull("c_sd")) {
                                    st = result.getJSONObject(i).getString("c_sd").substring(8);
                                }
                                // 종료시간
                                String et = "";
                                if (!result.getJSONObject(i).isNull("c_ed")) {
                                    // For c_ed, r_sd and r_ed only the part from index 8 is kept,
                                    // so the end and real time columns hold no date part.
                                    et = result.getJSONObject(i).getString("c_ed").substring(8);
                                }
                                // 실제시작시간
                                String realst = "";
                                if (!result.getJSONObject(i).isNull("r_sd")) {
                                    realst = result.getJSONObject(i).getString("r_sd").substring(8);
                                }
                                // 실제종료시간
                                String realet = "";
                                if (!result.getJSONObject(i).isNull("r_ed")) {
                                    realet = result.getJSONObject(i).getString("r_ed").substring(8);
                                }
                                // 이미지
                                String img = "";
                                try {
                                    if (!result.getJSONObject(i).isNull("image")) {
                                        // The image value is stored URL-encoded with UTF-8, so img
                                        // holds the encoded form, not the raw text.
                                        img = URLEncoder.encode(result.getJSONObject(i).getString("image"), "UTF-8");
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // counselor_inf
                                JSONArray jcs = result.getJSONObject(i).getJSONArray("counselor_inf");
                                // client_inf
                                JSONArray jct = result.getJSONObject(i).getJSONArray("client_inf");
                                // 상담사 구성
                                String csid = "";
                                String csname = "";
                                // 피상담사 구성
                                String ctid = "";
                                String ctname = "";

                                // 상담사 정보
                                sdgubun = "";
                                // Builds comma-joined lists in array order, e.g. counselors a and
                                // b give csid "a,b" and the names in the same order; sdgubun
                                // becomes "counselor" when the current user's id appears here.
                                for (int ii = 0; ii < jcs.length(); ii++) {
                                    // 상담사 아이디로 조회(있으면 counselor)
                                    if (Bsangdam_main.sdid.equals(jcs.getJSONObject(ii).getString("cs_id"))) {
                                        sdgubun = "counselor";
                                    }
                                    // 상담사 아이디
                                    csid = csid + (csid.length() != 0 ? "," : "") + jcs.getJSONObject(ii).getString("cs_id");
                                    // 상담사 이름
                                    csname = csname + (csname.length() != 0 ? "," : "") + jcs.getJSONObject(ii).getString("cs_nm");
                                }

                                // 피상담사 정보
                                for (int ii = 0; ii < jct.length(); ii++) {
                                    // 피상담사 아이디로 조회(있으면 client)
                                    if (Bsangdam_main.sdid.equals(jct.getJSONObject(ii).getString("ct_id"))) {
                                        // The client loop runs after the counselor loop, so a user
                                        // found in both lists ends as "client", and a user in
                                        // neither keeps sdgubun empty.
                                        sdgubun = "client";
                                    }
                                    // 피상담사 아이디
                                    ctid = ctid + (ctid.length() != 0 ? "," : "") + jct.getJSONObject(ii).getString("ct_id");
                                    // 피상담사 이름
                                    ctname = ctname + (ctname.length() != 0 ? "," : "") + jct.getJSONObject(ii).getString("ct_nm");
                                }


                                // sid and sname name the other side of the session: a counselor
                                // gets the client ids and names, while a client, or a user found
                                // in neither list, gets the counselor ones.
                                if (sdgubun.equals("counselor")) {
                                    sid = ctid;
                                    sname = ctname;
                                } else {
                                    sid = csid;
                                    sname = csname;
                                }

                                // 상담 유무
                                // 0:작성완료(읽기전용), 1:입력필요, 2:작성전
                                String state = "";
                                // When the server lacks either real time, the path depends on the
                                // log: with both log times known the row is inserted at state "2"
                                // and the missing times are posted; otherwise the row is inserted
                                // after this block, also at state "2", and the result screen opens
                                // right away.
                                if (realst.equals("") || realet.equals("")) {
                                    if (!logstarttime.equals("") && !logendtime.equals("")) {
                                    // 실제시작시간, 실제종료시간 셋팅
                                    // realst, realet
                                    db.execSQL("insert into sdlist_c (cnum,cate " +
                                            ",csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime, realst, realet, state, img) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                            new Object[]{ccnum, cate, csid, csname, ctid, ctname, sdgubun, sid, sname,
                                                    sd, st, et, realst, realet, "2", img});
                                    Log.e("jj", "real time is null");
                                    Log.e("jj", "realet is null, realst=" + realst);
                                    Log.e("jj", "realst is null, realet=" + realet);
                                        // realst==null, realet!=null
                                        if (realst.equals("") && !realet.equals("")) {
                                            // 실제 시작시간 입력
                                            setRealtime(0, "");
                                        }
                                        // realst!=null, realet==null
                                        if (!realst.equals("") && realet.equals("")) {
                                            // Only the end is missing, so mode 2 sends logendtime
                                            // as the "END" time.
                                            setRealtime(2, "");
                                        }

                                        // realet==null, realst==null
                                        if (realst.equals("") && realet.equals("")) {
                                            // Both are missing, so mode 1 sends the "START" time,
                                            // and its handler then chains mode 2 for the end; each
                                            // update sets the row's state to "1".
                                            setRealtime(1, "");
                                        }
                                        // Returning here skips the second insert and the
                                        // navigation below. setRealtime was called with an empty
                                        // place, so it reads the row back and opens Bsangdam_rst
                                        // after its last update.
                                        db.close();
                                        return;
                                    }
                                    // No log times are available, so nothing is posted and the row
                                    // is stored as it came from the server.
                                    state = "2";
                                } else {

                                    // 상담결과 없을경우 1로 설정
                                    state = "1";

                                    // 상담결과 - consult_result
                                    if (result.getJSONObject(i).has("consult_result")) {
                                        // Both real times are known, so state starts at "1" and
                                        // becomes "0" only if some consult_result entry has
                                        // writer_id equal to the current user.
                                        JSONArray jres = result.getJSONObject(i).getJSONArray("consult_result");
                                        if (jres.length() > 0) {

                                            for (int ires = 0; ires < jres.length(); ires++) {

                                                // 작성자 아이디 본인이면 state값 수정
                                                String writerid = jres.getJSONObject(ires).getString("writer_id");
                                                if (writerid.equals(Bsangdam_main.sdid)) {
                                                    state = "0";
                                                    // One matching entry is enough, so the scan stops at
                                                    // the first one.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                Log.e("jj", "rsd=" + realet);

                                db.execSQL("insert into sdlist_c (cnum,cate " +
                                        ",csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime, realst, realet, state, img) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                        new Object[]{ccnum, cate, csid, csname, ctid, ctname, sdgubun, sid, sname,
                                                sd, st, et, realst, realet, state, img});

                            }

                            // Reads the stored row back; only the first row's state is passed to
                            // Bsangdam_rst with cnum, and the activity finishes in either branch.
                            Cursor csr2 = db.rawQuery("select * from sdlist_c where cnum='" + cnum + "'", null);
                            csr2.moveToFirst();
                            if (csr2.getCount() > 0) {
                                Intent intl0 = new Intent(getApplicationContext(), Bsangdam_rst.class);
                                intl0.putExtra("cnum", cnum);
                                intl0.putExtra("state", csr2.getString(csr2.getColumnIndex("state")));
                                startActivity(intl0);
                                finish();
                            } else {
                                toastshow("상담이 정상적으로 진행되지 않아 결과를 입력할 수 없습니다.");
                                finish();
                            }
                            csr2.close();
                            db.close();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    // 2. 실제 상담 시작/종료 시 - 필요 데이터(cnum, mode, 실제상담 시작/종료시간)
    public void setRealtime(int mode, String place) {

        // Posts one real time for cnum to c_add_rd: modes 0 and 1 send gubun "START" with
        // logstarttime, mode 2 sends "END" with logendtime, and any other mode sends cc_num alone.
        // The place argument only decides whether the result screen opens afterwards.
        String url = Bsangdam_main.BsangdamURL(getApplicationContext(), "") + "c_add_rd";
        String ikey = "";
        RequestParams params = new RequestParams();
        JSONObject jo = new JSONObject();

        try {
            jo.put("cc_num", cnum);
            if (mode == 0 || mode == 1) {
                jo.put("gubun", "START");
                jo.put("real_t", logstarttime);
            } else if (mode == 2) {
                jo.put("gubun", "END");
                jo.put("real_t", logendtime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", jo.toString());

        try {
            // This relies on shinc having been assigned by an earlier getconsultlist,
            // getlogforrealtime or getconsultinfo call, all of which run before any call to this
            // method here.
            ikey = shinc.sencrypt(jo.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", ikey);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        try {
            asyncHttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            asyncHttpClient.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int DEFAULT_TIMEOUT = 25 * 1000;
        asyncHttpClient.setTimeout(DEFAULT_TIMEOUT);
        asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("jj", "fail");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String dkey = "";
                // 전달값
                if (responseBody != null) {
                    try {
                        dkey = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // 오류시
                if (dkey.equals("")) {
                    // As in the other handlers, an empty dkey shows the toast and then ends in the
                    // JSONException catch.
                    toastshow("c - " + getText(R.string.all_message1).toString());
                }

                String message = "";

                try {
                    Log.e("jj", dkey);
                    JSONObject jsonObject = new JSONObject(dkey);
                    JSONObject base = jsonObject.getJSONObject("base");
                    message = base.getString("msg");
                    // 정상일때
                    if (message.equals("Ok")) {
                        // Unlike c_consult_list, this endpoint answers with a single object, and
                        // an empty object closes the activity with the message.
                        JSONObject result = jsonObject.getJSONObject("result");
                        if (result.length() == 0) {
                            toastshow("상담이 정상적으로 진행되지 않아 결과를 입력할 수 없습니다.");
                            finish();
                        } else {
                            // 디비추출
                            SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

                            if (mode == 0 || mode == 1) {
                                // Stores the time part of the server's r_sd, from index 8, and
                                // sets state to "1", replacing the "2" written by getconsultlist.
                                db.execSQL("update sdlist_c set realst=?, state='1' where cnum=?;",
                                        new Object[]{result.getString("r_sd").substring(8), cnum});
                                // 시작/종료시간 모두 없을 경우 종료시간도 입력
                                if (mode == 1) {
                                    // Mode 1 closes the database and chains the END request with
                                    // the same place, so navigation happens once, after the end
                                    // time is saved.
                                    db.close();
                                    setRealtime(2, place);
                                    return;
                                }
                            } else if (mode == 2) {
                                // The server's r_ed is used instead of logendtime, so the column
                                // holds what the server accepted, again from index 8.
                                db.execSQL("update sdlist_c set realet=?, state='1' where cnum=?;",
                                        new Object[]{result.getString("r_ed").substring(8), cnum});
                            }
                            // place "late", passed from getconsultinfo, only stores the times; any
                            // other value reads the row back and opens Bsangdam_rst with its
                            // state, as getconsultlist does.
                            if (place.equals("late")) {
                            } else {
                                Cursor csr2 = db.rawQuery("select * from sdlist_c where cnum='" + cnum + "'", null);
                                csr2.moveToFirst();
                                if (csr2.getCount() > 0) {
                                    Intent intl0 = new Intent(getApplicationContext(), Bsangdam_rst.class);
                                    intl0.putExtra("cnum", cnum);
                                    intl0.putExtra("state", csr2.getString(csr2.getColumnIndex("state")));
                                    startActivity(intl0);
                                    finish();
                                } else {
                                    toastshow("상담이 정상적으로 진행되지 않아 결과를 입력할 수 없습니다.");
                                    finish();
                                }
                                csr2.close();
                            }
                            db.close();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    // 실제 상담시간 입력을 위해 로그가져오기
    public void getlogforrealtime(final String str) {
        // Fetches the in/out connection log for the session and derives logstarttime and
        // logendtime from it. It then branches on str: "later" re-reads the session through
        // getconsultinfo and "now" loads it through getconsultlist.
        shinc = new kisa();
        String url = Bsangdam_main.BsangdamURL(getApplicationContext(), "") + "c_get_log_in_out";
        String ikey = "";
        RequestParams params = new RequestParams();
        JSONObject jo = new JSONObject();

        try {

            // cc_num goes out as a number here, unlike the string sent by the other methods;
            // Integer.parseInt throws NumberFormatException for empty or non-numeric cnum, and
            // only JSONException is caught around it.
            jo.put("cc_num", Integer.parseInt(cnum));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", jo.toString());

        try {
            ikey = shinc.sencrypt(jo.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", ikey);


        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        try {
            asyncHttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            asyncHttpClient.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int DEFAULT_TIMEOUT = 25 * 1000;
        asyncHttpClient.setTimeout(DEFAULT_TIMEOUT);
        asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("jj", "fail");
                // This is the only request here that shows a message on network failure; the
                // others only log.
                toastshow(getText(R.string.all_message2).toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String dkey = "";
                // 전달값
                if (responseBody != null) {
                    try {
                        dkey = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // 오류시
                if (dkey.equals("")) {
                    toastshow("c - " + getText(R.string.all_message1).toString());
                }
                String message = "";

                try {
                    SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

                    Log.e("jj", dkey);
                    JSONObject jsonObject = new JSONObject(dkey);
                    JSONObject base = jsonObject.getJSONObject("base");
                    message = base.getString("msg");
                    // 정상일때
                    if (message.equals("Ok")) {
                        JSONArray jlog = jsonObject.getJSONArray("result");
                        // An empty log leaves both times empty and calls neither getconsultinfo
                        // nor getconsultlist, so the "now" button then has no further effect.
                        if (jlog.length() == 0) {
                            // 로그가 없으면 처리하지 않음
                        } else {
                            // 디비 테이블 생성
                            db.execSQL("drop table if exists sdlogtime;");
                            db.execSQL("create table if not exists sdlogtime" +
                                    "(sun INTEGER PRIMARY KEY AUTOINCREMENT" +
                                    ",cnum TEXT,log_num TEXT,u_id TEXT,gubun TEXT" +
                                    ",dvc_gb TEXT,user_gb TEXT,i_time TEXT,etc_1 TEXT,etc_2 TEXT);");

                            // 디비저장
                            for (int iss = 0; iss < jlog.length(); iss++) {
                                // Every field is read with getString, so each entry must carry all
                                // nine keys; a missing one throws and the JSONException catch ends
                                // the handler before any time is derived.
                                db.execSQL("insert into sdlogtime"
                                        + " (cnum,log_num ,u_id, gubun, dvc_gb, user_gb, i_time, etc_1 ,etc_2) values(?,?,?,?,?,?,?,?,?);",
                                        new Object[]{
                                                jlog.getJSONObject(iss).getString("cc_num"),
                                                jlog.getJSONObject(iss).getString("log_num"),
                                                jlog.getJSONObject(iss).getString("u_id"),
                                                jlog.getJSONObject(iss).getString("gubun"),
                                                jlog.getJSONObject(iss).getString("dvc_gb"),
                                                jlog.getJSONObject(iss).getString("user_gb"),
                                                jlog.getJSONObject(iss).getString("i_time"),
                                                jlog.getJSONObject(iss).getString("etc_1"),
                                                jlog.getJSONObject(iss).getString("etc_2")});

                            }

                            int cs = 0;
                            int ct = 0;
                            // Entries are replayed in i_time order compared as text, so i_time
                            // values must sort chronologically as strings.
                            Cursor csr2 = db.rawQuery("select user_gb,gubun,i_time from sdlogtime where cnum='" + cnum + "' order by i_time; ", null);
                            csr2.moveToFirst();
                            if (csr2.getCount() > 0) {
                                // cs and ct count open counselor ("cs") and client ("ct")
                                // connections. Trace: cs in (1,0), ct in (1,1) sets logstarttime
                                // to that i_time; cs out (0,1) sets logendtime because ct is still
                                // above zero; ct out (0,0) changes nothing. The result is that the
                                // last departure leaving someone connected becomes the end.
                                for (int i = 0; i < csr2.getCount(); i++) {
                                    //상담사와 피상담사가 연결되어진 시작 시간과 종료 시간으로 계산.
                                    if (csr2.getString(0).equals("cs")) {
                                        if (csr2.getString(1).equals("in")) {
                                            cs++;
                                        }
                                        if (csr2.getString(1).equals("out")) {
                                            cs--;
                                        }
                                    }
                                    if (csr2.getString(0).equals("ct")) {
                                        if (csr2.getString(1).equals("in")) {
                                            ct++;
                                        }
                                        if (csr2.getString(1).equals("out")) {
                                            ct--;
                                        }
                                    }

                                    Log.e("jj", "cs_ct=" + cs + ":" + ct);

                                    //로그가 in이고 cs, ct 모두 접속중이면 첫 시작시간 저장
                                    if (csr2.getString(1).equals("in") && cs > 0 && ct > 0) {
                                        // Only the first qualifying "in" sets the start, and since
                                        // the field keeps its value, a repeated call on the same
                                        // activity keeps the earlier start.
                                        if (logstarttime.equals("")) {
                                            logstarttime = csr2.getString(2);
                                        }
                                    }
                                    // 로그가 out으로 끝날 때 까지.
                                    else if (csr2.getString(1).equals("out") && !logstarttime.equals("") && (cs > 0 || ct > 0)) {
                                        logendtime = csr2.getString(2);
                                    }
                                    csr2.moveToNext();
                                }
                                Log.e("jj", "logstarttime=" + logstarttime);
                                Log.e("jj", "logendtime=" + logendtime);
                            }


                            // Makes sure sdlist_c exists before getconsultinfo or getconsultlist
                            // run, whichever str selects.
                            SQLiteDatabase db1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                            // 디비생성
                            db1.execSQL("create table if not exists sdlist_c"
                                    + "(sun INTEGER PRIMARY KEY AUTOINCREMENT" +
                                    ",cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT" +
                                    ",ctinfo TEXT,ctnm TEXT" +
                                    ",sdgubun TEXT,sid TEXT,sname TEXT,date TEXT" +
                                    ",starttime TEXT,endtime TEXT" +
                                    ",realst TEXT,realet TEXT" +
                                    ",state TEXT,img TEXT);");

                            // The "now" path reads date and starttime from the first sdlist_r row
                            // for cnum, so such a row must exist, or getString on the empty cursor
                            // throws.
                            Cursor csr2s = db1.rawQuery("select * from sdlist_r where cnum='" + cnum + "'", null);
                            csr2s.moveToFirst();
                            // 실제 시작시간 종료시간 설정
                            // 나중에 할경우 상담정보 다시불러오기
                            if (str.equals("later")) {
                                // getconsultinfo now sees the filled log times and, if the server
                                // still lacks real times, posts them with place "late", so no
                                // screen opens.
                                getconsultinfo();
                            }
                            // 지금 입력한다할 경우 날짜,starttime 포함해서 가져오기.
                            if (str.equals("now")) {
                                getconsultlist(csr2s.getString(csr2s.getColumnIndex("date")), csr2s.getString(csr2s.getColumnIndex("starttime")));
                            }
                            csr2.close();
                            csr2s.close();
                            db1.close();
                        }
                    }
                    db.close();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("jj", "e=" + e.toString());
                }


            }
        });
    }

    // 0. 상담조회 - 필요 데이터(cc_num)
    public void getconsultinfo() {
        // Reads the single session record from get_consult_inf. When r_sd or r_ed is missing and
        // both log times are known, it posts the missing ones through setRealtime with place
        // "late". It writes no sdlist_c row itself and only ensures the table exists.
        shinc = new kisa();
        String url = Bsangdam_main.BsangdamURL(getApplicationContext(), "") + "get_consult_inf";
        String ikey = "";
        RequestParams params = new RequestParams();
        JSONObject jo = new JSONObject();

        try {
            jo.put("cc_num", cnum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", jo.toString());

        try {
            ikey = shinc.sencrypt(jo.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", ikey);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        try {
            asyncHttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            asyncHttpClient.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int DEFAULT_TIMEOUT = 25 * 1000;
        asyncHttpClient.setTimeout(DEFAULT_TIMEOUT);
        asyncHttpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {

                Log.e("jj", "fail");

            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String dkey = "";
                // 전달값
                if (responseBody != null) {
                    try {
                        dkey = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // 오류시
                if (dkey.equals("")) {
                    toastshow("c - " + getText(R.string.all_message1).toString());
                }
                String message = "";

                try {
                    Log.e("jj", dkey);
                    JSONObject jsonObject = new JSONObject(dkey);
                    JSONObject base = jsonObject.getJSONObject("base");
                    message = base.getString("msg");
                    // 정상일때
                    if (message.equals("Ok")) {
                        JSONObject ccanum = jsonObject.getJSONObject("result");

                        // 디비생성
                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        db.execSQL("create table if not exists sdlist_c"
                                + "(sun INTEGER PRIMARY KEY AUTOINCREMENT" +
                                ",cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT" +
                                ",ctinfo TEXT,ctnm TEXT" +
                                ",sdgubun TEXT,sid TEXT,sname TEXT,date TEXT" +
                                ",starttime TEXT,endtime TEXT" +
                                ",realst TEXT,realet TEXT" +
                                ",state TEXT,img TEXT);");
                        db.close();

                        String ccnum = ccanum.getString("cc_num");
                        // 실제시작시간
                        String realst = "";
                        if (!ccanum.isNull("r_sd")) {
                            // isNull is true for both an absent key and a JSON null, and either
                            // counts as a missing real time; otherwise only the part from index 8
                            // is kept.
                            realst = ccanum.getString("r_sd").substring(8);
                        }
                        // 실제종료시간
                        String realet = "";
                        if (!ccanum.isNull("r_ed")) {
                            realet = ccanum.getString("r_ed").substring(8);
                        }
                        // realst 또는 realet이 없을 경우
                        if (realst.equals("") || realet.equals("")) {
                            Log.e("jj", "real time is null");
                            Log.e("jj", "realet is null, realst=" + realst);
                            Log.e("jj", "realst is null, realet=" + realet);
                            // On the call from onCreate both log times are still empty, so this
                            // branch posts nothing.
                            if (!logstarttime.equals("") && !logendtime.equals("")) {
                                // realst==null, realet!=null
                                if (realst.equals("") && !realet.equals("")) {
                                    // 실제 시작시간 입력
                                    setRealtime(0, "late");
                                }
                                // realst!=null, realet==null
                                if (!realst.equals("") && realet.equals("")) {
                                    setRealtime(2, "late");
                                }

                                // realet==null, realst==null
                                if (realst.equals("") && realet.equals("")) {
                                    // Mode 1 with "late" runs both the START and the chained END
                                    // update without opening Bsangdam_rst.
                                    setRealtime(1, "late");
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}

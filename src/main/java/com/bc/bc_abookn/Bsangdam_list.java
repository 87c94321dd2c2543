/*
 * Shows the signed-in user's counseling sessions in one of three modes, chosen by the "gubun"
 * intent extra: "1" for reservations, "2" for results and "3" for applying or creating. onCreate
 * maps the mode to a block number, and getconsultlist posts an encrypted JSON request for that
 * block. When the reply says "Ok", getconsultlist rebuilds a local SQLite table named sdlist plus
 * a block suffix, and listshow then reads that table into Feed rows, filtered by time and by the
 * user's choices, for FeedAdapter to draw. Filter choices live in static fields and are edited as
 * pending ft* copies in a dialog, which only the OK button commits. A missing session or a
 * "NoAuth" reply sends the flow through sdlogin, which can fetch the list again once login
 * succeeds.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most list and filter state is static, so it outlives one instance of the activity; onCreate
 * resets the filter values so each visit starts from the defaults.
 */
public class Bsangdam_list extends Activity {

    /**
     * Replaced with a new list on every listshow call, and the adapter built in the same call
     * wraps this same list object.
     */
    static ArrayList<Feed> m_orders;//게시글
    /**
     * Replaced on every listshow call; the item click listener reads rows by position from it and
     * returns at once while it is still null.
     */
    static FeedAdapter m_adapter;//게시글관리
    static ListView mylistview;
    /**
     * Built by onCreateDialog when showDialog(DEFAULT_PROGRESS_BAR) runs; the list request's
     * success and failure handlers both dismiss it and then remove it.
     */
    ProgressDialog dlgProgress;
    /**
     * Dialog id passed to showDialog and removeDialog; removing it after each request makes the
     * next showDialog build a fresh dialog.
     */
    final int DEFAULT_PROGRESS_BAR = 1;
    /**
     * Shared by toastshow so that a new message replaces the text of the visible toast instead of
     * queueing behind it.
     */
    static Toast toast;

    /**
     * Used only by listshow, which opens and closes it on each call.
     */
    SQLiteDatabase db;

    TextView maintext;
    TextView subtextnew0;
    TextView subtextnew1;
    TextView subtext1;
    TextView subtext2;
    TextView subtext3;

    Button homebutton2;
    ImageButton backbutton;

    /**
     * Holds the "gubun" extra: "1" reservations, "2" results, "3" apply or create. listshow, the
     * click listener, the adapter and setCurrentState all branch on it.
     */
    String menugubun;
    /**
     * chkda 1 sorts ascending by date and start time, 0 descending. chkrsv filters state in mode 1
     * only (1 keeps state '1', 2 keeps state '2'), and chkrst filters in mode 2 only (1 keeps
     * state '1'); 0 means no filter for both.
     */
    static int chkda = 1, chkrsv = 0, chkrst = 0;
    /**
     * chknm is free text matched inside sname or sid, and chkct is one category code matched
     * inside the bracketed cate list; an empty string turns either filter off.
     */
    static String chknm = "", chkct = "";
    /**
     * Suffix of the local table, set only in getconsultlist's success handler, so listshow and
     * setCurrentState read whichever table the last successful fetch wrote.
     */
    String table_subnm;//table네임 구별용

    /**
     * Readable summary of the active category and text filters, rebuilt by listshow; here only
     * whether it is empty matters, as it decides whether subtextnew0 shows.
     */
    static String searchstr = "";

    EditText searchtext;
    Spinner sp1;
    /**
     * Built once in onCreate and reused by every showFilter call, so its child views keep their
     * state between openings.
     */
    Dialog filterdialog;
    RadioGroup filtergroup3, filtergroup4, filtergroup5;
    RadioButton newbtn, oldbtn, rsvbtnall, rsvbtn1, rsvbtn2, allrstbtn, onlyrstbtn;

    /**
     * Parallel lists for the category spinner: namelist.get(i) is the label for codelist.get(i),
     * and index 0 is the "all" entry with code "0".
     */
    ArrayList<String> codelist, namelist;
    Button okbutton;
    TextView resetbtn;
    LinearLayout filtertitle1, filtertitle2, filtertitle3, filtertitle4, filtertitle5;

    /**
     * Encrypts each JSON request body into the single ikey parameter and decrypts each response
     * body before it is parsed.
     */
    kisa shinc;

    /**
     * Copies the static filter values into the pending ft* fields at construction time, before
     * onCreate resets the statics; showFilter copies them again on each opening.
     */
    public Bsangdam_list() {
        //필터값(현재값) 보내주기
        ftchkda = chkda;
        ftchkct = chkct;
        ftchkrsv = chkrsv;
        ftchkrst = chkrst;
    }

    /**
     * Only DEFAULT_PROGRESS_BAR gets a custom dialog, an indeterminate spinner with the loading
     * message; any other id falls through to the framework default.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // A user can back out of the spinner, but the request keeps running and its
                // handler still calls dismiss and removeDialog when the reply arrives.
                dlgProgress.setCancelable(true);
                return dlgProgress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The first call creates the toast with this activity as context; later calls only swap its
     * text and show it again, so several quick messages collapse into one toast.
     */
    public void toastshow(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Resets the filters, wires the back and filter buttons, reads the mode, turns it into a block
     * number and starts the fetch. With no extras the activity finishes, but this method keeps
     * running with an empty mode, so block_no stays 0 and nothing is fetched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_list);

        shinc = new kisa();

        // Static filters are reset here so that a search or category chosen on an earlier visit
        // does not carry over into a new list.
        chknm = "";
        chkct = "";
        chkda = 1;//ASC 1, DESC 0
        chkrsv = 0;//0전체,1예약가능,2신청가능
        chkrst = 0;//0전체,1결과

        maintext = (TextView) findViewById(R.id.maintext);
        subtextnew0 = (TextView) findViewById(R.id.subtextnew0);
        subtextnew1 = (TextView) findViewById(R.id.subtextnew1);
        subtext1 = (TextView) findViewById(R.id.subtext1);
        subtext2 = (TextView) findViewById(R.id.subtext2);
        subtext3 = (TextView) findViewById(R.id.subtext3);

        backbutton = (ImageButton) findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        homebutton2 = (Button) findViewById(R.id.homebutton2);
        homebutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter();
            }
        });

        // The filter dialog has no title bar; its child views are looked up in showFilter, after
        // the dialog has been shown.
        filterdialog = new Dialog(Bsangdam_list.this);
        filterdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterdialog.setContentView(R.layout.sd_filter);

        mylistview = (ListView) findViewById(R.id.mlist);
        mylistview.setOnItemClickListener(itemClickListener);
        // filterchk is cleared so that the first onResume does not redraw from the local table
        // before the fetch has refilled it.
        mylistview.setSelection(0);
        filterchk = 0;

        menugubun = "";
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            menugubun = extra.getString("gubun");
        } else {
            finish();
        }

        // Block number to server gubun and table suffix: 1 BOOKABLE and _b, 2 OPEN and _o, 3 OPEN
        // and _w, 4 RESERVED and _r, 5 COMPLETE and _c; 0 means no fetch.
        int block_no = 0;//블록구분용 0-보여주지않음,1 - 신청가능,2·3 - 개설,4 - 예약진행중,5 - 상담결과

        if (menugubun.equals("1")) {
            maintext.setText("상담 예약 확인");
            block_no = 4;//예약진행중
        }

        if (menugubun.equals("2")) {
            maintext.setText("상담 결과");
            block_no = 5;
            // The results mode opens sorted newest first; the filter dialog can switch it back to
            // ascending.
            chkda = 0;//기본값 DESC
        }

        if (menugubun.equals("3")) {//신청 or 만들기
            // Apply mode needs Bsangdam_main.sdgubun equal to 1 and BsdStuOpen other than "Y", and
            // then also BsdStuRsv equal to "Y"; if that inner test fails, block_no stays 0 and the
            // list stays empty. Any other case is create mode, with block 3 and the filter button
            // shown.
            if (Bsangdam_main.sdgubun == 1 && !getText(R.string.BsdStuOpen).equals("Y")) {//신청
                if (getText(R.string.BsdStuRsv).equals("Y") && Bsangdam_main.sdgubun == 1) {//학생예약만 사용자가 가능
                    maintext.setText("상담 신청");
                    // Apply mode hides the filter button, so showFilter cannot be opened from this
                    // mode.
                    homebutton2.setVisibility(View.GONE);
                    block_no = 1;//신청가능
                }
            } else {//만들기
                maintext.setText("상담 만들기");
                block_no = 3;//개설
                homebutton2.setVisibility(View.VISIBLE);
            }
        }

        if (block_no != 0) {//상담 리스트 선별->네트워크 통해 상담 리스트 sdlist테이블에 저장(block_no에 따라 테이블 subnm이 갈림),테이블-새로 만들고 신규 정보 삽입
            getconsultlist(block_no);
        }
    }


    /**
     * When any session field is empty or the cookie store is null, sdlogin(0) logs in again
     * without fetching. A positive filterchk rebuilds the list from the local table once and then
     * clears the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") || Bsangdam_main.sangdamcookiestore == null) {
            sdlogin(0);
        }
        if (filterchk > 0) {
            listshow(menugubun);
            filterchk = 0;
        }
    }

    /**
     * Sends the list request for one block. On an "Ok" reply it replaces the whole local table for
     * that block and redraws; on "NoAuth" it logs in again and repeats the fetch with the same
     * block.
     */
    public void getconsultlist(final int block_no) {//상담 리스트 선별->네트워크 통해 상담 리스트 sdlist테이블에 저장(block_no에 따라 테이블 subnm이 갈림),테이블-새로 만들고 신규 정보 삽입
        // The spinner is shown before the request goes out; both handlers dismiss and remove it,
        // including after a reply that fails to parse.
        showDialog(DEFAULT_PROGRESS_BAR);
        Context context = getApplicationContext();
        String URL = Bsangdam_main.BsangdamURL(context, "") + "c_consult_list";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String encrt = "";
        JSONObject jsonp = new JSONObject();
        try {
            //상담
            String startDate, endDate;
            Calendar calendar = Calendar.getInstance();
            Date date = new Date(System.currentTimeMillis()); // 현재시스템시간
            SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            SimpleDateFormat dayTime2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
            calendar.setTime(date);

            // Results look back six months and every other block looks one month ahead.
            // Calendar.add clamps the day when the target month is shorter, so a run on the 31st
            // of a month whose sixth-previous month has 30 days starts on the 30th.
            if (block_no == 5) {//결과보기는 기간 6개월로
                endDate = dayTime.format(calendar.getTime());
                calendar.add(calendar.MONTH, -6);
                startDate = dayTime.format(calendar.getTime());
            } else {//상담결과가 아닌 경우 현재부터 1개월
                startDate = dayTime.format(calendar.getTime());
                calendar.add(calendar.MONTH, 1);
                endDate = dayTime.format(calendar.getTime());
            }

            String gubun = "";
            // Blocks 2 and 3 both ask for OPEN sessions; they differ only in the table suffix they
            // later write to.
            if (block_no == 5) gubun = "COMPLETE";//완료된 상담
            else if (block_no == 4) gubun = "RESERVED";//예약진행중
            else if (block_no == 3) gubun = "OPEN";//개설된 상담
            else if (block_no == 2) gubun = "OPEN";//개설된 상담
            else if (block_no == 1) gubun = "BOOKABLE";//신청가능한 상담
            // apply_ed is the current moment as a 14-digit yyyyMMddHHmmss string, built from the
            // same date object that fixed the start of the window.
            if (block_no == 1) {//상담신청은 현재시간~1달_이내 정보만 제공
                jsonp.put("apply_yn", "Y");//예약가능여부
                jsonp.put("apply_ed", dayTime.format(date) + dayTime2.format(date));//예약 마감시간
            }

            jsonp.put("gubun", gubun);
            jsonp.put("user_id", Bsangdam_main.sdid);
            // The time suffixes make the window cover both end days whole, from the first second
            // of the start day to the last second of the end day.
            jsonp.put("s_date", startDate + "000000");//yyyyMMddHHmmss
            jsonp.put("e_date", endDate + "235959");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", URL);
        Log.e("jj", jsonp.toString());

        try {
            // If encryption throws, encrt stays empty and an empty ikey is posted.
            encrt = shinc.sencrypt(jsonp.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", encrt);

        try {
            // Uses the cookie store shared through Bsangdam_main, so the session that sdlogin set
            // up is sent with the request; the store is replaced whenever sdlogin runs.
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 25-second timeout; after it the failure handler runs and only dismisses the spinner.
        client.setTimeout(25000);
        client.post(URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // A null body leaves jsonString empty; the toast is shown, the JSONObject
                // constructor then throws, the catch swallows the error, and the spinner is still
                // dismissed after the try.
                String jsonString = "";
                if (response != null) {
                    try {
                        jsonString = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (jsonString.equals("")) {
                    toastshow("c - " + (getText(R.string.all_message1).toString()));
                }

                try {
                    Log.e("jj", jsonString);
                    JSONObject rootd = new JSONObject(jsonString);
                    JSONObject defaultd = rootd.getJSONObject("base");
                    String defaultm = defaultd.getString("msg");
                    // This endpoint replies "Ok" in mixed case, while login checks for "OK". Any
                    // message other than "Ok" or "NoAuth" only dismisses the spinner and leaves
                    // the old list on screen.
                    if (defaultm.equals("Ok")) {

                        JSONArray rootckbox = rootd.getJSONArray("result");
                        SQLiteDatabase db;
                        // Same local database file, "xid_menu", that listshow, setCurrentState,
                        // getcatelist and sdlogin open.
                        db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);

                        // The suffix is chosen before the table is dropped and created, and it
                        // stays in the field for listshow and setCurrentState to use.
                        table_subnm = " ";
                        if (block_no == 1) table_subnm = "_b";
                        if (block_no == 2) table_subnm = "_o";
                        if (block_no == 3) table_subnm = "_w";
                        if (block_no == 4) table_subnm = "_r";
                        if (block_no == 5) table_subnm = "_c";

                        String sql = "";
                        String csnum, cate, csinfo, csnm, ctinfo, ctnm, cdate, cstime, cetime, rstime, retime, state;
                        String img = "", csarray = "", ctarray = "", stinfo = "", ctnminfo = "", gubun = "", ssid, ssname;

                        sql = "create table if not exists sdlist" + table_subnm + "("
                                + "sun INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "cnum TEXT," + "stcd TEXT," + "cate TEXT,"
                                + "csinfo TEXT," + "csnm TEXT," + "ctinfo TEXT," + "ctnm TEXT,"
                                + "sdgubun TEXT," + "sid TEXT," + "sname TEXT," + "date TEXT," + "starttime TEXT," + "endtime TEXT,"
                                + "realst TEXT," + "realet TEXT," + "state TEXT,"
                                + "img TEXT"
                                + ");";
                        // The table is dropped and created again on each successful fetch, so rows
                        // from an earlier fetch never mix with new ones; sun is autoincrement and
                        // keeps the server's order.
                        db.execSQL("drop table if exists sdlist" + table_subnm + ";");//테이블삭제
                        db.execSQL(sql);


                        // A row is skipped when valid_yn is missing or null, or when it equals
                        // "N"; every other value lets the row in.
                        for (int i = 0; i < rootckbox.length(); i++) {
                            if(!rootckbox.getJSONObject(i).isNull("valid_yn")) {
                                if (!rootckbox.getJSONObject(i).getString("valid_yn").equals("N")) {
                                    csnum = rootckbox.getJSONObject(i).getString("cc_num");
                                    // Quotes are stripped, so a server value ["3","5"] is stored
                                    // as [3,5], the bracketed comma form that the LIKE patterns in
                                    // listshow and the bracket stripping in getCatenm and
                                    // setCurrentState rely on.
                                    cate = rootckbox.getJSONObject(i).getString("category_nums").replace("\"", "");

                                    // c_sd is split into its first 8 characters as the date and
                                    // the rest as the start time; the end and real times keep only
                                    // their time part, so an end on another day is not stored. A
                                    // null field is stored as an empty string.
                                    cdate = rootckbox.getJSONObject(i).isNull("c_sd") ? "" : rootckbox.getJSONObject(i).getString("c_sd").substring(0, 8);//시작시간에서 날짜추출
                                    cstime = rootckbox.getJSONObject(i).isNull("c_sd") ? "" : rootckbox.getJSONObject(i).getString("c_sd").substring(8);
                                    cetime = rootckbox.getJSONObject(i).isNull("c_ed") ? "" : rootckbox.getJSONObject(i).getString("c_ed").substring(8);
                                    rstime = rootckbox.getJSONObject(i).isNull("r_sd") ? "" : rootckbox.getJSONObject(i).getString("r_sd").substring(8);
                                    retime = rootckbox.getJSONObject(i).isNull("r_ed") ? "" : rootckbox.getJSONObject(i).getString("r_ed").substring(8);
                                    img = "";
                                    try {
                                        if (!rootckbox.getJSONObject(i).isNull("image")) {
                                            // The image value is URL-encoded as UTF-8 before it is
                                            // stored; this class does not read the img column
                                            // back.
                                            img = URLEncoder.encode(rootckbox.getJSONObject(i).getString("image"), "UTF-8");
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    // Both arrays are required; a missing one throws out to the
                                    // outer catch, which ends the row loop and skips the redraw.
                                    JSONArray jsoncs = rootckbox.getJSONObject(i).getJSONArray("counselor_inf");
                                    JSONArray jsonct = rootckbox.getJSONObject(i).getJSONArray("client_inf");

                                    // Ids and names are joined with commas in server order. If the
                                    // user's id is among the counselors, gubun becomes
                                    // "counselor"; the client loop runs afterwards, so a user
                                    // found in both lists ends up as "client".
                                    for (int j = 0; j < jsoncs.length(); j++) {
                                        if (Bsangdam_main.sdid.equals(jsoncs.getJSONObject(j).getString("cs_id"))) {
                                            gubun = "counselor";
                                        }
                                        csarray += (csarray.length() == 0 ? "" : ",") + jsoncs.getJSONObject(j).getString("cs_id");
                                        stinfo += (stinfo.length() == 0 ? "" : ",") + jsoncs.getJSONObject(j).getString("cs_nm");
                                    }

                                    for (int j = 0; j < jsonct.length(); j++) {
                                        if (Bsangdam_main.sdid.equals(jsonct.getJSONObject(j).getString("ct_id"))) {
                                            gubun = "client";
                                        }
                                        ctarray += (ctarray.length() == 0 ? "" : ",") + jsonct.getJSONObject(j).getString("ct_id");
                                        ctnminfo += (ctnminfo.length() == 0 ? "" : ",") + jsonct.getJSONObject(j).getString("ct_nm");
                                    }

                                    csinfo = csarray;
                                    csnm = stinfo;
                                    ctinfo = ctarray;
                                    ctnm = ctnminfo;
                                    //상대방
                                    ssid = csarray;
                                    ssname = stinfo;
                                    if (gubun.equals("counselor")) {
                                        ssid = ctarray;
                                        ssname = ctnminfo;
                                    }

                                    // Results state: "2" when the real start or end time is
                                    // missing, "1" when both are present but no consult_result
                                    // entry was written by the user, and "0" when one was. For
                                    // example, real times present and a result whose writer_id is
                                    // the user's id give "0".
                                    if (block_no == 5) {
                                        state = "2";//상담없는지경우도 있음
                                        if (!rstime.equals("") && !retime.equals("")) {
                                            state = "1";//결과없는 경우도 있음
                                            if (rootckbox.getJSONObject(i).has("consult_result")) {
                                                JSONArray jsonrt = rootckbox.getJSONObject(i).getJSONArray("consult_result");
                                                if (jsonrt.length() > 0) {
                                                    for (int j = 0; j < jsonrt.length(); j++) {
                                                        if (jsonrt.getJSONObject(j).getString("writer_id").equals(Bsangdam_main.sdid)) {
                                                            state = "0";
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (block_no == 4) {
                                        // Reservations are stored with state "2", and the apply
                                        // and create blocks with "0".
                                        state = "2";
                                    } else {
                                        state = "0";//일정 정상
                                    }

                                    // Parameterized insert; the bound values follow the column
                                    // list in order, so sdgubun takes gubun and sid and sname take
                                    // the other party's ids and names.
                                    sql = "insert into sdlist" + table_subnm +
                                            " (cnum,cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime, realst, realet, state, img) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                                    db.execSQL(sql, new Object[]{
                                            csnum, cate,
                                            csinfo, csnm,
                                            ctinfo, ctnm,
                                            gubun, ssid, ssname,
                                            cdate, cstime, cetime,
                                            rstime, retime,
                                            state, img});
                                    // The accumulators are declared outside the loop, so without
                                    // this reset one row's ids, names and role would carry into
                                    // the next row's joins.
                                    sql = "";
                                    csarray = "";
                                    ctarray = "";
                                    stinfo = "";
                                    ctnminfo = "";
                                    gubun = "";
                                }
                            }
                        }
                        // Closed before listshow, which opens its own connection to the same file.
                        db.close();

                        // Redraws by mode rather than by block; the table it reads is the one
                        // whose suffix was set above.
                        listshow(menugubun);

                    } else if (defaultm.equals("NoAuth")) {
                        sdlogin(block_no);
                    }
                } catch (JSONException e) {
                }
                // Reached after either branch and after any JSON error, so the spinner never
                // outlives a reply.
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e("jj", "fail");
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }


    /**
     * Builds one SELECT from the mode, the current time and the static filters, reads every row
     * into a new Feed list and sets a new adapter on the list view.
     */
    public void listshow(String num) {
        // Each call starts a new list, so the adapter from an earlier call keeps its own old list.
        m_orders = new ArrayList<Feed>(1);
        m_orders.clear();
        searchstr = "";

        String sql = "";

        long now = System.currentTimeMillis(); // 현재시스템시간
        Date date = new Date(now);
        SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat dayTime2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
        // Date and time are fixed-width digit strings (yyyyMMdd and HHmmss), so comparing them as
        // strings orders them the same way as numbers.
        String nowtime = dayTime.format(date);
        String nowtime2 = dayTime2.format(date);

        // Mode 1 keeps sessions on later days, or today's sessions whose end time is at or after
        // now. At 143000, an end of 150000 stays and an end of 140000 drops.
        if (num.equals("1"))
            sql = "select * from sdlist" + table_subnm + " where (date>'" + nowtime + "' or (date='" + nowtime + "' and endtime>='" + nowtime2 + "'))";
        // Mode 2 keeps earlier days, and today's sessions that have already ended or whose state
        // is not '2'.
        if (num.equals("2"))
            sql = "select * from sdlist" + table_subnm + " where (date<'" + nowtime + "' or (date='" + nowtime + "' and (endtime<='" + nowtime2 + "' or state<>'2')))";
        // Mode 3 keeps today and later by date alone, with no check on the time of day.
        if (num.equals("3")) sql = "select * from sdlist" + table_subnm + " where date>=" + nowtime;

        // The four patterns match the code as the only, last, first or a middle entry of the
        // bracketed list. With chkct 5 they match [5], [3,5], [5,9] and [3,5,9], but not [15].
        if (!chkct.equals("")) {
            sql += " and (cate like '[" + chkct + "]' or cate like '%," + chkct + "]' or cate like '[" + chkct + ",%' or cate like '%," + chkct + ",%' )";
            // The summary uses the category name found through Bsangdam_main's parallel code and
            // name lists; chkct comes from the spinner, which only offers codes found in those
            // lists.
            searchstr += "'" + Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(chkct)) + "'";
        }
        if (!chknm.equals("")) {
            // Single quotes are doubled so the term stays inside the SQL string literal, for
            // example a'b becomes a''b.
            String chknmsql = chknm.replace("'", "''");//검색어 따옴표 이스케이프
            sql += " and (sname like '%" + chknmsql + "%' or sid like '%" + chknmsql + "%')";
            if (!searchstr.equals("")) searchstr += ", ";
            searchstr += "'" + chknm + "'";
        }

        // The reservation-state filter only applies in mode 1 and the result filter only in mode
        // 2; in other modes these values are ignored.
        if (chkrsv != 0) {//화면전체, 예약가능, 신청가능
            if (num.equals("1")) {//예약진행중
                if (chkrsv == 1) sql += " and state='1' ";//예약진행중(상담결과등록가능)
                else if (chkrsv == 2) sql += " and state='2' ";//실시간등록대기
            }
        }

        if (chkrst != 0) {//전체, 결과
            if (num.equals("2")) {//상담결과
                if (chkrst == 1) sql += " and state='1' ";//결과등록대기
            }
        }

        // Any chkda other than 1 sorts descending.
        if (chkda == 1) sql += " order by date,starttime ";//ASC
        else sql += " order by date desc,starttime desc";//DESC

        Log.e("jj", "sql=" + sql);
        db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
        Cursor c = db.rawQuery(sql, null);
        // The cursor starts on the first row, and the loop moves forward once per row for getCount
        // rows.
        c.moveToFirst();
        Feed feed;

        for (int i = 0; i < c.getCount(); i++) {

            // The 12-argument constructor includes state; the category name is not stored and is
            // worked out later by getCatenm.
            feed = new Feed(
                    c.getString(c.getColumnIndex("cnum")),//상담고유번호
                    c.getString(c.getColumnIndex("cate")),//카테고리
                    c.getString(c.getColumnIndex("csinfo")),//교수
                    c.getString(c.getColumnIndex("csnm")),//교수
                    c.getString(c.getColumnIndex("ctinfo")),//내담자
                    c.getString(c.getColumnIndex("ctnm")),//내담자

                    c.getString(c.getColumnIndex("sid")),//상대방아이디
                    c.getString(c.getColumnIndex("sname")),//상대방이름
                    c.getString(c.getColumnIndex("date")),//yyyyMMdd
                    c.getString(c.getColumnIndex("starttime")),
                    c.getString(c.getColumnIndex("endtime")),
                    c.getString(c.getColumnIndex("state"))
            );

            m_orders.add(feed);
            c.moveToNext();
        }

        // The summary row shows only when a category or text filter is active; the count shows the
        // number of rows that matched.
        if (searchstr.equals("")) subtextnew0.setVisibility(View.GONE);
        else subtextnew0.setVisibility(View.VISIBLE);
        subtextnew1.setText(Integer.toString(c.getCount()));

        c.close();
        db.close();

        // The layout id passed here goes to the ArrayAdapter constructor, but getView inflates its
        // own row layout.
        m_adapter = new Bsangdam_list.FeedAdapter(getApplicationContext(), R.layout.sd_list, m_orders);
        mylistview.setDividerHeight(1);
        mylistview.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Static so it is shared across instances; onCreate clears it and onResume clears it after one
     * redraw.
     */
    static int filterchk = 0;//0보다 크면 onResume에서 목록 다시 표시

    /**
     * In mode 2 a tap opens the result screen unless the state is "2". In mode 1 it offers
     * cancellation, but only for sessions where the user is one of the counselors. Other modes do
     * nothing on tap.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            if (m_adapter == null) return;
            final Feed item = m_adapter.getItem(position);
            if (menugubun.equals("2")) {
                if (item.getState().equals("2")) {//상담 미진행
                    toastshow("상담이 정상적으로 진행되지 않아 결과를 조회할 수 없습니다.");
                } else {
                    Intent myintent2 = new Intent(getApplicationContext(), Bsangdam_rst.class);
                    // The result screen gets the session number and the state, where "1" means no
                    // result yet and "0" means a result written by the user.
                    myintent2.putExtra("cnum", item.getCnum());
                    myintent2.putExtra("state", item.getState());
                    startActivity(myintent2);
                }
            }

            // csinfo is the comma-joined counselor id list. Only items whose counselor list
            // holds the user's id get the cancel dialog.
            if (menugubun.equals("1") && Arrays.asList(item.getCsinfo().split(",")).contains(Bsangdam_main.sdid)) {//상담 삭제
                // The message formats yyyyMMdd as yyyy.MM.dd and the times as HH:mm~HH:mm, after
                // the category names and the other party's names.
                AlertDialog.Builder dlg = new AlertDialog.Builder(Bsangdam_list.this, AlertDialog.THEME_HOLO_LIGHT);
                dlg.setTitle("상담 예약 취소");
                dlg.setMessage("[" + item.getCatenm() + "] " + item.getSname() + " " + item.getDate().substring(0, 4) + "." + item.getDate().substring(4, 6) + "." + item.getDate().substring(6)
                        + " " + item.getStarttime().substring(0, 2) + ":" + item.getStarttime().substring(2, 4) + "~" + item.getEndtime().substring(0, 2) + ":" + item.getEndtime().substring(2, 4)
                        + "\n선택한 상담을 취소하시겠습니까?");
                dlg.setPositiveButton("상담 삭제",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The stored session number is parsed to int for delsd, which
                                // reloads the reservations after the server confirms.
                                delsd(Integer.parseInt(item.getCnum()));//http 통해 서버정보 삭제
                            }
                        });
                dlg.setNegativeButton("닫기",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dlg.show();
            }
        }
    };

    //filter
    String list_gubun = "";
    /**
     * The ft* fields hold pending filter values edited in the dialog; only the OK button copies
     * them into the statics, so closing the dialog any other way discards the edits.
     */
    String ftchkct = chkct;
    int ftchkda, ftchkrsv, ftchkrst;

    /**
     * Sizes and shows the dialog, looks up its views, registers listeners (each opening replaces
     * the previous ones), reloads the pending values from the committed ones and syncs the
     * controls.
     */
    public void showFilter() {
        Display display = getWindowManager().getDefaultDisplay(); // in case of
        // Activity
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The dialog takes 80% of the screen width and 73% of its height; on a 1080 by 1920 screen
        // that gives 864 by 1401, the fractions dropped by the int cast.
        filterdialog.getWindow().setLayout((int) (width * 0.8F), (int) (height * 0.73F));
        filterdialog.show();

        filtertitle1 = (LinearLayout) filterdialog.findViewById(R.id.filtertitle1);
        filtertitle2 = (LinearLayout) filterdialog.findViewById(R.id.filtertitle2);
        filtertitle3 = (LinearLayout) filterdialog.findViewById(R.id.filtertitle3);
        filtertitle4 = (LinearLayout) filterdialog.findViewById(R.id.filtertitle4);
        filtertitle5 = (LinearLayout) filterdialog.findViewById(R.id.filtertitle5);

        filtergroup3 = (RadioGroup) filterdialog.findViewById(R.id.filtergroup3);
        filtergroup4 = (RadioGroup) filterdialog.findViewById(R.id.filtergroup4);
        filtergroup5 = (RadioGroup) filterdialog.findViewById(R.id.filtergroup5);

        searchtext = (EditText) filterdialog.findViewById(R.id.searchtext);

        newbtn = (RadioButton) filterdialog.findViewById(R.id.newbtn);
        oldbtn = (RadioButton) filterdialog.findViewById(R.id.oldbtn);


        newbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });

        oldbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });


        rsvbtnall = (RadioButton) filterdialog.findViewById(R.id.rsvbtnall);
        rsvbtn1 = (RadioButton) filterdialog.findViewById(R.id.rsvbtn1);
        rsvbtn2 = (RadioButton) filterdialog.findViewById(R.id.rsvbtn2);
        allrstbtn = (RadioButton) filterdialog.findViewById(R.id.allrstbtn);
        onlyrstbtn = (RadioButton) filterdialog.findViewById(R.id.onlyrstbtn);

        resetbtn = (TextView) filterdialog.findViewById(R.id.resetbtn);
        // Clears the text box, category and sort, plus only the state filter of the current mode,
        // then re-syncs the controls. Nothing is committed until OK, which then reads the cleared
        // text as an empty chknm.
        resetbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchtext.setText("");
                ftchkct = "";
                ftchkda = 1;
                if(list_gubun.equals("1")){//예약진행중
                    ftchkrsv = 0;//기본값(전체)
                }else if(list_gubun.equals("2")){//상담결과
                    ftchkrst = 0;//기본값(전체)
                }
                setCurrentState();
            }
        });

        okbutton = (Button) filterdialog.findViewById(R.id.okbutton);
        // Commits the pending values and the typed text to the statics, redraws from the local
        // table without a new fetch, and closes the dialog.
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchstr = "";
                chkct = ftchkct;
                chkda = ftchkda;
                chkrsv = ftchkrsv;
                chkrst = ftchkrst;
                chknm = searchtext.getText().toString();
                listshow(menugubun);
                filterdialog.dismiss();
            }
        });


        rsvbtnall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });
        rsvbtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });
        rsvbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });
        allrstbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });
        onlyrstbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radiochecked();
            }
        });

        // Pre-fills the text box only when a search is active; otherwise the box keeps whatever it
        // held when the dialog last closed.
        if (!chknm.equals("")) searchtext.setText(chknm);

        // Reloading from the committed values drops pending edits left by an earlier opening that
        // was closed without OK.
        ftchkda = chkda;
        ftchkct = chkct;
        ftchkrsv = chkrsv;
        ftchkrst = chkrst;

        setCurrentState();
    }

    /**
     * Shows the sections for the mode, builds the category spinner from the categories present in
     * the current local table, sets the radio buttons from the pending values and recolors them.
     */
    public void setCurrentState() {
        list_gubun = menugubun;//1-예약진행중,2-상담결과,3-상담신청

        // Section 4 is always hidden and section 5, the result filter, shows only in results mode.
        filtertitle4.setVisibility(View.GONE);
        filtertitle5.setVisibility(View.GONE);
        if(list_gubun.equals("2")){
            filtertitle5.setVisibility(View.VISIBLE);
        }


        codelist = new ArrayList<String>();
        namelist = new ArrayList<String>();

        long now = System.currentTimeMillis(); // 현재시스템시간
        Date date = new Date(now);
        SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat dayTime2 = new SimpleDateFormat("HHmm", Locale.KOREA);
        String nowtime = dayTime.format(date);
        String nowtime2 = dayTime2.format(date);

        // The "all" entry comes first; choosing it sets the pending category to "", which means no
        // category filter.
        codelist.add("0");
        namelist.add("전체");

        SQLiteDatabase db;
        String sql = "";
        db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);

        sql = "select cate from sdlist" + table_subnm + " group by cate";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                // Each distinct cate list is split into codes, and duplicates are dropped. For
                // example, "[3,5]" and "[5,9]" give the entries 0, 3, 5, 9. A code missing from
                // Bsangdam_main.codelist has no name and is left out.
                String catecode = c.getString(0).replace("[", "").replace("]", "");
                String[] list = catecode.split(",");
                for (int j = 0; j < list.length; j++) {
                    if (codelist.indexOf(list[j]) < 0 && Bsangdam_main.codelist.indexOf(list[j]) >= 0) {
                        codelist.add(list[j]);
                        namelist.add(Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(list[j])));
                    }
                }
                c.moveToNext();
            }

            // The spinner gets a new adapter only when the table has rows; with an empty table,
            // sp1 keeps the adapter it had or stays null.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Bsangdam_list.this, R.layout.sd_spinner_item, namelist);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sp1 = (Spinner) filterdialog.findViewById(R.id.catespinner);
            sp1.setPrompt("카테고리 선택"); // Spinner의 최상단에 보여지는 텍스트를 구성할 수 있습니다.
            sp1.setAdapter(adapter); // 생성한 어댑터로 Spinner의 텍스트를 구성할 수 있습니다.
            sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes codelist directly because namelist was filled
                    // in step with it.
                    ftchkct = codelist.get(position);
                    if (position == 0) ftchkct = "";
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        c.close();
        db.close();

        // The selection is restored by looking up the pending code in codelist; an empty code
        // selects the "all" entry.
        if (sp1 != null) {
            if (ftchkct.equals("")) {
                sp1.setSelection(0);
            } else {
                sp1.setSelection(codelist.indexOf(ftchkct));
            }
        }

        // Radio buttons follow the pending values; radiochecked then reads them back, so values
        // and colors agree.
        if(ftchkda == 0) oldbtn.setChecked(true);
        else if (ftchkda == 1) newbtn.setChecked(true);

        if (ftchkrsv == 0) rsvbtnall.setChecked(true);
        else if (ftchkrsv == 1) rsvbtn1.setChecked(true);
        else if (ftchkrsv == 2) rsvbtn2.setChecked(true);

        if (ftchkrst == 0) allrstbtn.setChecked(true);
        else if (ftchkrst == 1) onlyrstbtn.setChecked(true);

        radiochecked();
    }

    /**
     * Colors each checked button blue and each unchecked one black, and writes the checked
     * button's value into its pending field. If no button in a pair is checked, that field is left
     * as it was.
     */
    public void radiochecked() {
        if (newbtn.isChecked()) {
            newbtn.setTextColor(Color.parseColor("#398dfb"));
            ftchkda = 1;
        } else {
            newbtn.setTextColor(Color.parseColor("#000000"));
        }
        if (oldbtn.isChecked()) {
            oldbtn.setTextColor(Color.parseColor("#398dfb"));
            ftchkda = 0;
        } else {
            oldbtn.setTextColor(Color.parseColor("#000000"));
        }
        if (rsvbtnall.isChecked()) {
            rsvbtnall.setTextColor(Color.parseColor("#398dfb"));
            ftchkrsv = 0;
        } else {
            rsvbtnall.setTextColor(Color.parseColor("#000000"));
        }
        if (rsvbtn1.isChecked()) {
            rsvbtn1.setTextColor(Color.parseColor("#398dfb"));
            ftchkrsv = 1;
        } else {
            rsvbtn1.setTextColor(Color.parseColor("#000000"));
        }
        if (rsvbtn2.isChecked()) {
            rsvbtn2.setTextColor(Color.parseColor("#398dfb"));
            ftchkrsv = 2;
        } else {
            rsvbtn2.setTextColor(Color.parseColor("#000000"));
        }
        if (allrstbtn.isChecked()) {
            allrstbtn.setTextColor(Color.parseColor("#398dfb"));
            ftchkrst = 0;
        } else {
            allrstbtn.setTextColor(Color.parseColor("#000000"));
        }
        if (onlyrstbtn.isChecked()) {
            onlyrstbtn.setTextColor(Color.parseColor("#398dfb"));
            ftchkrst = 1;
        } else {
            onlyrstbtn.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Posts the encrypted cc_num to delete a session. "Ok" fetches the reservations again,
     * "NoAuth" shows a no-permission toast, and a parse error or network failure shows an error
     * toast; no spinner is shown.
     */
    public void delsd(int cnum) {
        Context context = getApplicationContext();
        String URL = Bsangdam_main.BsangdamURL(context, "") + "c_del_consult";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String encrt = "";
        JSONObject jsonp = new JSONObject();
        try {
            jsonp.put("cc_num", cnum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj", URL);
        Log.e("jj", jsonp.toString());

        try {
            encrt = shinc.sencrypt(jsonp.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("ikey", encrt);

        try {
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        client.setTimeout(25000);
        client.post(URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String jsonString = "";
                if (response != null) {
                    try {
                        jsonString = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (jsonString.equals("")) {
                    toastshow("c - " + (getText(R.string.all_message1).toString()));
                }

                try {
                    Log.e("jj", jsonString);
                    JSONObject rootd = new JSONObject(jsonString);
                    JSONObject defaultd = rootd.getJSONObject("base");
                    String defaultm = defaultd.getString("msg");
                    if (defaultm.equals("Ok")) {
                        // Block 4 is the reservations block behind mode 1, the only mode that
                        // offers cancellation, so the list refills from a new table.
                        getconsultlist(4);//예약진행중(4)만 조회
                    } else if (defaultm.equals("NoAuth")) {
                        toastshow("권한이 없습니다.");
                    }
                } catch (JSONException e) {
                    toastshow("c - " + (getText(R.string.all_message1).toString()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e("jj", "fail");
                toastshow(getText(R.string.all_message2).toString());
            }
        });
    }

    /**
     * One row of the local table. The names and ids are comma-joined strings, and the date and
     * times are digit strings that may be empty when the server sent null.
     */
    class Feed {

        private String catenm, cnum, cate, csinfo, csnm, ctinfo, ctnm, sid, sname, date, starttime, endtime, state;

        /**
         * This 11-argument form leaves state null; the adapter checks for a null state before
         * choosing a state icon.
         */
        public Feed(String cnum, String cate, String csinfo, String csnm, String ctinfo, String ctnm, String sid, String sname, String date, String starttime, String endtime) {
            this.cnum = cnum;
            this.cate = cate;
            this.csinfo = csinfo;
            this.csnm = csnm;
            this.ctinfo = ctinfo;
            this.ctnm = ctnm;
            this.sid = sid;
            this.sname = sname;
            this.date = date;
            this.starttime = starttime;
            this.endtime = endtime;
        }

        public Feed(String cnum, String cate, String csinfo, String csnm, String ctinfo, String ctnm, String sid, String sname, String date, String starttime, String endtime, String state) {
            this.cnum = cnum;
            this.cate = cate;
            this.csinfo = csinfo;
            this.csnm = csnm;
            this.ctinfo = ctinfo;
            this.ctnm = ctnm;
            this.sid = sid;
            this.sname = sname;
            this.date = date;
            this.starttime = starttime;
            this.endtime = endtime;
            this.state = state;
        }

        public String getCnum() {
            return cnum;
        }

        public String getCate() {
            return cate;
        }

        /**
         * Strips the brackets, splits on commas and maps each code through Bsangdam_main's
         * parallel lists, skipping unknown codes. With [3,5] and only 3 known, it returns just the
         * name for 3; it is computed again on each call.
         */
        public String getCatenm() {
            String catenmlist = "";

            String catecode = cate.replace("[","").replace("]","");
            String[] list = catecode.split(",");
            // getcatelist first fills the shared lists from the local ctlist table when they are
            // empty; it always returns true, so the mapping loop always runs.
            boolean catelist = getcatelist();//카테고리 리스트 불러오기
            if(catelist) {
                for (int i = 0; i < list.length; i++) {
                    if (Bsangdam_main.codelist.indexOf(list[i]) < 0) continue;
                    catenmlist += ((catenmlist.length() == 0) ? "" : ",") + Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(list[i]));
                }
            }
            return catenmlist;
        }

        public String getCsinfo() {
            return csinfo;
        }

        public String getCtinfo() {
            return ctinfo;
        }

        public String getCsnm() {
            return csnm;
        }

        public String getCtnm() {
            return ctnm;
        }

        public String getSid() {
            return sid;
        }

        public String getSname() {
            return sname;
        }

        public String getDate() {
            return date;
        }

        public String getStarttime() {
            return starttime;
        }

        public String getEndtime() {
            return endtime;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * Draws each Feed into an sd_listitem2 row and reuses recycled views; every visibility it
     * touches is set on each branch, so a recycled row keeps no stale state.
     */
    private class FeedAdapter extends ArrayAdapter<Feed> {
        private ArrayList<Feed> items;

        public FeedAdapter(Context context, int textViewResourceId, ArrayList<Feed> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Feed feed = items.get(position);

            // Only inflates when there is no recycled view; the child views are looked up again on
            // every call.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.sd_listitem2, null);
            }
            if (feed != null) {
                TextView sdtext11 = (TextView) v.findViewById(R.id.sdtext11);
                TextView sdtext12 = (TextView) v.findViewById(R.id.sdtext12);
                TextView sdtext2 = (TextView) v.findViewById(R.id.sdtext2);
                TextView sdtext3 = (TextView) v.findViewById(R.id.sdtext3);
                TextView sdtext4 = (TextView) v.findViewById(R.id.sdtext4);
                ImageView sdrsvstate_img = (ImageView) v.findViewById(R.id.sd_rsv_state);
                Button resbtn = (Button) v.findViewById(R.id.resbtn);

                int cnum = Integer.parseInt(feed.getCnum());//상담고유코드

                //상대방DB(멀티)
                String[] slist = feed.getSname().split(",");
                String ssname = "";
                for (int k = 0; k < slist.length; k++) {
                    ssname += (ssname.length() == 0 ? "" : ",") + slist[k];
                }

                String[] sdlist = feed.getSid().split(",");
                String ssid = "";
                for (int k = 0; k < sdlist.length; k++) {
                    ssid += (ssid.length() == 0 ? "" : ",") + sdlist[k];
                }

                // An empty name list shows a placeholder instead of a blank cell.
                String csnm = !feed.getCsnm().equals("")?feed.getCsnm():"(대상없음)";
                String ctnm = !feed.getCtnm().equals("")?feed.getCtnm():"(대상없음)";

                sdtext11.setText(csnm);//교수
                sdtext12.setText(ctnm);//학생
                sdtext2.setText(feed.getCatenm());//카테고리
                // date (yyyyMMdd) is shown as yyyy.MM.dd and times as HH:mm~HH:mm. A date or time
                // the server left null is stored empty and shown blank.
                sdtext3.setText(feed.getDate().length() < 8 ? "" : feed.getDate().substring(0, 4) + "." + feed.getDate().substring(4, 6) + "." + feed.getDate().substring(6));//날짜
                // With start 093000 and end 103000 the cell reads 09:30~10:30; when both times are
                // empty it shows just the tilde.
                sdtext4.setText((feed.getStarttime().length() < 4 ? "" : feed.getStarttime().substring(0, 2) + ":" + feed.getStarttime().substring(2, 4)) + "~" + (feed.getEndtime().length() < 4 ? "" : feed.getEndtime().substring(0, 2) + ":" + feed.getEndtime().substring(2, 4)));//시간

                //오늘 표시
                TextView sdtodaytxt = (TextView) v.findViewById(R.id.sd_today_txt);
                long now = System.currentTimeMillis(); // 현재시스템시간
                Date date = new Date(now);
                SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                String nowtime = dayTime.format(date);
                // The today marker compares the formatted current date with the stored yyyyMMdd
                // string, so it shows only for sessions dated today.
                if (nowtime.equals(feed.getDate()))
                    sdtodaytxt.setVisibility(View.VISIBLE);
                else
                    sdtodaytxt.setVisibility(View.GONE);

                // The reservation button shows only in mode 3; other modes hide its whole
                // container.
                if (menugubun.equals("3")) {//상담신청
                    resbtn.setVisibility(View.VISIBLE);
                } else {
                    LinearLayout resbtn_li = (LinearLayout) v.findViewById(R.id.resbtnlayout);
                    resbtn_li.setVisibility(View.GONE);
                }

                // In results mode, state "0" hides the icon, "1" shows the no-result image and "2"
                // shows the no-real-time image; a null state and every other mode hide the icon.
                if (menugubun.equals("2")) {//상담결과
                    if (feed.getState() != null) {//List item별 결과보기 가능여부
                        sdrsvstate_img.setVisibility(View.VISIBLE);
                        if (feed.getState().equals("0"))
                            sdrsvstate_img.setVisibility(View.GONE);//결과등록 완료
                        if (feed.getState().equals("1"))
                            sdrsvstate_img.setImageResource(R.drawable.sd_noresult);//결과등록대기
                        if (feed.getState().equals("2"))
                            sdrsvstate_img.setImageResource(R.drawable.sd_norealtime);//실시간정보 없음
                    } else {
                        sdrsvstate_img.setVisibility(View.GONE);
                    }
                } else {
                    sdrsvstate_img.setVisibility(View.GONE);
                }

                resbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            return v;
        }
    }

    /**
     * Loads the shared code and name lists only while catelist is null or empty, from ctlist rows
     * whose ctgb is 'consult' in cthigh, ctord, ctnum order. If no rows match, the lists stay
     * empty and the next call tries again.
     */
    public Boolean getcatelist() {//카테고리 리스트 불러오기
        Boolean catelist = true;
        if (Bsangdam_main.catelist == null || Bsangdam_main.catelist.size() <= 0) {
            Bsangdam_main.catelist = new ArrayList<String>();
            Bsangdam_main.codelist = new ArrayList<String>();

            SQLiteDatabase db;
            db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);

            String sql = "select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum";
            Cursor accd = db.rawQuery(sql, null);
            accd.moveToFirst();

            if (accd.getCount() > 0) {
                for (int i = 0; i < accd.getCount(); i++) {
                    // codelist and catelist are filled in the same pass, so the same index gives a
                    // code and its name.
                    Bsangdam_main.codelist.add(accd.getString(accd.getColumnIndex("ctnum")));
                    Bsangdam_main.catelist.add(accd.getString(accd.getColumnIndex("ctnm")));
                    accd.moveToNext();
                }
            }
            accd.close();
            db.close();
        }
        return catelist;
    }

    /**
     * Reads stored credentials from the local xid_log2 table, posts b_login with a new cookie
     * store, and on "OK" saves the returned id and name. A nonzero block_no fetches that block's
     * list afterwards; 0 only restores the session.
     */
    public void sdlogin(final int block_no) {
        SQLiteDatabase db;
        String sql = "";
        db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
        sql = "select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        // Only the first row is read; with an empty table, the Xidstory_main fields keep whatever
        // values they already had.
        if (c.getCount() > 0) {
            Xidstory_main.xidid = c.getString(0);
            Xidstory_main.xidpass = c.getString(1);
            Xidstory_main.xidname = c.getString(2);
            Xidstory_main.did = c.getString(3);
            Xidstory_main.USER_ID = c.getString(4);
        }
        c.close();
        db.close();

        Context context = getApplicationContext();
        String URL = Bsangdam_main.BsangdamURL(context, "") + "b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject jsonmlogin = new JSONObject();
        String encrt = "";
        try {
            jsonmlogin.put("userid", Xidstory_main.xidid);
            jsonmlogin.put("usernm", Xidstory_main.xidpass);
            jsonmlogin.put("role", "PRO");
            String versionname = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            jsonmlogin.put("dvc_id", Xidstory_main.did);
            jsonmlogin.put("dvc_gb", "Android");
            // The version name, Build.MODEL and Build.VERSION.RELEASE are joined with hyphens into
            // one device string.
            jsonmlogin.put("receive", versionname + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
            jsonmlogin.put("mac_id", "");
            jsonmlogin.put("mac_name", "");
            jsonmlogin.put("tel_num", "");


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            encrt = shinc.sencrypt(jsonmlogin.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // The new store replaces the shared one before the post, so cookies set by this login
            // reply are what getconsultlist and delsd send afterwards.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("ikey", encrt);
        client.setTimeout(25000);
        client.post(URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String jsonString = "";
                if (response != null) {
                    try {
                        // Uses the sdecryptutf variant, while the list and delete handlers use
                        // sdecrypt.
                        jsonString = shinc.sdecryptutf(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (jsonString.equals("")) {
                    toastshow((getText(R.string.all_message1).toString()));
                }

                try {
                    Log.e("jj", "l=" + jsonString);
                    JSONObject rootd = new JSONObject(jsonString);
                    JSONObject defaultd = rootd.getJSONObject("base");
                    String defaultm = defaultd.getString("msg");
                    // The login endpoint replies "OK" in upper case; any other message leaves sdid
                    // and sdnm unchanged, so the next onResume tries again.
                    if (defaultm.equals("OK")) {
                        JSONObject loginj = rootd.getJSONObject("user");
                        String id = loginj.getString("userid");
                        String name = loginj.getString("usernm");

                        Bsangdam_main.sdid = id;
                        Bsangdam_main.sdnm = name;

                        // onResume passes 0, so that login only restores the session; a "NoAuth"
                        // from the list request passes its block and fetches the list again.
                        if (block_no != 0) {//상담 리스트 선별->네트워크 통해 상담 리스트 sdlist테이블에 저장(block_no에 따라 테이블 subnm이 갈림),테이블-새로 만들고 신규 정보 삽입
                            getconsultlist(block_no);
                        }

                    }
                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failure is only logged; the session fields stay as they were, and no toast is
                // shown.
                Log.e("받은값zzzzz:", "ㅠㅠ");
            }
        });
    }

}

/*
 * Lets a counselor create a consultation booking. The user picks a category of up to three levels,
 * a client, a date, a start time and a duration; category rows come from the local SQLite table
 * ctlist, which is filled from the server only when it holds no consult rows. On save, the form is
 * checked against the clock and against bookings already stored in sdlist_r, and then posted to
 * c_open_consult; the returned booking is stored locally and summarised in a reused dialog. In
 * real-time mode ("R") the dialog's button posts a streaming code and opens Bsangdam_act. sdlogin
 * runs at creation, and again on resume whenever the shared session fields are empty, to refresh
 * the cookie store that the booking requests send.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state lives in fields, because it is written by spinner, calendar and checkbox
 * callbacks and read later by the save handler and the network callbacks, which all run on the UI
 * thread.
 */
public class Bsangdam_res extends Activity {

    TextView maintext;
    ImageButton backbutton;
    TextView savebtn;
    TextView sldate;

    MaterialCalendarView mCal;
    Spinner slcate, slcate2, slcate3; //선택 카테고리
    /**
     * Parallel lists: for every index i, catelist holds the display name and codelist the ctnum
     * code. At levels 2 and 3, index 0 is always a placeholder whose code is "0".
     */
    ArrayList<String> codelist, catelist; ArrayList<String> codelist2, catelist2, codelist3, catelist3;
    /**
     * selcode2 and selcode3 hold "0" when no sub-category is chosen; consultopen treats "0" as
     * "fall back to the level above". The sel* strings start empty, and the save checks test for
     * that.
     */
    String selcate="", selcode="", selcate2="", selcode2="0", selcate3="", selcode3="0", seluser="", seldate="";
    /**
     * These fields are static, so they outlive this instance and are not tied to it. onCreate
     * overwrites seluserid and selusername only when the Intent carries extras; the save check
     * reads the label text, not these strings.
     */
    static TextView sluser; static String seluserid="", selusername="";
    /**
     * timelist1 is the list of hours, timelist2 the five-minute minute slots and timelist3 the
     * durations. timelist1 stays null until setSpinnerView runs, and the checkbox listener relies
     * on that.
     */
    Spinner sltime1, sltime2, sltimeinter; ArrayList<String> timelist1, timelist2, timelist3;
    String seltime1="", seltime2="", seltimeinter="";

    /**
     * The three formats are date-only, time-only and the combined yyyyMMddHHmm used by
     * calcendtime. Together they build the digit strings compared throughout this class.
     */
    SimpleDateFormat mSimpleDateFormat1, mSimpleDateFormat2, mSimpleDateFormat3;
    /**
     * realtime is sent as sync_yn: "R" for an immediate real-time session, "N" for a scheduled
     * one. It can be preset from the Intent and is changed by the checkbox.
     */
    Date currentTime; String realtime="N";
    CheckBox setcurtime;
    kisa shinc;
    int savebtnclick;


    LinearLayout lowercate1, lowercate2;

    Dialog sangdamdialog;
    LinearLayout subline1, subline2, subline3;
    TextView titlea;
    TextView graybox_subtxt1, graybox_subtxt2, graybox_subtxt3;
    TextView subtitle3;
    Button cancelbutton, subbutton, okbutton;
    /**
     * One static Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    static Toast t; public void toastshow(String msg){if(t==null){t= Toast.makeText(this,msg,Toast.LENGTH_SHORT);}else{t.setText(msg);}t.show();}

    /**
     * catenm holds the name of the deepest chosen category. consultopen sets it; the success
     * dialog shows it and setstcd puts it in its message.
     */
    String catenm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_res);
        shinc = new kisa();
        // sdlogin starts an asynchronous login; its success callback re-enables the save button.
        sdlogin();

        maintext = (TextView)findViewById(R.id.maintext);
        maintext.setText("상담 만들기");

        mCal=(MaterialCalendarView)findViewById(R.id.mCal);
        // The calendar stays hidden until the date label is tapped, and hides again once a day is
        // picked.
        mCal.setVisibility(View.GONE);

        final long currentmillis = System.currentTimeMillis();
        // currentTime is taken once. The "today" highlight and both date limits on the calendar
        // are based on it, not on the moment of drawing.
        currentTime= new Date(currentmillis);
        mSimpleDateFormat1= new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        mSimpleDateFormat2= new SimpleDateFormat("HHmm", Locale.KOREA);
        mSimpleDateFormat3= new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA);

        sldate=(TextView)findViewById(R.id.sldate);
        slcate=(Spinner)findViewById(R.id.slcate); slcate2=(Spinner)findViewById(R.id.slcate2); slcate3=(Spinner)findViewById(R.id.slcate3);
        lowercate1 = (LinearLayout)findViewById(R.id.lowercate1);
        lowercate2 = (LinearLayout)findViewById(R.id.lowercate2);
        lowercate1.setVisibility(View.GONE); lowercate2.setVisibility(View.GONE);

        sluser=(TextView)findViewById(R.id.sluser);
        sltime1=(Spinner)findViewById(R.id.sltime1); sltime2=(Spinner)findViewById(R.id.sltime2); sltimeinter=(Spinner)findViewById(R.id.sltimeinter);

        Bundle extras = getIntent().getExtras();

        // When a client id is passed in, the label is filled with "name(id)" and disabled, so the
        // client cannot be changed. That same "name(id)" format is later split at "(" in
        // consultopen.
        if(extras!=null){
            realtime=extras.getString("sync_yn");
            seluserid=extras.getString("sugang_student_id");

            selusername=extras.getString("sugang_student_name");

            if(!seluserid.equals("")){
                sluser.setText(selusername+"("+seluserid+")");
                sluser.setEnabled(false);
            }
        }


        savebtn=(TextView)findViewById(R.id.savebtn);

        seldate="";
        selcate="";
        seluser="";
        // This placeholder text doubles as the marker the save handler compares against to detect
        // that no date was picked, so both strings must change together.
        sldate.setText("날짜를 선택하세요. (한 달 이내 선택가능)");
        sldate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCal.getVisibility()== View.VISIBLE){
                    mCal.setVisibility(View.GONE);
                }else{
                    mCal.setVisibility(View.VISIBLE);
                }
            }
        });

        backbutton=(ImageButton)findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The checks run in order, and the first one that fails shows a toast and stops. Only when
        // every check passes is the button disabled and the request sent; the response handlers in
        // consultopen enable it again.
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //카테고리 선택하지 않았을 경우
                if(selcate.equals("")){
                    toastshow("카테고리를 선택하세요");
                }
                //대상을 선택하지 않았을 경우
                else if(sluser.getText().toString().equals("")){
                    toastshow("대상을 선택하세요");
                }
                //날짜선택이 안되있거나 null인 경우
                else if(sldate.getText().toString().equals("날짜를 선택하세요. (한 달 이내 선택가능)")||sldate.getText().toString()==null){
                    toastshow("날짜를 선택하세요");
                }
                //시간을 선택하지 않았을 경우
                else if(seltime1.equals("")||seltime2.equals("")){
                    toastshow("시간을 선택하세요");
                }
                //상담시간을 선택하지 않았을 경우
                else if(seltimeinter.equals("")){
                    toastshow("상담시간을 선택하세요");
                }
                //끝나는 시간이 이미 지난 경우
                else if(validendtime()){
                    toastshow("지나간 시간은 예약할 수 없습니다.");
                }
                //로컬 db에 끝나는시간이 겹치는지 여부 validation check
                else if(consultexistchk()){
                    toastshow("이미 예약된 일정이 있습니다.");
                    Log.e("jj","exist sangdam");
                }else{
                    // Disabling the button blocks a second booking request while the first is in
                    // flight.
                    savebtn.setEnabled(false);
                    consultopen();
                }
            }

        });

        //대상 선택
        sluser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the client picker screen. This class never reads its result directly; only
                // the label text is checked on save.
                Intent i = new Intent(getApplicationContext(),Bsangdam_res_user.class);
               startActivity(i);
            }
        });


        setcurtime = (CheckBox)findViewById(R.id.setcurtime);
        setcurtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checking the box fixes the date to today and the time to now, and locks those
                // inputs. Unchecking unlocks them, but the values already selected stay.
                if(setcurtime.isChecked()){

                    realtime="R";
                    // Before the lists have loaded, setSpinnerView applies the current time.
                    if(timelist1==null) return;
                    //현재 날짜,시간
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                    SimpleDateFormat simpleDate2 = new SimpleDateFormat("HHmm", Locale.KOREA);

                    String datetime1=simpleDate.format(date);
                    String datetime2=simpleDate2.format(date);

                    sldate.setEnabled(false); sltime1.setEnabled(false); sltime2.setEnabled(false);
                    // The label is built from the yyyyMMdd digits; seldate receives the same
                    // digits as the calendar would give.
                    sldate.setText(datetime1.substring(0,4)+"년 "+datetime1.substring(4,6)+"월 "+datetime1.substring(6,8)+"일");
                    seldate=datetime1;

                    // The hour index is the current hour minus the first hour in the list ("07").
                    // At 14:23, for example, 14 − 7 = 7, which selects "14", and 23 / 5 = 4
                    // selects minute "20".
                    int datenum=Integer.parseInt(datetime2.substring(0,2))-Integer.parseInt(timelist1.get(0));
                    // There are 14 hours (07 to 20). Any index of 14 or more (21:00 onward) or
                    // below 0 (before 07:00) is out of hours, so the checkbox is reverted and the
                    // inputs are unlocked.
                    if(datenum>=timelist1.size() || datenum<0){
                        toastshow("실시간 상담을 할 수 있는 시간이 아닙니다.");
                        setcurtime.setChecked(false);
                        realtime="N";
                        sldate.setEnabled(true); sltime1.setEnabled(true); sltime2.setEnabled(true);
                        return;
                    }else{
                        sltime1.setSelection(Integer.parseInt(datetime2.substring(0,2))-Integer.parseInt(timelist1.get(0)));
                        // Integer division rounds the current minute down to its five-minute slot,
                        // so the start can be up to four minutes before now.
                        sltime2.setSelection(Integer.parseInt(datetime2.substring(2,4))/5);
                    }

                }else{

                    realtime="N";
                    sldate.setEnabled(true); sltime1.setEnabled(true); sltime2.setEnabled(true);

                }

            }
        });

        // The dialog is built once with its layout, then resized, filled and shown by showsangdam
        // each time a booking result arrives.
        sangdamdialog= new Dialog(this);
        sangdamdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sangdamdialog.setContentView(R.layout.sd_res_pop);

        setCalView();
        getcatelist();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login is repeated only when the shared session id, the name or the cookie store is
        // missing, for example after the process was recreated.
        if(Bsangdam_main.sdid.equals("")||Bsangdam_main.sdnm.equals("")||Bsangdam_main.sangdamcookiestore==null){
            sdlogin();
        }
    }

    /**
     * Adds three decorators to the calendar: one highlights today, one disables days before today,
     * and one disables days more than one month ahead. Selecting a day stores it and hides the
     * calendar.
     */
    public void setCalView(){

        final String tdate = mSimpleDateFormat1.format(currentTime);
        mCal.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // Days are compared as yyyyMMdd strings, so only today's cell gets the highlight
                // drawable.
                if(mSimpleDateFormat1.format(day.getDate()).equals(tdate)){
                    return true;
                }else{
                    return false;
                }
            }
            @Override
            public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.sd_caltoday));
            }
        });

        //오늘날짜 이전은 비활성화
        mCal.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // yyyyMMdd read as an integer sorts in calendar order, because the year digits
                // come before the month and the month before the day.
                int selectdate = Integer.parseInt(mSimpleDateFormat1.format(day.getDate()));
                int nowdate= Integer.parseInt(tdate);
                if(selectdate<nowdate){
                    return true;
                }else{
                    return false;
                }
            }
            @Override
            public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
            }
        });

        //오늘날짜 기준 한 달 이후 비활성화
        mCal.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                Calendar day1 = Calendar.getInstance();
                java.util.Date date = new Date(Integer.parseInt(tdate));
                try {
                    date = mSimpleDateFormat1.parse(tdate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The parse of tdate gives midnight today. Calendar.add clamps the day of month,
                // so the 31st plus one month in a 30-day month becomes the 30th.
                day1.setTime(date);
                day1.add(Calendar.MONTH, 1);
                String day1str = mSimpleDateFormat1.format(day1.getTime());
                int selectdate = Integer.parseInt(mSimpleDateFormat1.format(day.getDate()));
                int nextdate= Integer.parseInt(day1str);
                // Only days strictly after the limit are disabled, so the day exactly one month
                // ahead can still be picked.
                if(selectdate>nextdate){
                    return true;
                }else{
                    return false;
                }
            }
            @Override
            public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
            }
        });

        mCal.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // seldate comes from the formatter as yyyyMMdd. The label adds 1 to getMonth(),
                // treating it as zero-based.
                seldate=mSimpleDateFormat1.format(date.getDate());
                sldate.setText(date.getYear()+"년 "+(date.getMonth()+1)+"월 "+date.getDay()+"일");
                mCal.setVisibility(View.GONE);
                Log.e("yy","seldate="+seldate);
            }
        });

    }




    /**
     * Loads the consult categories, from the local cache when it has any rows and from the server
     * otherwise. setSpinnerView is called only once rows are available, so the spinners stay empty
     * if the fetch fails.
     */
    public void getcatelist(){


        SQLiteDatabase mydb;
        mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
        // Columns: ctgb is the category group, ctnum the code, ctnm the name, ctord the sort order
        // and cthigh the parent code ("0" at the top level, as setSpinnerView queries). The table
        // is created here so the select below cannot fail on first run.
        mydb.execSQL("create table if not exists ctlist(sun INTEGER PRIMARY KEY AUTOINCREMENT,ctgb TEXT,ctnum TEXT,ctnm TEXT,ctord TEXT,cthigh TEXT);");


        Cursor cursor=mydb.rawQuery("select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum",null);
        cursor.moveToFirst();

        // Only the row count is used; the rows themselves are read later in getcatelistsp.
        int cached=cursor.getCount();
        cursor.close();
        if(cached>0){
            mydb.close();
            setSpinnerView();
        }else{
            // This request is sent without attaching the session cookie store, unlike the booking
            // calls.
            String url=Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_category_list_nosession";
            RequestParams rp = new RequestParams();
            JSONObject object=new JSONObject();
            try {
                object.put("category_gb","consult");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("jj",object.toString());
            String ikey="";
            try {
                // The JSON body is passed through shinc.sencrypt and sent as the single form field
                // ikey. Every request in this class follows the same pattern.
                ikey=shinc.sencrypt(object.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            rp.put("ikey",ikey);


            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(25000);
            client.post(url, rp, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result2="";
                    if(responseBody!=null){
                        try {
                            result2=shinc.sdecrypt(new String(responseBody));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty reply shows a toast but still reaches the JSON parse below. That
                    // throws, and the exception is only logged.
                    if(result2.equals("")){
                        toastshow("c - "+getText(R.string.all_message1).toString());
                    }
                    try {
                        Log.e("jj",result2);
                        JSONObject object=new JSONObject(result2);
                        JSONObject object2=object.getJSONObject("base");
                        String msg=object2.getString("msg");

                        // Rows are inserted only when base.msg is "Ok". Each field is stored as
                        // text, and the spinners are then built from the freshly filled table.
                        if(msg.equals("Ok")){
                            JSONArray jsonArray=object.getJSONArray("result");
                            for(int i=0;i<jsonArray.length();i++){
                                String query="insert into ctlist (ctgb, ctnum, ctnm ,ctord, cthigh) values(?,?,?,?,?);";
                                mydb.execSQL(query,new Object[]{
                                        jsonArray.getJSONObject(i).getString("category_gb"),
                                        jsonArray.getJSONObject(i).getString("category_num"),
                                        jsonArray.getJSONObject(i).getString("category_nm"),
                                        jsonArray.getJSONObject(i).getString("category_ord"),
                                        jsonArray.getJSONObject(i).getString("category_higher")});
                            }
                            setSpinnerView();
                        }

                    }catch (JSONException e){
                        Log.e("jj","e="+e);
                    }
                    // mydb is captured from the enclosing method, so this same connection is
                    // closed only here or in onFailure, after the inserts.
                    mydb.close();


                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e("jj","fail");
                    // Nothing is retried. timelist1 stays null, so the real-time checkbox returns
                    // early until the screen is reopened.
                    mydb.close();
                }
            });


        }

    }

    /**
     * Builds the top-level category spinner and the three time spinners, and applies a preset
     * real-time mode. It must run after ctlist holds rows.
     */
    public void setSpinnerView(){

        // Step 1 resets the lists of all three levels. Top-level categories are the rows whose
        // parent code is "0".
        getcatelistsp("consult",1,"0");

        timelist1=new ArrayList<>();
        timelist2=new ArrayList<>();
        timelist3=new ArrayList<>();

        int hourinter=5;

        // Hours 07 to 20 make 14 entries, zero-padded to two digits. The latest possible end is
        // therefore 20:55 plus 60 minutes = 21:55, so a booking never crosses midnight.
        for(int i=7;i<21;i++){
            String str="";
            if(Integer.toString(i).length()<2){
                str="0"+Integer.toString(i);
            }else{
                str=Integer.toString(i);
            }
            timelist1.add(str);
        }

        // Minutes 00 to 55 in steps of 5 make 12 entries; index × 5 equals the minute, which the
        // checkbox logic relies on.
        for(int i=0;i<60;i+=hourinter){
            String str="";
            if(Integer.toString(i).length()<2){
                str="0"+Integer.toString(i);
            }else{
                str=Integer.toString(i);
            }
            timelist2.add(str);
        }

        // Durations carry a unit suffix for display; 537 strips it, so "30분" becomes "30" for
        // calcendtime.
        timelist3.add("10분");timelist3.add("15분");timelist3.add("20분");
        timelist3.add("30분");timelist3.add("45분");timelist3.add("60분");


        ArrayAdapter<String> sca=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,catelist);
        sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slcate=(Spinner)findViewById(R.id.slcate);
        slcate.setPrompt("카테고리 선택");
        slcate.setAdapter(sca);
        // Android calls onItemSelected for the initial position once the adapter is set, so the
        // first category becomes the selection without any user action.
        slcate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selcate=catelist.get(position);
                selcode=codelist.get(position);
                // A sub-category of an earlier pick is not sent once its spinner is hidden.
                selcate2=""; selcode2="0"; selcate3=""; selcode3="0";
                // Step 2 refills the level-2 lists and resets level 3. The count excludes the
                // placeholder, so the sub-spinner appears only when real children exist.
                if(getcatelistsp("consult",2,codelist.get(position))>0){
                    setcatespinner2();
                    lowercate1.setVisibility(View.VISIBLE);

                }else{
                    lowercate1.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> sca2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,timelist1);
        sca2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sltime1=(Spinner)findViewById(R.id.sltime1);
        sltime1.setPrompt("시간 선택");
        sltime1.setAdapter(sca2);
        sltime1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seltime1=timelist1.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> sca3=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,timelist2);
        sca3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sltime2=(Spinner)findViewById(R.id.sltime2);
        sltime2.setPrompt("분 선택");
        sltime2.setAdapter(sca3);
        sltime2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seltime2=timelist2.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> sca4=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,timelist3);
        sca4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sltimeinter=(Spinner)findViewById(R.id.sltimeinter);
        sltimeinter.setPrompt("상담 시간 선택");
        sltimeinter.setAdapter(sca4);
        sltimeinter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seltimeinter=timelist3.get(position).replace("분","");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // seltime1 and the other time fields are already set by this point. Clearing the box first
        // makes performClick toggle it to checked and run its listener, which now finds timelist1
        // filled.
        if(realtime.equals("R")){
            // The checkbox's own listener applies the current time, or refuses it out of hours.
            setcurtime.setChecked(false);
            setcurtime.performClick();
        }

    }

    /**
     * Binds the level-2 spinner to catelist2. Choosing a real entry loads its children into level
     * 3; choosing the placeholder hides level 3.
     */
    public void setcatespinner2(){
        ArrayAdapter<String> sca2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,catelist2);
        sca2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slcate2=(Spinner)findViewById(R.id.slcate2);
        slcate2.setPrompt("하위 카테고리 선택");
        slcate2.setAdapter(sca2);
        slcate2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selcate2=catelist2.get(position);
                selcode2=codelist2.get(position);
                selcate3=""; selcode3="0";

                // Position 0 is the placeholder. selcode2 keeps its "0" from codelist2, and
                // selcate2 is cleared so catenm falls back to the parent name.
                if(position>0){
                    if(getcatelistsp("consult",3,codelist2.get(position))>0){
                        setcatespinner3();
                        lowercate2.setVisibility(View.VISIBLE);
                    }else{
                        lowercate2.setVisibility(View.GONE);
                    }
                }else{
                    selcate2="";
                    lowercate2.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Binds the level-3 spinner. Position 0 is the placeholder: its code is already "0", and its
     * name is cleared here.
     */
    public void setcatespinner3(){
        ArrayAdapter<String> sca2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,catelist3);
        sca2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slcate3=(Spinner)findViewById(R.id.slcate3);
        slcate3.setPrompt("하위 카테고리 선택");
        slcate3.setAdapter(sca2);
        slcate3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selcate3=catelist3.get(position);
                selcode3=codelist3.get(position);

                if(position==0){
                    selcate3="";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Resets the lists at the given step and every level below it, then fills the lists of that
     * step with the children of high, ordered by ctord and ctnum. It returns the number of rows
     * without the placeholder; for example, step 2 with three children leaves catelist2 with 4
     * entries and returns 3.
     */
    public int getcatelistsp(String ctgb,int step,String high){

        if(step<=1){
            codelist=new ArrayList<>();
            catelist=new ArrayList<>();
        }
        if(step<=2){
            codelist2=new ArrayList<>();
            catelist2=new ArrayList<>();
            codelist2.add("0"); catelist2.add("선택안함");
        }
        if(step<=3){
            codelist3=new ArrayList<>();
            catelist3=new ArrayList<>();
            codelist3.add("0"); catelist3.add("선택안함");
        }

        SQLiteDatabase mydb;
        mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);

        // The group and the parent code are bound as arguments, so a code is always matched as
        // text against the text column cthigh.
        Cursor cursor=mydb.rawQuery("select * from ctlist where ctgb=? and cthigh=? order by ctord,ctnum",new String[]{ctgb,high});
        cursor.moveToFirst();
        int cnt=cursor.getCount();
        Log.e("jj","cate count"+cnt);
        for(int i=0;i<cursor.getCount();i++){
            if(step==1){
                codelist.add(cursor.getString(cursor.getColumnIndex("ctnum")));
                catelist.add(cursor.getString(cursor.getColumnIndex("ctnm")));
            }
            if(step==2){
                codelist2.add(cursor.getString(cursor.getColumnIndex("ctnum")));
                catelist2.add(cursor.getString(cursor.getColumnIndex("ctnm")));
            }
            if(step==3){
                codelist3.add(cursor.getString(cursor.getColumnIndex("ctnum")));
                catelist3.add(cursor.getString(cursor.getColumnIndex("ctnm")));
            }
            cursor.moveToNext();
        }
        cursor.close();
        mydb.close();
        return cnt;
    }

    //예약 불가능한 시간 체크
    public boolean consultexistchk(){
        boolean stat;

        String startY=seltime1+seltime2+"00";
        // Characters 8 to 12 of calcendtime are the end HHmm. As the hour list shows, the end
        // always stays on the same day.
        String endY=calcendtime().substring(8,12)+"00";

        SQLiteDatabase mydb; int db_cnt=0;
        mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
        // The table is created if missing so the query also works before any booking was ever
        // stored. Its three conditions match a stored slot that lies inside the new one, covers
        // its start, or covers its end.
        mydb.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");
        Cursor cursor=mydb.rawQuery("select * from sdlist_r where date=? and ((starttime>=? and endtime<=?) or (starttime<=? and endtime>?) or (starttime<? and endtime>=?)) order by starttime",
                new String[]{seldate,startY,endY,startY,startY,endY,endY});
        db_cnt=cursor.getCount();
        cursor.close();
        mydb.close();
        if(db_cnt>0){
            stat=true;
        }else{
            stat=false;
        }
        return stat;
    }


    //지나간 시간 예약 validchk

    public boolean validendtime(){
        boolean val;
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat simpleDate2 = new SimpleDateFormat("HHmm", Locale.KOREA);
        String datetime1=simpleDate.format(date);
        String datetime2=simpleDate2.format(date);

        if(seldate.equals(datetime1)&&Integer.parseInt(calcendtime().substring(8,12))<Integer.parseInt(datetime2)){
            val=true;
        }else {
            val=false;
        }
        return val;
    }




    /**
     * Starts from the current Calendar and overwrites year, month (zero-based, hence −1), day,
     * hour and minute, then adds the duration, letting Calendar carry into the hour. For example,
     * 14:50 + 15 gives 15:05, i.e. seldate followed by "1505". Seconds are not set, but the format
     * drops them.
     */
    public String calcendtime(){
        String endtime="";
        Calendar cal = Calendar.getInstance();
        cal.set(cal.YEAR,Integer.parseInt(seldate.substring(0,4)));
        cal.set(cal.MONTH,Integer.parseInt(seldate.substring(4,6))-1);
        cal.set(cal.DATE,Integer.parseInt(seldate.substring(6,8)));
        cal.set(cal.HOUR_OF_DAY,Integer.parseInt(seltime1));
        cal.set(cal.MINUTE,Integer.parseInt(seltime2));
        cal.add(cal.MINUTE,Integer.parseInt(seltimeinter));
        endtime=mSimpleDateFormat3.format(cal.getTime());
        return endtime;
    }

    public void consultopen(){
        // The start is yyyyMMddHHmm; "00" is appended below so both s_date and e_date are 14-digit
        // yyyyMMddHHmmss values.
        String starttime=seldate+seltime1+seltime2;
        String endtime=calcendtime();

        // The display name comes from the deepest level whose name is set; cleared placeholders
        // fall through to the level above.
        if(!selcate3.equals("")){
            catenm=selcate3;
        }else if(!selcate2.equals("")){
            catenm=selcate2;
        }else {
            catenm=selcate;
        }

        String url=Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_open_consult";
        RequestParams rp = new RequestParams();
        JSONObject object=new JSONObject();
        JSONArray ja_cc =new JSONArray();
        JSONArray ja_cs =new JSONArray();
        JSONArray ja_ct =new JSONArray();
        try {
            String cc_category;
            // The code is chosen the same way but tested against "0". It is sent as a one-element
            // integer array, while the counselor and client ids go in one-element arrays of their
            // own.
            if(!selcode3.equals("0")){cc_category=selcode3;}else if(!selcode2.equals("0")){cc_category=selcode2;}else{cc_category=selcode;}
            ja_cc.put(Integer.parseInt(cc_category));ja_cs.put(Bsangdam_main.sdid);ja_ct.put(seluserid);
            object.put("s_date",starttime+"00");//시작날짜시간
            object.put("e_date",endtime+"00");
            object.put("category",ja_cc);//카테고리 넘버
            object.put("counselor_id",ja_cs);
            object.put("client_id",ja_ct);
            object.put("sync_yn",realtime);

            if(realtime.equals("R")){
                object.put("msg","실시간 원격 상담에 등록되었습니다. 상담을 시작하시기 바랍니다.");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj",object.toString());
        String ikey="";

        try {
            ikey=shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        rp.put("ikey",ikey);

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            // The cookie store is the one sdlogin created. Any exception here is only logged, and
            // the request is still sent.
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);

        } catch (Exception e) {
            e.printStackTrace();
        }
        client.setTimeout(25000);
        client.post(url, rp, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String result2="";
        if(responseBody!=null){
        try {
        result2=shinc.sdecrypt(new String(responseBody));
        } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        }
        }

        if(result2.equals("")){
        toastshow("c - "+getText(R.string.all_message1).toString());
        }
        Log.e("jj",result2);
        try {
        Log.e("jj",result2);
        JSONObject object=new JSONObject(result2);
        JSONObject baseobj=object.getJSONObject("base");
        String msg=baseobj.getString("msg");
            if(msg.equals("Ok")){

            // c_sd, c_ed, r_sd and r_ed are read as 14-character date-time strings: characters 0
            // to 8 give the date and 8 to 14 the HHmmss time, the same format consultexistchk and
            // showsangdam read back. A null field is stored as an empty string.
            JSONObject resultobj=object.getJSONObject("result");
            SQLiteDatabase mydb;
            mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
            mydb.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");

            String query="insert into sdlist_r (cnum,cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime, realst, realet,state) ";

            String cc_num=resultobj.getString("cc_num");
            // Double quotes are stripped from category_nums before it is stored in the cate
            // column.
            String category_nums=resultobj.getString("category_nums").replace("\"","");
            String c_sd_date="";String c_sd_time="";String c_ed_time="";String r_sd_time="";String r_ed_time="";
                if(resultobj.isNull("c_sd")){c_sd_date="";}else{c_sd_date=resultobj.getString("c_sd").substring(0,8);}
                if(resultobj.isNull("c_sd")){c_sd_time="";}else{c_sd_time=resultobj.getString("c_sd").substring(8,14);}
                if(resultobj.isNull("c_ed")){ c_ed_time="";}else{c_ed_time=resultobj.getString("c_ed").substring(8,14);}
                if(resultobj.isNull("r_sd")){ r_sd_time="";}else{r_sd_time=resultobj.getString("r_sd").substring(8,14);}
                if(resultobj.isNull("r_ed")){ r_ed_time="";}else{r_ed_time=resultobj.getString("r_ed").substring(8,14);}

            String etc1="";
                if(resultobj.isNull("etc_1")){etc1="";}else{etc1=resultobj.getString("etc_1");}

            query+="values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

            // The client's name is the label text before "(", taken from the "name(id)" format.
            // The booking is stored as sdgubun "counselor" with state "0"; the stcd and catenm
            // columns are left unset.
            mydb.execSQL(query,new Object[]{cc_num,category_nums,Bsangdam_main.sdid,Bsangdam_main.sdnm,
            seluserid,sluser.getText().toString().
            substring(0,sluser.getText().toString().indexOf("(")),
            "counselor",seluserid,sluser.getText().toString().substring(0,sluser.getText().toString().indexOf("(")),
            c_sd_date,c_sd_time,c_ed_time,r_sd_time,r_ed_time,"0"});
            mydb.close();

            // rid is cc_num, "-", the counselor id and then the client id. setstcd rebuilds the
            // same string as roomid from the stored row.
            showsangdam(1,cc_num,cc_num+"-"+Bsangdam_main.sdid+seluserid);
            }else{

                // "Already Exist" in msg_str opens the failure dialog. NoAuth triggers a new
                // login, and the user has to press save again.
                if(baseobj.getString("msg_str").equals("Already Exist")){
                    showsangdam(0,"","");
                }else if(msg.equals("NoAuth")){
                    sdlogin();
                    toastshow("다시 시도해 주시기 바랍니다.");
                }else {
                    toastshow("예약이 실패하였습니다.");
                }

            }



        }catch (JSONException e){
        Log.e("jj","e="+e.toString());
        }
        // The button is re-enabled after every successful HTTP reply, including refusals and parse
        // errors.
        savebtn.setEnabled(true);
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.e("jj","fail");
        savebtn.setEnabled(true);
        }
        });

    }

    /**
     * gubun 0 shows the failure layout; gubun 1 reads back the stored booking and shows either the
     * real-time start layout or the booked layout. The dialog width is 80% of the display width.
     */
    public void showsangdam(int gubun,final String cc_num,final String rid){

        Display mdisplay=getWindowManager().getDefaultDisplay();
        Point size=new Point();
        mdisplay.getSize(size);
        float rate=0.8f;
        sangdamdialog.getWindow().setLayout((int) (size.x*rate), WindowManager.LayoutParams.WRAP_CONTENT);
        sangdamdialog.show();

        // Views and listeners are looked up and set again on every call, so the listeners always
        // capture the latest cc_num and rid.
        subline1=(LinearLayout)sangdamdialog.findViewById(R.id.subline1);
        subline2=(LinearLayout)sangdamdialog.findViewById(R.id.subline2);
        subline3=(LinearLayout)sangdamdialog.findViewById(R.id.subline3);

        titlea=(TextView)sangdamdialog.findViewById(R.id.titlea);
        graybox_subtxt1=(TextView)sangdamdialog.findViewById(R.id.graybox_subtxt1);
        graybox_subtxt2=(TextView)sangdamdialog.findViewById(R.id.graybox_subtxt2);
        graybox_subtxt3=(TextView)sangdamdialog.findViewById(R.id.graybox_subtxt3);
        subtitle3=(TextView)sangdamdialog.findViewById(R.id.subtitle3);
        cancelbutton=(Button)sangdamdialog.findViewById(R.id.cancelbutton);
        subbutton=(Button)sangdamdialog.findViewById(R.id.subbutton);
        okbutton=(Button)sangdamdialog.findViewById(R.id.okbutton);
        //gubun => 0:예약실패, 1:예약완료

        if(gubun==0){
            titlea.setText("예약 실패");
            cancelbutton.setVisibility(View.VISIBLE);

            cancelbutton.setText("나가기");
            okbutton.setText("다시하기");

            subline1.setVisibility(View.GONE);
            subline2.setVisibility(View.GONE);
            subline3.setVisibility(View.VISIBLE);
            subtitle3.setText("해당시간에 사용할 수 있는 채널이 없거나 예약된 일정이 있어 예약을 할 수 없습니다. 다른 시간으로 상담 예약을 하시겠습니까?");

        }else if(gubun==1){

            SQLiteDatabase mydb;
            mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
            Cursor cursor=mydb.rawQuery("select * from sdlist_r where cnum=?",new String[]{cc_num});
            cursor.moveToFirst();

            // The row written by consultopen is formatted for display: the date as yyyy.MM.dd and
            // the times as HH:mm~HH:mm.
            if(cursor.getCount()>0){
                String sd=cursor.getString(cursor.getColumnIndex("date"));
                String st=cursor.getString(cursor.getColumnIndex("starttime"));
                String et=cursor.getString(cursor.getColumnIndex("endtime"));
                graybox_subtxt1.setText(selusername+"("+seluserid+")");
                graybox_subtxt2.setText(catenm);
                graybox_subtxt3.setText(sd.substring(0,4)+"."+sd.substring(4,6)+"."+sd.substring(6,8)+".\n"+st.substring(0,2)+":"+st.substring(2,4)+"~"+et.substring(0,2)+":"+et.substring(2,4));
            }
            cursor.close();mydb.close();

            // A real-time booking offers only the start button, with no way to leave except
            // starting or pressing back.
            if(realtime.equals("R")){
                cancelbutton.setVisibility(View.GONE);
                titlea.setText("실시간 상담");
                okbutton.setText("상담 시작");
                subline1.setVisibility(View.VISIBLE);
                subline2.setVisibility(View.GONE);
                subline3.setVisibility(View.GONE);
            }else{

                cancelbutton.setVisibility(View.VISIBLE);
                titlea.setText("예약 완료");
                cancelbutton.setText("확인");
                okbutton.setText("추가 예약");
                subline1.setVisibility(View.VISIBLE);
                subline2.setVisibility(View.GONE);
                subline3.setVisibility(View.VISIBLE);
                subtitle3.setText("상담이 예약되었습니다.");
            }





        }

        // Closes both the dialog and this screen.
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sangdamdialog.dismiss();
                finish();

            }
        });

        subbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // gubun is captured by the listener. Only a successful real-time booking goes on
                // to start a session.
                if(realtime.equals("R")&&gubun==1){

                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat simpleDate2 = new SimpleDateFormat("HHmm", Locale.KOREA);
                    String datetime2=simpleDate2.format(date);

                    SQLiteDatabase mydb;
                    mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                    Cursor cursor=mydb.rawQuery("select * from sdlist_r where cnum=?",new String[]{cc_num});
                    cursor.moveToFirst();
                    if(cursor.getCount()>0){
                    String endtime=cursor.getString(cursor.getColumnIndex("endtime"));
                        // The stored end time's first four characters are HHmm, compared with now.
                        // For example, at 15:05 an end of "150000" gives 1505 > 1500, so the
                        // session is refused and the dialog stays open.
                        if(Integer.parseInt(datetime2)>Integer.parseInt(endtime.substring(0,4))){
                            toastshow("상담시간이 지났습니다.");
                            cursor.close();mydb.close();
                            return;
                        }
                    }
                    cursor.close();mydb.close();

                    // The streaming code is posted before the dialog is dismissed; setstcd opens
                    // the session screen only if the server answers "Ok".
                    setstcd(cc_num,rid);
                    sangdamdialog.dismiss();
                }else {
                    sangdamdialog.dismiss();
                }
            }
        });


    }

    /**
     * Posts the streaming code for a booking, with a message of "[category name]" followed by the
     * counselor id. On "Ok" it builds the room id and title from the stored row and replaces this
     * screen with Bsangdam_act.
     */
    public void setstcd(final String ccnum, String stcd){
        String url=Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_add_streaming_cd";
        RequestParams rp = new RequestParams();

        JSONObject object=new JSONObject();
        try {
            object.put("cc_num",Integer.parseInt(ccnum));
            object.put("streaming_cd",stcd);
            object.put("msg","["+catenm+"]"+Bsangdam_main.sdid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj",object.toString());
        String ikey="";

        try {
            ikey=shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        rp.put("ikey",ikey);

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);

        } catch (Exception e) {
            e.printStackTrace();
        }
        client.setTimeout(25000);
        client.post(url, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result="";
                if(responseBody!=null){
                    try {result=shinc.sdecrypt(new String(responseBody));} catch (UnsupportedEncodingException e) {e.printStackTrace();}
                }

                if(result.equals("")){toastshow("s - "+getText(R.string.all_message1).toString());}
                try {
                    Log.e("jj",result);
                    JSONObject object=new JSONObject(result);
                    JSONObject baseobj=object.getJSONObject("base");
                    String msg=baseobj.getString("msg");
                    if(msg.equals("Ok")){

                        SQLiteDatabase mydb;
                        mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                        Cursor cursor=mydb.rawQuery("select * from sdlist_r where cnum=?",new String[]{ccnum});
                        cursor.moveToFirst();
                        String talker="";String catex="";String roomid="";
                        if(cursor.getCount()>0){
                            // roomid is built as cnum, "-", csinfo and ctinfo, which matches the
                            // rid built in consultopen from the same ids.
                            roomid=cursor.getString(cursor.getColumnIndex("cnum"))+"-"+cursor.getString(cursor.getColumnIndex("csinfo"))+cursor.getString(cursor.getColumnIndex("ctinfo"));
                            String catenm7="";
                            // Names longer than 8 characters are cut to their first 7 characters
                            // plus "..". A name of exactly 8 characters is kept whole.
                            if(catenm.length()>8){
                                catenm7=catenm.substring(0,7)+"..";
                            }else{
                                catenm7=catenm;
                            }
                            catex="["+catenm7+"]";
                            talker=cursor.getString(cursor.getColumnIndex("sname"));
                        }

                        // The session screen receives the booking number, the room id and the
                        // title, and this screen finishes so the back button does not return to
                        // the form.
                        Intent intent=new Intent(getApplicationContext(), Bsangdam_act.class);
                        intent.putExtra("cnum",ccnum);
                        intent.putExtra("roomid",roomid);
                        intent.putExtra("title",catex+talker);
                        startActivity(intent);
                        finish();
                    }
                }catch (JSONException e){
                    Log.e("jj","e="+e);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Loads the stored credentials from xid_log2 into Xidstory_main's static fields and posts them
     * to b_login. A new cookie store is installed for the request, and on success the session id
     * and name are set and save is enabled.
     */
    public void sdlogin(){

        SQLiteDatabase mydb;
        mydb=openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);

        Cursor cursor=mydb.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2",null);
        cursor.moveToFirst();

        // With no stored row, the static fields keep whatever values they already had.
        if(cursor.getCount()>0){
            Xidstory_main.xidid=cursor.getString(0);
            Xidstory_main.xidpass=cursor.getString(1);
            Xidstory_main.xidname=cursor.getString(2);
            Xidstory_main.did=cursor.getString(3);
            Xidstory_main.USER_ID=cursor.getString(4);
        }
        cursor.close();
        mydb.close();

        String url=Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"b_login";
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams rp = new RequestParams();

        JSONObject object=new JSONObject();
        try {
            object.put("userid",Xidstory_main.xidid);//상담가 아이디
            object.put("usernm",Xidstory_main.xidpass);//상담가 비번
            object.put("role","PRO");
            PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),0);
            String version = pi.versionName;
            object.put("dvc_id",Xidstory_main.did);
            object.put("dvc_gb","Android");
            // receive combines the app version name, the device model and the OS release, joined
            // by "-".
            object.put("receive",version+"-"+Build.MODEL+"-"+android.os.Build.VERSION.RELEASE);
            object.put("mac_id","");
            object.put("mac_name","");
            object.put("tel_num","");
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String enstring="";
        try {
            enstring=shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Every login replaces the shared cookie store; consultopen and setstcd attach
            // whichever store is current when they run.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);

        } catch (Exception e) {
            e.printStackTrace();
        }

        rp.put("ikey",enstring);
        client.setTimeout(25000);
        client.post(url, rp, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                String res="";
                if(responseBody!=null){
                    try {
                        // This reply goes through sdecryptutf, while the other replies in this
                        // class use sdecrypt.
                        res=shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if(res.equals("")){toastshow(getText(R.string.all_message1).toString());}

                try {
                    Log.e("jj","l="+res);
                    JSONObject object = new JSONObject(res);
                    JSONObject baseobj=object.getJSONObject("base");
                    String msg=baseobj.getString("msg");

                    // This endpoint is checked for "OK" in upper case, while the other replies are
                    // checked for "Ok".
                    if(msg.equals("OK")){
                        JSONObject userobj=object.getJSONObject("user");
                        String userid=userobj.getString("userid");
                        String usernm=userobj.getString("usernm");
                        Bsangdam_main.sdid=userid;
                        Bsangdam_main.sdnm=usernm;
                        // The save button is enabled here, so a booking can only be submitted
                        // after a login has succeeded at least once.
                        savebtn.setEnabled(true);
                    }

                } catch (JSONException e) {
                    Log.e("jj","e="+e);
                }

            }
            // A failed login is only logged; onResume tries again whenever the session fields are
            // still empty.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){ Log.e("받은값zzzzz:","ㅠㅠ");}
        });

    }
}

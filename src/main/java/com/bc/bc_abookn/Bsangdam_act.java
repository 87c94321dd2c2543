/*
 * Runs one consultation session screen. It loads the room page in a WebView, reports entering and
 * leaving to the server, schedules two end-of-session alarms from the local consultation row, and
 * handles extension requests and screen captures. onCreate reads cnum, roomid and title from the
 * launching intent: roomid builds the WebView URL, and cnum keys every database lookup and server
 * post. setAlarm, showextend and sdextend share the "xid_menu" SQLite database, reading the
 * sdlist_r row for cnum and mirroring it into sdchktime. Most server posts send a JSON body passed
 * through shinc.sencrypt as "ikey", use Bsangdam_main's shared cookie store, and pass replies
 * through shinc.sdecrypt before parsing the "base" object.
 */
package com.bc.bc_abookn;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_act extends Activity{
    WebView mWebView;
    /**
     * Encodes request bodies and decodes replies for every server call. It is created in onCreate,
     * so it must exist before any of the post methods run.
     */
    kisa shinc;
    /**
     * Built once in onCreate with the sd_ext_pop layout. showextend reuses it for all three dialog
     * variants. Because it is static, each new instance of this activity replaces it.
     */
    public static Dialog sangdamdialog;
    public static Context mContext;
    /**
     * getBitmapPixelCopy takes its window from here rather than from this, so the capture uses
     * whichever instance ran onCreate last.
     */
    public static Activity actactivity;
    /**
     * One shared Toast is reused so that a new message replaces the text on screen instead of
     * queueing behind earlier toasts.
     */
    static Toast toast = null;
    public void toastshow(String errmes){if(toast==null){toast = Toast.makeText(Bsangdam_act.this, errmes, Toast.LENGTH_SHORT);} else {toast.setText(errmes);} toast.show();}

    TextView titlea,graybox_subtxt1,maintext;
    Button backbutton,homebutton2,subbutton,cancelbutton,okbutton;
    LinearLayout subline0,subline1,subline2,subline3;

    /**
     * Stays "" when no extras arrive. inoutlogging and sendINpush pass it to Integer.parseInt, so
     * it must hold digits by the time those run.
     */
    String cnum="";
    String roomid="";
    String title="";

    /**
     * Formats the current time as four digits, such as "1435", so it can be compared as an integer
     * with the first four characters of endtime.
     */
    SimpleDateFormat mSimpleDateFormat2 = new SimpleDateFormat("HHmm", Locale.KOREA);

    /**
     * Incremented after each capture so every cache file from this instance gets a distinct name.
     */
    int autocnt = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before showWebView because roomid builds the URL. setAlarm runs last
        // because it needs cnum.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_act);
        actactivity = Bsangdam_act.this;
        shinc = new kisa();

        // May start the permission activity on top of this one. onCreate carries on regardless.
        checkPermission();

        Bundle extra = getIntent().getExtras();
        // Bundle.getString returns null for a missing key, so roomid is checked for both null and
        // empty before it is used.
        if(extra!=null){
            this.cnum = extra.getString("cnum");
            this.roomid = extra.getString("roomid");
            this.title = extra.getString("title");
        }
        // With no roomid, mWebView stays null. That is why onResume, onPause and onDestroy all
        // test it before use.
        if(this.roomid!=null && !this.roomid.equals("")) { showWebView(this.roomid);
        }

        this.maintext = (TextView) findViewById(R.id.maintext);
        this.maintext.setText(this.title);
        this.backbutton = (Button) findViewById(R.id.backbutton);
        this.homebutton2 = (Button) findViewById(R.id.homebutton2);

        this.backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sdfinish();
            }
        });
        this.homebutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hoculpush();
            }
        });
        // The button gets a listener and is then hidden, so hoculpush can only be reached if the
        // button is made visible again.
        this.homebutton2.setVisibility(View.GONE);

        mContext = Bsangdam_act.this;
        sangdamdialog = new Dialog(Bsangdam_act.this);
        sangdamdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sangdamdialog.setContentView(R.layout.sd_ext_pop);

        setAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are rechecked on every resume, so the permission screen keeps returning
        // until both are granted.
        checkPermission();
        if(mWebView!=null) mWebView.onResume();
        // "in" is posted on every resume, but "out" is posted only in onDestroy. One session can
        // therefore log several "in" entries for a single "out".
        inoutlogging("in");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mWebView!=null) mWebView.onPause();
    }

    @Override
    public void onBackPressed() { toastshow(getText(R.string.all_message34).toString()); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is torn down before the "out" post is sent.
        if(mWebView!=null) mWebView.destroy();
        inoutlogging("out");
    }

    public void showWebView(String roomid) {
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript and DOM storage are needed by the room page. Media may autoplay without a
        // tap. The user agent is replaced by a fixed string.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUserAgentString("xidSol");
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        String sitename=Xidstory_main.sitename;
        String xidid=Xidstory_main.xidid;
        // When xidid is the lowercased sitename followed by "prof" or "stud1" through "stud10",
        // the sitename parameter becomes "XID". For example, with sitename "ABC" and xidid
        // "abcstud3" it sends "XID"; any other xidid keeps Xidstory_main.sitename.
        if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"prof")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud1")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud2")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud3")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud4")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud5")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud6")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud7")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud8")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud9")) { sitename="XID";
        } else if (xidid.equals(Xidstory_main.sitename.toLowerCase()+"stud10")) { sitename="XID"; }

        // The query carries the room id, the user id from Bsangdam_main.sdid and the sitename
        // chosen above, joined by plain concatenation.
        String url = "https://otp.consult.example:3000/?roomId="+roomid+"&userId="+Bsangdam_main.sdid+"&sitename="+sitename;
        mWebView.loadUrl(url);
        Log.e("jj","url="+url);

        // Exposes the bridge to page scripts as the global "android". Only methods marked
        // @JavascriptInterface, here setMessage, can be called from the page.
        mWebView.addJavascriptInterface(new AndroidBridge(), "android");
        mWebView.setWebViewClient(new WebViewClient() {});
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every resource the page asks for, such as camera or microphone capture.
                // The app-level CAMERA and RECORD_AUDIO permissions come from checkPermission.
                request.grant(request.getResources());
            }
        });
    }
    /**
     * Instances made with the no-argument constructor, as showWebView does, leave webview and
     * sendJSON null.
     */
    public class AndroidBridge extends WebViewClient {
        private String sendJSON;
        private WebView webview;

        public AndroidBridge(){
        }

        public AndroidBridge(String sendJSON){
            this.sendJSON=sendJSON;
            Log.e("yjj","web call");
        }
        public AndroidBridge(WebView webview,String sendJSON){
            this.webview=webview;
            this.sendJSON=sendJSON;

        }

        @JavascriptInterface
        public void setMessage(final String arg) {
            // JavascriptInterface methods run on a WebView background thread, not the UI thread.
            // Only the exact string "capture" acts, calling screenCap with gubun "M"; any other
            // message is ignored.
            if(arg.equals("capture")) { screenCap("M");  }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            int keyCode = event.getKeyCode();
            Log.d("HelloWebViewClient", "#### shouldOverrideKeyEvent()  " + keyCode);
            // Left and right D-pad keys move back or forward through webview history when
            // possible. Returning true consumes the key, and false leaves it to the view. This
            // reads the webview given to the two-argument constructor.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (webview.canGoBack() == true)) {
                webview.goBack();
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (webview.canGoForward() == true)) {
                webview.goForward();
                return true;
            }
            return false;
        }
    }

    public void setAlarm(){
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
        // The two request codes keep the alarm one minute before the end and the alarm at the end
        // as separate PendingIntents for the same Intent. Without FLAG_NO_CREATE, getBroadcast
        // returns a PendingIntent here, and cancelling both clears any schedule from an earlier
        // call before new ones are set.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 12311231, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent sender2 = PendingIntent.getBroadcast(getApplicationContext(), 12321232, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if(sender!=null) { am.cancel(sender); sender.cancel(); }
        if(sender2!=null) { am.cancel(sender2); sender2.cancel(); }

        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Only sdchktime is created here. sdlist_r is read below, so it must already exist with a
        // row for cnum.
        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT," +
                "ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT," +
                "endtime TEXT,chchk TEXT,alarmtype TEXT);");

        // Both cursors are filtered by cnum, and only the first row of each is read.
        Cursor c = db.rawQuery("select * from sdchktime where cnum=? ",new String[]{this.cnum});
        Cursor c2 = db.rawQuery("select * from sdlist_r where cnum=?",new String[]{this.cnum});

        c.moveToFirst();
        c2.moveToFirst();

        // If sdchktime already has rows, a changed endtime in sdlist_r, for example after an
        // extension, is copied onto every row for cnum. Rows whose chchk is '1' are then reset:
        // alarmtype '2' rows go to '2', and alarmtype '3' rows go to '0'.
        if(c.getCount()>0){
            String endtime2 = c2.getString(c2.getColumnIndex("endtime"));
            String endtime = c.getString(c.getColumnIndex("endtime"));
            if(!endtime2.equals(endtime)) {
                String updatequery = "update sdchktime set endtime=? where cnum=? ";
                String updatequery2 = "update sdchktime set chchk='2' where cnum=? and alarmtype = '2' and chchk='1'";
                String updatequery3 = "update sdchktime set chchk='0' where cnum=? and alarmtype = '3' and chchk='1'";
                db.execSQL(updatequery, new Object[]{endtime2, this.cnum}); db.execSQL(updatequery2, new Object[]{this.cnum}); db.execSQL(updatequery3, new Object[]{this.cnum});
            }
        }
        else {
            // The VALUES list is left open so that each execSQL call below can append its own
            // chchk and alarmtype literals. The eleven placeholders match the eleven values in
            // insertargs.
            String insertquery =
                    "insert into sdchktime(cnum,stcd,cate,catenm,csinfo,ctinfo,sid,sname,date,starttime,endtime,chchk,alarmtype)" +
                            " values(?,?,?,?,?,?,?,?,?,?,?,";
            Object[] insertargs = new Object[]{
                    c2.getString(c2.getColumnIndex("cnum")),
                    c2.getString(c2.getColumnIndex("stcd")),
                    c2.getString(c2.getColumnIndex("cate")),
                    c2.getString(c2.getColumnIndex("catenm")),
                    c2.getString(c2.getColumnIndex("csinfo")),
                    c2.getString(c2.getColumnIndex("ctinfo")),
                    c2.getString(c2.getColumnIndex("sid")),
                    c2.getString(c2.getColumnIndex("sname")),
                    c2.getString(c2.getColumnIndex("date")),
                    c2.getString(c2.getColumnIndex("starttime")),
                    c2.getString(c2.getColumnIndex("endtime"))};

            // one row per alarm type: 2 = one minute before the end, 3 = at the end
            db.execSQL(insertquery + "'0','2');", insertargs); db.execSQL(insertquery + "'0','3');", insertargs);
        }

        c2.moveToFirst();
        // date is read as yyyyMMdd and endtime as HHmm. For endtime "1430", the first alarm is set
        // for 14:29:00 on that date. Calendar.add rolls across midnight, so "0000" becomes 23:59
        // on the previous day. Milliseconds keep the value from Calendar.getInstance.
        if(c2.getCount()>0){
            String date = c2.getString(c2.getColumnIndex("date"));
            String time = c2.getString(c2.getColumnIndex("endtime"));

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
            calendar.set(Calendar.MONTH,  Integer.parseInt(date.substring(4,6)) -1 );
            calendar.set(Calendar.DATE, Integer.parseInt(date.substring(6,8)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(2,4)));
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.MINUTE, -1);

            // A new PendingIntent is obtained under the same request code because the earlier one
            // was cancelled above.
            sender = PendingIntent.getBroadcast(getApplicationContext(), 12311231, intent, PendingIntent.FLAG_MUTABLE);
            // API 21 and later use setAlarmClock with the same PendingIntent as both the shown and
            // the fired intent. API 19–20 use setExact. Older versions use set, which was exact on
            // those releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), sender);
                am.setAlarmClock(info,sender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            }
            // Hour and minute are reset from endtime rather than adding the minute back, so the
            // second alarm fires at the stored end time, for example 14:30:00.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(2,4)));
            calendar.set(Calendar.SECOND, 0);
            sender2 = PendingIntent.getBroadcast(getApplicationContext(), 12321232, intent, PendingIntent.FLAG_MUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), sender2);
                am.setAlarmClock(info,sender2);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender2);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender2);
            }
        }
        // Both cursors and the database are closed only here, after both alarms are scheduled.
        c.close(); c2.close(); db.close();
    }

    /**
     * gubun 0 asks whether to extend and shows a cancel button with the current time range. gubun
     * 1 confirms an extension with the updated range. gubun 2 reports that extension was refused.
     * A dialog already showing is dismissed first so it can be shown again with new content.
     */
    public void showextend(int gubun, String cnum){
        if(sangdamdialog.isShowing()){ sangdamdialog.dismiss(); }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width is 80 percent of the display, so a 1080-pixel-wide screen gives an 864-pixel
        // dialog. Height wraps the content.
        sangdamdialog.getWindow().setLayout((int) (width * 0.8f), WindowManager.LayoutParams.WRAP_CONTENT);
        sangdamdialog.show();

        // Views are looked up again on every call. The listeners set below replace those from any
        // earlier call, so each click acts on the latest gubun and cnum.
        subline0 = (LinearLayout) sangdamdialog.findViewById(R.id.subline0);
        subline1 = (LinearLayout) sangdamdialog.findViewById(R.id.subline1);
        subline2 = (LinearLayout) sangdamdialog.findViewById(R.id.subline2);
        subline3 = (LinearLayout) sangdamdialog.findViewById(R.id.subline3);

        titlea = (TextView) sangdamdialog.findViewById(R.id.titlea);
        graybox_subtxt1 = (TextView) sangdamdialog.findViewById(R.id.graybox_subtxt1);

        cancelbutton = (Button) sangdamdialog.findViewById(R.id.cancelbutton);
        subbutton = (Button) sangdamdialog.findViewById(R.id.subbutton);
        okbutton = (Button) sangdamdialog.findViewById(R.id.okbutton);

        if(gubun==0) {
            titlea.setText("연장 신청 안내"); cancelbutton.setVisibility(View.VISIBLE); okbutton.setText("연장하기");
            subline0.setVisibility(View.VISIBLE); subline1.setVisibility(View.GONE); subline2.setVisibility(View.GONE); subline3.setVisibility(View.GONE);


            SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
            Cursor c = db.rawQuery("select * from sdlist_r where cnum=?",new String[]{cnum});
            c.moveToFirst();
            if(c.getCount()>0){
                String starttime = c.getString(c.getColumnIndex("starttime"));
                String endtime = c.getString(c.getColumnIndex("endtime"));
                // Formats stored times as a range. For example, starttime "1400" and endtime
                // "1430" show "14:00~14:30". Both need at least four characters.
                graybox_subtxt1.setText(starttime.substring(0,2)+":"+starttime.substring(2,4)+"~"+endtime.substring(0,2)+":"+endtime.substring(2,4));
            }
            c.close(); db.close();
        }
        else if(gubun==1) {
            titlea.setText("연장 완료 안내"); cancelbutton.setVisibility(View.GONE); okbutton.setText("확인");
            subline0.setVisibility(View.GONE); subline1.setVisibility(View.VISIBLE); subline2.setVisibility(View.VISIBLE); subline3.setVisibility(View.GONE);

            SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
            Cursor c = db.rawQuery("select * from sdlist_r where cnum=?",new String[]{cnum});
            c.moveToFirst();
            if(c.getCount()>0){
                String starttime = c.getString(c.getColumnIndex("starttime"));
                String endtime = c.getString(c.getColumnIndex("endtime"));
                graybox_subtxt1.setText(starttime.substring(0,2)+":"+starttime.substring(2,4)+"~"+endtime.substring(0,2)+":"+endtime.substring(2,4));
            }
            c.close(); db.close();
        }
        else if(gubun==2) {
            titlea.setText("연장 불가"); cancelbutton.setVisibility(View.GONE); okbutton.setText("확인");
            subline0.setVisibility(View.GONE); subline1.setVisibility(View.GONE); subline2.setVisibility(View.GONE); subline3.setVisibility(View.VISIBLE);
        }
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sangdamdialog.dismiss();
            }
        });
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // gubun is the method parameter captured by this listener, so the button acts on
                // the variant that was shown.
                if (gubun == 0) {
                    long mNow = System.currentTimeMillis();
                    Date mReDate = new Date(mNow);
                    // For example, a current time of "1435" becomes 1435, and endtime "1430" gives
                    // 1430. Since 1435 > 1430, a toast is shown and the dialog stays open. Only
                    // the time of day is compared, not the date.
                    String dateTime = mSimpleDateFormat2.format(mReDate);
                    int nowTime = 0;
                    int endchktime = 0;
                    String date = "";
                    String endtime = "";

                    SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    Cursor c = db.rawQuery("select * from sdlist_r where cnum=?",new String[]{cnum});
                    c.moveToFirst();
                    if(c.getCount()>0) {
                        date = c.getString(c.getColumnIndex("date"));
                        endtime = c.getString(c.getColumnIndex("endtime"));
                        nowTime = Integer.parseInt(dateTime);
                        endchktime = Integer.parseInt(endtime.substring(0, 4));

                        if(nowTime>endchktime){
                            toastshow("상담시간이 지났습니다.");
                            c.close(); db.close();
                            return;
                        }
                    }
                    c.close(); db.close();

                    // date plus endtime gives a string such as yyyyMMddHHmm, twelve characters,
                    // which sdextend needs for its substrings. With no sdlist_r row, fulltime is
                    // "", no request is sent, and the dialog still closes.
                    String fulltime = (date+endtime);
                    if(fulltime.length()>11) {
                        // Each request asks for a fixed ten more minutes.
                        sdextend(cnum, fulltime,10);
                    }
                    sangdamdialog.dismiss();
                }
                else if (gubun == 1) {
                    sangdamdialog.dismiss();
                }
                else if (gubun == 2) {
                    sangdamdialog.dismiss();
                }
            }
        });
    }

    /**
     * Parses endtime as yyyyMMddHHmm, adds time minutes and formats the result as yyyyMMddHHmmss.
     * For example, an end of 14:30 plus 10 gives an e_time ending in "144000". The post is
     * asynchronous, and its callbacks update the database and dialog.
     */
    public void sdextend(String ccnum, String endtime,int time){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(endtime.substring(0,4)));
        calendar.set(Calendar.MONTH,  Integer.parseInt(endtime.substring(4,6)) -1 );
        calendar.set(Calendar.DATE, Integer.parseInt(endtime.substring(6,8)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endtime.substring(8,10)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(endtime.substring(10,12)));
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.MINUTE, time);
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.KOREA);
        String endtime2 = mSimpleDateFormat.format(calendar.getTime());

        String url = Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_extend_consult";
        RequestParams params = new RequestParams ();
        JSONObject jsonObject=new JSONObject();

        String ikey="";
        try { jsonObject.put("cc_num", ccnum);
            jsonObject.put("e_time", endtime2);
            jsonObject.put("plevel", "3");
        } catch (JSONException e) {
            e.printStackTrace(); }
        Log.e("jj",jsonObject.toString());
        try { ikey = shinc.sencrypt(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); }
        params.put("ikey",ikey);
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) { e.printStackTrace(); }
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = "";
                if (responseBody != null) {
                    try { responseString = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace(); }
                }
                // An empty reply shows an error toast. Parsing "" then throws JSONException, which
                // is caught and logged.
                if(responseString.equals("")){ toastshow("e - "+getText(R.string.all_message1).toString()); }
                Log.e("jj",responseString);
                JSONObject jsonObject = null;
                try {
                    Log.e("jj",responseString);
                    jsonObject = new JSONObject(responseString).getJSONObject("base");
                    String msg = jsonObject.getString("msg");
                    if(msg.equals("Ok"))  {
                        // Stores characters 8–14 of endtime2, such as "144000", as the new
                        // endtime. setAlarm then sees the changed value, updates sdchktime and
                        // reschedules both alarms before the completion dialog opens.
                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null); db.execSQL("update sdlist_r set endtime=? where cnum=? ;", new Object[]{endtime2.substring(8,14), ccnum}); db.close();
                        setAlarm(); showextend(1,ccnum);
                    }
                    else {
                        String msg_str = jsonObject.getString("msg_str");
                        // "Already Exist" in msg_str or "NoAuth" in msg leaves the screen
                        // unchanged. Any other failure shows the refusal dialog. If msg_str is
                        // missing, the JSONException skips the dialog.
                        if(msg_str.equals("Already Exist") || msg.equals("NoAuth")) {  }
                        else{ showextend(2,ccnum); }
                    }
                } catch (JSONException e) {Log.e("jj","e="+e.toString()); } }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { Log.e("jj","fail"); showextend(2,ccnum); }
        });
    }

    public void sdfinish(){
        // Opens the finish screen with cnum. This activity is not finished here.
        Intent intent = new Intent(getApplicationContext(), Bsangdam_act_finish.class);
        intent.putExtra("cnum",this.cnum);
        startActivity(intent);
    }



    public void hoculpush(){
        toastshow("입장요청 푸시를 발송하였습니다.");
        // Calls the page function send_push with cnum, sitename, user id and user name, each
        // wrapped in single quotes as a JavaScript string literal.
        mWebView.loadUrl("javascript:send_push('"+this.cnum+"','"+Xidstory_main.sitename+"','"+Bsangdam_main.sdid+"','"+Bsangdam_main.sdnm+"')");
    }

    /**
     * Captures the whole decor view. API 26 and later copy pixels asynchronously through
     * PixelCopy, while older versions read the drawing cache synchronously. Catching Throwable
     * also covers errors such as running out of memory while allocating the bitmap.
     */
    public void screenCap(String gubun){
        try {
            View view = getWindow().getDecorView().getRootView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getBitmapPixelCopy(view, gubun);
            }
            else{
                view.setDrawingCacheEnabled(true);
                // The bitmap is created while the drawing cache is enabled, before the cache is
                // turned off again.
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                sendFile(bitmap,gubun);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * The bitmap matches the view's size, and the source rectangle is the view's position in the
     * window. The result arrives on the view's handler. Any result other than SUCCESS is logged
     * and dropped, so no upload happens.
     */
    public void getBitmapPixelCopy(View view,String name){
        try{
            Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            Rect rect = new Rect(loc[0], loc[1], loc[0]+view.getWidth(), loc[1]+view.getHeight());
            PixelCopy.request(Bsangdam_act.actactivity.getWindow(), rect, b, new PixelCopy.OnPixelCopyFinishedListener(){

                @Override
                public void onPixelCopyFinished(int i) {
                    if (i != PixelCopy.SUCCESS) {
                        Log.e("jj","pixel copy fail...");
                        return;
                    }
                    sendFile(b,name);
                }
            }, view.getHandler());
        }catch(Exception e){
            Log.e("jj",e.toString());
        }
    }


    public void sendFile(Bitmap bitmap,String gubun){
        // The name joins gubun with the counter before it is incremented. For example, "M" and 0
        // give "c_and_M0", and the next capture is "c_and_M1". The image is JPEG at quality 50,
        // and the file is written to the cache directory.
        File f = new File(getApplicationContext().getCacheDir(), "c_and_"+gubun+(autocnt++));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        }catch (Exception e){ e.printStackTrace(); }

        String url = Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_save_img";
        RequestParams params = new RequestParams ();
        // This post is multipart with plain form fields rather than an encoded ikey. Only the
        // reply goes through sdecrypt.
        try { params.put("file", f, "multipart/form-data");
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        params.put("cc_num",cnum);
        params.put("user_id",Bsangdam_main.sdid);
        params.put("gubun",gubun);

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) { e.printStackTrace(); }
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = "";
                if (responseBody != null) {
                    try {responseString = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace(); }
                }
                if(responseString.equals("")){ toastshow("c - "+getText(R.string.all_message1).toString()); }
                Log.e("jj","aa="+responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString).getJSONObject("base");
                    // A "base.msg" of "Ok" confirms the save. Any other msg reports failure, and a
                    // parse error is only logged.
                    if(jsonObject.getString("msg").equals("Ok"))  { toastshow("스크린샷이 저장되었습니다."); }
                    else { toastshow("스크린샷 저장을 실패하였습니다."); }
                } catch (JSONException e) { Log.e("jj",e.toString()); } }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { Log.e("jj","fail"); }
        });
    }

    /**
     * Reports "in" or "out" for cnum, sent as an integer, with the client type "Android". The
     * reply is parsed but only logged; an empty reply still shows a toast.
     */
    public void inoutlogging(String inout){
        String url = Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_log_in_out";
        RequestParams params = new RequestParams ();
        JSONObject jsonObject=new JSONObject();


        String ikey="";
        try { jsonObject.put("cc_num", Integer.parseInt(cnum));
            jsonObject.put("gubun", inout);
            jsonObject.put("client_gubun", "Android");
        } catch (JSONException e) {
            e.printStackTrace(); }
        Log.e("jj",jsonObject.toString());
        try { ikey = shinc.sencrypt(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); }
        params.put("ikey",ikey);
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) { e.printStackTrace(); }
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = "";
                if (responseBody != null) {
                    try { responseString = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace(); }
                }
                if(responseString.equals("")){ toastshow("e - "+getText(R.string.all_message1).toString()); }
                JSONObject jsonObject = null;
                try {
                    Log.e("jj",responseString);
                    jsonObject = new JSONObject(responseString).getJSONObject("base");
                    String msg = jsonObject.getString("msg");
                    if(msg.equals("Ok"))  { }
                } catch (JSONException e) {Log.e("jj","e="+e.toString()); } }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { Log.e("jj","fail"); }
        });
    }

    /**
     * Builds a push request for cnum with the given plevel and roomid as stcd. badge and sound are
     * fixed at "1", and stsvurl and msg are empty. As in inoutlogging, the reply only affects
     * logging and the empty-reply toast.
     */
    public void sendINpush(String plevel){
        String url = Bsangdam_main.BsangdamURL(getApplicationContext(),"")+"c_send_call_push";
        RequestParams params = new RequestParams ();
        JSONObject jsonObject=new JSONObject();
        String ikey="";
        try { jsonObject.put("cc_num", Integer.parseInt(cnum));
            jsonObject.put("plevel", plevel);
            jsonObject.put("stcd", roomid);
            jsonObject.put("stsvurl", "");
            jsonObject.put("badge", "1");
            jsonObject.put("sound", "1");
            jsonObject.put("msg", "");
        } catch (JSONException e) {
            e.printStackTrace(); }
        Log.e("jj",jsonObject.toString());
        try { ikey = shinc.sencrypt(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); }
        params.put("ikey",ikey);
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) { e.printStackTrace(); }
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = "";
                if (responseBody != null) {
                    try { responseString = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace(); }
                }
                if(responseString.equals("")){ toastshow("e - "+getText(R.string.all_message1).toString()); }
                JSONObject jsonObject = null;
                try {
                    Log.e("jj",responseString);
                    jsonObject = new JSONObject(responseString).getJSONObject("base");
                    String msg = jsonObject.getString("msg");
                    if(msg.equals("Ok"))  { }
                } catch (JSONException e) {Log.e("jj","e="+e.toString()); } }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { Log.e("jj","fail"); }
        });
    }

    private void checkPermission() {
        // Runtime checks apply only from API 23. Earlier versions grant manifest permissions at
        // install, so nothing is done there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int backcameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int microphonePermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (backcameraPermission ==PackageManager.PERMISSION_GRANTED && microphonePermission ==PackageManager.PERMISSION_GRANTED) { }
            else {
                // Opens the permission screen whenever either camera or microphone permission is
                // missing.
                Intent permisintent = new Intent(getApplicationContext(), Bsangdam_permission.class);
                startActivity(permisintent); } }
    }
}

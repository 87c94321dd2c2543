/*
 * Runs a one-to-one chat screen with a single partner, whose id and name arrive as Intent extras
 * in onResume. recvnotice reads the saved login from the local xid_log2 table, encrypts each field
 * with ShinCrypt, and posts it to the server's rb_ps_list.php. It decrypts the JSON reply,
 * rebuilds m_orders1, marks each received notice read in hnoticedbs1, and scrolls to the last row.
 * The send button posts to rb_post.php and reloads the conversation when the server answers Ok. A
 * broadcast receiver triggers the same reload. Static fields carry the partner and the list
 * between these callbacks.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatingActivity extends Activity {


    /**
     * One Toast is shared by every instance of this class, so a new message replaces the text of
     * the one on screen instead of queuing behind it.
     */
    static Toast t;
    public void toastshow(String gmsg) {
        if (t == null) {
            t = Toast.makeText(this, gmsg, Toast.LENGTH_SHORT);
        } else {
            t.setText(gmsg);
        }
        t.show();
    }


    /**
     * Created near the end of onCreate. The send handler and recvnotice only run after that, so it
     * is set before they use it.
     */
    ShinCrypt shinc;


    static String datetext;

    static Button writeim, backbutton, homebutton;
    static TextView mtext;
    static String mroomsu;
    static String mroomno;


    /**
     * The list view, its backing list and its adapter are static, so every instance of the screen
     * shares them. recvnotice and showchat each build a new adapter over the same m_orders1.
     */
    static ListView mylistview1;
    static ArrayList<Sitem> m_orders1;
    static subitemAdapter m_adapter1;

    static String ref;

    static EditText redit;

    static String idstr = "";
    static String wcfnum;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chating);

        // The long-press listener that copies a message needs these views, so they are looked up
        // before any handler is attached.
        mylistview1 = (ListView)findViewById(R.id.mlist);

        backbutton = (Button) findViewById(R.id.backbutton);
        homebutton = (Button) findViewById(R.id.homebutton);
        writeim = (Button) findViewById(R.id.rokbutton);
        mtext = (TextView) findViewById(R.id.maintext);

        mroomno = "0";
        ref = "0";

        redit = (EditText)findViewById(R.id.replyedit);
        mylistview1.setOnItemLongClickListener(LitemClickListener);
        // recvnotice clears and refills this list, so it must exist before onResume triggers the
        // first load.
        m_orders1 = new ArrayList<Sitem>();
        lastchat = "0";

        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }

        });
        // The send handler accepts only 1 to 1000 characters. A 0-length text and a 1001-length
        // text each show a toast and send nothing.
        writeim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 // 글내용 보냄

                if (redit.getText().length() < 1) {
                    toastshow("내용을 입력해주세요");
                }
                else if(redit.getText().length()>1000) {
                    toastshow("내용은 1000자이상 입력할수 없습니다.");
                }
                else
                {
                    // no_internet already shows the same string through the shared Toast, so this
                    // call only shows that text again.
                    if (no_internet()) {
                        toastshow(getText(R.string.chmsg_str4).toString());
                    } else {

                        // 저장된 로그인 정보 읽기
                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        Cursor c = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
                        c.moveToFirst();
                        // Credentials come from the first xid_log2 row only. With no rows, the
                        // Xidstory_main fields keep whatever values they already held.
                        if (c.getCount() > 0) {
                            Xidstory_main.xidid = c.getString(0);
                            Xidstory_main.xidpass = c.getString(1);
                            Xidstory_main.xidname = c.getString(2);
                            Xidstory_main.did = c.getString(3);
                            Xidstory_main.USER_ID = c.getString(4);
                        }
                        c.close();
                        db.close();

                        // The button stays disabled until onSuccess or onFailure runs, so a second
                        // tap cannot post the same text twice while a request is in flight.
                        writeim.setEnabled(false);

                        String str = getResources().getString(R.string.rollserverurl) + "rb_post.php";
                        RequestParams params = new RequestParams();
                        // Every parameter is encrypted separately with ShinCrypt before it is
                        // sent, including the fixed values.
                        final String id = shinc.sencrypt(Xidstory_main.xidid);
                        final String pass = shinc.sencrypt(Xidstory_main.xidpass);
                        final String nm1 = shinc.sencrypt(Xidstory_main.xidname);
                        final String msg = shinc.sencrypt(redit.getText().toString());
                        final String gubun = shinc.sencrypt("3");


                        params.put("duser_id", id);
                        params.put("duser_pw", pass);
                        params.put("duser_nm", nm1);
                        // duser_nm2 carries the same encrypted name as duser_nm.
                        params.put("duser_nm2", nm1);
                        params.put("duser_ne", msg);
                        params.put("dgubun", gubun);


                        // The recipient comes from kduserid and kdusernm. onResume sets them from
                        // the launching extras, and recvnotice replaces kduserid with the server's
                        // duserid.
                        params.put("id0",shinc.sencrypt(kduserid));
                        params.put("name0",shinc.sencrypt(kdusernm));
                        params.put("telno0",shinc.sencrypt("000-000-0000"));
                        params.put("dsu",shinc.sencrypt(Integer.toString(1)));


                        AsyncHttpClient client = new AsyncHttpClient();

                        client.post(str, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                // Re-enabled before parsing, so a malformed reply still leaves the
                                // button usable.
                                writeim.setEnabled(true);
                                // The body is turned into a String with the platform default
                                // charset, and only then decrypted.
                                String returnString = new String(responseBody);
                                returnString = shinc.sdecrypt(returnString);
                                try {

                                    JSONObject jsonObject = new JSONObject(returnString);
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("xidedu");

                                    String xmsg = jsonObject1.getString("xmsg");

                                    if (xmsg.equals("NoLogin")) {
                                        // Opens the login screen at most once per 10 seconds. For
                                        // example, with logouttime 5000 and now 12000 the gap is
                                        // 7000, which is not over 10000, so no new login screen
                                        // starts.
                                        if (System.currentTimeMillis() - Xidstory_main.logouttime > 10000) {
                                            Xidstory_main.logouttime = System.currentTimeMillis();
                                            Intent i = new Intent(getApplicationContext(), loginActivity.class);
                                            i.putExtra("mode", "prelogin");
                                            startActivity(i);
                                        }
                                    }

                                    if (xmsg.equals("Ok")) {
                                        // Reloads the whole conversation with gubun "1" and notice
                                        // number "0". The reply then rebuilds the list, so the
                                        // sent text appears only if the server returns it.
                                        recvnotice("1", kduserid, "0");
                                        redit.setText("");
                                    }

                                }
                                catch (JSONException e)
                                {
                                    Log.e("shin",e.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On failure only the button is restored. The typed text stays in
                                // redit so it can be sent again.
                                writeim.setEnabled(true);
                            }
                        });

                    }
                }

            }

        });


        shinc = new ShinCrypt();

        // 수신용 리시버
        IntentFilter mainFilter = new IntentFilter("com.bc.bc_abookn.chating.stucall");
        // The receiver is registered only on API 26 and above, and with RECEIVER_NOT_EXPORTED it
        // takes no broadcasts from other apps. On older versions no live refresh happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(XidCallReceiver , mainFilter, RECEIVER_NOT_EXPORTED);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // 브로드캐스트를 받지 않습니다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same version check as in onCreate, so unregisterReceiver runs only when the receiver
            // was registered.
            unregisterReceiver(XidCallReceiver );
        }
    }



    // 수신용 리시버
    private BroadcastReceiver XidCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Refreshes only when the broadcast's gubun extra equals the partner name on screen,
            // so messages for other chats are ignored.
            if (intent.getExtras().getString("gubun").equals(kdusernm)) {
                recvnotice("1", kduserid, "0");
            }
        }
    };

    /**
     * Runs every time the screen returns to the foreground, so the conversation is reloaded from
     * the server each time, using the extras of getIntent().
     */
    public void onResume()  {
        super.onResume();

        Intent intent = getIntent();
        Bundle bundle   = intent.getExtras();
        if (bundle != null) {
            String gubun = bundle.getString("gubun");
            String notice_num = bundle.getString("notice_num");
            String userid = bundle.getString("userid");


            String usernm = bundle.getString("usernm");



            // Set before recvnotice so the send button and the receiver target this partner.
            kdusernm = usernm;


            // The partner's name becomes the screen title.
            mtext.setText(usernm);

            kduserid = userid;



            recvnotice(gubun, userid, notice_num);



        }


    }

    /**
     * Partner id and name shared by the send handler, the receiver and recvnotice.
     */
    static String lastchat;
    static String kduserid = "";
    static String kdusernm = "";

    /**
     * Loads the conversation with nid from the server, rebuilds the list, and marks each received
     * notice as read in the local hnoticedbs1 table.
     */
    public void recvnotice(String gubun, String nid, String notice_num)  {


        // 저장된 로그인 정보 읽기
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Only the first row is read. Unlike the send path, USER_ID is left untouched here.
        Cursor c = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            Xidstory_main.xidid = c.getString(0);
            Xidstory_main.xidpass = c.getString(1);
            Xidstory_main.xidname = c.getString(2);
            Xidstory_main.did = c.getString(3);
        }


        c.close();
        db.close();

        String str = getResources().getString(R.string.rollserverurl) + "rb_ps_list.php";
        RequestParams params = new RequestParams();
        final String genid =    shinc.sencrypt(Xidstory_main.xidid);
        final String genpass =  shinc.sencrypt(Xidstory_main.xidpass);
        // nid is the partner id. gubun and notice_num are passed through encrypted, as the caller
        // gave them.
        final String genuserid =    shinc.sencrypt(nid);
        final String gengubun =  shinc.sencrypt(gubun);
        final String gennoticenum =   shinc.sencrypt(notice_num);

        params.put("duser_id", genid);
        params.put("duser_pw", genpass);
        params.put("dgubun", gengubun);
        params.put("duserid", genuserid);
        params.put("dnoticenum", gennoticenum);


        AsyncHttpClient client = new AsyncHttpClient();


        client.post(str, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String returnString = new String(responseBody);
                returnString = shinc.sdecrypt(returnString);
                try {

                    // The list is emptied before parsing, and the adapter shown is told. A malformed
                    // reply therefore leaves m_orders1 empty.
                    if(m_orders1!=null)
                    {
                        m_orders1.clear();
                        if(m_adapter1!=null) m_adapter1.notifyDataSetChanged();
                    }

                    JSONObject jsonObject = new JSONObject(returnString);
                    JSONObject jsonObject1 = jsonObject.getJSONObject("xidedu");

                    String xmsg = jsonObject1.getString("xmsg");
                    // kduserid is replaced by the server's duserid before xmsg is checked. A
                    // missing key throws JSONException, which is only logged.
                    kduserid = jsonObject1.getString("duserid");

                    if (xmsg.equals("NoLogin")) {
                        if (System.currentTimeMillis() - Xidstory_main.logouttime > 10000) {
                            Xidstory_main.logouttime = System.currentTimeMillis();
                            Intent i = new Intent(getApplicationContext(), loginActivity.class);
                            i.putExtra("mode", "prelogin");
                            startActivity(i);
                        }
                    }
                    if (xmsg.equals("Ok")) {

                        // mcount is a decimal string. When it is 0, xpslist is not read and the
                        // list stays empty.
                        int ck = Integer.parseInt(jsonObject1.getString("mcount"));
                        if (ck != 0) {

                            JSONArray xpslistArray = jsonObject.getJSONArray("xpslist");

                            for (int i = 0; i < xpslistArray.length(); i++) {

                                String NOITCE_WRITEUSER = xpslistArray.getJSONObject(i).getString("NOITCE_WRITEUSER");
                                String NOTICE_WRITENAME = xpslistArray.getJSONObject(i).getString("NOTICE_WRITENAME");
                                String NOTICE_CONTENTS = xpslistArray.getJSONObject(i).getString("NOTICE_CONTENTS");
                                String NOTICE_WRITETIME = xpslistArray.getJSONObject(i).getString("NOTICE_WRITETIME");



                                // Room number and read count are fixed at "0". Only sender, name,
                                // text and time come from the server.
                                Sitem o1 = new Sitem("0",  NOITCE_WRITEUSER,  NOTICE_WRITENAME,  NOTICE_CONTENTS,  NOTICE_WRITETIME, "0");
                                m_orders1.add(o1);
                                // The database is opened and closed once per row, to set
                                // read_state for that notice of the logged-in user.
                                SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                                db.execSQL("update hnoticedbs1 set read_state='1' where notice_num=? and userid=? ;",
                                        new Object[] { xpslistArray.getJSONObject(i).getString("NOTICE_NUM"), Xidstory_main.xidid });
                                db.close();

                            }
                        }


                        // A fresh adapter over the same list is attached and the view jumps to the
                        // last row. With 3 messages it selects position 2.
                        m_adapter1 = new subitemAdapter(getApplicationContext(), R.layout.chatitem, m_orders1);
                        mylistview1.setAdapter(m_adapter1);
                        if(m_adapter1.getCount() != 0)
                            mylistview1.setSelection(m_adapter1.getCount() - 1);
                    }

                }
                catch (JSONException e)
                {
                    Log.e("shin",e.getMessage());
                }


            }

            // A failed request changes nothing, and the list keeps its previous content.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }


    /**
     * Copies the pressed message's raw text, not its rendered HTML, to the clipboard. Returning
     * true consumes the long press.
     */
    private AdapterView.OnItemLongClickListener LitemClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
                                       long id) {
            Sitem o = m_adapter1.getItem(position);
            String sval = o.getmsg();

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(sval);
            toastshow("대화 내용이 클립보드에 복사되었습니다.");
            return true;
        }
    };


    /**
     * Does nothing beyond the superclass call.
     */
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }



    // 채팅 리스트 보이기 함수
    public void showchat(String roomno,  String suserid,  String susername,  String msg,  String dtime, String readcnt) {
        Sitem o1 = new Sitem(roomno,  suserid,  susername,  msg,  dtime, readcnt);
        m_orders1.add(o1);
        m_adapter1 = new subitemAdapter(getApplicationContext(), R.layout.chatitem, m_orders1);
        mylistview1.setAdapter(m_adapter1);

        m_adapter1.notifyDataSetChanged();
        if(m_adapter1.getCount() != 0)
            mylistview1.setSelection(m_adapter1.getCount() - 1);
    }

    /**
     * Immutable holder of one message's six strings, set once in the constructor.
     */
    class Sitem{
        private String roomno;
        private String suserid;
        private String susername;
        private String msg;
        private String dtime;
        private String readcnt;

        // 생성자
        public Sitem(String roomno,  String suserid,  String susername,  String msg,  String dtime, String readcnt) {
            this.roomno = roomno;
            this.suserid = suserid;
            this.susername = susername;
            this.msg = msg;
            this.dtime = dtime;
            this.readcnt = readcnt;
        }

        // get 함수
        public String getroomno(){
            return this.roomno;
        }

        public String getsuserid(){
            return this.suserid;
        }

        public String getsusername(){
            return this.susername;
        }

        public String getmsg(){
            return this.msg;
        }

        public String getdtime(){
            return this.dtime;
        }

        public String getreadcnt(){
            return this.readcnt;
        }

    }//--- Sitem end

    /**
     * Pieces of an anchor tag. getView joins them as fhtml + word + lhtml + word + ehtml, so the
     * word is both the link target and the visible text.
     */
    static String fhtml = "<a href=\"";
    static String lhtml = "\">";
    static String ehtml = "</a>";

    // 공지사항 아답터
    private class subitemAdapter extends ArrayAdapter<Sitem> {

        private ArrayList<Sitem> items;
        public subitemAdapter(Context context, int textViewResourceId, ArrayList<Sitem> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        /**
         * Reuses convertView when given one, and inflates chatitem only for new rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {


            View v = convertView;
            Sitem sub = items.get(position);

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.chatitem, null);
            }


            if (sub != null) {

                LinearLayout llin = (LinearLayout)v.findViewById(R.id.lin_left);
                LinearLayout rlin = (LinearLayout)v.findViewById(R.id.lin_right);
                // Messages sent by the logged-in user use the right-hand layout, and all others
                // the left. Both layouts get the same text below.
                if(Xidstory_main.xidid.equals(sub.getsuserid()))
                {
                    llin.setVisibility(View.GONE);
                    rlin.setVisibility(View.VISIBLE);
                }
                else
                {
                    rlin.setVisibility(View.GONE);
                    llin.setVisibility(View.VISIBLE);
                }

                TextView tt3 = (TextView) v.findViewById(R.id.talktext);
                TextView dt3 = (TextView) v.findViewById(R.id.dtimetext);
                TextView rt3 = (TextView) v.findViewById(R.id.rtalktext);
                TextView dt2 = (TextView) v.findViewById(R.id.rdtimetext);
                ImageView nt2 = (ImageView) v.findViewById(R.id.proimage);
                // chatfsize is parsed as an integer size in sp for both bubbles.
                tt3.setTextSize(Integer.parseInt(Xidstory_main.chatfsize));
                rt3.setTextSize(Integer.parseInt(Xidstory_main.chatfsize));
                if (tt3 != null) {
                    String msg = sub.getmsg();
                    String usermsg = "";
                    // Splits on single spaces. Two spaces in a row yield an empty word, which
                    // still adds a space.
                    String[] msg_word = msg.split(" ");
                    // 도메인이 들어간 단어는 링크 태그로 감싼다
                    for(int i = 0 ; i < msg_word.length; ++i) {
                        // The word is HTML-escaped for output, but the domain test below runs on
                        // the raw word.
                        String word = TextUtils.htmlEncode(msg_word[i]);
                        // The test is a substring match, not a suffix match, so "a.com/x" is
                        // linked too. For example, "see x.com" becomes " see <a
                        // href="x.com">x.com</a>".
                        if(msg_word[i].contains(".co.")||msg_word[i].contains(".com")||msg_word[i].contains(".net")||msg_word[i].contains(".org")||msg_word[i].contains(".kr")||msg_word[i].contains(".or.")||msg_word[i].contains(".ne.")||msg_word[i].contains(".re")||msg_word[i].contains(".pe.") ) {

                            usermsg = usermsg + " " + fhtml + word + lhtml + word + ehtml;
                        }
                        else
                        {

                            usermsg = usermsg + " " +word;


                        }
                    }

                    // fromHtml turns the anchors into link spans. Linkify then adds links for any
                    // other URLs, e-mail addresses and phone numbers, and LinkMovementMethod makes
                    // them respond to taps.
                    tt3.setText(Html.fromHtml(usermsg));
                    Linkify.addLinks(tt3, Linkify.ALL);
                    tt3.setMovementMethod(LinkMovementMethod.getInstance());




                    rt3.setText(Html.fromHtml(usermsg));
                    Linkify.addLinks(rt3, Linkify.ALL);
                    rt3.setMovementMethod(LinkMovementMethod.getInstance());

                }
                // Both time views get the same value, and the layout chosen above decides which
                // one shows.
                if (dt3 != null) {
                    String dd3 = sub.getdtime();

                    dt3.setText(dd3);
                    dt2.setText(dd3);

                }

            }
            return v;
        }


    }//-------------- subitemAdapter end

    // 인터넷 체크
    public boolean no_internet() {
        // 인터넷 연결상태 확인
        ConnectivityManager cManager;
        // Returns true and shows a toast only when neither mobile data nor Wi-Fi is CONNECTED.
        NetworkInfo mobile;
        try {
            cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Checks three cases: mobile info with a state, mobile info without a state, and no
            // mobile info at all. The last two depend on Wi-Fi alone.
            if (cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {// 모바일 데이터가 켜져잇을때...
                if (cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != null) {

                    mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // When no Wi-Fi info exists the ternary yields null, which is not CONNECTED,
                    // so that counts as offline.
                    if (mobile.getState() != NetworkInfo.State.CONNECTED
                            && (cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) != NetworkInfo.State.CONNECTED) {
                        toastshow(getText(R.string.chmsg_str4).toString());
                        return true;
                    } else {
                        return false;
                    }

                } else {// 아닐때
                    if ((cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) == NetworkInfo.State.CONNECTED) {
                        return false;
                    } else {// 와이파이도 연결 안되있는상태...
                        toastshow(getText(R.string.chmsg_str4).toString());
                        return true;
                    }
                }
            } else {

                if ((cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) == NetworkInfo.State.CONNECTED) {
                    return false;
                } else {// 와이파이도 연결 안되있는상태...
                    toastshow(getText(R.string.chmsg_str4).toString());
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Reached only after an exception, which counts as online and lets the caller go ahead.
        return false;

    }


}

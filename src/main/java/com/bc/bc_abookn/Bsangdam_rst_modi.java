/*
 * Lets the signed-in user enter or edit the results of one consultation, chosen by the cnum and
 * state extras. onCreate fills the header from sdlist_c via setsangseinfo, then listshow rebuilds
 * the static m_orders list from the local sdresult table: a target_id "0" entry for the overall
 * note or rating, and one entry per participant with a single SFeed child for memo and rating. The
 * adapter writes each edit back into its Feed or SFeed, flagging it as modified. The save button
 * runs modifyresult, which sends the changed or newly typed entries, stores the reply rows in
 * sdresult and closes the screen; onResume re-runs sdlogin when shared login values are missing.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * m_orders, m_adapter, mylistview, listpos and t are static, so every instance of this activity
 * shares them; listshow reassigns m_orders, m_adapter and mylistview each time it runs.
 */
public class Bsangdam_rst_modi extends Activity{
	TextView sangseinfo0;
	TextView sangseinfo1;
	TextView sangseinfo2;
	TextView sangseinfo3;
	String wgb = "";
	/**
	 * Read only at the end of listshow to scroll the list; nothing in this class assigns it, and a
	 * static int starts at 0.
	 */
	static int listpos;
	/**
	 * Group rows for the adapter, rebuilt by listshow. A target_id "0" entry holds the overall
	 * note or rating and comes first when listshow creates it; each other entry is one participant
	 * wrapping a one-element slist.
	 */
	static ArrayList<Feed> m_orders;
	static MyExpandableListAdapter m_adapter;
	/**
	 * Per-group expand state, 1 for expanded and 0 for collapsed, indexed like m_orders. listshow
	 * sizes it, the listeners from setListEvent keep it current, and getGroupView reads it to
	 * toggle a group and pick the arrow image.
	 */
	private int[] groupStatus;
	static ExpandableListView mylistview;
	SQLiteDatabase db;
	/**
	 * Set by getGroupView each time it binds the counselor's overall note row; the listeners
	 * registered there read this field when they run.
	 */
	EditText elji_text_modify;
	/**
	 * Set by getGroupView each time it binds a client's overall rating row, and used by the
	 * watcher that trims its text.
	 */
	EditText rate_text_modify;
	/**
	 * Every request body goes through shinc.sencrypt before being posted as the ikey parameter,
	 * and every reply through shinc.sdecrypt or sdecryptutf before JSON parsing.
	 */
	kisa shinc;
	LinearLayout sangseinfo;
	LinearLayout childinfo;
	/**
	 * Created by onCreateDialog when showDialog(DEFAULT_PROGRESS_BAR) is first called, and
	 * dismissed by both modifyresult callbacks.
	 */
	ProgressDialog dlgProgress;
	static Toast t;
	final int DEFAULT_PROGRESS_BAR = 1;
	int ischanged = 0;
	ImageButton backbutton;
	Button homebutton2;
	/**
	 * cnum keys every sdlist_c and sdresult query and is sent as cc_num; modifyresult needs it to
	 * parse as an int. state is compared with "1" to pick the title wording.
	 */
	String cnum;
	String state;
	
    /**
     * Builds the cancelable spinner used while modifyresult waits for the server. showDialog
     * creates it on first use and keeps it; the callbacks call removeDialog after dismiss so the
     * next save builds a new one. Cancelling only hides the spinner; nothing here stops the
     * pending request.
     */
    @Override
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
	 * One static Toast is reused: a message already showing has its text replaced instead of a
	 * second toast being queued. The Toast keeps the context of the activity that first created
	 * it.
	 */
	public void toastshow(String msg){
		if(t == null)
			t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		else
			t.setText(msg);
		t.show();
	}
		
	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_result_modi);
		shinc = new kisa();
		ischanged = 0;
		
		// The extras are read before setsangseinfo and listshow, because both query by cnum and
		// the title below uses state.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null){
			cnum = bundle.getString("cnum");
			state = bundle.getString("state");
		}else
			finish();
		
		backbutton = (ImageButton) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// homebutton2 is the save action: modifyresult sends the edits, or only shows a toast when
		// nothing qualifies.
		homebutton2 = (Button) findViewById(R.id.homebutton2);
		homebutton2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				modifyresult();
			}
		});
		
		TextView mt = (TextView) findViewById(R.id.maintext);
		// state "1" gives the entry title and any other value the edit title.
		mt.setText("상담 결과 상세 " + (state.equals("1") ? "입력" : "수정"));
		sangseinfo0 = (TextView)findViewById(R.id.sangseinfo0);
		sangseinfo1 = (TextView)findViewById(R.id.sangseinfo1);
		sangseinfo2 = (TextView)findViewById(R.id.sangseinfo2);
		sangseinfo3 = (TextView)findViewById(R.id.sangseinfo3);
		mylistview = (ExpandableListView) findViewById(R.id.mlist);
		// Order matters: setsangseinfo sets wgb from the sdlist_c row, and listshow's Feed
		// constructor and blank rows read wgb.
		setsangseinfo();
		listshow();
	}
	
	@Override protected void onResume(){
		super.onResume();
		// If any shared login value is missing, sdlogin posts a new login in the background.
		// onCreate has already run listshow with the current Bsangdam_main.sdid, so a login
		// completed here does not rebuild the list.
		if(Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") || Bsangdam_main.sangdamcookiestore == null)
			sdlogin();
	}
	
	/**
	 * Fills the four header TextViews from the sdlist_c row for cnum: the sname value, the
	 * category names, the scheduled date and times, and the actual times. With no matching row
	 * nothing is written and wgb stays empty.
	 */
	public void setsangseinfo(){
		db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
		Cursor sc = db.rawQuery("select * from sdlist_c where cnum=?", new String[]{cnum});		
		sc.moveToFirst();
		if(sc.getCount() > 0){
			// wgb is "counselor" when the list stored the session as the user's own as counselor
			// (sdgubun), otherwise "client". It must be set before listshow() runs, because the
			// Feed constructor and modifyresult() both branch on it.
			wgb = sc.getString(sc.getColumnIndex("sdgubun")).equals("counselor") ? "counselor" : "client";
			
			String cateinfo = "";
			String catestr = sc.getString(sc.getColumnIndex("cate"));
			// A stored value such as "[3,7]" becomes {"3","7"}. Each code is looked up by exact
			// string in codelist and replaced by the name at the same index, joined with commas;
			// a code missing from codelist is left out.
			catestr = catestr.replace("[", "").replace("]", "");		
			String[] catearr = catestr.split(",");
			// getcatelist loads codelist and catelist on first use and returns true in every path,
			// so this loop runs even when ctlist had no rows, in which case no code matches and
			// cateinfo stays empty.
			if(getcatelist()){
				for(int c = 0; c < catearr.length; c++){
					if(Bsangdam_main.codelist.indexOf(catearr[c]) < 0) continue;
					cateinfo += (cateinfo.length() == 0 ? "" : ",") + Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(catearr[c]));
				}		
			}

			String date = sc.getString(sc.getColumnIndex("date"));
			String str = sc.getString(sc.getColumnIndex("starttime"));
			String endt = sc.getString(sc.getColumnIndex("endtime"));
			String strr = sc.getString(sc.getColumnIndex("realst"));
			String endtr = sc.getString(sc.getColumnIndex("realet"));

			sangseinfo0.setText(sc.getString(sc.getColumnIndex("sname")));
			sangseinfo1.setText(cateinfo);
			// A date is cut after four and six characters and joined with dots. A time shows its
			// first two and next two characters with a colon, plus seconds when longer than four,
			// e.g. starttime "0930" and endtime "103015" give 09:30~10:30:15.
			sangseinfo2.setText(date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6)
					+ "  "
					+ str.substring(0, 2) + ":" + str.substring(2, 4) + (str.length() > 4 ? ":" + str.substring(4, 6) : "")
					+ "~"
					+ endt.substring(0, 2) + ":" + endt.substring(2, 4) + (endt.length() > 4 ? ":" + endt.substring(4, 6) : ""));			

			// Left blank when both actual times are "" or both are the text "null". Otherwise each
			// non-empty time is shown as two, two and the remaining characters, e.g. realst
			// "143005" gives 14:30:05, and an empty side leaves only the ~ there.
			sangseinfo3.setText((strr.equals("") && endtr.equals("") || (strr.equals("null") && endtr.equals("null")) ? "" : 
				date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6)
				+ "  "
				+ (strr.equals("") ? "" : strr.substring(0, 2) + ":" + strr.substring(2, 4) + ":" + strr.substring(4)) + "~"
				+ (endtr.equals("") ? "" : endtr.substring(0, 2) + ":" + endtr.substring(2, 4) + ":" + endtr.substring(4))
				));
		}		
		sc.close();
	}
	
	/**
	 * Collects the entries of m_orders that should be saved into param_arr, each with target_id,
	 * r_gb, ccr_num, consult_r and three open flags, and posts it with cc_num to
	 * c_add_result_list. r_gb "r" is the counselor's overall note, "e" a rating in the form
	 * stars-text, and "m" a memo about one participant. An empty array only shows a toast. On an
	 * "Ok" reply the returned rows are written into sdresult, state 1 on the sdlist_c row becomes
	 * 0, and the activity finishes.
	 */
	public void modifyresult(){
		Context myContext = getApplicationContext();
		String servername = Bsangdam_main.BsangdamURL(myContext, "");
		String url = servername + "c_add_result_list";
		RequestParams paramsr = new RequestParams();
        JSONObject jsonParamsr = new JSONObject();
        JSONObject srobj = new JSONObject();
        JSONArray jsa = new JSONArray();
        try {
        	for (int i = 0; i < m_orders.size(); i++) {
        		// The target_id "0" entry carries the overall result: a counselor sends a note
        		// (r), a client a rating (e).
        		if(m_orders.get(i).getTarget_id().equals("0")){
        			if(wgb.equals("counselor")){
        				Log.e("jj", "counselor r0");
        				// The note sent is consult_r_add, the text typed during this visit, with
        				// ccr_num "0"; stored notes are not resent. The reply's r rows are always
        				// inserted as new sdresult rows, and listshow later joins all of them with
        				// newlines.
        				srobj = new JSONObject();
        				srobj.put("target_id", m_orders.get(i).getTarget_id());
        				srobj.put("r_gb", "r");
        				srobj.put("ccr_num", "0");
        				srobj.put("consult_r", m_orders.get(i).getConsult_r_add());
        				srobj.put("r_target_open_yn", "N");
        				srobj.put("r_open_yn", m_orders.get(i).getR_open_yn());
        				srobj.put("r_adm_open_yn", "N");
    					// Skipped only when the typed text is absent, "null" or "" and nothing was
    					// edited. A null consult_r_add leaves the key out of srobj, which isNull
    					// reports; after a clear or an open-flag change isModi is true and the
    					// entry is still sent.
    					if((srobj.isNull("consult_r") || (srobj.get("consult_r") == null || srobj.get("consult_r").equals("null") || 
    							srobj.get("consult_r").equals(""))) && !m_orders.get(i).isModi())
    						continue;
    					jsa.put(srobj);
        			}else{
        				Log.e("jj", "client e0");
                		// ccr_num is the crnum this Feed was loaded with, "0" for a blank entry.
                		// consult_r comes from getConsult_e_edit, e.g. 4 stars and text "good"
                		// give "4-good".
                		srobj = new JSONObject();
                		srobj.put("target_id", m_orders.get(i).getTarget_id());
                		srobj.put("r_gb", "e");
                		srobj.put("ccr_num", m_orders.get(i).getCrnum());
                		srobj.put("consult_r", m_orders.get(i).getConsult_e_edit());
        				srobj.put("r_target_open_yn", "N");
        				srobj.put("r_open_yn", "N");
        				srobj.put("r_adm_open_yn", "N");
                		// A client's rating is sent only when it was edited and is not empty.
                		if(srobj.get("consult_r").equals("") || !m_orders.get(i).isModi())
                			continue;
    					jsa.put(srobj);
    				}				
        		}else{
        			// A participant group has one SFeed child. Its memo goes out as an m entry
        			// carrying the memo's own open flag in r_target_open_yn; a counselor also
        			// sends that participant's rating as an e entry.
        			Log.e("jj", "cc m");
        			srobj = new JSONObject();
        			srobj.put("target_id", m_orders.get(i).getTarget_id());
            		srobj.put("r_gb", "m");
            		srobj.put("ccr_num", m_orders.get(i).getSlist().get(0).getCrnum_m());
            		srobj.put("consult_r", m_orders.get(i).getSlist().get(0).getConsult_m());
            		srobj.put("r_target_open_yn", m_orders.get(i).getSlist().get(0).getM_open_yn());
            		srobj.put("r_open_yn", "N");
            		srobj.put("r_adm_open_yn", "N");
            		// The memo is sent when present, not the text "null", and its child was
            		// edited; an emptied memo "" still passes and is sent.
            		if(!srobj.isNull("consult_r") && !srobj.get("consult_r").equals("null") && 
            				m_orders.get(i).getSlist().get(0).isModi())
            			jsa.put(srobj);
            		if(wgb.equals("counselor")){
                		Log.e("jj", "counselor e");
                		srobj = new JSONObject();
                		srobj.put("target_id", m_orders.get(i).getTarget_id());
                		srobj.put("r_gb", "e");
                		srobj.put("ccr_num", m_orders.get(i).getSlist().get(0).getCrnum_e());
                		srobj.put("consult_r", m_orders.get(i).getSlist().get(0).getConsult_e_edit());
        				srobj.put("r_target_open_yn", "N");
        				srobj.put("r_open_yn", "N");
        				srobj.put("r_adm_open_yn", "N");
                		// SFeed.getConsult_e_edit returns null when both rating parts are blank,
                		// and put with a null value leaves consult_r out, so isNull skips the
                		// entry.
                		if(!srobj.isNull("consult_r") && !srobj.get("consult_r").equals("") && m_orders.get(i).getSlist().get(0).isModi())
                			jsa.put(srobj);
            		}
        		}
			}
        	
        	// parseInt throws NumberFormatException on a non-numeric cnum, which the JSONException
        	// catch below does not handle.
        	int intv = Integer.parseInt(cnum);
			jsonParamsr.put("cc_num", intv);
        	jsonParamsr.put("param_arr", jsa);
        	Log.e("jj", "jsa="+jsa.toString());
        	// Returns before the progress dialog or any request when no entry qualified.
        	if(jsa.length() == 0){
        		toastshow("변경사항이 없습니다.");
        		return;
        	}
		} catch (JSONException e1) {
			Log.e("jj", e1.toString());
		}
        Log.e("jj", url);
        Log.e("jj", jsonParamsr.toString());
        // If sencrypt throws UnsupportedEncodingException, enstr stays "" and that empty ikey is
        // posted.
        String enstr = "";
		try {
			enstr = shinc.sencrypt((jsonParamsr.toString()));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		paramsr.put("ikey", enstr);

		// Shown before posting; both callbacks dismiss and remove it.
		showDialog(DEFAULT_PROGRESS_BAR);
		AsyncHttpClient clientr = new AsyncHttpClient();
		try {
			// Uses the shared cookie store that sdlogin replaces on each login, so cookies
			// received from b_login go with this request.
			clientr.setCookieStore(Bsangdam_main.sangdamcookiestore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Timeout in milliseconds: 25000 is 25 seconds.
		clientr.setTimeout(25000);
		clientr.post(url, paramsr, new AsyncHttpResponseHandler() {
			// On failure the body, if any, is logged and the spinner removed; m_orders keeps the
			// edits, so tapping save again resends them.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
				Log.e("jj", "fail" + (arg2 != null ? new String(arg2) : ""));
				dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);
			}
			// The body is decoded with sdecrypt and must be JSON whose base.msg is "Ok" for the
			// local update to happen.
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = "";
				if(responseBody != null){
					try {
						responseString = shinc.sdecrypt(new String(responseBody));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// An empty decoded reply shows a toast, and then new JSONObject("") throws, so the
				// catch below logs it and the screen stays open.
				if(responseString.equals("")){
					String message1 = getText(R.string.all_message1).toString();
					toastshow("c - " + message1);
				}
				try {
					Log.e("jj", responseString);
					JSONObject jo = new JSONObject(responseString);
					// Compared with "Ok" exactly, case included; any other msg shows the failure
					// toast and keeps the screen open.
					if(jo.getJSONObject("base").getString("msg").equals("Ok")) {
						JSONArray arr = jo.getJSONArray("result");
						SQLiteDatabase db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
						// Created here too, in case listshow has not run on this database; the
						// schema matches the one in listshow.
						db.execSQL("create table if not exists sdresult(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "crnum TEXT,cnum TEXT,writer_gb TEXT,writer_id TEXT,writer_nm TEXT," +
								"target_id TEXT,target_nm TEXT,target_open_yn TEXT," +
								"consult_r TEXT,r_open_yn TEXT,r_gb TEXT,r_ord TEXT," +
								"r_i_time TEXT,r_u_time TEXT," +
								"etc_1 TEXT,etc_2 TEXT,etc_3 TEXT" +
								");");
						for(int i = 0; i < arr.length(); i++){
							// Each returned row is matched to a stored row by its ccr_num, which
							// sdresult keeps in the crnum column.
							Cursor xicursor = db.rawQuery("select * from sdresult where crnum=?",
									new String[]{arr.getJSONObject(i).getString("ccr_num")});
							xicursor.moveToFirst();
							// An existing row is updated unless the returned r_gb is "r"; r rows
							// and rows with a new ccr_num are inserted. On insert, missing
							// r_target_open_yn, consult_r, r_i_time or r_u_time become "", while
							// every other key read must be present or getString throws
							// JSONException, skipping the remaining rows, the state change and
							// finish().
							if(xicursor.getCount() > 0 && !arr.getJSONObject(i).getString("r_gb").equals("r")){
								// Only consult_r, target_open_yn, r_open_yn and r_u_time change on
								// update; the other columns keep their stored values.
								db.execSQL("update sdresult "
										+ "set consult_r=?, "
										+ "target_open_yn=?, "
										+ "r_open_yn=?, "
										+ "r_u_time=? "
										+ "where crnum=?", new Object[]{
										(arr.getJSONObject(i).has("consult_r") ? arr.getJSONObject(i).getString("consult_r") : ""),
										(arr.getJSONObject(i).has("r_target_open_yn") ? arr.getJSONObject(i).getString("r_target_open_yn") : ""),
										arr.getJSONObject(i).getString("r_open_yn"),
										arr.getJSONObject(i).getString("r_u_time"),
										arr.getJSONObject(i).getString("ccr_num")});
							}else
								db.execSQL("insert into sdresult(crnum, cnum, writer_gb, writer_id, writer_nm, target_id, target_nm, target_open_yn,"
										+ "consult_r, r_open_yn, r_gb, r_ord, r_i_time, r_u_time, etc_1, etc_2, etc_3) values("
										+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
										+ ")", new Object[]{
										arr.getJSONObject(i).getString("ccr_num"),
										arr.getJSONObject(i).getString("cc_num"),
										arr.getJSONObject(i).getString("writer_gb"),
										arr.getJSONObject(i).getString("writer_id"),
										arr.getJSONObject(i).getString("writer_nm"),
										arr.getJSONObject(i).getString("target_id"),
										arr.getJSONObject(i).getString("target_nm"),
										(arr.getJSONObject(i).has("r_target_open_yn") ? arr.getJSONObject(i).getString("r_target_open_yn") : ""),
										(arr.getJSONObject(i).has("consult_r") ? arr.getJSONObject(i).getString("consult_r") : ""),
										arr.getJSONObject(i).getString("r_open_yn"),
										arr.getJSONObject(i).getString("r_gb"),
										arr.getJSONObject(i).getString("r_ord"),
										(arr.getJSONObject(i).has("r_i_time") ? arr.getJSONObject(i).getString("r_i_time") : ""),
										(arr.getJSONObject(i).has("r_u_time") ? arr.getJSONObject(i).getString("r_u_time") : ""),
										arr.getJSONObject(i).getString("etc_1"),
										arr.getJSONObject(i).getString("etc_2"),
										arr.getJSONObject(i).getString("etc_3")});
							// Closed after the update or insert, once per returned row.
							xicursor.close();
						}
						// Clears state 1 for this session using cc_num from the first returned
						// row; an empty result array makes getJSONObject(0) throw, so the catch
						// runs and the screen stays open.
						db.execSQL("update sdlist_c set state=0 where state=1 and cnum=?",
								new Object[]{arr.getJSONObject(0).getString("cc_num")});
						Bsangdam_list.filterchk = 2;
						Bsangdam_rst.state = "00";
						ischanged = -1;
						db.close();
						// finish() returns at once; the dialog is still dismissed below.
						toastshow("저장되었습니다.");
						finish();
					}else{
						toastshow("저장에 실패하였습니다.");
					}
				} catch (JSONException e) {
					Log.e("jj", e.toString());
				}
				// Reached on each success path that gets past the JSON handling, including after a
				// caught JSONException, so the spinner goes away once the reply is handled.
				dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);
			}
		});
	}
	
	/**
	 * Posts a single JSON object to c_add_result, with cc_num inside it, built from a target_id
	 * "0" entry as r_gb "r". It shows no progress dialog, writes nothing to sdresult, and on a
	 * base.msg of "Ok" only closes the screen.
	 */
	public void modifyresultonly(){
		Context myContext = getApplicationContext();
		String servername = Bsangdam_main.BsangdamURL(myContext, "");
		String url = servername + "c_add_result";
		RequestParams paramsr = new RequestParams();
		JSONObject jsonParamsr = new JSONObject();
		for (int i = 0; i < m_orders.size(); i++) {
			try {
				if(m_orders.get(i).getTarget_id().equals("0")){
					jsonParamsr = new JSONObject();
					jsonParamsr.put("cc_num", Integer.parseInt(cnum));
					jsonParamsr.put("target_id", m_orders.get(i).getTarget_id());
					jsonParamsr.put("r_gb", "r");
					jsonParamsr.put("consult_r", m_orders.get(i).getConsult_r_add());
					jsonParamsr.put("r_target_open_yn", "N");
					jsonParamsr.put("r_open_yn", m_orders.get(i).getR_open_yn());
					jsonParamsr.put("r_adm_open_yn", "N");
					if(m_orders.get(i).getConsult_r_add() != null && !m_orders.get(i).getConsult_r_add().equals("null") && m_orders.get(i).getConsult_r_add().equals(""))
						continue;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSONException stops the loop; what was built so far is still posted.
				break;
			}
		}
		Log.e("jj", url);
		Log.e("jj", jsonParamsr.toString());
        String enstr = "";
		try {
			enstr = shinc.sencrypt((jsonParamsr.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		paramsr.put("ikey", enstr);
		AsyncHttpClient clientr = new AsyncHttpClient();
		try {
			clientr.setCookieStore(Bsangdam_main.sangdamcookiestore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		clientr.setTimeout(25000);
		clientr.post(url, paramsr, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
				Log.e("jj", "fail" + (arg2 != null ? new String(arg2) : ""));
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = "";
				if(responseBody != null){
					try {
						responseString = shinc.sdecrypt(new String(responseBody));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if(responseString.equals("")){
					String message1 = getText(R.string.all_message1).toString();
					toastshow("c - " + message1);
				}
				try {
					Log.e("jj", responseString);
					JSONObject jo = new JSONObject(responseString);
					if(jo.getJSONObject("base").getString("msg").equals("Ok"))
						finish();
				} catch (JSONException e) {
					Log.e("jj", e.toString());
				}
			}
		});
	}

	/**
	 * Rebuilds m_orders from sdresult rows for this session written by the current user (writer_id
	 * equal to Bsangdam_main.sdid), then attaches a new adapter. With stored rows, each distinct
	 * target_id becomes a group and participants in sdlist_c without rows get blank groups. With
	 * no rows, one blank target_id "0" entry is made, followed by a blank group per participant
	 * listed in sdlist_c.
	 */
	public void listshow(){
		// A new list replaces the static one, so the adapter and modifyresult see only what this
		// pass builds.
		m_orders = new ArrayList<Feed>(1);
		m_orders.clear();
		mylistview = (ExpandableListView) findViewById(R.id.mlist);
		
		db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
		// The table may not exist yet; creating it keeps the queries below from failing on a fresh
		// database.
		db.execSQL("create table if not exists sdresult(sun INTEGER PRIMARY KEY AUTOINCREMENT,crnum TEXT,"
				+ "cnum TEXT,writer_gb TEXT,writer_id TEXT,writer_nm TEXT," +
				"target_id TEXT,target_nm TEXT,target_open_yn TEXT," +
				"consult_r TEXT,r_open_yn TEXT,r_gb TEXT,r_ord TEXT," +
				"r_i_time TEXT,r_u_time TEXT," +
				"etc_1 TEXT,etc_2 TEXT,etc_3 TEXT" +
				");");
		
		db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);		
		// One row per distinct target_id. target_id is TEXT, so the order is by string: ids "0",
		// "12" and "3" come out as "0", "12", "3".
		Cursor c = db.rawQuery("select target_id from sdresult where cnum=? and writer_id=?" +
				" group by target_id order by target_id", new String[]{cnum, Bsangdam_main.sdid});
		c.moveToFirst();

		if(c.getCount() > 0){
			for(int i = 0; i < c.getCount(); i++){
				// All of this target's rows for the session by the current user, oldest r_u_time
				// first.
				Cursor bc = db.rawQuery("select * from sdresult where cnum=?"
						+ " and target_id=?"
						+ " and writer_id=? order by target_id,r_u_time",
						new String[]{cnum, c.getString(0), Bsangdam_main.sdid});
				bc.moveToFirst();
				// The target_id "0" group holds the overall entries.
				if(c.getString(0).equals("0")){
					Feed feed = null;
					for(int b = 0; b < bc.getCount(); b++){
						if(bc.getString(bc.getColumnIndex("writer_gb")).equals("counselor") && bc.getString(bc.getColumnIndex("r_gb")).equals("r")){
							if(m_orders.isEmpty()){
								feed = new Feed(
										bc.getString(bc.getColumnIndex("cnum")),
										bc.getString(bc.getColumnIndex("crnum")),
										bc.getString(bc.getColumnIndex("writer_gb")),
										bc.getString(bc.getColumnIndex("target_id")),
										bc.getString(bc.getColumnIndex("target_nm")),
										bc.getString(bc.getColumnIndex("consult_r")),
										bc.getString(bc.getColumnIndex("r_open_yn"))
										);
								m_orders.add(feed);
							}else{
								// Later counselor r rows are appended with a newline, e.g. notes
								// "a" then "b" display as "a\nb". This relies on index 0 being the
								// Feed made from the first such row.
								m_orders.get(0).consult_r = m_orders.get(0).getConsult_r() + "\n" + bc.getString(bc.getColumnIndex("consult_r"));
							}
						}
						// For a client rating, the newest client e row is read again in descending
						// r_u_time order and becomes the Feed; the break stops scanning further
						// rows of this group. The Feed constructor splits its consult_r at the
						// first "-" into stars and text.
						if(bc.getString(bc.getColumnIndex("writer_gb")).equals("client") && bc.getString(bc.getColumnIndex("r_gb")).equals("e")){
							Cursor ec = db.rawQuery("select * from sdresult where cnum=?"
									+ " and target_id=?"
									+ " and writer_id=? and writer_gb='client' and r_gb='e'"
									+ " order by target_id,r_u_time desc",
									new String[]{cnum, c.getString(0), Bsangdam_main.sdid});
							ec.moveToFirst();
							feed = new Feed(
									ec.getString(ec.getColumnIndex("cnum")),
									ec.getString(ec.getColumnIndex("crnum")),
									ec.getString(ec.getColumnIndex("writer_gb")),
									ec.getString(ec.getColumnIndex("target_id")),
									ec.getString(ec.getColumnIndex("target_nm")),
									ec.getString(ec.getColumnIndex("consult_r")),
									ec.getString(ec.getColumnIndex("r_open_yn"))
									);
							m_orders.add(feed);
							ec.close();
							break;
						}
						bc.moveToNext();
					}
				}else{
					// A participant group takes its cnum, writer_gb and target fields from its
					// first row.
					String cc_num = bc.getString(bc.getColumnIndex("cnum"));
					final String writer_gb = bc.getString(bc.getColumnIndex("writer_gb"));
					String target_id = bc.getString(bc.getColumnIndex("target_id"));
					String target_nm = bc.getString(bc.getColumnIndex("target_nm"));
					Feed feed = null;
					
					String crnum_m = "0";
					String consult_m="";
					String target_consult_m="";
					String consult_e="";
					String crnum_e = "0";
					String target_m_open_yn = "N";
					String m_open_yn = "N";
					String e_open_yn = "N";
					// When no overall entry exists yet, a blank target_id "0" Feed with crnum "0"
					// is put first so the note or rating editor still appears above the
					// participants.
					if(m_orders.isEmpty()){
						feed = new Feed(
								cc_num,
								"0",
								writer_gb,
								"0",
								null,
								"",
								"N"
								);
						m_orders.add(feed);
					}
					// Rows come in r_u_time order, so for m and e the last row seen, the latest,
					// supplies crnum, text and open flag; r rows leave these values alone.
					// Defaults stay "0", "" and "N" when a kind is absent.
					for(int e = 0; e < bc.getCount(); e++){
						switch(bc.getString(bc.getColumnIndex("r_gb"))){
						case "r":
							String consult_r_add = bc.getString(bc.getColumnIndex("consult_r"));
							String r_open_yn = bc.getString(bc.getColumnIndex("r_open_yn"));
							break;
						case "m":
							crnum_m = bc.getString(bc.getColumnIndex("crnum"));
							consult_m = bc.getString(bc.getColumnIndex("consult_r"));
							m_open_yn = bc.getString(bc.getColumnIndex("target_open_yn"));
							break;
						case "e":
							crnum_e = bc.getString(bc.getColumnIndex("crnum"));
							consult_e = bc.getString(bc.getColumnIndex("consult_r"));
							e_open_yn = bc.getString(bc.getColumnIndex("r_open_yn"));
							break;
						default:
							break;
						}
						bc.moveToNext();
					}
					
					// Reads the latest r_gb "m" row matched by the three bound values; when one
					// exists, its consult_r and target_open_yn become the read-only memo the child
					// row shows in its tgmemo area, otherwise they stay "" and "N".
					Cursor mc = db.rawQuery("select * from sdresult where cnum=?"
							+ " and writer_id=?"
							+ " and target_id=? and r_gb='m'"
							+ " order by r_u_time desc",
							new String[]{cc_num, c.getString(0), Bsangdam_main.sdid});
					mc.moveToFirst();
					if(mc.getCount() > 0){
						target_consult_m = mc.getString(mc.getColumnIndex("consult_r"));
						target_m_open_yn = mc.getString(mc.getColumnIndex("target_open_yn"));
					}
					mc.close();					

					// Each participant group built here has exactly one child; the adapter and
					// modifyresult both read slist.get(0).
					ArrayList<SFeed> slist = new ArrayList<SFeed>();
					SFeed sfeed = new SFeed(
							cc_num,
							writer_gb,
							target_id,
							target_nm,
							crnum_m,
							consult_m,
							m_open_yn,
							target_consult_m,
							target_m_open_yn,
							crnum_e,
							consult_e,
							e_open_yn
							);
					slist.add(sfeed);
					feed = new Feed(
							cc_num,
							writer_gb,
							target_id,
							target_nm,
							slist
							);
					m_orders.add(feed);
				}				
				bc.close();
				c.moveToNext();
			}
			
			// Adds blank groups for participants in sdlist_c that have no stored rows. sid and
			// sname are comma lists matched by index, e.g. sid "u1,u2" and sname "N1,N2" with rows
			// only for u1 add a group for u2 named N2; sname needs at least as many items as sid.
			Cursor sc = db.rawQuery("select * from sdlist_c where cnum=?", new String[]{cnum});		
			sc.moveToFirst();
			String[] farr = sc.getString(sc.getColumnIndex("sid")).split(",");
			String[] sarr = sc.getString(sc.getColumnIndex("sname")).split(",");
			for(int n = 0; n < farr.length; n++){
				boolean ck = false;
				for(int o = 0; o < m_orders.size(); o++){
					if(m_orders.get(o).getTarget_id().equals(farr[n]))
						ck = true;
				}
				if(!ck){
					ArrayList<SFeed> slist = new ArrayList<SFeed>();
					// A blank child: crnums "0", empty texts and "N" flags, with writer_gb taken
					// from wgb.
					SFeed sfeed = new SFeed(
							sc.getString(sc.getColumnIndex("cnum")),
							wgb,
							farr[n],
							sarr[n],
							"0",
							"",
							"N",
							"",
							"N",
							"0",
							"",
							"N"
							);
					slist.add(sfeed);
					Feed feed = new Feed(
							sc.getString(sc.getColumnIndex("cnum")),
							wgb,
							farr[n],
							sarr[n],
							slist
							);
					m_orders.add(feed);
				}
			}
			
			sc.close();
		}else{
			// No stored rows: everything is built from the sdlist_c row.
			Cursor sc = db.rawQuery("select * from sdlist_c where cnum=?", new String[]{cnum});		
			sc.moveToFirst();
			// A blank overall entry whose writer_gb is wgb, so getGroupView shows the note editor
			// to a counselor and the star rating to a client.
			Feed feed = new Feed(
					sc.getString(sc.getColumnIndex("cnum")),
					"0",
					wgb,
					"0",
					null,
					"",
					"N"
					);
			m_orders.add(feed);			
			// Same index matching of sid and sname as above, one blank group per listed
			// participant.
			String[] farr = sc.getString(sc.getColumnIndex("sid")).split(",");
			String[] sarr = sc.getString(sc.getColumnIndex("sname")).split(",");
			for(int n = 0; n < farr.length; n++){
				ArrayList<SFeed> slist = new ArrayList<SFeed>();
				SFeed sfeed = new SFeed(
						sc.getString(sc.getColumnIndex("cnum")),
						wgb,
						farr[n],
						sarr[n],
						"0",
						"",
						"N",
						"",
						"N",
						"0",
						"",
						"N"
						);
				slist.add(sfeed);
				feed = new Feed(
						sc.getString(sc.getColumnIndex("cnum")),
						wgb,
						farr[n],
						sarr[n],
						slist
						);
				m_orders.add(feed);
			}
			sc.close();
		}
		c.close();
		
		// setListEvent runs before any group is expanded, so the expandGroup calls below are
		// recorded in groupStatus.
		m_adapter = new MyExpandableListAdapter(this);
		setListEvent();
		mylistview.setDividerHeight(1);
		mylistview.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		
		// groupStatus starts at all zeros; the first loop expands every group and the listener
		// sets each entry to 1, so the second loop only re-expands groups already open, leaving
		// every group expanded.
		groupStatus = new int[m_orders.size()];
		for(int i=0; i < m_orders.size(); i++){
			mylistview.expandGroup(i);
		}
		for(int i = 0; i < m_orders.size(); i++) {
			if (this.groupStatus != null && this.groupStatus.length > i) {
				if (this.groupStatus[i] == 1) 
					mylistview.expandGroup(i);
			}
		}
		// Scrolls to listpos after the groups are expanded.
		mylistview.setSelection(listpos);
	}
	
	/**
	 * Loads the consult category codes and names once into Bsangdam_main's static lists, kept
	 * index-aligned so a code's position in codelist gives its name in catelist. A non-empty
	 * catelist skips the database. Returns true in every path; when ctlist has no consult rows
	 * both lists stay empty, so the next call reads again.
	 */
	public Boolean getcatelist(){
		if(Bsangdam_main.catelist != null && Bsangdam_main.catelist.size() > 0)
			return true;
		Bsangdam_main.catelist = new ArrayList<String>();
		Bsangdam_main.codelist = new ArrayList<String>();
		SQLiteDatabase  db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
		// Sorted by cthigh, then ctord, then ctnum, which is the order the names are stored in.
		Cursor modcursor00 = db.rawQuery("select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum", null);
		modcursor00.moveToFirst();
		if(modcursor00.getCount() > 0){
			for(int d = 0; d < modcursor00.getCount(); d++){
				Bsangdam_main.codelist.add(modcursor00.getString(modcursor00.getColumnIndex("ctnum")));
				Bsangdam_main.catelist.add(modcursor00.getString(modcursor00.getColumnIndex("ctnm")));
				modcursor00.moveToNext();
			}
			modcursor00.close();
			db.close();
			return true;
		}else{
			modcursor00.close();
			db.close();
			return true;
		}
	}
	
	/**
	 * Copies the saved credentials from xid_log2 into Xidstory_main's static fields, then posts
	 * them with device details to b_login on a fresh PersistentCookieStore. On an "OK" reply it
	 * stores the returned userid and usernm in Bsangdam_main.sdid and sdnm; failures are only
	 * logged, and nothing on screen is refreshed.
	 */
	public void sdlogin(){
		SQLiteDatabase xidtable = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
		Cursor xidlog = xidtable.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
		xidlog.moveToFirst();
		// With no saved row, Xidstory_main keeps whatever values it already had and those are
		// sent.
		if (xidlog.getCount() > 0) {
			Xidstory_main.xidid = xidlog.getString(0);
			Xidstory_main.xidpass = xidlog.getString(1);
			Xidstory_main.xidname = xidlog.getString(2);
			Xidstory_main.did = xidlog.getString(3);
			Xidstory_main.USER_ID = xidlog.getString(4);
		}
		xidlog.close();
		Context myContext = getApplicationContext();
		String servername = Bsangdam_main.BsangdamURL(myContext, "");
		String url = servername + "b_login";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("userid", Xidstory_main.xidid);
			jsonParams.put("usernm", Xidstory_main.xidpass);
			jsonParams.put("role", "PRO");
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			String appVersionName = packageInfo.versionName;
			jsonParams.put("dvc_id", Xidstory_main.did);
			jsonParams.put("dvc_gb", "Android");
			// receive is the app versionName, Build.MODEL and Build.VERSION.RELEASE joined with
			// "-".
			jsonParams.put("receive", appVersionName + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
			jsonParams.put("mac_id", "");
			jsonParams.put("mac_name", "");
			jsonParams.put("tel_num", "");
		} catch (JSONException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String enstr = "";
		try {
			enstr = shinc.sencrypt(jsonParams.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			// A new store replaces the shared one, so later requests from modifyresult use cookies
			// from this login.
			Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
			client.setCookieStore(Bsangdam_main.sangdamcookiestore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("ikey", enstr);
		client.setTimeout(25000);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
				Log.e("받은값zzzzz:", "ㅠㅠ");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = "";
				if(responseBody != null){
					try {
						// This reply goes through sdecryptutf, not sdecrypt as in the save
						// requests.
						responseString = shinc.sdecryptutf(new String(responseBody));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// An empty reply shows a toast; the parse below then throws and is logged, leaving
				// sdid and sdnm unchanged.
				if (responseString.equals("")) {
					String message1 = getText(R.string.all_message1).toString();
					toastshow(message1);
				}
				try {
					Log.e("jj", "l="+responseString);
					JSONObject jo = new JSONObject(responseString);
					// Accepted only when base.msg is "OK" in capitals.
					if(jo.getJSONObject("base").getString("msg").equals("OK")) {
						String uid = jo.getJSONObject("user").getString("userid");
						String unm = jo.getJSONObject("user").getString("usernm");
						Bsangdam_main.sdid = uid;
						Bsangdam_main.sdnm = unm;
					}
				} catch (JSONException e) {
					Log.e("jj", "e="+e);
				}
			}
		});
	}	
	
	/**
	 * One group row. The seven-argument constructor makes an overall entry with crnum, consult_r,
	 * r_open_yn and an empty slist; the five-argument one makes a participant entry that wraps the
	 * given slist. Every setter except setSlist sets modi, which modifyresult checks to decide
	 * what to send.
	 */
	class Feed {
		private String cnum;
		private String writer_gb;
		private String target_id;
		private String target_nm;
		private String crnum;
		private String consult_r;
		/**
		 * Stars and text of a client rating, split from a value of the form stars-text.
		 */
		private String consult_e_int;
		private String consult_e_str;
		private String r_open_yn;
		private ArrayList<SFeed> slist;
		/**
		 * Note text typed on this screen; null until the editor or the clear button sets it.
		 */
		private String consult_r_add;
        private boolean modi;
		public Feed(String cnum, String writer_gb, String target_id, String target_nm, ArrayList<SFeed> slist) {
			super();
			this.cnum = cnum;
			this.writer_gb = writer_gb;
			this.target_id = target_id;
			this.target_nm = target_nm;
			this.slist = slist;
			this.modi = false;
		}
		public Feed(String cnum, String crnum, String writer_gb, String target_id, String target_nm, String consult_r, String r_open_yn) {
			super();
			this.cnum = cnum;
			this.crnum = crnum;
			this.writer_gb = writer_gb;
			this.target_id = target_id;
			this.target_nm = target_nm;
			this.consult_r = consult_r;
			// Splits at the first "-" only when the screen's wgb is "client", e.g. "3-ok-thanks"
			// gives stars "3" and text "ok-thanks"; otherwise both parts stay null.
			if(wgb.equals("client") && consult_r.contains("-")){
				this.consult_e_int = consult_r.substring(0, consult_r.indexOf("-"));
				this.consult_e_str = consult_r.substring(consult_r.indexOf("-") + 1);
			}			
			this.r_open_yn = r_open_yn;
			this.slist = new ArrayList<SFeed>();
			this.modi = false;
		}
		public String getCnum() {
			return cnum;
		}
		public String getCrnum() {
			return crnum;
		}
		public String getWriter_gb() {
			return writer_gb;
		}
		public String getTarget_id() {
			return target_id;
		}
		public String getTarget_nm() {
			return target_nm;
		}
		public String getConsult_r() {
			return consult_r;
		}
		public String getR_open_yn() {
			return r_open_yn;
		}
		public String getConsult_r_add() {
			return consult_r_add;
		}
		public ArrayList<SFeed> getSlist() {
			return slist;
		}
		public void setConsult_r(String consult_r){
			this.consult_r = consult_r;
			this.modi = true;
		}
		public void setR_open_yn(String r_open_yn){
			this.r_open_yn = r_open_yn;
			this.modi = true;
		}
		public void setConsult_r_add(String consult_r_add){
			this.consult_r_add = consult_r_add;
			this.modi = true;
		}		
		public void setSlist(ArrayList<SFeed> slist) {
			this.slist = slist;
		}		
		/**
		 * Turns null or "null" parts into "" (updating the fields) and joins them as stars-text;
		 * returns "" only when both are empty, e.g. stars "5" with no text gives "5-".
		 */
		public String getConsult_e_edit() {
			if(consult_e_int == null || consult_e_int.equals("null"))
				consult_e_int = "";
			if(consult_e_str == null || consult_e_str.equals("null"))
				consult_e_str = "";
			return (consult_e_int.equals("") && consult_e_str.equals("") ? "" : consult_e_int + "-" + consult_e_str);
		}
		public String getConsult_e_int() {
			return consult_e_int;
		}
		public void setConsult_e_int(String consult_e_int) {
			this.consult_e_int = consult_e_int;
			this.modi = true;
		}
		public String getConsult_e_str() {
			return consult_e_str;
		}
		public void setConsult_e_str(String consult_e_str) {
			this.consult_e_str = consult_e_str;
			this.modi = true;
		}		
		public boolean isModi() {
			return modi;
		}
		
	}
	
	/**
	 * Child row for one participant. The m fields hold the current user's own memo and its open
	 * flag, target_consult_m and target_m_open_yn the memo from the matched r_gb "m" row shown
	 * read-only, and the e fields the rating. Every setter sets modi, which modifyresult reads.
	 */
	class SFeed {
		private String cnum;
		private String writer_gb;
		private String target_id;
		private String target_nm;
		
		private String crnum_m;
		private String consult_m;
		private String target_m_open_yn;
		private String target_consult_m;
		private String m_open_yn;
		
		private String crnum_e;
		private String consult_e;
		private String consult_e_int;
		private String consult_e_str;
		private String e_open_yn;

        private boolean modi;
		public SFeed(String cnum, String writer_gb, String target_id, String target_nm, String crnum_m, String consult_m, String m_open_yn, 
        		String target_consult_m, String target_m_open_yn, String crnum_e, String consult_e, String e_open_yn) {
			super();
			this.cnum = cnum;
			this.crnum_m = crnum_m;
			this.crnum_e = crnum_e;
			this.writer_gb = writer_gb;
			this.target_id = target_id;
			this.target_nm = target_nm;
			this.consult_m = consult_m;
			this.m_open_yn = m_open_yn;
			this.target_consult_m = target_consult_m;
			this.target_m_open_yn = target_m_open_yn;
			this.consult_e = consult_e;
			// Unlike Feed, splits whenever consult_e contains "-", whatever wgb is; consult_e must
			// not be null, or contains throws.
			if(consult_e.contains("-")){
				this.consult_e_int = consult_e.substring(0, consult_e.indexOf("-"));
				this.consult_e_str = consult_e.substring(consult_e.indexOf("-") + 1);
			}			
			this.e_open_yn = e_open_yn;
			this.modi = false;
		}
		public String getCnum() {
			return cnum;
		}
		public String getCrnum_m() {
			return crnum_m;
		}
		public String getCrnum_e() {
			return crnum_e;
		}
		public String getWriter_gb() {
			return writer_gb;
		}
		public String getTarget_id() {
			return target_id;
		}
		public String getTarget_nm() {
			return target_nm;
		}
		public String getConsult_m() {
			return consult_m;
		}
		public String getM_open_yn() {
			return m_open_yn;
		}
		public String getTarget_consult_m() {
			return target_consult_m;
		}
		
		public String getTarget_m_open_yn() {
			return target_m_open_yn;
		}
		public String getConsult_e() {
			return consult_e;
		}
		/**
		 * Returns null rather than "" when both parts are blank, so modifyresult's put drops
		 * consult_r and isNull skips the entry; e.g. stars "2" and text "ok" give "2-ok".
		 */
		public String getConsult_e_edit() {
			if(consult_e_int == null || consult_e_int.equals("null"))
				consult_e_int = "";
			if(consult_e_str == null || consult_e_str.equals("null"))
				consult_e_str = "";
			return (consult_e_int.equals("") && consult_e_str.equals("") ? null : consult_e_int + "-" + consult_e_str);
		}
		
		public String getE_open_yn() {
			return e_open_yn;
		}
		
		public void setConsult_m(String consult_m){
			this.consult_m = consult_m;
			this.modi = true;
		}

		public void setM_open_yn(String m_open_yn){
			this.m_open_yn = m_open_yn;
			this.modi = true;
		}

		public void setConsult_e(String consult_e){
			this.consult_e = consult_e;
			this.modi = true;
		}
		
		public void setE_open_yn(String e_open_yn){
			this.e_open_yn = e_open_yn;
			this.modi = true;
		}
		
		public String getConsult_e_int() {
			return consult_e_int;
		}
		public void setConsult_e_int(String consult_e_int) {
			this.consult_e_int = consult_e_int;
			this.modi = true;
		}
		public String getConsult_e_str() {
			return consult_e_str;
		}
		public void setConsult_e_str(String consult_e_str) {
			this.consult_e_str = consult_e_str;
			this.modi = true;
		}	
		
		public boolean isModi() {
			return modi;
		}

	}
	
	/**
	 * Reads the static m_orders directly on every call; listshow builds a new adapter after
	 * replacing the list. Group and child ids are their positions.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {
		Context ctx;
		public MyExpandableListAdapter(Context context) {
			ctx = context;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (SFeed) m_orders.get( groupPosition ).getSlist().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A participant group built by listshow has one child; an overall entry's empty slist
		 * gives zero.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return m_orders.get( groupPosition ).getSlist().size();
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return m_orders.get( groupPosition );
		}

		@Override
		public int getGroupCount() {
			return m_orders.size();
		}

		@Override
		public long getGroupId(int arg0) {
			return arg0;
		}

		public View getConvertView(View view, int resource) {
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(resource, null);
			}
			return view;
		}
		 
		/**
		 * Binds one group row. An overall entry shows either the counselor note editor or the
		 * client star rating, chosen by the Feed's writer_gb; a participant entry shows its name
		 * header with expand handling. The handlers write into the Feed p, which modifyresult
		 * reads on save.
		 */
		@Override
		public View getGroupView(final int gpos, boolean isExpanded, View convertView, ViewGroup parent) {
			// Rows are inflated once and then recycled for other groups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.sd_result_modiitem, null);
			}
			final Feed p = (Feed)m_orders.get( gpos );
			if (p != null) {
				LinearLayout elji_line = (LinearLayout) convertView.findViewById(R.id.elji_line);
				LinearLayout rate_line = (LinearLayout) convertView.findViewById(R.id.rate_line);
				LinearLayout namelist = (LinearLayout) convertView.findViewById(R.id.namelist);//이름
				// The overall entry hides the name header; its writer_gb picks the counselor note
				// editor or the client star rating.
				if(p.getTarget_id().equals("0")){
					namelist.setVisibility(View.GONE);
					if(p.getWriter_gb().equals("counselor")){
						elji_line.setVisibility(View.VISIBLE);
						rate_line.setVisibility(View.GONE);
						
						LinearLayout elji_line_modify = (LinearLayout) convertView.findViewById(R.id.elji_line_modify);
						TextView elji_text = (TextView) convertView.findViewById(R.id.elji_text);
						final LinearLayout elji_edit_line = (LinearLayout) convertView.findViewById(R.id.elji_edit_line);
						// Kept in the activity field, which the listeners below read when they
						// run.
						elji_text_modify = (EditText) convertView.findViewById(R.id.elji_text_modify);
						ImageView edit_del = (ImageView) convertView.findViewById(R.id.edit_del);
						final TextView elji_text_add = (TextView) convertView.findViewById(R.id.elji_text_add);

						final RadioButton elji_open_y = (RadioButton) convertView.findViewById(R.id.elji_open_y);
						final RadioButton elji_open_n = (RadioButton) convertView.findViewById(R.id.elji_open_n);
						TextView elji_open_y_t = (TextView) convertView.findViewById(R.id.elji_open_y_t);
						TextView elji_open_n_t = (TextView) convertView.findViewById(R.id.elji_open_n_t);

						// Tapping the add text swaps it for the editor.
						elji_text_add.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								elji_text_add.setVisibility(View.GONE);
								elji_edit_line.setVisibility(View.VISIBLE);
							}
						});
						
						// Clearing sets consult_r_add to "" and marks the Feed modified, so a save
						// then sends an r entry with empty text.
						edit_del.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								p.setConsult_r_add("");
								elji_text_modify.setText("");
							}
						});

						// The radio button and its label both set r_open_yn; the label also checks
						// its radio.
						elji_open_y.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								p.setR_open_yn("Y");
							}
						});
						
						elji_open_y_t.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								p.setR_open_yn("Y");
								elji_open_y.setChecked(true);
							}
						});
						
						elji_open_n.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								p.setR_open_yn("N");
							}
						});
						
						elji_open_n_t.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								p.setR_open_yn("N");
								elji_open_n.setChecked(true);
							}
						});
						
						// Restores text typed before this row was recycled.
						if((p.getConsult_r_add()) != null)
							elji_text_modify.setText(p.getConsult_r_add());
						elji_text.setText(p.getConsult_r());
						// With no stored note the editor opens directly; otherwise the add text
						// shows unless it was already hidden on this recycled view.
						if(elji_text.getText().toString().equals("")){
							elji_text.setVisibility(View.GONE);
							elji_text_add.setVisibility(View.GONE);
							elji_edit_line.setVisibility(View.VISIBLE);
						}else{
							if(elji_text_add.getVisibility() == View.GONE){
								elji_text_add.setVisibility(View.GONE);
								elji_edit_line.setVisibility(View.VISIBLE);
							}else{
								elji_text_add.setVisibility(View.VISIBLE);
								elji_edit_line.setVisibility(View.GONE);
							}
						}
						// A value other than Y or N leaves both radios as they were.
						if(p.getR_open_yn().equals("Y"))
							elji_open_y.setChecked(true);
						if(p.getR_open_yn().equals("N"))
							elji_open_n.setChecked(true);
						
						// Each change stores the text in consult_r_add and marks the Feed
						// modified.
						elji_text_modify.addTextChangedListener(new TextWatcher() {
							public void afterTextChanged(Editable s) {
								p.setConsult_r_add(s.toString());
							}
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}
						});
						
						// On losing focus the text is copied again and the keyboard hidden.
						elji_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean hasFocus) {
								if(hasFocus == false) {
									p.setConsult_r_add(elji_text_modify.getText().toString());
									InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									immhide.hideSoftInputFromWindow(elji_text_modify.getWindowToken(), 0);
								}
							}
						});

					}else{
						elji_line.setVisibility(View.GONE);
						rate_line.setVisibility(View.VISIBLE);
						
						LinearLayout rate_line_modify = (LinearLayout) convertView.findViewById(R.id.rate_line_modify);
						final ImageView rate_star_modi1 = (ImageView) convertView.findViewById(R.id.rate_star_modi1);
						final ImageView rate_star_modi2 = (ImageView) convertView.findViewById(R.id.rate_star_modi2);
						final ImageView rate_star_modi3 = (ImageView) convertView.findViewById(R.id.rate_star_modi3);
						final ImageView rate_star_modi4 = (ImageView) convertView.findViewById(R.id.rate_star_modi4);
						final ImageView rate_star_modi5 = (ImageView) convertView.findViewById(R.id.rate_star_modi5);					
						rate_text_modify = (EditText) convertView.findViewById(R.id.rate_text_modify);

						// All five stars are reset first so a recycled row does not show a
						// previous rating.
						rate_star_modi1.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
						
						// e.g. consult_r "3-fine" lights stars one to three and puts "fine" in the
						// text field; the parts come from the Feed constructor's split.
						if(p.getConsult_r().contains("-")){
							if(!p.getConsult_e_int().equals("null") && !p.getConsult_e_int().equals("")){
								int rvint = Integer.parseInt(p.getConsult_e_int());
								if(rvint >= 1)
									rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
								if(rvint >= 2)
									rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
								if(rvint >= 3)
									rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
								if(rvint >= 4)
									rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
								if(rvint >= 5)
									rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
							}
							rate_text_modify.setText(p.getConsult_e_str());
						}
						// LengthFilter caps the text at 200 characters.
						rate_text_modify.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
						rate_text_modify.addTextChangedListener(new TextWatcher() {
				            public void onTextChanged(CharSequence s, int start, int before, int count) {
				            	if(s.length() > 1000){
				            		toastshow(getText(R.string.all_message24).toString());
				            		rate_text_modify.setText(rate_text_modify.getText().toString().substring(0, 199));
				    	            int editLen = rate_text_modify.getText().toString().length();
				    	            rate_text_modify.setSelection(editLen);
				            	}
				            }
				            public void afterTextChanged(Editable s) { }
				            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				        });
						
						// Each star lights itself and those before it and stores its number, e.g.
						// the fourth lights one to four and sets consult_e_int to "4".
						rate_star_modi1.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
								rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
								rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
								rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
								p.setConsult_e_int("1");
							}
						});
						rate_star_modi2.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
								rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
								rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
								p.setConsult_e_int("2");
							}
						});
						rate_star_modi3.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
								rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
								p.setConsult_e_int("3");
							}
						});
						rate_star_modi4.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
								p.setConsult_e_int("4");
							}
						});
						rate_star_modi5.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vd) {
								rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
								rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
								p.setConsult_e_int("5");
							}
						});
						// Each change stores the text in consult_e_str and marks the Feed
						// modified.
						rate_text_modify.addTextChangedListener(new TextWatcher() {
							public void afterTextChanged(Editable s) {
								p.setConsult_e_str(s.toString());
							}
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}
						});
						rate_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean hasFocus) {
								if(hasFocus == false) {
									p.setConsult_e_str(rate_text_modify.getText().toString());
									InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									immhide.hideSoftInputFromWindow(rate_text_modify.getWindowToken(), 0);
								}
							}
						});
					}
				}else{
					// A participant row shows only its name header; the memo and rating are in its
					// child row.
					elji_line.setVisibility(View.GONE);
					rate_line.setVisibility(View.GONE);
					namelist.setVisibility(View.VISIBLE);

					LinearLayout indi = (LinearLayout) convertView.findViewById(R.id.indisangse);
					final TextView nametext = (TextView) convertView.findViewById(R.id.nametext);
					final ImageView nameopen = (ImageView) convertView.findViewById(R.id.nameopen);
					// Shown as name(id).
					nametext.setText(p.getTarget_nm() + "(" + p.getTarget_id() + ")");
					
					// With two groups or fewer, e.g. the overall entry and one participant, the
					// arrow is hidden and tapping only expands. Otherwise tapping toggles by
					// groupStatus, and the arrow shows the state at bind time.
					if(getGroupCount() <= 2){
						nameopen.setVisibility(View.GONE);
						namelist.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vc) {
								mylistview.expandGroup(gpos);
							}
						});
					}else{
						namelist.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View vc) {
								if(groupStatus[gpos] == 1)
									mylistview.collapseGroup(gpos);
								else
									mylistview.expandGroup(gpos);
							}
						});
						if(groupStatus[gpos] == 1)
							nameopen.setImageResource(R.drawable.sd_arrow_up);
						else
							nameopen.setImageResource(R.drawable.sd_arrow_down);
					}
				}
			}
			return convertView;
		}
		 
		/**
		 * Binds a participant's SFeed: the read-only memo from the matched "m" row, the user's own
		 * memo with its open flag, and a five-star rating with text. Edits go into the SFeed
		 * through its setters, flagging it for modifyresult.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.sd_result_modiitemc, null);
			}
			final SFeed p = (SFeed)m_orders.get( groupPosition ).getSlist().get(childPosition);
			if (p != null) {
				LinearLayout modiitemchild = (LinearLayout) convertView.findViewById(R.id.modiitemchild);
				
				LinearLayout tgmemo = (LinearLayout) convertView.findViewById(R.id.tgmemo);
				TextView tgmemo_text = (TextView) convertView.findViewById(R.id.tgmemo_text);
				TextView tgmemo_open_yn = (TextView) convertView.findViewById(R.id.tgmemo_open_yn);
				// The other memo's text is shown only when its open flag is "Y"; otherwise a fixed
				// notice and the private label replace it.
				if(p.getTarget_m_open_yn().equals("Y")){
					tgmemo_text.setText(p.getTarget_consult_m());
					tgmemo_open_yn.setText("공개");
				}else{
					tgmemo_text.setText("작성자만 열람 가능합니다.");
					tgmemo_open_yn.setText("비공개");
				}

				LinearLayout mymemo = (LinearLayout) convertView.findViewById(R.id.mymemo);
				EditText mymemo_text_modify = (EditText) convertView.findViewById(R.id.mymemo_text_modify);
				final RadioButton mymemo_open_y = (RadioButton) convertView.findViewById(R.id.mymemo_open_y);
				final RadioButton mymemo_open_n = (RadioButton) convertView.findViewById(R.id.mymemo_open_n);
				TextView mymemo_open_y_t = (TextView) convertView.findViewById(R.id.mymemo_open_y_t);
				TextView mymemo_open_n_t = (TextView) convertView.findViewById(R.id.mymemo_open_n_t);

				// A recycled row first drops the watchers it was given for another participant.
				if(mymemo_text_modify.getTag() != null)
					mymemo_text_modify.removeTextChangedListener((TextWatcher) mymemo_text_modify.getTag());
				// Set while no watcher of this bind is attached, so restoring the stored memo does
				// not mark the SFeed modified.
				mymemo_text_modify.setText(p.getConsult_m());
				if(p.getM_open_yn().equals("Y"))
					mymemo_open_y.setChecked(true);
				if(p.getM_open_yn().equals("N"))
					mymemo_open_n.setChecked(true);
				
				// The watcher is kept in the view tag so the next bind of this recycled row can
				// remove it.
				mymemo_text_modify.setTag(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						p.setConsult_m(s.toString());
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				mymemo_text_modify.addTextChangedListener((TextWatcher) mymemo_text_modify.getTag());

				// setOnFocusChangeListener replaces the previous listener, so no tag is needed
				// here.
				mymemo_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if(hasFocus == false) {
							p.setConsult_m(mymemo_text_modify.getText().toString());
							InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							immhide.hideSoftInputFromWindow(mymemo_text_modify.getWindowToken(), 0);
						}
					}
				});
				
				// Radio and label both set m_open_yn; the label also checks its radio.
				mymemo_open_y.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						p.setM_open_yn("Y");
					}
				});
				
				mymemo_open_y_t.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						p.setM_open_yn("Y");
						mymemo_open_y.setChecked(true);
					}
				});
				
				mymemo_open_n.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						p.setM_open_yn("N");
					}
				});
				
				mymemo_open_n_t.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						p.setM_open_yn("N");
						mymemo_open_n.setChecked(true);
					}
				});
				
				LinearLayout rate = (LinearLayout) convertView.findViewById(R.id.rate);
				final ImageView rate_star_modi1 = (ImageView) convertView.findViewById(R.id.rate_star_modi1);
				final ImageView rate_star_modi2 = (ImageView) convertView.findViewById(R.id.rate_star_modi2);
				final ImageView rate_star_modi3 = (ImageView) convertView.findViewById(R.id.rate_star_modi3);
				final ImageView rate_star_modi4 = (ImageView) convertView.findViewById(R.id.rate_star_modi4);
				final ImageView rate_star_modi5 = (ImageView) convertView.findViewById(R.id.rate_star_modi5);					
				EditText rate_text_modify = (EditText) convertView.findViewById(R.id.rate_text_modify);
				// The rating text field drops its old watcher the same way as the memo field.
				if(rate_text_modify.getTag() != null)
					rate_text_modify.removeTextChangedListener((TextWatcher) rate_text_modify.getTag());

				// Stars are reset before the stored rating is drawn.
				rate_star_modi1.setImageResource(R.drawable.sd_rate_b_off);
				rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
				rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
				rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
				rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
								
				// e.g. consult_e "2-ok" lights two stars and shows "ok"; without "-" the text is
				// cleared. Both setText calls happen while no watcher is attached.
				if(p.getConsult_e().contains("-")){
					if(!p.getConsult_e_int().equals("null") && !p.getConsult_e_int().equals("")){
						int rvint = Integer.parseInt(p.getConsult_e_int());
						if(rvint >= 1)
							rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
						if(rvint >= 2)
							rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
						if(rvint >= 3)
							rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
						if(rvint >= 4)
							rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
						if(rvint >= 5)
							rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
					}
					rate_text_modify.setText(p.getConsult_e_str());
				}else{
					rate_text_modify.setText("");
				}
				// Star clicks work as in the overall rating row, storing 1 to 5 in consult_e_int.
				rate_star_modi1.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
						p.setConsult_e_int("1");
						
					}
				});
				rate_star_modi2.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
						p.setConsult_e_int("2");
					}
				});
				rate_star_modi3.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
						rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
						p.setConsult_e_int("3");
					}
				});
				rate_star_modi4.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
						p.setConsult_e_int("4");
					}
				});
				rate_star_modi5.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View vd) {
						rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
						rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
						p.setConsult_e_int("5");
					}
				});
				// Added after the text is restored, for the same reason as the memo watcher.
				rate_text_modify.setTag(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						p.setConsult_e_str(s.toString());
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				rate_text_modify.addTextChangedListener((TextWatcher) rate_text_modify.getTag());
				rate_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if(hasFocus == false) {
							p.setConsult_e_str(rate_text_modify.getText().toString());
							InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							immhide.hideSoftInputFromWindow(rate_text_modify.getWindowToken(), 0);
						}
					}
				});
				
				// The rating is hidden when this child's writer_gb is not "counselor" and there
				// are two groups or fewer.
				if(!p.getWriter_gb().equals("counselor") && getGroupCount() <= 2)
					rate.setVisibility(View.GONE);

			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

    /**
     * Keeps groupStatus in step with the list: expanding sets the group's entry to 1 and
     * collapsing to 0. The listeners index the field at call time, so groupStatus must be sized
     * before the first expand, as listshow does.
     */
    private void setListEvent() {
    	mylistview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				groupStatus[groupPosition] = 1;
			}
		});
    	mylistview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				groupStatus[groupPosition] = 0;
			}
		});
    }
}

/*
 * Activity that lets the user pick one person from a list built by one of four search modes, then
 * hands the pick back through static fields of Bsangdam_res and closes. Each mode's radio button
 * shows its own filter panel, and spinners filled from tables in the local xid_menu database write
 * the chosen codes into sdcode, hncode, hjcode and h3code. The search button checks those codes,
 * posts a JSON request through shinc and AsyncHttpClient, and each response handler rebuilds a
 * local table that listshow reads back into Feed rows for FeedAdapter. sdlogin refreshes the
 * session values in Bsangdam_main, and the letters S, J and B in Bsangdam_main.jidogubun decide
 * which modes are offered.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch serves the four radio buttons, their caption TextViews and the search button;
 * only the back button has its own listener, which just finishes the activity.
 */
public class Bsangdam_res_user extends Activity implements View.OnClickListener {
	ImageButton backbutton;
	RadioGroup sd_res_select1;
	RadioButton sd_user_sel1, sd_user_sel2, sd_user_sel3, sd_user_sel4;
	TextView sd_user_sel11, sd_user_sel22, sd_user_sel33, sd_user_sel44;
	LinearLayout sd_res_select21, sd_res_select22, sd_res_select23,
			sd_res_select24, sd_res_select25;
	Spinner spinner21, spinner22, spinner23, spinner24;
	EditText searchbox25;
	TextView searchbtn;
	/**
	 * Static, so the list view, adapter, row list and toast are shared by every instance of this
	 * activity; radiobtnselect and listshow replace the adapter and row list rather than editing
	 * them in place.
	 */
	static ListView mylistview;
	static FeedAdapter m_adapter;
	
	TextView sd_user_search1;

	/**
	 * Filter codes chosen in the spinners: sdcode is the subject key for mode S, hncode the grade,
	 * hjcode the student-status code and h3code the department code. radiobtnselect resets all
	 * four to empty, and the search button treats an empty code as not chosen.
	 */
	String sdcode = "";
	String hncode = "";
	String hjcode = "";
	String h3code = "";

	static ArrayList<Feed> m_orders;

	static Toast toast;

	@Override
	public void onClick(View v) {
		// Radio clicks and caption clicks both end in radiobtnselect, which reads which button is
		// now checked, so the order of setChecked before radiobtnselect below matters.
		switch (v.getId()) {
		case R.id.sd_user_sel1:
		case R.id.sd_user_sel2:
		case R.id.sd_user_sel3:
		case R.id.sd_user_sel4:
			radiobtnselect();
			break;
		// Tapping a caption checks its radio button first, so the caption behaves like the button
		// itself and radiobtnselect sees the new mode.
		case R.id.sd_user_sel11:
			sd_user_sel1.setChecked(true);
			radiobtnselect();
			break;
		case R.id.sd_user_sel22:
			sd_user_sel2.setChecked(true);
			radiobtnselect();
			break;
		case R.id.sd_user_sel33:
			sd_user_sel3.setChecked(true);
			radiobtnselect();
			break;
		case R.id.sd_user_sel44:
			sd_user_sel4.setChecked(true);
			radiobtnselect();
			break;
		case R.id.searchbtn:
			// Each mode has its own precondition: mode 1 needs a subject, mode 2 needs grade and
			// status, mode 3 also needs a department, and mode 4 needs at least two characters; a
			// failed check shows a toast and returns before any request or panel change.
			if (sd_user_sel1.isChecked()) {
				if (sdcode.equals("")) {
					toastshow("조건을 선택해 주십시오.");
					return;
				} else {
					getstudentlist();
				}
			} else if (sd_user_sel2.isChecked()) {
				if (hncode.equals("") || hjcode.equals("")) {
					toastshow("조건을 선택해 주십시오.");
					return;
				} else {
					// The empty department makes getjidostulist leave the dept key out of the
					// request, so this mode searches every department for the chosen grade and
					// status.
					getjidostulist(hncode, hjcode, ""); // 학과가 없음
				}
			} else if (sd_user_sel3.isChecked()) {
				if (hncode.equals("") || hjcode.equals("") || h3code.equals("")) {
					toastshow("조건을 선택해 주십시오.");
					return;
				} else {
					getjidostulist(hncode, hjcode, h3code);
				}
			} else if (sd_user_sel4.isChecked()) {
				// The length is measured on the raw text with no trimming, so two spaces pass this
				// check and are sent as the search term.
				if (searchbox25.getText().toString().length() < 2) {
					toastshow("두 글자 이상 검색가능합니다.");
					return;
				} else {
					getsearchuser(searchbox25.getText().toString());
				}
			}
			// Reached after a request has been started, or when no radio button is checked; all
			// filter panels are hidden so the result list has the screen, and the next
			// radiobtnselect shows the right ones again.
			sd_res_select21.setVisibility(View.GONE);
			sd_res_select22.setVisibility(View.GONE);
			sd_res_select23.setVisibility(View.GONE);
			sd_res_select24.setVisibility(View.GONE);
			sd_res_select25.setVisibility(View.GONE);

		}
	}

	/**
	 * Resets the result list and the filter codes, then rebuilds the spinners and shows the filter
	 * panels that belong to the checked mode.
	 */
	public void radiobtnselect() {
		// The count label goes to zero and an empty adapter replaces the old one so rows from the
		// previous mode never stay visible under the new mode's filters.
		sd_user_search1.setText("0");
		m_orders = new ArrayList<Feed>(1);
		m_orders.clear();
		m_adapter = new FeedAdapter(getApplicationContext(),
				R.layout.sd_res_user, m_orders);
		mylistview.setDividerHeight(1);
		mylistview.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		// Codes are cleared before setSpinnerView runs, so a choice made under another mode cannot
		// slip past the search button's empty checks.
		sdcode = "";
		hncode = "";
		hjcode = "";
		h3code = "";

		// Panel 21 holds the subject spinner, 22 department, 23 student status, 24 grade and 25
		// the search box; mode 2 shows 23 and 24, mode 3 adds 22, mode 4 shows only the search
		// box.
		if (sd_user_sel1.isChecked()) {
			setSpinnerView("S");
			sd_res_select21.setVisibility(View.VISIBLE);
			sd_res_select22.setVisibility(View.GONE);
			sd_res_select23.setVisibility(View.GONE);
			sd_res_select24.setVisibility(View.GONE);
			sd_res_select25.setVisibility(View.GONE);
		} else if (sd_user_sel2.isChecked()) {
			setSpinnerView("J");
			sd_res_select21.setVisibility(View.GONE);
			sd_res_select22.setVisibility(View.GONE);
			sd_res_select23.setVisibility(View.VISIBLE);
			sd_res_select24.setVisibility(View.VISIBLE);
			sd_res_select25.setVisibility(View.GONE);
		} else if (sd_user_sel3.isChecked()) {
			setSpinnerView("B");
			sd_res_select21.setVisibility(View.GONE);
			sd_res_select22.setVisibility(View.VISIBLE);
			sd_res_select23.setVisibility(View.VISIBLE);
			sd_res_select24.setVisibility(View.VISIBLE);
			sd_res_select25.setVisibility(View.GONE);
		} else if (sd_user_sel4.isChecked()) {
			sd_res_select21.setVisibility(View.GONE);
			sd_res_select22.setVisibility(View.GONE);
			sd_res_select23.setVisibility(View.GONE);
			sd_res_select24.setVisibility(View.GONE);
			sd_res_select25.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A single static Toast is reused and only its text replaced, so rapid messages replace one
	 * another on screen instead of queueing up one after another.
	 */
	public void toastshow(String smessage) {
		if (toast == null) {
			toast = Toast.makeText(this, smessage, Toast.LENGTH_SHORT);
		} else {
			toast.setText(smessage);
		}
		toast.show();
	}

	/**
	 * Assigned by onCreateDialog each time the dialog is built; every response handler dismisses
	 * it and then calls removeDialog, so the next showDialog builds a fresh dialog and this field
	 * points at it.
	 */
	ProgressDialog dlgProgress;
	/**
	 * Dialog id passed to showDialog, onCreateDialog and removeDialog for the spinner-style
	 * progress dialog.
	 */
	final int DEFAULT_PROGRESS_BAR = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DEFAULT_PROGRESS_BAR: {
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setMessage(getText(R.string.all_message3).toString());
			dlgProgress.setIndeterminate(true);
			dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelable, so the user can close the dialog while a request is still running; the
			// later dismiss in the handler then acts on an already closed dialog.
			dlgProgress.setCancelable(true);
			return dlgProgress;
		}
		default:
			return super.onCreateDialog(id);
		}

	}

	/**
	 * Every outgoing JSON body passes through shinc.sencrypt before it is sent, and every reply
	 * through shinc.sdecrypt or shinc.sdecryptutf before it is parsed.
	 */
	kisa shinc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up after setContentView, and setradiobutton depends on them, so it must
		// run only after all findViewById calls below.
		setContentView(R.layout.sd_res_user);
		shinc = new kisa();

		backbutton = (ImageButton) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sd_res_select1 = (RadioGroup) findViewById(R.id.sd_res_select1);
		sd_user_sel1 = (RadioButton) findViewById(R.id.sd_user_sel1);
		sd_user_sel2 = (RadioButton) findViewById(R.id.sd_user_sel2);
		sd_user_sel3 = (RadioButton) findViewById(R.id.sd_user_sel3);
		sd_user_sel4 = (RadioButton) findViewById(R.id.sd_user_sel4);
		sd_user_sel11 = (TextView) findViewById(R.id.sd_user_sel11);
		sd_user_sel22 = (TextView) findViewById(R.id.sd_user_sel22);
		sd_user_sel33 = (TextView) findViewById(R.id.sd_user_sel33);
		sd_user_sel44 = (TextView) findViewById(R.id.sd_user_sel44);
		sd_res_select21 = (LinearLayout) findViewById(R.id.sd_res_select21);
		sd_res_select22 = (LinearLayout) findViewById(R.id.sd_res_select22);
		sd_res_select23 = (LinearLayout) findViewById(R.id.sd_res_select23);
		sd_res_select24 = (LinearLayout) findViewById(R.id.sd_res_select24);
		sd_res_select25 = (LinearLayout) findViewById(R.id.sd_res_select25);
		spinner21 = (Spinner) findViewById(R.id.spinner21); // subject
		spinner22 = (Spinner) findViewById(R.id.spinner22); // dept
		spinner23 = (Spinner) findViewById(R.id.spinner23); // student status
		spinner24 = (Spinner) findViewById(R.id.spinner24); // grade
		searchbox25 = (EditText) findViewById(R.id.searchbox25);
		searchbtn = (TextView) findViewById(R.id.searchbtn);
		
		sd_user_search1 = (TextView) findViewById(R.id.sd_user_search1);
		
		mylistview = (ListView) findViewById(R.id.mlist);
		mylistview.setOnItemClickListener(itemClickListener);
		mylistview.setSelection(0);
		// Called before the click listeners are attached; with kind 0 it may start sdlogin when
		// Bsangdam_main.jidogubun is still empty, and it hides all mode buttons not granted by
		// jidogubun.
		setradiobutton(0);
		sd_user_sel1.setOnClickListener(this);
		sd_user_sel2.setOnClickListener(this);
		sd_user_sel3.setOnClickListener(this);
		sd_user_sel4.setOnClickListener(this);
		sd_user_sel11.setOnClickListener(this);
		sd_user_sel22.setOnClickListener(this);
		sd_user_sel33.setOnClickListener(this);
		sd_user_sel44.setOnClickListener(this);
		searchbtn.setOnClickListener(this);

		// Hides the soft keyboard whenever the search box loses focus, for example when another
		// control is tapped.
		searchbox25.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							searchbox25.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Shows only the mode buttons granted by Bsangdam_main.jidogubun, adds S when local rollbook
	 * data exists, and starts getjidoparam when mode J or B is available.
	 */
	public void setradiobutton(int kind) {
		sd_user_sel1.setVisibility(View.GONE);
		sd_user_sel11.setVisibility(View.GONE);
		sd_user_sel2.setVisibility(View.GONE);
		sd_user_sel22.setVisibility(View.GONE);
		sd_user_sel3.setVisibility(View.GONE);
		sd_user_sel33.setVisibility(View.GONE);
		
		Log.e("jj","jidogubun="+Bsangdam_main.jidogubun);
		// Only kind 0 can start a login here; sdlogin's success handler calls setradiobutton(1),
		// so a login never starts another login even if jidogubun is still empty afterwards.
		if (Bsangdam_main.jidogubun.equals("") && kind == 0){ 
			sdlogin();
		}
		
		if (Bsangdam_main.jidogubun.contains("S")) {
			sd_user_sel1.setVisibility(View.VISIBLE);
			sd_user_sel11.setVisibility(View.VISIBLE);
		} else {
			// Without S from the server, mode 1 is still granted when roll_book_subject holds any
			// rollbook row, and S is appended to the shared jidogubun so later calls see it
			// without querying again.
			SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
					MODE_PRIVATE, null);
			Cursor c = mydb
					.rawQuery(
							"select scode from roll_book_subject where sgubun='rollbook' ",
							null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Bsangdam_main.jidogubun += "S";

				sd_user_sel1.setVisibility(View.VISIBLE);
				sd_user_sel11.setVisibility(View.VISIBLE);
			}
			c.close();
			mydb.close();
		}

		// getjidoparam refills the bojikhklist_new table read by the department, status and grade
		// spinners; it is asynchronous, so those spinners are rebuilt only when its reply arrives.
		if (Bsangdam_main.jidogubun.contains("J")
				|| Bsangdam_main.jidogubun.contains("B")) {
			getjidoparam();
		}

		if (Bsangdam_main.jidogubun.contains("J")) {
			sd_user_sel2.setVisibility(View.VISIBLE);
			sd_user_sel22.setVisibility(View.VISIBLE);
		}
		if (Bsangdam_main.jidogubun.contains("B")) {
			sd_user_sel3.setVisibility(View.VISIBLE);
			sd_user_sel33.setVisibility(View.VISIBLE);
		}
		// All filter panels stay hidden until a mode is picked; radiobtnselect shows the ones that
		// mode needs.
		sd_res_select21.setVisibility(View.GONE);
		sd_res_select22.setVisibility(View.GONE);
		sd_res_select23.setVisibility(View.GONE);
		sd_res_select24.setVisibility(View.GONE);
		sd_res_select25.setVisibility(View.GONE);
	}

	/**
	 * Runs after onCreate and on every return to the front; any missing session value, including a
	 * null cookie store, starts a new login before the user searches.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("")
				|| Bsangdam_main.jidogubun.equals("")
				|| Bsangdam_main.hk_y.equals("")
				|| Bsangdam_main.sangdamcookiestore == null) {
			sdlogin();
		}
	}

	/**
	 * Builds all four spinner adapters from parallel name and code lists: names feed the adapter,
	 * and the code at the same position feeds the listener. Lists not filled for the given kind
	 * stay empty, so kind J leaves the subject and department spinners blank and kind S leaves the
	 * other three blank.
	 */
	public void setSpinnerView(String kind) {
		ArrayList<String> selclsnm = new ArrayList<String>();
		ArrayList<String> deptnm = new ArrayList<String>();
		ArrayList<String> statusnm = new ArrayList<String>();
		ArrayList<String> hgnm = new ArrayList<String>();

		ArrayList<String> selclscode = new ArrayList<String>();
		ArrayList<String> deptcode = new ArrayList<String>();
		ArrayList<String> statuscode = new ArrayList<String>();
		ArrayList<String> hgcode = new ArrayList<String>();

		// This connection is used only for the list queries; each spinner listener opens and
		// closes its own connection because they run long after this method has returned.
		SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
				MODE_PRIVATE, null);
		switch (kind) {
		// Grouping by sdcode, sname and sclass gives one entry per distinct combination, labelled
		// "sname - sclass" and sorted by sname; selclscode keeps the sdcode that getstudentlist
		// looks up.
		case "S":
			Cursor c = mydb
					.rawQuery(
							"select sdcode,sname,sclass from roll_book_subject where sgubun='rollbook' group by sdcode,sname,sclass order by sname",
							null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				for (int i = 0; i < c.getCount(); i++) {
					
					switch(c.getString(0).substring(c.getString(0).indexOf("-D-")+3,c.getString(0).indexOf("-D-")+4)){
					case "9":
						
					}
					selclscode.add(c.getString(0));
					selclsnm.add(c.getString(1) + " - " + c.getString(2));
					c.moveToNext();
				}
			}
			c.close();
			break;
		// One row per distinct U_DEPT, with the sun of a row from that group kept as the code; the
		// department listener looks that row up again to read U_DEPT_C.
		case "B": // dept
			Cursor c22 = mydb
					.rawQuery(
							"select sun,U_DEPT from bojikhklist_new group by U_DEPT order by U_DEPT",
							null);
			c22.moveToFirst();
			if (c22.getCount() > 0) {
				for (int i = 0; i < c22.getCount(); i++) {
					deptcode.add(c22.getString(0));
					deptnm.add(c22.getString(1));
					c22.moveToNext();
				}
			}
			c22.close();
			// "B" also needs the status and grade lists
		case "J": // 학년 , 학적
			// Same pattern for student status: one entry per U_STATUS, coded by a sun that the
			// status listener turns into U_STATUS_C.
			Cursor c31 = mydb
					.rawQuery(
							"select sun,U_STATUS from bojikhklist_new group by U_STATUS order by U_STATUS",
							null);
			c31.moveToFirst();
			if (c31.getCount() > 0) {
				for (int i = 0; i < c31.getCount(); i++) {
					statuscode.add(c31.getString(0));
					statusnm.add(c31.getString(1));
					c31.moveToNext();
				}
			}
			c31.close();
			// Same pattern for grade: one entry per U_GRD, coded by a sun that the grade listener
			// resolves.
			Cursor c32 = mydb
					.rawQuery(
							"select sun,U_GRD from bojikhklist_new group by U_GRD order by U_GRD",
							null); // 학년
			c32.moveToFirst();
			if (c32.getCount() > 0) {
				for (int i = 0; i < c32.getCount(); i++) {
					hgcode.add(c32.getString(0));
					hgnm.add(c32.getString(1));
					c32.moveToNext();
				}
			}
			c32.close();
			break;
		}
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, selclsnm);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner21.setPrompt("과목 선택");
		spinner21.setAdapter(adapter1);
		spinner21.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (selclscode.get(position).equals("-1")) {
					sdcode = "-1";
				} else {
					sdcode = selclscode.get(position).toString();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, deptnm);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner22.setPrompt("학과 선택");
		spinner22.setAdapter(adapter2);
		spinner22.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Fetches the bojikhklist_new row whose sun matches this position and copies its
				// U_DEPT_C into h3code; if no row matches, for example after the table was
				// dropped, h3code keeps its earlier value.
				SQLiteDatabase mydb1 = openOrCreateDatabase("xid_menu",
						MODE_PRIVATE, null);
				Cursor c1 = mydb1
						.rawQuery(
								"select sun,U_DEPT,U_DEPT_C from bojikhklist_new where sun='"
										+ deptcode.get(position) + "'",
								null);
				c1.moveToFirst();
				if (c1.getCount() > 0) {
					h3code = c1.getString(2);
				}

				c1.close();
				mydb1.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, statusnm);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner23.setPrompt("학적상태 선택");
		spinner23.setAdapter(adapter3);
		spinner23.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Fetches the row for this position and copies U_STATUS_C into hjcode, which mode
				// 2 and mode 3 send as status_c.
				SQLiteDatabase mydb2 = openOrCreateDatabase("xid_menu",
						MODE_PRIVATE, null);
				Cursor c2 = mydb2
						.rawQuery(
								"select sun,U_STATUS,U_STATUS_C from bojikhklist_new where sun='"
										+ statuscode.get(position) + "'",
								null);
				c2.moveToFirst();
				if (c2.getCount() > 0) {
					hjcode = c2.getString(2);
				}

				c2.close();
				mydb2.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, hgnm);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner24.setPrompt("학년 선택");
		spinner24.setAdapter(adapter4);
		spinner24.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The query selects U_GRD twice, so column 2 is the grade text itself; a row whose
				// U_GRD is "3" sets hncode to "3", which is later sent as grd.
				SQLiteDatabase mydb4 = openOrCreateDatabase("xid_menu",
						MODE_PRIVATE, null);
				Cursor c4 = mydb4
						.rawQuery(
								"select sun,U_GRD,U_GRD from bojikhklist_new where sun='"
										+ hgcode.get(position) + "'",
								null);
				c4.moveToFirst();
				if (c4.getCount() > 0) {
					hncode = c4.getString(2);
				}

				c4.close();
				mydb4.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Closing here does not affect the listeners, since each of them opens its own connection
		// to the same database.
		mydb.close();
	}

	/**
	 * Runs mode 1: sends every timetable code stored for the chosen subject and stores the
	 * returned students in honam_Student_ProList before listing them.
	 */
	public void getstudentlist() {
		SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
				MODE_PRIVATE, null);
		// The result table is dropped and recreated on every search so listshow sees only rows
		// from this reply; sugang_gubun holds the absence class computed in the response handler.
		mydb.execSQL("drop table if exists honam_Student_ProList");
		mydb.execSQL("create table if not exists "
				+ "honam_Student_ProList"
				+ "(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "sugang_student_name TEXT,"
				+ "sugang_department_name TEXT,"
				+ "sugang_student_id TEXT," + "attend TEXT," + "hak TEXT,"
				+ "sugang_department_code TEXT," + "late TEXT,gong TEXT,"
				+ "none TEXT,absent TEXT,t_count TEXT,early TEXT,"
				+ "sugang_gubun TEXT," + "app TEXT" + ");"); // app필드는 추가필드 및 안드로이드

		Context applicationContext = getApplicationContext();
		String url = Xidstory_main
				.MainURL(applicationContext, "") + "e_d_new/simple_chulseokbu_kind";

		final AsyncHttpClient client3 = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jo = new JSONObject();
		JSONArray ja2 = new JSONArray();

		JSONArray ja = new JSONArray();
		String key = "";
		// Every scode stored under the chosen sdcode goes into the dridList array, so a subject
		// with several stored entries sends all of them in one request.
		Cursor mCursor_timetable = mydb
				.rawQuery(
						"select scode from roll_book_subject where sgubun='rollbook' and sdcode=?",
						new String[] { this.sdcode });
		mCursor_timetable.moveToFirst();
		mCursor_timetable.moveToFirst();
		if (mCursor_timetable.getCount() > 0) {
			for (int i = 0; i < mCursor_timetable.getCount(); i++) {
				ja2.put(mCursor_timetable.getString(0));
				mCursor_timetable.moveToNext();
			}
		}
		mCursor_timetable.close();
		mydb.close();

		try {
			jo.put("dridList", ja2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("보낸값", jo.toString());
		try {
			key = shinc.sencrypt(jo.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		showDialog(DEFAULT_PROGRESS_BAR);
		params.put("key", key);
		// Unlike the other requests this one goes to Xidstory_main.MainURL with the key parameter
		// and Xidstory_main's cookie store, and its reply is read with sdecrypt and checked under
		// xidedu.xmsg rather than base.msg.
		client3.setCookieStore(Xidstory_main.myCookieStoremain);
		client3.setTimeout(25000);
		client3.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int status, Header[] headers, byte[] resposeBody) {
				String js = "";
				if (resposeBody != null) {
					try {
						js = shinc.sdecrypt(new String(resposeBody));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					js = "";
				}
				// A null or undecodable body leaves js empty: the toast is shown, then parsing the
				// empty string throws a JSONException that is logged, and the dialog is still
				// dismissed at the end.
				if (js.equals("")) {
					toastshow(getText(R.string.all_message1).toString());
				}
				Log.e("aa",js);
				JSONObject jo2;
				try {
					jo2 = new JSONObject(js); // result
					JSONObject joo = jo2.getJSONObject("xidedu");
					// Only an xmsg of exactly Ok fills the table; any other value leaves the list
					// as it was and just dismisses the dialog.
					if (joo.getString("xmsg").equals("Ok")) {
						JSONArray mJsonObj = jo2.getJSONArray("result");

						SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
								MODE_PRIVATE, null);
						if (mJsonObj.length() != 0) {
							for (int i = 0; i < mJsonObj.length(); i++) {
								String sql2 = "";
								Log.e("ddd", mJsonObj.getJSONObject(i).toString());
								
									// The first attempt reads upper-case keys; if anything in it
									// throws, the catch block repeats the same insert with
									// lower-case keys, so replies using either key case are
									// stored.
									try{
									float t_count = Float.parseFloat(mJsonObj
											.getJSONObject(i)
											.getString("T_COUNT"));
									float absent = Float.parseFloat(mJsonObj
											.getJSONObject(i).getString("ABSENT"));
									String gubun = "0";
									// Absence ratio classes: 5 of 16 gives 0.3125, above 0.25, so
									// "9"; 4 of 16 gives exactly 0.25, not above it but at least
									// 0.2, so "2"; 3 of 16 gives 0.1875, so "0". Zero absences
									// skip the division, so a t_count of 0 with no absences still
									// gives "0".
									if(absent != 0f) {
										float f = absent/t_count;
										if(f > 0.25f){
											gubun = "9";
										} else if(f >= 0.2f){
											gubun = "2";
										} else {
											gubun = "0";
										}
									}
									
									sql2 = "insert into honam_Student_ProList(sugang_student_name,sugang_department_name,"
											+ "sugang_student_id,attend,hak,"
											+ "sugang_department_code,late,gong,"
											+ "none,absent,t_count,early,sugang_gubun,app) "
											+ "values(\""
											+ mJsonObj.getJSONObject(i).getString(
													"SUGANG_STUDENT_NAME")
											+ "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"SUGANG_DEPARTMENT_NAME")
											+ "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"SUGANG_STUDENT_ID")
											+ "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"ATTEND")
											+ "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"HAK")
											+ "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"SUGANG_DEPARTMENT_CODE")
											+ "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"LATE") + "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"GONG") + "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"NONE") + "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"ABSENT") + "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"T_COUNT") + "\",\""
											+ mJsonObj.getJSONObject(i).getString(
													"EARLY") + "\",\""+gubun+"\","
											+ "\"Android\");";

									mydb.execSQL(sql2);
									Log.e("sql2", sql2);
								}catch(Exception e){
									// Same computation for lower-case keys; a JSONException thrown
									// here leaves the loop and reaches the outer catch, so
									// listshow is skipped for this reply.
									float t_count = Float.parseFloat(mJsonObj
											.getJSONObject(i)
											.getString("t_count"));
									float absent = Float.parseFloat(mJsonObj
											.getJSONObject(i).getString("absent"));
									String gubun = "0";
									if(absent != 0f){
										float f = absent/t_count;
										if(f > 0.25f){
											gubun = "9";
										} else if(f >= 0.2f){
											gubun = "2";
										} else {
											gubun = "0";
										}
										
									}
									
									sql2 = "insert into honam_Student_ProList(sugang_student_name,sugang_department_name,"
										+ "sugang_student_id,attend,hak,"
										+ "sugang_department_code,late,gong,"
										+ "none,absent,t_count,early,sugang_gubun,app) "
										+ "values(\""
										+ mJsonObj.getJSONObject(i).getString(
												"sugang_student_name")
										+ "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"sugang_department_name")
										+ "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"sugang_student_id")
										+ "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"attend")
										+ "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"hak")
										+ "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"sugang_department_code")
										+ "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"late") + "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"gong") + "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"none") + "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"absent") + "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"t_count") + "\",\""
										+ mJsonObj.getJSONObject(i).getString(
												"early") + "\",\""+gubun+"\","
										+ "\"Android\");";

										mydb.execSQL(sql2);
										Log.e("sql2", sql2);
								}
							}
						}
						// listshow reads the new rows back through this same connection before it
						// is closed.
						listshow(mydb,"S");
						mydb.close();
					}
				} catch (JSONException e) {
					Log.e("shin", e.getMessage());
				}
				dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				toastshow(getText(R.string.all_message2).toString());
				dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);
			}
		});
	}

	/**
	 * Refreshes bojikhklist_new, the local source for the department, status and grade spinners,
	 * from the server for the year and term held in Bsangdam_main.
	 */
	public void getjidoparam() {
		SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
				MODE_PRIVATE, null);
		// The table is dropped and recreated before the request, so until the reply arrives the
		// spinner listeners find no rows and leave their codes unchanged.
		mydb.execSQL("drop table if exists bojikhklist_new");
		mydb.execSQL("create table if not exists "
				+ "bojikhklist_new"
				+ "(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
				// 조회 년도.학기.캠퍼스
				+ "HK_Y TEXT," + "HK_S TEXT," + "U_CAMPUS TEXT,U_CAMPUS_C TEXT,"
				// 학부.과.전공
				+ "U_DAEHAK TEXT,U_DAEHAK_C TEXT," + "U_DEPT TEXT,U_DEPT_C TEXT,"
				+ "U_MAJOR TEXT,U_MAJOR_C TEXT,"
				// 입학구분.입학구분명
				+ "U_GB TEXT,U_GB_C TEXT,"
				// 학적상태.학적상태명
				+ "U_STATUS TEXT,U_STATUS_C TEXT,"
				// 학년.반
				+ "U_GRD TEXT,U_CLS TEXT," +
				// 직급.직급명
				"U_JIK TEXT,U_JIK_C TEXT," +
				"U_DN TEXT);");

		mydb.close();

		Context applicationContext = getApplicationContext();
		String url = "";
		url = Bsangdam_main.BsangdamURL(applicationContext, "")
				+ "e_a_dept_grade_status";

		final AsyncHttpClient client3 = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jo = new JSONObject();
		String key = "";
		try {
			// hk_y and hk_s come from sdlogin, which takes them from the HK_list entry with the
			// highest HK_NUM.
			jo.put("hk_y", Bsangdam_main.hk_y);
			jo.put("hk_s", Bsangdam_main.hk_s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			key = shinc.sencrypt(jo.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("보낸값", jo.toString());
		showDialog(DEFAULT_PROGRESS_BAR);
		// This and the following requests send the body as ikey and use
		// Bsangdam_main.sangdamcookiestore, the cookie store sdlogin created.
		params.put("ikey", key);
		client3.setTimeout(25000);
		client3.setCookieStore(Bsangdam_main.sangdamcookiestore);
		client3.post(url, params, new AsyncHttpResponseHandler() {


			@Override
			public void onSuccess(int status, Header[] headers, byte[] resposeBody) {
				String js = "";
				String gajong = "";
				if (resposeBody != null) {
					Log.e("받은값",new String(resposeBody));
					try {
						js = shinc.sdecryptutf(new String(resposeBody));
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					js = "";
				}
				if (js.equals("")) {
					toastshow(getText(R.string.all_message1).toString());
				}
				Log.e("받은값",js);
				JSONObject jo2;
				try {
					jo2 = new JSONObject(js); // result
					JSONObject joo = jo2.getJSONObject("base");
					gajong = joo.getString("msg");
					// NoAuth closes the dialog and returns at once; any message other than NoAuth
					// or OK falls through to the dismiss at the end with no table change.
					if (gajong.equals("NoAuth")) {
						dlgProgress.dismiss();
						removeDialog(DEFAULT_PROGRESS_BAR);
						return;
					} else {
						if (joo.getString("msg").equals("OK")) { //자료가 있음.
							JSONArray mJsonObj = jo2.getJSONArray("result");

							// An empty result array leaves the table empty and does not rebuild
							// the spinners, so they keep their previous entries.
							if (mJsonObj.length() != 0) {
								String sql2 = "";
								SQLiteDatabase mydb = openOrCreateDatabase(
										"xid_menu", MODE_PRIVATE, null);

								for (int i = 0; i < mJsonObj.length(); i++) {

									sql2 = "insert into bojikhklist_new("
											+ "HK_Y,HK_S,"
											+ "U_CAMPUS,U_CAMPUS_C,"
											+ "U_DAEHAK,U_DAEHAK_C,"
											+ "U_DEPT,U_DEPT_C,"
											+ "U_MAJOR,U_MAJOR_C,"
											+ "U_GB,U_GB_C,"
											+ "U_STATUS,U_STATUS_C,"
											+ "U_GRD,U_CLS,"
											+ "U_JIK,U_JIK_C," + "U_DN) "
											+ "values(\""
											+ mJsonObj.getJSONObject(i)
													.getString("HK_Y") + "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("HK_S") + "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_CAMPUS")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_CAMPUS_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_DAEHAK")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_DAEHAK_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_DEPT")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_DEPT_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_MAJOR")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_MAJOR_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_GB") + "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_GB_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_STATUS")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_STATUS_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_GRD") + "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_CLS") + "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_JIK")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_JIK_C")
											+ "\",\""
											+ mJsonObj.getJSONObject(i)
													.getString("U_DN") + "\");";

									mydb.execSQL(sql2);
								}
								mydb.close();
								// Rebuilding with kind B fills the department, status and grade
								// lists from the fresh rows; the subject spinner gets an empty
								// adapter.
								setSpinnerView("B");
							}
						}
					}
				} catch (JSONException e) {
					Log.e("shin", e.getMessage());
				}
				dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);
				toastshow(getText(R.string.all_message2).toString());
			}
		});
	}

	/**
	 * Runs modes 2 and 3: grade is sent as grd, jido as status_c, and dept only when it is not
	 * empty; the returned students replace student_List_new and are listed as kind J.
	 */
	public void getjidostulist(String grade, String jido, String dept) {
		SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
				MODE_PRIVATE, null);
		// Dropped and recreated on every search so the list shows only this reply's students.
		mydb.execSQL("drop table if exists student_List_new");
		mydb.execSQL("create table if not exists "
				+ "student_List_new"
				+ "(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "EU_NUM TEXT,"
				// 조회 년도.학기
				+ "HK_Y TEXT," + "HK_S TEXT,"
				// 성명
				+ "U_NM TEXT,"
				// 학번
				+ "M_ID TEXT,"
				// 캠퍼스.캠퍼스 명
				+ "U_CAMPUS TEXT,U_CAMPUS_C TEXT,"
				// 학부.학과명
				+ "U_DAEHAK TEXT,U_DAEHAK_C TEXT,U_DEPT_C TEXT,U_DEPT TEXT,"
				// 전공
				+ "U_MAJOR TEXT,U_MAJOR_C TEXT,U_DN TEXT,"
				// 학년.반
				+ "U_GRD TEXT,U_CLS TEXT,"
				// 입학구분.입학구분명
				+ "U_GB TEXT,U_GB_C TEXT,"
				// 직급.직급명
				+ "U_JIK TEXT,U_JIK_C TEXT,"
				// 학적상태.학적상태명
				+ "U_STATUS TEXT,U_STATUS_C TEXT,"
				+ "U_CHG_DATE TEXT,"
				+ "U_BOJIK TEXT,"
				// 지도교수
				+ "U_JIDO TEXT,"
				// 생년월일
				+ "U_BIRTH TEXT,"
				// 연락처.이메일
				+ "U_PH TEXT,U_EM TEXT,"
				// 성별.성별명
				+ "U_SEX TEXT,U_SEX_C TEXT,"
				// 국적.국적명
				+ "U_NA TEXT,U_NA_C TEXT,"
				+ "U_PT TEXT,U_SS TEXT,"
				// 예비출미.출미
				+ "U_SG_CNT TEXT,U_PRE_CHULMI_CNT TEXT,U_CHULMI_CNT TEXT,"
				// 추가정보1~5
				+ "U_ETC_1 TEXT,U_ETC_2 TEXT,U_ETC_3 TEXT,U_ETC_4 TEXT,U_ETC_5 TEXT,"
				+ "E_U_I_T TEXT," + "JIDO_NAME TEXT" + ");");
		mydb.close();

		Context applicationContext = getApplicationContext();
		String key = "";
		String url = Bsangdam_main.BsangdamURL(applicationContext, "") + "e_a_student_list";

		final AsyncHttpClient client3 = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jo = new JSONObject();

		try {
			jo.put("hk_y", Bsangdam_main.hk_y);
			jo.put("hk_s", Bsangdam_main.hk_s);
			if (dept.equals("") == false)
				jo.put("dept", dept);
			jo.put("grd", grade);
			jo.put("status_c", jido);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("보낸값", jo.toString());
		try {
			key = shinc.sencrypt(jo.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		showDialog(DEFAULT_PROGRESS_BAR);
		params.put("ikey", key);
		client3.setTimeout(25000);
		client3.setCookieStore(Bsangdam_main.sangdamcookiestore);
		client3.post(url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int status, Header[] header, byte[] resposeBody) {
						String js = "";
						if (resposeBody != null) {
							try {
								js = shinc.sdecryptutf(new String(
										resposeBody));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else {
							js = "";
						}
						if (js.equals("")) {
							toastshow(getText(R.string.all_message1).toString());
						}

						Log.e("받은값aaa", js);
						try {
							JSONObject json = new JSONObject(js);
							JSONObject json1 = json.getJSONObject("base");

							if (json1.getString("msg")
									.equals("OK")) {
								JSONArray mJsonObj = json
										.getJSONArray("result");

								SQLiteDatabase mydb = openOrCreateDatabase(
										"xid_menu", MODE_PRIVATE, null);
								// All inserts run in one transaction; listshow reads the
								// uncommitted rows through the same connection, and
								// setTransactionSuccessful makes endTransaction commit them.
								mydb.beginTransaction();
								if (mJsonObj.length() != 0) {
									for (int i = 0; i < mJsonObj.length(); i++) {
										String sql2 = "";

										sql2 = "insert into student_List_new("
												+ "EU_NUM,HK_Y,HK_S,U_NM,"
												+ "M_ID,U_CAMPUS,U_CAMPUS_C,"
												+ "U_DAEHAK,U_DAEHAK_C,U_DEPT_C,U_DEPT,"
												+ "U_MAJOR,U_MAJOR_C,U_DN,"
												+ "U_GRD,U_CLS,U_GB,U_GB_C,"
												+ "U_JIK,U_JIK_C,U_STATUS,U_STATUS_C,"
												+ "U_CHG_DATE,U_BOJIK,U_JIDO,U_BIRTH,"
												+ "U_PH,U_EM,U_SEX,U_SEX_C,"
												+ "U_NA,U_NA_C,U_PT,U_SS,"
												+ "U_SG_CNT,U_PRE_CHULMI_CNT,U_CHULMI_CNT,"
												+ "U_ETC_1,U_ETC_2,U_ETC_3,U_ETC_4,U_ETC_5,"
												+ "E_U_I_T,JIDO_NAME"
												+ ") "
												+ "values(\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("EU_NUM")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("HK_Y")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("HK_S")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_NM")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("M_ID")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_CAMPUS")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_CAMPUS_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_DAEHAK")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_DAEHAK_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_DEPT_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_DEPT")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_MAJOR")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_MAJOR_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_DN")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_GRD")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_CLS")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_GB")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_GB_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_JIK")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_JIK_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_STATUS")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_STATUS_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_CHG_DATE")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_BOJIK")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_JIDO")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_BIRTH")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_PH")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_EM")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_SEX")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_SEX_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_NA")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_NA_C")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_PT")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("U_SS")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_SG_CNT")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_PRE_CHULMI_CNT")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_CHULMI_CNT")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_ETC_1")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_ETC_2")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_ETC_3")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_ETC_4")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"U_ETC_5")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString("E_U_I_T")
												+ "\",\""
												+ mJsonObj
														.getJSONObject(i)
														.getString(
																"JIDO_NAME")
												+ "\"" + ");";
										mydb.execSQL(sql2);
									}
									listshow(mydb, "J");
								} else {
									// With an empty result only the toast is shown; listshow is
									// not called, so the list keeps whatever it showed before.
									toastshow("대상학생이 없습니다.");
								}
								mydb.setTransactionSuccessful();
								mydb.endTransaction();
								mydb.close();
								
							}
						} catch (JSONException e) {
							Log.e("shin", e.getMessage());
						}
						dlgProgress.dismiss();
						removeDialog(DEFAULT_PROGRESS_BAR);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						toastshow(getText(R.string.all_message2)
								.toString());
						dlgProgress.dismiss();
						removeDialog(DEFAULT_PROGRESS_BAR);
					}
				});
	}

	/**
	 * Runs mode 4: sends the typed text as user and stores the matching people in
	 * sangdam_user_search before listing them as kind U.
	 */
	public void getsearchuser(String txt) {
		SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",
				MODE_PRIVATE, null);
		mydb.execSQL("drop table if exists sangdam_user_search");
		mydb.execSQL("create table if not exists "
				+ "sangdam_user_search"
				+ "(sun INTEGER PRIMARY KEY AUTOINCREMENT," + "cu_num TEXT,"
				+ "c_id TEXT," + "c_nm TEXT," + "u_gb TEXT," + "u_grd TEXT,"
				+ "u_status TEXT," + "u_dept1 TEXT,u_dept1_nm TEXT,"
				+ "u_dept2 TEXT,u_dept2_nm TEXT," + "u_dept3 TEXT,"
				+ "u_dept3_nm TEXT,u_dept4 TEXT,u_dept4_nm TEXT,"
				+ "etc_1 TEXT," + "etc_2 TEXT,valid_yn TEXT,sync_yn TEXT" + ");");
		mydb.close();

		Context applicationContext = getApplicationContext();
		String url = "";
		String key = "";

		url = Bsangdam_main.BsangdamURL(applicationContext, "") + "c_search_user";

		final AsyncHttpClient client3 = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jo = new JSONObject();

		try {
			jo.put("user", txt);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("보낸값", jo.toString());
		try {
			key = shinc.sencrypt(jo.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		showDialog(DEFAULT_PROGRESS_BAR);
		params.put("ikey", key);
		client3.setTimeout(25000);
		client3.setCookieStore(Bsangdam_main.sangdamcookiestore);
		client3.post(url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int status, Header[] headers, byte[] resposeBody) {
						String js = "";
						if (resposeBody != null) {
							try {
								js = shinc.sdecryptutf(new String(
										resposeBody));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else {
							js = "";
						}
						if (js.equals("")) {
							toastshow(getText(R.string.all_message1).toString());
						}
						Log.e("받은값aaa", js);
						try {
							JSONObject json = new JSONObject(js);
							JSONObject joo = json.getJSONObject("base");

							// ParamError only shows a toast; the success check below compares with
							// Ok, not the OK used by the other handlers in this activity.
							if (joo.getString("msg").equals("ParamError")) {
								toastshow("검색조건이 잘못되었습니다.");
							}
							
							if (joo.getString("msg").equals("Ok")) {
								JSONArray mJsonObj = json.getJSONArray("result");
								SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",MODE_PRIVATE, null);
								mydb.beginTransaction();
								if (mJsonObj.length() != 0) {
									for (int i = 0; i < mJsonObj.length(); i++) {
										String sql2 = "";

										// u_status is optional in the reply and stored as empty
										// when absent; every other key must be present, or
										// getString throws and the handler skips the rest of its
										// table work.
										sql2 = "insert into sangdam_user_search("
												+ "cu_num,c_id,c_nm,"
												+ "u_gb,u_grd,u_status,"
												+ "u_dept1,u_dept1_nm,"
												+ "u_dept2,u_dept2_nm,"
												+ "u_dept3,u_dept3_nm,u_dept4,u_dept4_nm,"
												+ "etc_1,etc_2,valid_yn,sync_yn"
												+ ") "
												+ "values(\""
												+ mJsonObj.getJSONObject(i).getString("cu_num") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("c_id") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("c_nm") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_gb") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_grd") + "\",\""
												+ (mJsonObj.getJSONObject(i).has("u_status") ? mJsonObj.getJSONObject(i).getString("u_status"):"") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept1") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept1_nm") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept2") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept2_nm") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept3") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept3_nm") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept4") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("u_dept4_nm") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("etc_1") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("etc_2") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("valid_yn") + "\",\""
												+ mJsonObj.getJSONObject(i).getString("sync_yn") + "\");";
										mydb.execSQL(sql2);
									}
									listshow(mydb, "U");
								} else {
									toastshow("검색결과가 없습니다.");
								}
								mydb.setTransactionSuccessful();
								mydb.endTransaction();
								mydb.close();
							}
						} catch (JSONException e) {
							Log.e("shin", e.getMessage());
						}
						dlgProgress.dismiss();
						removeDialog(DEFAULT_PROGRESS_BAR);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						toastshow(getText(R.string.all_message2).toString());
						dlgProgress.dismiss();
						removeDialog(DEFAULT_PROGRESS_BAR);
					}
				});

	}

	/**
	 * Replaces the row list from the table that matches kind: S reads honam_Student_ProList, U
	 * reads sangdam_user_search, anything else reads student_List_new; the caller owns and closes
	 * mydb.
	 */
	public void listshow(SQLiteDatabase mydb, String kind) {
		m_orders = new ArrayList<Feed>(1);
		m_orders.clear();

		Cursor mCursor;

		if (kind.equals("S")) {
			mCursor = mydb.rawQuery("select * from honam_Student_ProList order by sugang_student_name", null);
			mCursor.moveToFirst();

			for (int i = 0; i < mCursor.getCount(); i++) {
				// A sugang_gubun of "2" sets prechulmi to a blank and chulmi to "0", so only the
				// 출미예정 label shows; "9" shows only the 출미 label; "0" hides both, since getView
				// hides a count equal to "0".
				Feed o1 = new Feed(mCursor.getString(mCursor
						.getColumnIndex("sugang_student_id")),
						mCursor.getString(mCursor
								.getColumnIndex("sugang_student_name")),
						mCursor.getString(mCursor.getColumnIndex("hak")),
						mCursor.getString(mCursor
								.getColumnIndex("sugang_department_name")),
						(mCursor.getString(mCursor.getColumnIndex("sugang_gubun")).equals("2")? " " : "0"),
						(mCursor.getString(mCursor.getColumnIndex("sugang_gubun")).equals("9")? " " : "0"));
				m_orders.add(o1);
				mCursor.moveToNext();
			}
		} else if (kind.equals("U")) {
			mCursor = mydb.rawQuery("select * from sangdam_user_search order by c_nm,u_dept3_nm,u_grd,c_id", null);
			mCursor.moveToFirst();
			for (int i = 0; i < mCursor.getCount(); i++) {
				// User search rows pass u_gb as sgubun and etc_1 as etc1; getView shows the grade
				// with the 학년 suffix when u_gb is 학생, otherwise the u_gb text itself.
				Feed o1 = new Feed(mCursor.getString(mCursor.getColumnIndex("c_id")),
						mCursor.getString(mCursor.getColumnIndex("c_nm")),
						mCursor.getString(mCursor.getColumnIndex("u_grd")),
						mCursor.getString(mCursor.getColumnIndex("u_status")),
						mCursor.getString(mCursor.getColumnIndex("u_dept3_nm")),
						mCursor.getString(mCursor.getColumnIndex("u_gb")),
						mCursor.getString(mCursor.getColumnIndex("etc_1")));
				m_orders.add(o1);
				mCursor.moveToNext();
			}
		} else {
			mCursor = mydb.rawQuery(
					"select * from student_List_new order by U_NM", null);
			mCursor.moveToFirst();

			for (int i = 0; i < mCursor.getCount(); i++) {
				// Student rows carry both stored counts, U_PRE_CHULMI_CNT and U_CHULMI_CNT, which
				// getView shows only when they are not "0".
				Feed o1 = new Feed(mCursor.getString(mCursor
						.getColumnIndex("M_ID")),
						mCursor.getString(mCursor.getColumnIndex("U_NM")),
						mCursor.getString(mCursor.getColumnIndex("U_GRD")),
						mCursor.getString(mCursor.getColumnIndex("U_STATUS")),
						mCursor.getString(mCursor.getColumnIndex("U_DEPT")),
						mCursor.getString(mCursor.getColumnIndex("U_GB")),
						mCursor.getString(mCursor
								.getColumnIndex("U_PRE_CHULMI_CNT")),
						mCursor.getString(mCursor.getColumnIndex("U_CHULMI_CNT")));
				m_orders.add(o1);
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		
		// The count label shows the number of rows read for this kind.
		sd_user_search1.setText(Integer.toString((mCursor).getCount()));
		m_adapter = new FeedAdapter(getApplicationContext(),
				R.layout.sd_res_user, m_orders);
		mylistview.setDividerHeight(1);
		mylistview.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
	}

	// listadapter
	class Feed {
		private String sid;
		private String sname;
		private String grade;
		private String status;
		private String depart;
		private String sgubun;
		private String prechulmi;
		private String chulmi;
		private String etc1;

		/**
		 * Three constructors match the three list kinds: this one for subject searches, the next
		 * for user searches with etc1, the last for student lists with status and both counts;
		 * fields a constructor does not set stay null.
		 */
		public Feed(String sid, String sname, String grade, String depart,
				String prechulmi, String chulmi) {
			this.sid = sid;
			this.sname = sname;
			this.grade = grade;
			this.depart = depart;
			this.prechulmi = prechulmi;
			this.chulmi = chulmi;
		}

		public Feed(String sid, String sname, String grade, String status,
				String depart, String sgubun, String etc1) {
			this.sid = sid;
			this.sname = sname;
			this.grade = grade;
			this.status = status;
			this.depart = depart;
			this.sgubun = sgubun;
			this.etc1 = etc1;
		}

		public Feed(String sid, String sname, String grade, String status,
				String depart, String sgubun, String prechulmi, String chulmi) {
			this.sid = sid;
			this.sname = sname;
			this.grade = grade;
			this.status = status;
			this.depart = depart;
			this.sgubun = sgubun;
			this.prechulmi = prechulmi;
			this.chulmi = chulmi;
		}

		public String getSid() {
			return sid;
		}

		public String getSname() {
			return sname;
		}

		public String getGrade() {
			return grade;
		}

		/**
		 * A null status becomes empty so the second row line never prints null; the other getters
		 * may return null, and getView checks sgubun, prechulmi and chulmi itself.
		 */
		public String getStatus() {
			return status == null ? "" : status;
		}

		public String getDepart() {
			return depart;
		}

		public String getSgubun() {
			return sgubun;
		}

		public String getPrechulmi() {
			return prechulmi;
		}

		public String getChulmi() {
			return chulmi;
		}

		public String getEtc1() {
			return etc1;
		}
	}

	/**
	 * Keeps its own reference to the list it was built with; listshow and radiobtnselect always
	 * create a new adapter with a new list instead of changing this one.
	 */
	private class FeedAdapter extends ArrayAdapter<Feed> {

		private ArrayList<Feed> items;

		public FeedAdapter(Context context, int textViewResourceId,
				ArrayList<Feed> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as it is; a new one is inflated from sd_res_useritem
			// only when the list has none to recycle.
			View v = convertView;
			Feed o = items.get(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sd_res_useritem, null);
			}
			if (o != null) {
				TextView rv1 = (TextView) v.findViewById(R.id.sdtext1);
				TextView rv2 = (TextView) v.findViewById(R.id.sdtext2);
				TextView rv3 = (TextView) v.findViewById(R.id.sdchulmi1);
				TextView rv4 = (TextView) v.findViewById(R.id.sdchulmi2);

				rv1.setText(o.getSname() + "(" + o.getSid() + ")");
				
				// For depart X, sgubun 학생, grade 2 and empty status the line reads "X  2학년  "; a
				// null sgubun leaves just the department, two spaces and the status.
				rv2.setText(o.getDepart() + "  " + (o.getSgubun() == null ? "" : o.getSgubun().equals("학생") ? o.getGrade() + "학년" : o.getSgubun())
						+ "  " + o.getStatus());
				
				// Both counts are hidden when null or "0", and every branch sets visibility, so a
				// recycled view never keeps a label from an earlier row.
				if (o.getPrechulmi() == null || o.getPrechulmi().equals("0")) {
					rv3.setVisibility(View.GONE);
				} else {
					rv3.setVisibility(View.VISIBLE);
					rv3.setText("출미예정" + o.getPrechulmi());
				}
				
				if (o.getChulmi() == null || o.getChulmi().equals("0")) {
					rv4.setVisibility(View.GONE);
				} else {
					rv4.setVisibility(View.VISIBLE);
					rv4.setText("출미" + o.getChulmi());
				}
			}
			return v;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Without an adapter there is nothing to pick, so the click is ignored.
			if (m_adapter == null) {
				return;
			} else {
				Feed feeditem = m_adapter.getItem(position);
				
				// The pick goes back through static fields of Bsangdam_res and its sluser view,
				// then finish returns to the previous screen.
				Bsangdam_res.seluserid = feeditem.getSid();
				Bsangdam_res.selusername = feeditem.getSname();
				Bsangdam_res.sluser.setText(feeditem.getSname() + "(" + feeditem.getSid() + ")");
				finish();
			}
		}
	};

	/**
	 * Logs in again with the credentials stored in xid_log2, creating a new cookie store, and on
	 * success refreshes the session values in Bsangdam_main and the mode flags in jidogubun.
	 */
	public void sdlogin() {

		SQLiteDatabase mydb = openOrCreateDatabase("xid_menu",MODE_PRIVATE, null);
		Cursor mCursor = mydb.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
		mCursor.moveToFirst();
		// With no stored row the Xidstory_main statics keep their current values and the request
		// is built from those.
		if (mCursor.getCount() > 0) {
			Xidstory_main.xidid = mCursor.getString(0);
			Xidstory_main.xidpass = mCursor.getString(1);
			Xidstory_main.xidname = mCursor.getString(2);
			Xidstory_main.did = mCursor.getString(3);
			Xidstory_main.USER_ID = mCursor.getString(4);
		}
		mCursor.close();

		Context applicationContext = getApplicationContext();
		String url = "";
		String key = "";

		url = Bsangdam_main.BsangdamURL(applicationContext, "") + "b_login";

		final AsyncHttpClient client3 = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject jo = new JSONObject();

		try {
			jo.put("userid", Xidstory_main.xidid); // 전송데이터
			jo.put("usernm", Xidstory_main.xidpass);
			jo.put("role", "PRO");
			String pVersion = getApplicationContext()
					.getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			jo.put("dvc_id", Xidstory_main.did);
			jo.put("dvc_gb", "Android");
			// receive joins the app's version name, the device model and the OS release with
			// hyphens; a NameNotFoundException here skips the remaining keys, which are caught and
			// only logged.
			jo.put("receive", pVersion + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
			jo.put("mac_id","");
			jo.put("mac_name","");
			jo.put("tel_num","");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			key = shinc.sencrypt(jo.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// The new cookie store is assigned before the post, so the session cookies this login
			// receives are the ones getjidoparam, getjidostulist and getsearchuser later send.
			Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
			client3.setCookieStore(Bsangdam_main.sangdamcookiestore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("ikey", key); // 암호화된값
		client3.setTimeout(25000);
		client3.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int status, Header[] headers,
					byte[] resposeBody) {
				String js = "";
				if (resposeBody != null) {
					try {
						js = shinc.sdecryptutf(new String(resposeBody));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					js = "";
				}
				if (js.equals("")) {
					toastshow(getText(R.string.all_message1).toString());
				}

				try {
					Log.e("jj","l="+js);
					JSONObject jsono = new JSONObject(js);
					JSONObject json1 = jsono.getJSONObject("base");

					if (json1.getString("msg").equals("OK")) {
						JSONObject json = jsono.getJSONObject("user");

						String xid_id = json.getString("userid"); // id
						String xid_name = json.getString("usernm"); // 이름

						Bsangdam_main.sdid = xid_id;
						Bsangdam_main.sdnm = xid_name;

						JSONObject json2 = jsono.getJSONObject("result");
						JSONArray mJsonObj2 = json2
								.getJSONArray("HK_list");

						// Picks the HK_list entry with the largest HK_NUM as a number: for values
						// 101, 105 and 103 it keeps index 1. An empty list leaves maxvalue at 0,
						// getJSONObject(0) throws, and the exception is only logged.
						int maxvalue = 0;
						String maxhknum = "000000";
						for (int i = 0; i < mJsonObj2.length(); i++) {
							if (Integer.parseInt(maxhknum) < Integer
									.parseInt(mJsonObj2.getJSONObject(i)
											.getString("HK_NUM"))) {
								maxhknum = mJsonObj2.getJSONObject(i)
										.getString("HK_NUM");
								maxvalue = i;
							}
						}

						String bojik = mJsonObj2.getJSONObject(maxvalue)
								.getString("bojik_check");
						String jido = mJsonObj2.getJSONObject(maxvalue)
								.getString("jido_cnt");
						String hk_y = mJsonObj2.getJSONObject(maxvalue)
								.getString("HK_Y");
						String hk_s = mJsonObj2.getJSONObject(maxvalue)
								.getString("HK_S");

						Bsangdam_main.hk_y = hk_y;
						Bsangdam_main.hk_s = hk_s;

						// B is added once when bojik_check is non-empty and not the text null, and
						// removed otherwise, so jidogubun never holds a duplicate B.
						if (bojik != null && !bojik.equals("null")
								&& !bojik.equals("")) {
							Bsangdam_main.jidogubun = Bsangdam_main.jidogubun
									+ ((Bsangdam_main.jidogubun)
											.contains("B") == true ? ""
											: "B");
						} else {
							if (Bsangdam_main.jidogubun.contains("B"))
								Bsangdam_main.jidogubun = Bsangdam_main.jidogubun.replace("B", "");
						}

						// Any jido_cnt other than "0" adds J once; "0" removes it.
						if (jido.equals("0") == false) {
							Bsangdam_main.jidogubun = Bsangdam_main.jidogubun
									+ ((Bsangdam_main.jidogubun)
											.contains("J") == true ? ""
											: "J");
						} else {
							if (Bsangdam_main.jidogubun.contains("J"))
								Bsangdam_main.jidogubun = Bsangdam_main.jidogubun.replace("J", "");
						}

						// Kind 1 rebuilds the mode buttons from the new flags without starting
						// another login.
						setradiobutton(1);
					}
				} catch (JSONException e) {
					Log.e("jj","e="+e);
					
				}
			}

			// Failure is only logged: sdlogin shows no progress dialog, so there is nothing to
			// dismiss, and no toast is shown.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response,
					Throwable error) {
				Log.e("받은값zzzzz:", "ㅠㅠ");
			}
		});
	}

}

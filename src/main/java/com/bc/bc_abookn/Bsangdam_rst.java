/*
 * Shows the recorded results of one counselling session (cnum): the screen fetches the session's
 * result rows from the server, caches them in the local sdresult table, and builds an expandable
 * list from that table with an overall group and one group per target. onCreate starts the fetch,
 * and onResume branches on the static state value: it sends the user to Bsangdam_rst_modi, closes,
 * shows a warning or redraws the list, then fills the header from the session's sdlist_c row.
 * Every request sends a JSON body passed through shinc.sencrypt as the single form field ikey, and
 * every reply goes through one of shinc's decrypt methods. A "NoAuth" reply makes sdlogin sign in
 * again and repeat the fetch. The overall group's row starts a chain in which getImageOne fetches
 * one screenshot per request and then calls itself for the next, filling a horizontal thumbnail
 * list whose taps open a full-size pager dialog.
 */
package com.bc.bc_abookn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_rst extends Activity {
	static MyExpandableListAdapter m_adapter;
	/**
	 * Groups read directly by the expandable list adapter, rebuilt from scratch on each listshow
	 * call: an overall group with target_id "0" and one group per target person. It is static, so
	 * every adapter instance sees the latest list.
	 */
	static ArrayList<Feed> m_orders;
	/**
	 * Session status taken from the intent extras; onResume branches on "1", "11", "2" and "00".
	 * It is static, so a value set in onResume is still there when the activity resumes after
	 * Bsangdam_rst_modi closes.
	 */
	static String state;
	/**
	 * Single toast shared by toastshow, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	static Toast t;
	/**
	 * Expand flag per group, indexed like m_orders. listshow recreates it before expanding groups,
	 * the listeners from setListEvent write it, and getGroupView reads it to choose the arrow and
	 * to decide whether a tap expands or collapses.
	 */
	private int[] groupStatus;
	static int listpos = 0;
	/**
	 * Session number kept as a string from the intent. It is quoted into SQL, bound as a query
	 * argument, and parsed with Integer.parseInt in onCreate, where a non-numeric value throws.
	 */
	String cnum;
	/**
	 * Bound in getGroupView to the loading label inside the overall group's row; getImageInit and
	 * getImageOne hide it when loading ends.
	 */
	TextView nowloading;

	Button homebutton2;
	ImageButton backbutton;

	TextView sangseinfo0;
	TextView sangseinfo1;
	TextView sangseinfo2;
	TextView sangseinfo3;

	static ExpandableListView mylistview;

	SQLiteDatabase db;

	/**
	 * Helper whose sencrypt, sdecrypt and sdecryptutf methods wrap every request body and reply in
	 * this screen.
	 */
	kisa shinc;

	/**
	 * Stays "" until setsangseinfo first runs. onResume calls listshow before setsangseinfo when
	 * state is "00", so groups built in that call use "".
	 */
	String wgb = "";

	ImageView ss_image;
	ImageView ss_image_b;
	ArrayList<SS_item> ss_orders;
	RecyclerView ss_listview;
	SSAdapter ss_adapter;
	SS_ViewAdapter ss_vadapter;
	ImageView closebtn;
	TextView ss_cnt_text;
	/**
	 * Counter that gates screenshot loading. listshow resets it to 0, getImageInit raises it to 1,
	 * and each getImageOne call raises it by one until it passes the number of ids.
	 */
	int ss_down = 0;
	/**
	 * Viewer dialog. SSAdapter builds a new one on every thumbnail bind, and showFilter shows
	 * whichever one was built last.
	 */
	Dialog viewdialog;
	/**
	 * Screenshot ids (cimg_num) of this session in stored order. getImageInit fills the array and
	 * getImageOne walks it by index.
	 */
	JSONArray imgjsa = new JSONArray();

	/**
	 * Reuses the one static Toast, so calling this rapidly updates a single popup rather than
	 * stacking several.
	 */
	public void toastshow(String msg) {
		if (t == null) {
			t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			t.setText(msg);
		}
		t.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_result);

		shinc = new kisa();

		// cnum and state are both required; without extras the activity finishes at once.
		// getrstlist starts the server fetch here, and its reply is handled later by the response
		// handler, after the views below have been looked up.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cnum = extras.getString("cnum");
			state = extras.getString("state");
			getrstlist(Integer.parseInt(cnum));
		} else {
			finish();
		}

		backbutton = (ImageButton) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		homebutton2 = (Button) findViewById(R.id.homebutton2);
		// Opens the result editor for the same session, passing the current state so the editor
		// knows whether results already exist.
		homebutton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(),
						Bsangdam_rst_modi.class);
				it.putExtra("cnum", cnum);
				it.putExtra("state", state);
				startActivity(it);
			}
		});

		sangseinfo0 = (TextView) findViewById(R.id.sangseinfo0);
		sangseinfo1 = (TextView) findViewById(R.id.sangseinfo1);
		sangseinfo2 = (TextView) findViewById(R.id.sangseinfo2);
		sangseinfo3 = (TextView) findViewById(R.id.sangseinfo3);

	}

	@SuppressLint("Range")
	@Override
	protected void onResume() {
		super.onResume();
		// A missing or "null" session number cannot be queried, so the screen closes. Execution
		// still falls through to the code below.
		if (cnum == null || cnum.equals("") || cnum.equals("null")) {
			finish();
		}

		// A missing counselor id, name or cookie store triggers a login with savedcnum 0, which
		// refreshes the session without refetching the results.
		if (Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("")
				|| Bsangdam_main.sangdamcookiestore == null) {
			sdlogin(0);
		}

		// Made visible again on every resume because the cancelled-session branch below hides it.
		homebutton2.setVisibility(View.VISIBLE);
		if (state.equals("1")) { // 새로 입력한 것
			toastshow("입력된 결과가 없습니다. 결과를 입력해 주시기 바랍니다.");

			Intent it = new Intent(getApplicationContext(),
					Bsangdam_rst_modi.class);
			it.putExtra("cnum", cnum);
			it.putExtra("state", state);
			startActivity(it);
			state = "11"; // rst_modi 갔다 왔는데 여기서 그냥 돌아오면 다시 리스트로
			return;
		} else if (state.equals("11")) {
			finish();
		} else if (state.equals("2")) { // 취소한것
			toastshow("상담이 정상적으로 진행되지 않아 결과를 조회할 수 없습니다.");
			homebutton2.setVisibility(View.GONE);
		} else if (state.equals("00")) { // 밑에서 정상적으로 상담 마친 것
			// Redraws from the cached sdresult table without another server request.
			listshow();
		}
		// Runs for every state except "1", which returned early after opening the editor.
		setsangseinfo();

	}

	/**
	 * Fills the four header fields from this session's sdlist_c row: the name, the category names,
	 * the scheduled time and the actual time. With no row the fields keep whatever the layout
	 * holds.
	 */
	@SuppressLint("Range")
	public void setsangseinfo() {

		db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		Cursor cc = db.rawQuery(
				"select * from sdlist_c where cnum='" + cnum + "'", null);
		cc.moveToFirst();
		if (cc.getCount() > 0) {

			// The user counts as "counselor" when the list stored the session as the user's own
			// as counselor (sdgubun), and as "client" otherwise. wgb becomes the writer_gb of the
			// empty groups made in listshow.
			wgb = cc.getString(cc.getColumnIndex("sdgubun")).equals("counselor") ? "counselor"
					: "client";

			String jsondata = cc.getString(cc.getColumnIndex("cate"));
			// Brackets are stripped and the rest is split on commas with no trimming. Each piece
			// must match a codelist entry exactly; a missing code is left out.
			jsondata = jsondata.replace("[", "");
			jsondata = jsondata.replace("]", "");
			String[] jsonj = jsondata.split(",");

			String catenm = "";
			if (getcatelist()) {
				// Example: cate "[3,7]" gives the pieces "3" and "7". Each piece is looked up in
				// codelist, and the name at the same index in catelist is appended, giving
				// "nameOf3,nameOf7". getcatelist loads both lists on first use and returns true in
				// every case.
				for (int cz = 0; cz < jsonj.length; cz++) {
					if (Bsangdam_main.codelist.indexOf(jsonj[cz]) < 0) continue;
					catenm = catenm
							+ (catenm.length() == 0 ? "" : ",")
							+ Bsangdam_main.catelist
									.get(Bsangdam_main.codelist
											.indexOf(jsonj[cz]));
				}
			}

			String date = cc.getString(cc.getColumnIndex("date"));
			String stime = cc.getString(cc.getColumnIndex("starttime"));
			String etime = cc.getString(cc.getColumnIndex("endtime"));
			String rtime_s = cc.getString(cc.getColumnIndex("realst"));
			String rtime_e = cc.getString(cc.getColumnIndex("realet"));

			sangseinfo0.setText(cc.getString(cc.getColumnIndex("sname")));
			sangseinfo1.setText(catenm);
			// date is read as eight digits in year, month, day order and becomes dotted. Times are
			// four or six digits: a start of "0930" and an end of "103000" give "09:30~10:30:00"
			// after the date. Shorter values throw StringIndexOutOfBoundsException.
			sangseinfo2.setText(date.substring(0, 4) + "."
					+ date.substring(4, 6) + "." + date.substring(6) + "  "
					+ stime.substring(0, 2) + ":" + stime.substring(2, 4)
					+ (stime.length() > 4 ? ":" + stime.substring(4, 6) : "")
					+ "~" + etime.substring(0, 2) + ":"
					+ etime.substring(2, 4)
					+ (etime.length() > 4 ? ":" + etime.substring(4, 6) : ""));

			// Blank when both actual times are "" or both are "null". Otherwise each side is
			// formatted on its own, so realst "140530" gives "14:05:30", and a side that is
			// missing is left empty beside the "~".
			sangseinfo3
					.setText((rtime_s.equals("") && rtime_e.equals("")) ? ""
							: (rtime_s.equals("null") && rtime_e.equals("null")) ? ""
									: date.substring(0, 4)
											+ "."
											+ date.substring(4, 6)
											+ "."
											+ date.substring(6)
											+ "  "
											+ (rtime_s.equals("") || rtime_s.equals("null") ? "" : rtime_s
													.substring(0, 2)
													+ ":"
													+ rtime_s.substring(2, 4)
													+ ":"
													+ rtime_s.substring(4))
											+ "~"
											+ (rtime_e.equals("") || rtime_e.equals("null") ? "" : rtime_e
													.substring(0, 2)
													+ ":"
													+ rtime_e.substring(2, 4)
													+ ":"
													+ rtime_e.substring(4)));
		}
		cc.close();

	}

	/**
	 * Fetches every result row of session cnum from the server, replaces the local sdresult table
	 * with them and redraws the list. On "NoAuth" it hands cnum to sdlogin, which calls this
	 * method again after signing in.
	 */
	public void getrstlist(final int cnum) {
		// A cancelled session has no results to fetch; onResume shows the warning for this state
		// instead.
		if (state.equals("2")) {
			return;
		}

		// The endpoint URL is the base from Bsangdam_main.BsangdamURL with the endpoint name
		// appended.
		String purl = Bsangdam_main.BsangdamURL(getApplicationContext(), "");
		String surl = purl + "c_result_list";

		RequestParams params = new RequestParams();
		JSONObject sdata = new JSONObject();

		String ikey = "";

		try {
			// The body {"cc_num": n} goes through sencrypt and is posted as the single form field
			// ikey.
			sdata.put("cc_num", cnum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("jj", surl);
		Log.e("jj", sdata.toString());

		try {
			ikey = shinc.sencrypt(sdata.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		params.put("ikey", ikey);
		AsyncHttpClient client = new AsyncHttpClient();
		try {
			// Uses the cookie store shared through Bsangdam_main, which sdlogin replaces when it
			// signs in; it can be null before the first login.
			client.setCookieStore(Bsangdam_main.sangdamcookiestore);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The timeout is 25000 ms, the same value as the other requests in this screen.
		client.setTimeout(25000);
		client.post(surl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {

				String decryptStr = "";
				if (body != null) {
					try {
						decryptStr = shinc.sdecrypt(new String(body));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				// An empty or undecryptable reply shows the toast. JSONObject("") then throws, and
				// the catch below only logs, so nothing else changes.
				if (decryptStr.equals("")) {
					toastshow("c - "
							+ getText(R.string.all_message1).toString());
				}

				try {
					Log.e("jj", decryptStr);
					JSONObject jObject = new JSONObject(decryptStr);
					String msg = jObject.getJSONObject("base").getString("msg");
					// Reply msg "Ok" caches the rows and redraws the list, and "NoAuth" signs in
					// again and then refetches this cnum. Any other msg is ignored.
					if (msg.equals("Ok")) {
						JSONArray jarray = jObject.getJSONArray("result");

						SQLiteDatabase db = openOrCreateDatabase("xid_menu",
								MODE_PRIVATE, null);
						// 요 밑에 있는 코드가 디비 테이블을 만드는 코드
						db.execSQL("drop table if exists sdresult;");
						db.execSQL("create table if not exists sdresult("
								+ "sun INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "crnum TEXT," + "cnum TEXT,"
								+ "writer_gb TEXT," + "writer_id TEXT,"
								+ "writer_nm TEXT," + "target_id TEXT,"
								+ "target_nm TEXT," + "target_open_yn TEXT,"
								+ "consult_r TEXT," + "r_open_yn TEXT,"
								+ "r_gb TEXT," + "r_ord TEXT,"
								+ "r_i_time TEXT," + "r_u_time TEXT,"
								+ "etc_1 TEXT," + "etc_2 TEXT," + "etc_3 TEXT"
								+ ");");

						// JSON keys map to columns ccr_num→crnum, cc_num→cnum and
						// r_target_open_yn→target_open_yn. Keys checked with has() default to "".
						// Any other missing key makes getString throw JSONException, which ends
						// the loop, keeps the rows already inserted and skips listshow.
						for (int i = 0; i < jarray.length(); i++) {
							db.execSQL("insert into sdresult(crnum, cnum, writer_gb, writer_id, writer_nm, target_id, target_nm, target_open_yn,"
									+ "consult_r, r_open_yn, r_gb, r_ord, r_i_time, r_u_time, etc_1, etc_2, etc_3) values("
									+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
									new Object[] {
											jarray.getJSONObject(i).getString(
													"ccr_num"),
											jarray.getJSONObject(i).getString(
													"cc_num"),
											jarray.getJSONObject(i).getString(
													"writer_gb"),
											jarray.getJSONObject(i).getString(
													"writer_id"),
											jarray.getJSONObject(i).getString(
													"writer_nm"),
											jarray.getJSONObject(i).getString(
													"target_id"),
											jarray.getJSONObject(i).getString(
													"target_nm"),
											(jarray.getJSONObject(i).has(
													"r_target_open_yn") ? jarray
													.getJSONObject(i)
													.getString("r_target_open_yn")
													: ""),
											(jarray.getJSONObject(i).has("consult_r") ? jarray
													.getJSONObject(i).getString(
															"consult_r") : ""),
											jarray.getJSONObject(i).getString(
													"r_open_yn"),
											jarray.getJSONObject(i).getString("r_gb"),
											jarray.getJSONObject(i)
													.getString("r_ord"),
											(jarray.getJSONObject(i).has("r_i_time") ? jarray
													.getJSONObject(i)
													.getString("r_i_time") : ""),
											(jarray.getJSONObject(i).has("r_u_time") ? jarray
													.getJSONObject(i)
													.getString("r_u_time") : ""),
											jarray.getJSONObject(i)
													.getString("etc_1"),
											jarray.getJSONObject(i)
													.getString("etc_2"),
											jarray.getJSONObject(i).getString("etc_3") });

						}
						// Runs only after every row has been inserted, so the list is built from
						// the complete reply.
						listshow();
					} else if (msg.equals("NoAuth")) {
						sdlogin(cnum);
					}
				} catch (JSONException e) {
					Log.e("jj", "e=" + e.toString());
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body,
					Throwable error) {
				// A network or HTTP failure is only logged; the list keeps whatever it last
				// showed.
				Log.e("jj", "fail" + (body == null ? "null" : new String(body)));
			}

		});

	}

	/**
	 * Rebuilds m_orders from sdresult rows written by the current user (Bsangdam_main.sdid) and
	 * from the session's participant list in sdlist_c, then attaches a new adapter and expands
	 * every group. Target "0" rows become the overall group; every other target becomes a group
	 * with one child summarising the notes and rating.
	 */
	public void listshow() {
		// A new list is created each time; the static adapter reads m_orders directly, so it must
		// be replaced before the adapter is rebuilt.
		m_orders = new ArrayList<Feed>(1);
		m_orders.clear();

		// Set up our adapter
		mylistview = (ExpandableListView) findViewById(R.id.mlist);

		db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		// One row per distinct target_id that the current user wrote about in this session. Each
		// row becomes one group, in text order of target_id.
		Cursor c = db
				.rawQuery("select target_id from sdresult where cnum=?"
						+ " and writer_id=?"
						+ " group by target_id order by target_id",
						new String[] { cnum, Bsangdam_main.sdid });
		c.moveToFirst();

		Feed feed = null;

		if (c.getCount() > 0) {
			for (int i = 0; i < c.getCount(); i++) {
				// Rows for this target in ascending r_u_time order, so later rows are newer. The
				// loops below rely on this to let the newest note win.
				Cursor c1 = db.rawQuery("select * from sdresult where cnum=?"
						+ " and target_id=?"
						+ " and writer_id=?"
						+ " order by target_id,r_u_time",
						new String[] { cnum, c.getString(0), Bsangdam_main.sdid });
				c1.moveToFirst();

				if (c.getString(0).equals("0")) { //상담전체소견, 최종 종합 소견

					// Counselor "r" rows are merged into group 0: the first one creates it and
					// each later one appends. The first client "e" row instead adds the newest "e"
					// row for this target as its own group and stops the scan.
					for (int ii = 0; ii < c1.getCount(); ii++) {
						if (c1.getString(c1.getColumnIndex("writer_gb"))
								.equals("counselor")
								&& c1.getString(c1.getColumnIndex("r_gb"))
										.equals("r")) {
							if (m_orders.isEmpty()) { // 상담전체소견
								feed = new Feed(c1.getString(c1
										.getColumnIndex("cnum")), c1
										.getString(c1
												.getColumnIndex("writer_gb")),
										c1.getString(c1
												.getColumnIndex("target_id")),
										c1.getString(c1
												.getColumnIndex("target_nm")),
										c1.getString(c1
												.getColumnIndex("consult_r")),
										c1.getString(c1
												.getColumnIndex("r_open_yn")));
								m_orders.add(feed);
							} else { // append || 상담전체소견 모든 항목 취합
								// Example: two counselor "r" rows with consult_r "A" then "B"
								// leave group 0 with "A\nB".
								m_orders.get(0)
										.setConsult_r(
												m_orders.get(0).getConsult_r()
														+ "\n"
														+ c1.getString(c1
																.getColumnIndex("consult_r")));
							}

						}
						if (c1.getString(c1.getColumnIndex("writer_gb"))
								.equals("client")
								&& c1.getString(c1.getColumnIndex("r_gb"))
										.equals("e")) { // 최종 종합소견
							// Sorted by r_u_time descending, so moveToFirst lands on the newest
							// client "e" row, not the one that matched in the loop.
							Cursor c2 = db.rawQuery("select * from sdresult where cnum=?"
									+ " and target_id=?"
									+ " and writer_id=?"
									+ " and writer_gb='client' and r_gb='e' order by target_id,r_u_time desc",
									new String[] { cnum, c.getString(0),
											Bsangdam_main.sdid });
							c2.moveToFirst();
							feed = new Feed(c2.getString(c2
									.getColumnIndex("cnum")), c2.getString(c2
									.getColumnIndex("writer_gb")),
									c2.getString(c2.getColumnIndex("target_id")),
									c2.getString(c2.getColumnIndex("target_nm")),
									c2.getString(c2.getColumnIndex("consult_r")),
									c2.getString(c2.getColumnIndex("r_open_yn")));
							m_orders.add(feed);
							c2.close();

							break;
						}
						c1.moveToNext();
					}

				} else {
					// The first row of this target supplies the identity fields for the group and
					// its child.
					String c_cnum = c1.getString(c1.getColumnIndex("cnum"));
					String c_wg = c1.getString(c1.getColumnIndex("writer_gb"));
					String c_tgt_id = c1.getString(c1
							.getColumnIndex("target_id"));
					String c_tgt_nm = c1.getString(c1
							.getColumnIndex("target_nm"));

					// An overall group is created here when target "0" has not produced one yet,
					// so the overall row sits ahead of this person's group.
					if (m_orders.isEmpty()) {
						feed = new Feed(c_cnum, c_wg, "0", null, "", "N"); // 처음것
						m_orders.add(feed);
					}

					String consult_m = "", target_m_open_yn = "";
					String consult_e = "";
					String e_open_yn = "";
					// "r" rows are skipped here. Each "m" or "e" row overwrites the values from
					// earlier ones, and because c1 is in ascending r_u_time order, the newest note
					// and newest rating are what remain.
					for (int l = 0; l < c1.getCount(); l++) {
						switch (c1.getString(c1.getColumnIndex("r_gb"))) {
						case "r":
							break;
						case "m":
							consult_m = c1.getString(c1
									.getColumnIndex("consult_r")); // 담당자추가의견
							target_m_open_yn = c1.getString(c1
									.getColumnIndex("target_open_yn")); // 담당자추가의견
																		// 공개여부
							break;
						case "e":
							consult_e = c1.getString(c1
									.getColumnIndex("consult_r")); // 내담자추가의견
							e_open_yn = c1.getString(c1
									.getColumnIndex("r_open_yn")); // 내담자추가의견
							break;
						}
						c1.moveToNext();
					} // l

					// The writer and target roles are reversed here: the bound values make
					// writer_id this target and target_id the current user, so the query finds the
					// newest "m" note that the target wrote about the current user. That note
					// becomes the child's target memo, and it stays "" when there is none.
					Cursor c2 = db.rawQuery(
							"select * from sdresult where cnum=?"
									+ " and writer_id=?"
									+ " and target_id=?"
									+ " and r_gb='m' order by r_u_time desc",
							new String[] { c_cnum, c.getString(0),
									Bsangdam_main.sdid });
					c2.moveToFirst();
					String tg_consult_m = "", tg_target_m_open_yn = "";
					if (c2.getCount() > 0) {
						tg_consult_m = c2.getString(c2
								.getColumnIndex("consult_r"));
						tg_target_m_open_yn = c2.getString(c2
								.getColumnIndex("target_open_yn"));
					}
					c2.close();

					// Each person group gets exactly one child row, which carries the user's memo,
					// the target's memo and the rating.
					ArrayList<SFeed> s_orders = new ArrayList<SFeed>();
					s_orders.add(new SFeed(c_cnum, c_wg, c_tgt_id, c_tgt_nm,
							consult_m, target_m_open_yn, tg_consult_m,
							tg_target_m_open_yn, consult_e, e_open_yn));

					feed = new Feed(c_cnum, c_wg, c_tgt_id, c_tgt_nm, s_orders);

					m_orders.add(feed);

				}

				c1.close();
				c.moveToNext();
			}

			// sid and sname are comma lists paired by position. Every sid with no group yet gets
			// an empty group whose writer is wgb and whose flags are "N". With sid "a,b,c" where
			// only "b" already has a group, groups are added for "a" and "c" at the end.
			Cursor c3 = db.rawQuery("select * from sdlist_c where cnum=" + cnum,
					null);
			c3.moveToFirst();
			String[] jsonj = c3.getString(c3.getColumnIndex("sid")).split(",");
			String[] jsonj2 = c3.getString(c3.getColumnIndex("sname")).split(
					",");
			for (int ff = 0; ff < jsonj.length; ff++) {
				boolean isin = false;
				// Linear search over the groups built so far, comparing target_id with the sid
				// piece exactly.
				for (int fff = 0; fff < m_orders.size(); fff++) {
					if (m_orders.get(fff).getTarget_id().equals(jsonj[ff])) {
						isin = true;
						break;
					}
				}
				if (!isin) {
					ArrayList<SFeed> s_orders = new ArrayList<SFeed>();
					s_orders.add(new SFeed(c3.getString(c3
							.getColumnIndex("cnum")), wgb, jsonj[ff],
							jsonj2[ff], "", "N", "", "N", "", "N"));
					feed = new Feed(c3.getString(c3.getColumnIndex("cnum")),
							wgb, jsonj[ff], jsonj2[ff], s_orders);
					m_orders.add(feed);

				}

			}

			c3.close();
			c.close();

		} else {

			// With no written rows at all, the list is an empty overall group followed by one
			// empty group per sid, in sid order.
			Cursor c3 = db.rawQuery("select * from sdlist_c where cnum=" + cnum,
					null);
			c3.moveToFirst();
			feed = new Feed(
					c3.getString(c3.getColumnIndex("cnum")), wgb,
					"0", null, "", "N"); // 최종소견
			m_orders.add(feed);
			String[] jsonj = c3.getString(c3.getColumnIndex("sid")).split(",");
			String[] jsonj2 = c3.getString(c3.getColumnIndex("sname")).split(
					",");
			for (int ff = 0; ff < jsonj.length; ff++) {
				ArrayList<SFeed> s_orders = new ArrayList<SFeed>();
				s_orders.add(new SFeed(c3.getString(c3.getColumnIndex("cnum")),
						wgb, jsonj[ff], jsonj2[ff], "", "N", "", "N", "",
						"N"));
				Feed feed1 = new Feed(c3.getString(c3.getColumnIndex("cnum")),
						wgb, jsonj[ff], jsonj2[ff], s_orders);
				m_orders.add(feed1);
			}
			c3.close();
			c.close();
		}

		// A new adapter is made on every rebuild. Resetting ss_down right after lets the new
		// overall row start screenshot loading again.
		m_adapter = new MyExpandableListAdapter(this);
		ss_down = 0; // the new adapter's overall row loads the screenshots anew
		// The listeners must be set before the expandGroup calls below so that each expansion is
		// recorded in groupStatus.
		setListEvent();

		mylistview.setDividerHeight(1);
		mylistview.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();

		// Sized to the new group count before any group is expanded, so the expand listener has a
		// slot for every position.
		groupStatus = new int[m_orders.size()];
		// Expands every group, and the expand listener set above records 1 for each.
		for (int i = 0; i < m_orders.size(); i++)
			mylistview.expandGroup(i);
		for (int i = 0; i < m_orders.size(); i++) {
			if (groupStatus != null && groupStatus.length > i
					&& groupStatus[i] == 1) {
				mylistview.expandGroup(i);
			}
		}
		// Scrolls to listpos, which is 0 unless changed elsewhere.
		mylistview.setSelection(listpos);
	}

	/**
	 * Requests all screenshot ids of the session in one call (cimg_num_list) and shows the results
	 * as thumbnails. The ss_down guard returns early once the counter exceeds 1, and a successful
	 * reply lowers the counter again.
	 */
	public void getImage() {
		if (ss_down > 1)
			return;
		ss_down++;

		ss_orders = new ArrayList<>(1);
		ss_orders.clear();

		db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		Cursor cs = db.rawQuery("select * from sdlist_c where cnum='" + cnum
				+ "' ", null);
		cs.moveToFirst();

		JSONArray jsa2 = new JSONArray();
		if (cs.getCount() > 0) {

			String data3 = null;
			try {
				data3 = URLDecoder.decode(
						cs.getString(cs.getColumnIndex("img")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			JSONArray jsa = null;
			try {
				jsa = new JSONArray(data3);
				for (int i = 0; i < jsa.length(); i++) {
					// Collects only the numeric cimg_num from each stored object for the request.
					jsa2.put(jsa.getJSONObject(i).getInt("cimg_num"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			String purl = Bsangdam_main
					.BsangdamURL(getApplicationContext(), "");
			String surl = purl + "c_get_img_jquery_a";

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			JSONObject sdata = new JSONObject();

			String ikey = "";

			try {
				sdata.put("cimg_num_list", jsa2);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			Log.e("jj", "surl=" + surl);
			Log.e("jj", "보낸값=" + sdata.toString());

			try {
				ikey = shinc.sencrypt(sdata.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				// A fresh PersistentCookieStore on the application context is published through
				// Bsangdam_main so that later requests share it.
				Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(
						getApplicationContext());
				client.setCookieStore(Bsangdam_main.sangdamcookiestore);

			} catch (Exception e) {
				e.printStackTrace();
			}

			params.put("ikey", ikey);
			client.setTimeout(25000);
			client.post(surl, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] body) {

					String decryptStr = "";
					if (body != null) {
						try {
							decryptStr = shinc.sdecryptutf(new String(body));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					if (decryptStr.equals("")) {
						toastshow(getText(R.string.all_message1).toString());
					}

					try {
						Log.e("jj", "i=" + decryptStr);
						JSONObject jObject = new JSONObject(decryptStr);

						String msg = jObject.getJSONObject("base").getString(
								"msg");
						if (msg.equals("Ok")) {
							JSONArray jarray = jObject.getJSONArray("result");

							// The label shows how many images came back, for example "(+3)".
							ss_cnt_text.setText("(+" + jarray.length() + ")");

							for (int i = 0; i < jarray.length(); i++) {
								String cimg_num = jarray.getJSONObject(i)
										.getString("cimg_num");
								String image = jarray.getJSONObject(i)
										.getString("image");
								String img_i_time = jarray.getJSONObject(i)
										.getString("img_i_time");
								String image_nm = jarray.getJSONObject(i)
										.getString("image_nm");

								SS_item s_item = new SS_item(image, img_i_time,
										cimg_num, image_nm);
								ss_orders.add(s_item);
							}
							ss_down--;
							ss_adapter = new SSAdapter(ss_orders);
							ss_listview.setAdapter(ss_adapter);

							ss_listview.setLayoutManager(new LinearLayoutManager(
									getApplicationContext(),
									LinearLayoutManager.HORIZONTAL, false));

						}

					} catch (JSONException e) {
						Log.e("jj", "e=" + e);
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] body, Throwable error) {
					Log.e("받은값zzzzz:", "ㅜㅜ");
				}

			});

		}

	}

	/**
	 * Starts screenshot loading for the overall row: it resets the list and id array, reads the
	 * session's img column and either hides the thumbnail area when there are no ids or starts the
	 * one-by-one fetch chain. A second call while ss_down is above 1 returns without doing
	 * anything.
	 */
	public void getImageInit() {
		if (ss_down > 1)
			return;
		ss_down++;

		ss_orders = new ArrayList<>(1);
		ss_orders.clear();
		imgjsa = new JSONArray();

		db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		Cursor cs = db.rawQuery("select * from sdlist_c where cnum='" + cnum
				+ "' ", null);
		cs.moveToFirst();

		if (cs.getCount() > 0) {

			String data3 = null;
			try {
				// The column holds a URL-encoded JSON array of objects. After decoding,
				// "[{"cimg_num":12},{"cimg_num":15}]" yields ids 12 and 15.
				data3 = URLDecoder.decode(
						cs.getString(cs.getColumnIndex("img")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			JSONArray jsa = null;
			try {
				jsa = new JSONArray(data3);
				for (int i = 0; i < jsa.length(); i++) {
					imgjsa.put(jsa.getJSONObject(i).getInt("cimg_num"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// With no ids there is nothing to fetch, so both the list and the loading label are
			// hidden.
			if (imgjsa.length() == 0) {
				Log.e("jj", "스샷 없어");
				ss_listview.setVisibility(View.GONE);
				nowloading.setVisibility(View.GONE);
			} else {
				// The count label shows the total at once, before any image arrives; two ids give
				// "(+2)".
				getImageOne(0);
				ss_cnt_text.setText("(+" + imgjsa.length() + ")");
			}

		}
		cs.close();

	}

	/**
	 * Fetches the screenshot at index ttuk of imgjsa, appends it to ss_orders and, on an "Ok"
	 * reply, calls itself for ttuk + 1. The chain advances only on an "Ok" reply, so a failed or
	 * other reply ends it with the loading label still shown.
	 */
	public void getImageOne(final int ttuk) {
		// Trace with 3 ids: getImageInit leaves ss_down at 1. Calls for index 0, 1 and 2 see 1, 2
		// and 3, which do not exceed 3, and each raises the counter. The call for index 3 sees 4 >
		// 3, hides the label and stops, so exactly one request is made per id.
		if (ss_down > imgjsa.length()) {
			nowloading.setVisibility(View.GONE);
			return;
		}

		ss_down++;

		String purl = Bsangdam_main.BsangdamURL(getApplicationContext(), "");
		String surl = purl + "c_get_img_jquery_a";

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject sdata = new JSONObject();

		String ikey = "";

		try {
			// A missing index makes getInt throw JSONException; the exception is only printed and
			// the request is sent without cimg_num.
			sdata.put("cimg_num", imgjsa.getInt(ttuk));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			ikey = shinc.sencrypt(sdata.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// The cookie store is replaced here as well, and later requests use this newest
			// instance.
			Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(
					getApplicationContext());
			client.setCookieStore(Bsangdam_main.sangdamcookiestore);

		} catch (Exception e) {
			e.printStackTrace();
		}

		params.put("ikey", ikey);
		client.setTimeout(25000);
		client.post(surl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {

				String decryptStr = "";
				if (body != null) {
					try {
						decryptStr = shinc.sdecryptutf(new String(body));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				if (decryptStr.equals("")) {
					toastshow(getText(R.string.all_message1).toString());
				}

				try {
					Log.e("jj", "i=" + decryptStr);
					JSONObject jObject = new JSONObject(decryptStr);

					String msg = jObject.getJSONObject("base")
							.getString("msg");
					if (msg.equals("Ok")) {
						JSONArray jarray = jObject.getJSONArray("result");

						// The adapter is rebuilt after each item, so the thumbnail row grows as
						// each reply arrives. showFilter's pager reads the same ss_orders list.
						for (int i = 0; i < jarray.length(); i++) {
							String cimg_num = jarray.getJSONObject(i)
									.getString("cimg_num");
							String image = jarray.getJSONObject(i).getString(
									"image");
							String img_i_time = jarray.getJSONObject(i)
									.getString("img_i_time");
							String image_nm = jarray.getJSONObject(i)
									.getString("image_nm");

							SS_item s_item = new SS_item(image, img_i_time,
									cimg_num, image_nm);
							ss_orders.add(s_item);
							ss_adapter = new SSAdapter(ss_orders);
							ss_listview.setAdapter(ss_adapter);

							ss_listview.setLayoutManager(new LinearLayoutManager(
									getApplicationContext(),
									LinearLayoutManager.HORIZONTAL, false));
						}

						getImageOne(ttuk + 1);
					}

				} catch (JSONException e) {
					Log.e("jj", "e=" + e);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] body, Throwable error) {
				Log.e("받은값zzzzz:", "ㅜㅜ");
			}

		});

	}

	/**
	 * Loads the consult categories into Bsangdam_main's static codelist and catelist the first
	 * time they are empty. The two lists are parallel: catelist.get(i) is the name of
	 * codelist.get(i). Returns true in every case, including when the table has no rows.
	 */
	public Boolean getcatelist() {
		if (Bsangdam_main.catelist == null
				|| Bsangdam_main.catelist.size() <= 0) {
			Bsangdam_main.catelist = new ArrayList<String>();
			Bsangdam_main.codelist = new ArrayList<String>();

			SQLiteDatabase dbc = openOrCreateDatabase("xid_menu",
					MODE_PRIVATE, null);
			// The order by cthigh, ctord, ctnum fixes the index order shared by both lists.
			String sql = "select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum";
			Cursor c = dbc.rawQuery(sql, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				for (int i = 0; i < c.getCount(); i++) {
					Bsangdam_main.codelist.add(c.getString(c
							.getColumnIndex("ctnum")));
					Bsangdam_main.catelist.add(c.getString(c
							.getColumnIndex("ctnm")));
					c.moveToNext();
				}
			}
			c.close();
			dbc.close();
		}
		return true;
	}

	/**
	 * Signs in to the counselling server with the credentials stored in xid_log2. On an "OK" reply
	 * it saves the counselor id and name in Bsangdam_main, and when savedcnum is non-zero it
	 * refetches that session's results.
	 */
	public void sdlogin(final int savedcnum) {

		SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

		Cursor c = db
				.rawQuery(
						"select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2",
						null);
		c.moveToFirst();
		// Only the first row is read, in the column order of the select. With no row, the
		// Xidstory_main values keep whatever they held before.
		if (c.getCount() > 0) {
			Xidstory_main.xidid = c.getString(0);
			Xidstory_main.xidpass = c.getString(1);
			Xidstory_main.xidname = c.getString(2);
			Xidstory_main.did = c.getString(3);
			Xidstory_main.USER_ID = c.getString(4);
		}
		c.close();

		String purl = Bsangdam_main.BsangdamURL(getApplicationContext(), "");
		String surl = purl + "b_login";

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		JSONObject sdata = new JSONObject();

		String ikey = "";

		try {
			sdata.put("userid", Xidstory_main.xidid);
			sdata.put("usernm", Xidstory_main.xidpass);
			// role is sent as the fixed value "PRO".
			sdata.put("role", "PRO"); // 상담사
			String APP_VERSION = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			sdata.put("dvc_id", Xidstory_main.did);
			sdata.put("dvc_gb", "Android");
			// receive is built as "<versionName>-<device model>-<OS release>". A
			// NameNotFoundException skips it and every field after it, and the catch only prints
			// the error.
			sdata.put("receive", APP_VERSION + "-" + Build.MODEL + "-"
					+ Build.VERSION.RELEASE);
			sdata.put("mac_id", "");
			sdata.put("mac_name", "");
			sdata.put("tel_num", "");
		} catch (JSONException | PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			ikey = shinc.sencrypt(sdata.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// The store is replaced before the post, so cookies set by this login reply are saved
			// where the other requests of this screen look for them.
			Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(
					getApplicationContext());
			client.setCookieStore(Bsangdam_main.sangdamcookiestore);

		} catch (Exception e) {
			e.printStackTrace();
		}

		params.put("ikey", ikey);
		client.setTimeout(25000);
		client.post(surl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {

				String decryptStr = "";
				if (body != null) {
					try {
						decryptStr = shinc.sdecryptutf(new String(body));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				if (decryptStr.equals("")) {
					toastshow(getText(R.string.all_message1).toString());
				}

				try {
					Log.e("jj", "l=" + decryptStr);
					JSONObject jObject = new JSONObject(decryptStr);

					String msg = jObject.getJSONObject("base")
							.getString("msg");
					// The login reply is compared with "OK" in upper case, while c_result_list and
					// the image endpoints are compared with "Ok".
					if (msg.equals("OK")) {
						String sid = jObject.getJSONObject("user").getString(
								"userid");
						String snm = jObject.getJSONObject("user").getString(
								"usernm");

						Bsangdam_main.sdid = sid;
						Bsangdam_main.sdnm = snm;

						// onResume passes 0 to refresh only the login; the "NoAuth" path passes
						// the session number so the fetch is retried.
						if (savedcnum != 0) {
							getrstlist(savedcnum);
						}
					}
				} catch (JSONException e) {
					Log.e("jj", "e=" + e);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] body, Throwable error) {
				Log.e("받은값zzzzz:", "ㅜㅜ");
			}

		});

	}

	// 그룹 펼침 상태 기록: 1 은 펼친 것, 0 은 닫은 것
	private void setListEvent() {
		mylistview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// The array is the one listshow created for the current m_orders, so groupPosition
				// is always within its length.
				groupStatus[groupPosition] = 1;
			}
		});
		mylistview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				groupStatus[groupPosition] = 0;
			}
		});
	}

	/**
	 * One group of the list. The constructor with consult_r and r_open_yn builds the overall group
	 * (target_id "0") with no children. The constructor with a child list builds a person group
	 * whose single SFeed holds the notes and the rating.
	 */
	class Feed {
		private String cnum;
		private String writer_gb;
		private String target_id;
		private String target_nm;
		private ArrayList<SFeed> slist;

		private String consult_r;
		private String r_open_yn;
		private String r_gb;

		public Feed(String cnum, String writer_gb, String target_id,
				String target_nm, ArrayList<SFeed> slist) {
			this.cnum = cnum;
			this.writer_gb = writer_gb;
			this.target_id = target_id;
			this.target_nm = target_nm;
			this.slist = slist;
		}

		public Feed(String cnum, String writer_gb, String target_id,
				String target_nm, String consult_r, String r_open_yn) {
			this.cnum = cnum;
			this.writer_gb = writer_gb;
			this.target_id = target_id;
			this.target_nm = target_nm;
			this.consult_r = consult_r;
			this.r_open_yn = r_open_yn;
			// An empty child list makes getChildrenCount return 0 for the overall group rather
			// than failing on null.
			slist = new ArrayList<SFeed>();
		}

		public String getCnum() {
			return cnum;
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

		/**
		 * listshow uses this to append later counselor "r" texts to group 0, separated by
		 * newlines.
		 */
		public void setConsult_r(String consult_r) {
			this.consult_r = consult_r;
		}

		public String getConsult_r() {
			return consult_r;
		}

		public String getR_open_yn() {
			return r_open_yn;
		}

		public ArrayList<SFeed> getSlist() {
			return slist;
		}

	}

	/**
	 * Child row of a person group: the current user's newest memo with its open flag, the target's
	 * newest memo about the current user with its flag, and the rating text consult_e with its
	 * flag.
	 */
	class SFeed {
		private String cnum;
		private String writer_gb;
		private String target_id;
		private String target_nm;

		private String consult_m;
		private String m_open_yn;
		private String target_consult_m;
		private String target_m_open_yn;
		private String consult_e;
		private String e_open_yn;

		public SFeed(String cnum, String writer_gb, String target_id,
				String target_nm, String consult_m, String m_open_yn,
				String target_consult_m, String target_m_open_yn,
				String consult_e, String e_open_yn) {
			this.cnum = cnum;
			this.writer_gb = writer_gb;
			this.target_id = target_id;
			this.target_nm = target_nm;

			this.consult_m = consult_m;
			this.m_open_yn = m_open_yn;
			this.target_consult_m = target_consult_m;
			this.target_m_open_yn = target_m_open_yn;
			this.consult_e = consult_e;
			this.e_open_yn = e_open_yn;
		}

		public String getCnum() {
			return cnum;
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

		public String getE_open_yn() {
			return e_open_yn;
		}

	}

	/**
	 * Adapter over the static m_orders. Group and child ids are their positions, and each group
	 * view is drawn according to whether its target_id is "0".
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {
		Context ctx;

		public MyExpandableListAdapter(Context context) {
			ctx = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<SFeed> slist = m_orders.get(groupPosition).getSlist();
			return slist.get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {

			return m_orders.get(groupPosition).getSlist().size();
		}

		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sd_resultitemc, null);
			}
			SFeed s_feed = null;
			s_feed = (SFeed) m_orders.get(groupPosition).getSlist()
					.get(childPosition);

			LinearLayout tgmemo = (LinearLayout) v.findViewById(R.id.tgmemo);
			TextView tgmemo_text = (TextView) v.findViewById(R.id.tgmemo_text);
			TextView tgmemo_open_yn = (TextView) v
					.findViewById(R.id.tgmemo_open_yn);

			// The target's memo is shown only when its flag is "Y"; otherwise a fixed not-public
			// text replaces it.
			if (s_feed.getTarget_m_open_yn().equals("Y")) {
				tgmemo_text.setText(s_feed.getTarget_consult_m());
				tgmemo_open_yn.setText("공개");
			} else {
				tgmemo_text.setText("작성자만 열람 가능합니다.");
				tgmemo_open_yn.setText("비공개");
			}

			LinearLayout mymemo = (LinearLayout) v.findViewById(R.id.mymemo);
			TextView mymemo_text = (TextView) v.findViewById(R.id.mymemo_text);
			TextView mymemo_open_yn = (TextView) v
					.findViewById(R.id.mymemo_open_yn);
			// The user's own memo is always shown; its flag only sets the public or not-public
			// label.
			mymemo_text.setText(s_feed.getConsult_m());
			mymemo_open_yn.setText(s_feed.getM_open_yn().equals("Y") ? "공개"
					: "비공개");

			LinearLayout rate = (LinearLayout) v.findViewById(R.id.rate);
			ImageView rate_star1 = (ImageView) v.findViewById(R.id.rate_star1);
			ImageView rate_star2 = (ImageView) v.findViewById(R.id.rate_star2);
			ImageView rate_star3 = (ImageView) v.findViewById(R.id.rate_star3);
			ImageView rate_star4 = (ImageView) v.findViewById(R.id.rate_star4);
			ImageView rate_star5 = (ImageView) v.findViewById(R.id.rate_star5);
			TextView rate_text = (TextView) v.findViewById(R.id.rate_text);
			// All stars and the text are reset on every bind because convertView may still show a
			// previous row's rating.
			rate_star1.setImageResource(R.drawable.sd_rate_off);
			rate_star2.setImageResource(R.drawable.sd_rate_off);
			rate_star3.setImageResource(R.drawable.sd_rate_off);
			rate_star4.setImageResource(R.drawable.sd_rate_off);
			rate_star5.setImageResource(R.drawable.sd_rate_off);
			rate_text.setText("");
			// consult_e has the form "<stars>-<text>". "4-Good" turns on stars 1 to 4 and shows
			// "Good". A "null" or empty part before the dash leaves every star off but still shows
			// the text, and a value without a dash shows nothing.
			if (s_feed.getConsult_e().contains("-")) {
				if (!s_feed.getConsult_e()
						.substring(0, s_feed.getConsult_e().indexOf("-"))
						.equals("null")
						&& !s_feed.getConsult_e()
								.substring(0, s_feed.getConsult_e().indexOf("-"))
								.equals("")) {
					int xrate = Integer
							.parseInt(s_feed.getConsult_e().substring(0,
									s_feed.getConsult_e().indexOf("-")));
					if (xrate >= 1)
						rate_star1.setImageResource(R.drawable.sd_rate_on);
					if (xrate >= 2)
						rate_star2.setImageResource(R.drawable.sd_rate_on);
					if (xrate >= 3)
						rate_star3.setImageResource(R.drawable.sd_rate_on);
					if (xrate >= 4)
						rate_star4.setImageResource(R.drawable.sd_rate_on);
					if (xrate >= 5)
						rate_star5.setImageResource(R.drawable.sd_rate_on);
				}
				rate_text.setText(s_feed.getConsult_e().substring(s_feed
						.getConsult_e().indexOf("-") + 1));
			}

			LinearLayout history = (LinearLayout) v.findViewById(R.id.history);
			Button history_sangse = (Button) v
					.findViewById(R.id.history_sangse);
			// The history block is hidden in every case.
			history.setVisibility(View.GONE);

			if (!s_feed.getWriter_gb().equals("counselor")) {
				history.setVisibility(View.GONE);
				// When the row is not the counselor's own and the list has at most two groups (the
				// overall group and one person), the rating block is hidden as well.
				if (getGroupCount() <= 2) {
					rate.setVisibility(View.GONE);
				}
			}
			return v;
		}

		public Object getGroup(int groupPosition) {
			return m_orders.get(groupPosition);
		}

		public int getGroupCount() {
			return m_orders.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getConvertView(View v, int layout) {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layout, null);
			}
			return v;
		}

		public View getGroupView(final int gpos, boolean isExpanded, View v,
				ViewGroup parent) {
			if (v == null) {
				// Inflates with the activity's inflater and a null parent, and reuses v when the
				// list passes one back.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sd_resultitem, null);
			}
			Feed feed;
			feed = (Feed) m_orders.get(gpos);
			if (feed != null) {

				LinearLayout elji_line = (LinearLayout) v
						.findViewById(R.id.elji_line);
				LinearLayout rate_line = (LinearLayout) v
						.findViewById(R.id.rate_line);
				LinearLayout namelist = (LinearLayout) v
						.findViewById(R.id.namelist);

				// Target "0" is the overall group: no name bar, and either the counselor's overall
				// opinion or the client's rating.
				if (feed.getTarget_id().equals("0")) {

					LinearLayout elji_info = (LinearLayout) v
							.findViewById(R.id.elji_info);
					TextView elji_open_yn = (TextView) v
							.findViewById(R.id.elji_open_yn);
					TextView elji_text = (TextView) v
							.findViewById(R.id.elji_text);

					LinearLayout rate_info = (LinearLayout) v
							.findViewById(R.id.rate_info);
					ImageView rate_star1 = (ImageView) v
							.findViewById(R.id.rate_star1);
					ImageView rate_star2 = (ImageView) v
							.findViewById(R.id.rate_star2);
					ImageView rate_star3 = (ImageView) v
							.findViewById(R.id.rate_star3);
					ImageView rate_star4 = (ImageView) v
							.findViewById(R.id.rate_star4);
					ImageView rate_star5 = (ImageView) v
							.findViewById(R.id.rate_star5);
					TextView rate_text = (TextView) v
							.findViewById(R.id.rate_text);

					namelist.setVisibility(View.GONE);
					// The counselor sees the merged opinion text. Any other writer sees a star
					// rating parsed from consult_r in the same "<stars>-<text>" form as the child
					// rows.
					if (feed.getWriter_gb().equals("counselor")) {
						elji_line.setVisibility(View.VISIBLE);
						rate_line.setVisibility(View.GONE);

						elji_text.setText(feed.getConsult_r());
						// Any value except "Y", including null, is labelled not public.
						elji_open_yn
								.setText(feed.getR_open_yn() != null
										&& feed.getR_open_yn().equals("Y") ? "공개"
										: "비공개");

					} else {
						elji_line.setVisibility(View.GONE);
						rate_line.setVisibility(View.VISIBLE);

						String consult_e = feed.getConsult_r();
						rate_star1.setImageResource(R.drawable.sd_rate_off);
						rate_star2.setImageResource(R.drawable.sd_rate_off);
						rate_star3.setImageResource(R.drawable.sd_rate_off);
						rate_star4.setImageResource(R.drawable.sd_rate_off);
						rate_star5.setImageResource(R.drawable.sd_rate_off);
						rate_text.setText("");
						if (consult_e.contains("-")) {
							if (!consult_e.substring(0,
									consult_e.indexOf("-")).equals("null")
									&& !consult_e.substring(0,
											consult_e.indexOf("-")).equals("")) {
								int xrate = Integer.parseInt(consult_e
										.substring(0, consult_e.indexOf("-")));
								if (xrate >= 1)
									rate_star1
											.setImageResource(R.drawable.sd_rate_on);
								if (xrate >= 2)
									rate_star2
											.setImageResource(R.drawable.sd_rate_on);
								if (xrate >= 3)
									rate_star3
											.setImageResource(R.drawable.sd_rate_on);
								if (xrate >= 4)
									rate_star4
											.setImageResource(R.drawable.sd_rate_on);
								if (xrate >= 5)
									rate_star5
											.setImageResource(R.drawable.sd_rate_on);
							}
							rate_text
									.setText(consult_e.substring(consult_e
											.indexOf("-") + 1));
						}
					}
					// These activity fields are pointed at this row's views on each bind of the
					// overall group, so getImageInit and getImageOne write their labels into the
					// row on screen.
					ss_image = (ImageView) v.findViewById(R.id.ss_image);
					ss_cnt_text = (TextView) v.findViewById(R.id.ss_cnt_text);
					nowloading = (TextView) v.findViewById(R.id.nowloading);

					// Screenshots load on the first bind of the overall group of each list that
					// listshow builds. getImageInit and getImageOne raise ss_down, so later binds
					// do not fetch again.
					if (ss_down == 0) {
						ss_listview = (RecyclerView) v
								.findViewById(R.id.ssListView);
						getImageInit();
					}

				} else { // 상담전체가 아닐 때
					elji_line.setVisibility(View.GONE);
					rate_line.setVisibility(View.GONE);
					namelist.setVisibility(View.VISIBLE);

					LinearLayout indisangse = (LinearLayout) v
							.findViewById(R.id.indisangse);
					TextView nametext = (TextView) v
							.findViewById(R.id.nametext);
					ImageView nameopen = (ImageView) v
							.findViewById(R.id.nameopen);

					// The name bar reads "targetName(targetId)".
					nametext.setText(feed.getTarget_nm() + "("
							+ feed.getTarget_id() + ")");

					Log.e("jj", "group count=" + getGroupCount());
					// With only one person group there is no toggle: the arrow is hidden and a tap
					// can only expand, so the single group stays open.
					if (getGroupCount() <= 2) {
						nameopen.setVisibility(View.GONE);
						namelist.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mylistview.expandGroup(gpos);
							}
						});

					} else {
						// With several people, a tap collapses or expands depending on
						// groupStatus, and the listeners update the flag that the arrow reads on
						// the next bind.
						namelist.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (getGroupCount() > 2) {
									if (groupStatus[gpos] == 1) {
										mylistview.collapseGroup(gpos);
									} else {
										mylistview.expandGroup(gpos);
									}
								}
							}
						});

						if (groupStatus[gpos] == 1) { // 이거는 1 이 펼친거에요
														// 0 은 닫는거
							nameopen.setImageResource(R.drawable.sd_arrow_up);
						} else {
							nameopen.setImageResource(R.drawable.sd_arrow_down);
						}

					}

				}

			}

			return v;
		}

		/**
		 * Ids are positions, and listshow replaces the whole adapter whenever the list changes.
		 */
		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

	}

	/**
	 * One screenshot from the image endpoint: the image as a Base64 string, its time, its id and
	 * its name.
	 */
	class SS_item {

		private String image;
		private String img_i_time;
		private String cimg_num;
		private String image_nm;

		public SS_item(String image, String img_i_time, String cimg_num,
				String image_nm) {
			this.image = image;
			this.img_i_time = img_i_time;
			this.cimg_num = cimg_num;
			this.image_nm = image_nm;
		}

		public String getImage() {
			return image;
		}

		public String getImg_i_time() {
			return img_i_time;
		}

		public String getCimg_num() {
			return cimg_num;
		}

		public String getImage_nm() {
			return image_nm;
		}

	}

	/**
	 * Horizontal thumbnail list over ss_orders. Tapping a thumbnail opens the viewer dialog at
	 * that image.
	 */
	public class SSAdapter extends RecyclerView.Adapter<SSAdapter.ViewHolder> {
		private ArrayList<SS_item> mList = null;

		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView ss_image;

			public ViewHolder(View itemView) {
				super(itemView);
				ss_image = itemView.findViewById(R.id.ss_image);
				ss_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resolves the tapped position back to its Base64 string, which showFilter
						// uses to find the page to open.
						int pos = getAbsoluteAdapterPosition();
						String ss_image = mList.get(pos).getImage();
						showFilter(ss_image);
					}
				});

			}
		}

		public SSAdapter(ArrayList<SS_item> list) {
			mList = list;
		}

		@Override
		public SSAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			Context context = parent.getContext();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.sd_result_ss_item, parent,
					false);
			SSAdapter.ViewHolder vh = new SSAdapter.ViewHolder(view);

			return vh;
		}

		@Override
		public void onBindViewHolder(SSAdapter.ViewHolder holder, int position) {

			String image = mList.get(position).getImage();
			try { // body안에 값이 오지 않았을 경우를 위해
				// Decodes the Base64 text into a bitmap. Any failure is swallowed, and the view
				// keeps whatever image it already had.
				byte[] decodedBytes = Base64.decode(image, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
						decodedBytes.length);
				holder.ss_image.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.getMessage();
			}

			// A new dialog is built on every bind and replaces viewdialog, so showFilter always
			// has one once any thumbnail has been drawn.
			viewdialog = new Dialog(Bsangdam_rst.this);
			viewdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			viewdialog.setContentView(R.layout.sd_viewer);
		}

		@Override
		public int getItemCount() {

			return mList.size();
		}

	}

	/**
	 * Shows viewdialog at 80% of the display width and 73% of its height, with a ViewPager2 over
	 * every loaded screenshot.
	 */
	public void showFilter(String imgs) {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Example: a 1080×2400 display gives a dialog of 864×1752, since 2400 × 0.73 = 1752.
		int width = (int) (size.x * 0.8f);
		int height = (int) (size.y * 0.73f);
		viewdialog.getWindow().setLayout(width, height);
		viewdialog.show();

		// dialog안의 레이아웃에서 뷰를 설정
		ViewPager2 ss_view_pager = viewdialog.findViewById(R.id.ss_view_pager);
		// A new pager adapter over ss_orders is set on every open, so screenshots that arrived
		// since the last open are included.
		ss_vadapter = new SS_ViewAdapter(ss_orders);
		ss_view_pager.setAdapter(ss_vadapter);
		// Opens at the screenshot that was tapped.
		for (int i = 0; i < ss_orders.size(); i++) {
			// Matching is by Base64 content, so among identical images the pager opens at the
			// first copy.
			if (ss_orders.get(i).getImage().equals(imgs)) {
				ss_view_pager.setCurrentItem(i, false);
				break;
			}
		}
	}

	/**
	 * Full-size pages inside the viewer dialog, one per screenshot in the list it is given.
	 */
	public class SS_ViewAdapter extends
			RecyclerView.Adapter<SS_ViewAdapter.ViewHolder> {
		private ArrayList<SS_item> Items = null;

		public class ViewHolder extends RecyclerView.ViewHolder {
			ImageView ss_image_b;
			ImageView closebtn;

			public ViewHolder(View itemView) {
				super(itemView);

				ss_image_b = itemView.findViewById(R.id.ss_image_b);
				closebtn = itemView.findViewById(R.id.closebtn);
				// The close button starts hidden, but its listener stays attached and dismisses
				// the shared viewdialog.
				closebtn.setVisibility(View.GONE);
				closebtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewdialog.dismiss();
					}
				});

			}
		}

		public SS_ViewAdapter(ArrayList<SS_item> list) {
			Items = list;
		}

		@Override
		public SS_ViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {

			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.sd_viewer_item, parent, false);
			SS_ViewAdapter.ViewHolder vh = new SS_ViewAdapter.ViewHolder(view);

			return vh;
		}

		@Override
		public void onBindViewHolder(SS_ViewAdapter.ViewHolder holder,
				int position) {

			try { // body안에 값이 오지 않았을 경우를 위해
				byte[] decodedBytes = Base64.decode(Items.get(position).getImage(),
						Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
						decodedBytes.length);
				holder.ss_image_b.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.getMessage();
				// A decode failure shows a placeholder image, so the page is not left blank or
				// showing an older image.
				holder.ss_image_b.setImageResource(R.drawable.id_photobg);
			}
		}

		@Override
		public int getItemCount() {

			return Items.size();
		}

	}

}

/*
 * Robolectric tests of the consultation list screen, reached the way a user reaches it. Each test
 * builds the Bsangdam_main home activity, clicks its first or second menu, and builds
 * Bsangdam_list from the intent that click started. The helpers read the list back through the
 * static Bsangdam_list.mylistview and m_adapter, so m_adapter must be cleared before every load.
 * The tests cover the reservations list (gubun 1) with cancelling, and the results list (gubun 2)
 * with its state icons and filter dialog. A last test checks that the list still loads after the
 * server forgets the stored session.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import bcstub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BsangdamListTest extends AppTestBase {

    /** Opens the home, as the app does, and from it the list of the given menu. */
    private Bsangdam_list open(String gubun) throws Exception {
        // The menus are clicked only after the home title is filled, because until then the home
        // screen has not finished its own load.
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor(() -> home.sdmaintitle1.getText().length() > 0);
        return openFrom(home, gubun);
    }

    private Bsangdam_list openFrom(Bsangdam_main home, String gubun) throws InterruptedException {
        // m_adapter is static and outlives the activity, so it is cleared here. Without this, the
        // wait below could pass at once on an earlier list's adapter.
        Bsangdam_list.m_adapter = null;
        (gubun.equals("1") ? home.sdmainmenu1 : home.sdmainmenu2).performClick();
        // The list is built from the intent the menu click started, so the gubun extra reaches it
        // exactly as the home screen set it.
        Bsangdam_list list = Robolectric.buildActivity(Bsangdam_list.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> Bsangdam_list.m_adapter != null);
        return list;
    }

    /**
     * Joins every row's cnum in adapter order with single spaces. For example, rows 7 and 2 give
     * "7 2". The tests check order by comparing this string.
     */
    private static String cnums() {
        StringBuilder s = new StringBuilder();
        ListAdapter adapter = Bsangdam_list.mylistview.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) s.append(((Bsangdam_list.Feed) adapter.getItem(i)).getCnum()).append(' ');
        return s.toString().trim();
    }

    /**
     * Inflates a new row with no convertView, so each call shows the adapter's current data rather
     * than a recycled view.
     */
    private static View row(int position) {
        return Bsangdam_list.mylistview.getAdapter().getView(position, null, Bsangdam_list.mylistview);
    }

    private static void tap(int position) {
        // Passes the index as both position and id, matching how the tests address rows.
        Bsangdam_list.mylistview.performItemClick(row(position), position, position);
    }

    /** A finished consultation of an earlier day, with real times when given. */
    private static String past(int day, String counselor, String client, int category, boolean realTimes) throws Exception {
        // Each consultation runs 10:00 to 10:50 on the day offset; a negative offset lies in the
        // past, so -10 means ten days ago.
        String d = StubServer.dayFromToday(day);
        JSONObject c = stub.addConsult(counselor, client, d + "100000", d + "105000", new JSONArray().put(category));
        // Without r_sd and r_ed the consultation has no real times. The results test expects such
        // a row to show the no-real-time icon and to refuse opening.
        if (realTimes) c.put("r_sd", d + "100100").put("r_ed", d + "104900");
        return c.getString("cc_num");
    }

    @Test
    public void reservationsListOldestFirstAndCancel() throws Exception {
        // Role "2" is the staff account used in these tests; the list then holds prof1's
        // consultations only.
        storeAccount("prof1", "pass1", "김상담", "2");
        String today = consultToday("prof1", "stu1", "110000", "113000", 1).getString("cc_num");
        open("1");
        assertEquals(today + " 2", cnums()); // today's, then the seeded one in two days; not prof2's
        // Only row 0, today's consultation, shows the today marker.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.sd_today_txt).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.sd_today_txt).getVisibility());

        tap(0);
        // Tapping a reservation opens a confirmation dialog, and its positive button cancels the
        // reservation at the server.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("상담 예약 취소", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling and reloading finish asynchronously, so the test waits until only the seeded
        // reservation is left.
        waitFor(() -> cnums().equals("2"));
        // The stub must no longer hold the cancelled consultation, not merely the list hiding it.
        assertNull(stub.consult(Integer.parseInt(today)));
        assertEquals("2", cnums());
    }

    @Test
    public void resultsNewestFirstWithStateAndOpenResult() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        // done is ten days old and has real times; missed is from yesterday and has none.
        String done = past(-10, "prof1", "stu2", 2, true);
        String missed = past(-1, "prof1", "stu1", 1, false);
        past(-300, "prof1", "stu1", 1, true); // older than six months
        Bsangdam_list list = open("2");
        // Newest first: yesterday's missed one, then the seeded consultation numbered 1, then
        // done. The 300-day-old one falls outside the range.
        assertEquals(missed + " 1 " + done, cnums());
        // A row without real times gets sd_norealtime, while a held row with no stored results
        // gets sd_noresult.
        assertEquals(R.drawable.sd_norealtime, shadowOf(((ImageView) row(0).findViewById(R.id.sd_rsv_state)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.sd_noresult, shadowOf(((ImageView) row(2).findViewById(R.id.sd_rsv_state)).getDrawable()).getCreatedFromResId());

        tap(0);
        // A consultation that never really ran cannot be opened; tapping it only shows a toast.
        assertEquals("상담이 정상적으로 진행되지 않아 결과를 조회할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        tap(2);
        // A held row opens Bsangdam_rst with its cnum and state "1".
        Intent rst = shadowOf(list).getNextStartedActivity();
        assertEquals(Bsangdam_rst.class.getName(), rst.getComponent().getClassName());
        assertEquals(done, rst.getStringExtra("cnum"));
        assertEquals("1", rst.getStringExtra("state"));
    }

    @Test
    public void resultWithoutAnEndTimeShowsItsRow() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        String cnum = past(-3, "prof1", "stu1", 1, false);
        // c_ed is set to JSON null to check that the row still renders, showing only the start
        // time followed by an open range.
        stub.consult(Integer.parseInt(cnum)).put("c_ed", JSONObject.NULL);
        open("2");
        // The row is found by cnum, because the seeded consultations make its position vary.
        View row = row(java.util.Arrays.asList(cnums().split(" ")).indexOf(cnum));
        assertEquals("10:00~", ((TextView) row.findViewById(R.id.sdtext4)).getText().toString());
    }

    @Test
    public void filterNarrowsOrdersAndResets() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        String a = past(-10, "prof1", "stu2", 2, true);
        String b = past(-20, "prof1", "stu1", 2, false);
        Bsangdam_list list = open("2");
        // By default the list is newest first: seeded 1, then a from ten days ago, then b from
        // twenty days ago.
        assertEquals("1 " + a + " " + b, cnums());

        // homebutton2 opens the filter dialog, and its sort group starts on the newest-first
        // button.
        list.homebutton2.performClick();
        int checked = ((RadioGroup) list.filterdialog.findViewById(R.id.filtergroup3)).getCheckedRadioButtonId();
        assertEquals("최신순", ((RadioButton) list.filterdialog.findViewById(checked)).getText().toString());
        list.sp1.setSelection(list.codelist.indexOf("2"));
        // The spinner's selection callback is posted to the main looper, so the looper is idled
        // before the dialog is confirmed.
        shadowOf(list.getMainLooper()).idle();
        ((RadioButton) list.filterdialog.findViewById(R.id.newbtn)).performClick();
        list.filterdialog.findViewById(R.id.okbutton).performClick();
        // Category "2" drops the seeded consultation, and newbtn reverses the order, so b, the
        // older one, comes first.
        assertEquals(b + " " + a, cnums());

        list.homebutton2.performClick();
        ((EditText) list.filterdialog.findViewById(R.id.searchtext)).setText("최학생");
        ((RadioButton) list.filterdialog.findViewById(R.id.onlyrstbtn)).performClick();
        // The name search and onlyrstbtn act on top of the category still chosen; b has no real
        // times, so only a remains.
        list.filterdialog.findViewById(R.id.okbutton).performClick();
        assertEquals(a, cnums());

        list.homebutton2.performClick();
        ((TextView) list.filterdialog.findViewById(R.id.resetbtn)).performClick();
        // resetbtn clears every filter, so all three consultations come back.
        list.filterdialog.findViewById(R.id.okbutton).performClick();
        assertEquals(3, Bsangdam_list.mylistview.getAdapter().getCount());
    }

    @Test
    public void noAuthReplyLogsInAgain() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor(() -> home.sdmaintitle1.getText().length() > 0);
        stub.stop(); // the server restarts, and the session it gave is gone
        // A new stub on the same port, read from the stub.port system property with 18080 as
        // default, no longer knows the app's stored session. The list can only load after logging
        // in again.
        stub = new StubServer(Integer.getInteger("stub.port", 18080));
        stub.start();
        openFrom(home, "1");
        // Seeing the seeded reservation proves that the load succeeded under the new session.
        assertEquals("2", cnums());
    }
}

/*
 * Robolectric tests of the booking screen Bsangdam_res and its client picker Bsangdam_res_user,
 * driven through the widgets a user touches. A staff account opens the screen from the home's
 * reservation menu. Category spinners are chosen in order, because each choice fills the next one.
 * A client comes either from the picker or from setting the statics the picker sets, and a day is
 * picked by invoking the calendar's private click handler. Saving sends the booking to the stub
 * and shows a dialog whose title tells success, failure or real-time start; the tests then check
 * what the stub and the local sdlist_r table hold. Other tests cover an expired session, the rules
 * for real-time sessions, and a tick made before the lists load.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import bcstub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;

public class BsangdamResTest extends AppTestBase {

    /** Signs in as staff, opens the home and from its reservation menu the booking screen. */
    private Bsangdam_res openRes() throws Exception {
        // Role "2" is needed because only a staff home shows the reservation menu sdmainmenu3.
        storeAccount("prof1", "pass1", "김상담", "2");
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor(() -> home.sdmaintitle1.getText().length() > 0);
        home.sdmainmenu3.performClick();
        Bsangdam_res res = Robolectric.buildActivity(Bsangdam_res.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The category spinner gets its adapter only after the categories arrive, so that adapter
        // marks the screen as ready.
        waitFor(() -> res.slcate.getAdapter() != null);
        return res;
    }

    /** Opens the client picker from the booking screen. */
    private Bsangdam_res_user openPicker(Bsangdam_res res) throws Exception {
        // The picker's adapter is static and shared by every picker instance, so it is cleared
        // before a new picker opens.
        Bsangdam_res_user.m_adapter = null;
        Bsangdam_res.sluser.performClick();
        Bsangdam_res_user picker = Robolectric.buildActivity(Bsangdam_res_user.class, shadowOf(res).getNextStartedActivity()).setup().get();
        // The picker is treated as ready once the static Bsangdam_main.hk_y is non-empty.
        waitFor(() -> !Bsangdam_main.hk_y.isEmpty());
        return picker;
    }

    private static void search(Bsangdam_res_user picker, int label) throws Exception {
        // Choosing a search kind reveals and fills its inputs. The looper is idled so they are in
        // place before the test sets them.
        picker.findViewById(label).performClick();
        idle();
    }

    private static void runSearch(Bsangdam_res_user picker) throws Exception {
        // Clearing the static adapter before searching lets the wait detect the new result list
        // rather than the old one.
        Bsangdam_res_user.m_adapter = null;
        picker.findViewById(R.id.searchbtn).performClick();
        waitFor(() -> Bsangdam_res_user.m_adapter != null);
    }

    private static String names() {
        StringBuilder s = new StringBuilder();
        ListView list = Bsangdam_res_user.mylistview;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's sdtext1 shows the client as name(id), and the labels are joined with
            // spaces.
            s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sdtext1)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    private static void pick(int position) {
        ListView list = Bsangdam_res_user.mylistview;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The client as the picker hands it back (its search is tested in pickClient...). */
    private static void picked(String id, String name) {
        Bsangdam_res.seluserid = id;
        Bsangdam_res.selusername = name;
        // The label uses the same name(id) form that the picker writes on a real pick.
        Bsangdam_res.sluser.setText(name + "(" + id + ")");
    }

    private static void idle() {
        // Spinner selection callbacks are posted to the main looper and stay queued until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDay(Bsangdam_res res, int daysFromToday) throws Exception {
        res.sldate.performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        // onDateClicked is not public, so reflection calls it the way a tap on the day would.
        // sldate is clicked first so the calendar is open.
        Method click = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        click.setAccessible(true);
        click.invoke(res.mCal, CalendarDay.from(day), true);
    }

    private static void pickTime(Bsangdam_res res, int hourIndex, int minuteIndex, int lengthIndex) {
        // Selections are spinner indexes, not values; the callers' comments give the time each set
        // of indexes stands for.
        res.sltime1.setSelection(hourIndex);
        res.sltime2.setSelection(minuteIndex);
        res.sltimeinter.setSelection(lengthIndex);
        idle();
    }

    @Test
    public void bookWithSubCategoryClientDateAndTime() throws Exception {
        Bsangdam_res res = openRes();
        // With no client chosen, saving shows a toast and sends nothing.
        res.savebtn.performClick();
        assertEquals("대상을 선택하세요", ShadowToast.getTextOfLatestToast());

        // Each level is idled before the next one is chosen, because a category choice fills the
        // spinner below it.
        res.slcate.setSelection(1); // 진로
        idle();
        res.slcate2.setSelection(1); // 취업
        idle();
        res.slcate3.setSelection(1); // 면접
        idle();
        Bsangdam_res_user picker = openPicker(res);
        // sd_user_sel44 is the search kind that uses the text box searchbox25. The partial name
        // "이학" finds one client.
        search(picker, R.id.sd_user_sel44);
        ((EditText) picker.findViewById(R.id.searchbox25)).setText("이학");
        runSearch(picker);
        assertEquals("이학생(stu1)", names());
        pick(0);
        // Picking a row finishes the picker and writes name(id) into the static sluser.
        assertTrue(picker.isFinishing());
        assertEquals("이학생(stu1)", Bsangdam_res.sluser.getText().toString());

        pickDay(res, 1);
        pickTime(res, 7, 6, 3); // 14:30, 30 minutes
        res.savebtn.performClick();
        // The booking is sent asynchronously, and the dialog appears once the server answers.
        waitFor(() -> res.sangdamdialog.isShowing());
        assertEquals("예약 완료", ((TextView) res.sangdamdialog.findViewById(R.id.titlea)).getText().toString());

        String day = StubServer.dayFromToday(1);
        // The seeded consultations come first, so the new booking is stored as number 4.
        JSONObject stored = stub.consult(4);
        // The 14:30 start plus 30 minutes gives the 15:00 end, both prefixed with tomorrow's date.
        assertEquals(day + "143000", stored.getString("c_sd"));
        assertEquals(day + "150000", stored.getString("c_ed"));
        // A single category number is sent for the three-level choice, while the dialog still
        // shows the innermost name.
        assertEquals("[4]", stored.getJSONArray("category_nums").toString());
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // The booking is also copied into the local sdlist_r table with the client id, the names,
        // the date, and the start and end times as HHmmss.
        Cursor c = db.rawQuery("select ctinfo,ctnm,sname,date,starttime,endtime from sdlist_r where cnum='4'", null);
        c.moveToFirst();
        assertEquals("stu1 이학생 이학생 " + day + " 143000 150000", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5));
        c.close();
        db.close();
        assertEquals("면접", ((TextView) res.sangdamdialog.findViewById(R.id.graybox_subtxt2)).getText().toString());
    }

    @Test
    public void hiddenSubCategoryIsNotSent() throws Exception {
        Bsangdam_res res = openRes();
        res.slcate.setSelection(1); // 진로 → 취업
        idle();
        res.slcate2.setSelection(1);
        idle();
        res.slcate.setSelection(0); // back to 학업, which has no sub-categories
        idle();
        // Going back to a top category without sub-categories hides lowercate1.
        assertEquals(View.GONE, res.lowercate1.getVisibility());
        picked("stu2", "최학생");
        pickDay(res, 3);
        pickTime(res, 1, 0, 0); // 08:00, 10 minutes
        res.savebtn.performClick();
        waitFor(() -> res.sangdamdialog.isShowing());
        // The sub-category chosen earlier must be dropped, so only the top category, 1, is sent.
        assertEquals("[1]", stub.consult(4).getJSONArray("category_nums").toString());
    }

    @Test
    public void overlappingBookingShowsTheFailDialog() throws Exception {
        Bsangdam_res res = openRes();
        picked("stu1", "이학생");
        pickDay(res, 5); // stu1 meets prof2 at 09:00 that day
        // 09:10 falls inside stu1's meeting that day, so the server refuses the booking and stores
        // nothing.
        pickTime(res, 2, 2, 0); // 09:10
        res.savebtn.performClick();
        waitFor(() -> res.sangdamdialog.isShowing());
        assertEquals("예약 실패", ((TextView) res.sangdamdialog.findViewById(R.id.titlea)).getText().toString());
        assertEquals(null, stub.consult(4));
    }

    @Test
    public void bookingWithAnExpiredSessionLogsInAgain() throws Exception {
        Bsangdam_res res = openRes();
        picked("stu2", "최학생");
        pickDay(res, 3);
        pickTime(res, 1, 0, 0);
        // Clearing the stub's sessions makes the app's token unknown. The app logs in again, which
        // the wait sees as a new session, and asks the user to retry instead of booking.
        stub.sessions.clear();
        res.savebtn.performClick();
        waitFor(() -> !stub.sessions.isEmpty());
        assertEquals("다시 시도해 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, stub.consult(4));
    }

    @Test
    public void realTimeBookingStartsTheRoom() throws Exception {
        Bsangdam_res res = openRes();
        picked("stu2", "최학생");
        // setcurtime books from the current time, and sltimeinter index 5 sets the length.
        res.setcurtime.performClick();
        idle();
        res.sltimeinter.setSelection(5);
        idle();
        res.savebtn.performClick();
        waitFor(() -> res.sangdamdialog.isShowing());
        assertEquals("실시간 상담", ((TextView) res.sangdamdialog.findViewById(R.id.titlea)).getText().toString());

        // Confirming the real-time dialog stores the streaming code, built as cnum, a hyphen, then
        // counselor and client ids, opens the room with it, and finishes the booking screen.
        res.sangdamdialog.findViewById(R.id.okbutton).performClick();
        waitFor(res::isFinishing);
        JSONObject stored = stub.consult(4);
        assertEquals("4-prof1stu2", stored.getString("streaming_cd"));
        Intent room = shadowOf(res).getNextStartedActivity();
        assertEquals(Bsangdam_act.class.getName(), room.getComponent().getClassName());
        assertEquals("4", room.getStringExtra("cnum"));
        assertEquals("4-prof1stu2", room.getStringExtra("roomid"));
        assertEquals("[학업]최학생", room.getStringExtra("title"));
    }

    @Test
    public void currentTimeTickedBeforeTheListsLoadIsApplied() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        org.robolectric.android.controller.ActivityController<Bsangdam_res> open = Robolectric.buildActivity(Bsangdam_res.class);
        synchronized (stub) { // the stand-in answers nothing meanwhile: the categories are still on their way
            open.setup().get().setcurtime.performClick();
        }
        // When the lists arrive, the tick made during the load must survive, and the hour spinner
        // must show the current hour, 10 under the test clock.
        Bsangdam_res res = open.get();
        waitFor(() -> res.slcate.getAdapter() != null);
        assertTrue(res.setcurtime.isChecked());
        assertEquals("10", res.sltime1.getSelectedItem().toString());
    }

    @Test
    public void realTimeOpenedOutOfHoursIsRefused() throws Exception {
        // At 22:00 a real-time session is not allowed, so opening with sync_yn "R" falls back to
        // an ordinary booking: a toast, the box unticked, and the hour spinner left enabled.
        atLocalTime("220000");
        storeAccount("prof1", "pass1", "김상담", "2");
        // The extras play a caller asking for a real-time booking with the client already chosen.
        Intent open = new Intent(app(), Bsangdam_res.class).putExtra("sync_yn", "R").putExtra("sugang_student_id", "stu2").putExtra("sugang_student_name", "최학생");
        Bsangdam_res res = Robolectric.buildActivity(Bsangdam_res.class, open).setup().get();
        waitFor(() -> res.slcate.getAdapter() != null);
        assertEquals("실시간 상담을 할 수 있는 시간이 아닙니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(res.setcurtime.isChecked());
        assertTrue(res.sltime1.isEnabled());
    }

    @Test
    public void realTimeSessionCannotStartAfterItsEnd() throws Exception {
        Bsangdam_res res = openRes();
        picked("stu2", "최학생");
        res.setcurtime.performClick();
        idle();
        res.savebtn.performClick(); // ten minutes from now
        waitFor(() -> res.sangdamdialog.isShowing());
        // The clock moves to 10:30 after the dialog opened, which lies past the session's end.
        // Confirming then only shows a toast, and no room opens.
        atLocalTime("103000");
        res.sangdamdialog.findViewById(R.id.okbutton).performClick();
        assertEquals("상담시간이 지났습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(res).getNextStartedActivity());
    }

    @Test
    public void pickClientByListsAndBySubject() throws Exception {
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // A roll-book subject is inserted locally so that the subject search has an entry to list.
        db.execSQL("insert into roll_book_subject(scode,sdcode,sname,sclass,sgubun) values('S100','D100','자료구조','01','rollbook')");
        db.close();
        Bsangdam_res res = openRes();
        Bsangdam_res_user picker = openPicker(res);
        // The department spinner loads asynchronously, so the test waits until it holds more than
        // one item.
        waitFor(() -> picker.spinner22.getAdapter() != null && picker.spinner22.getAdapter().getCount() > 1);

        search(picker, R.id.sd_user_sel22); // J: grade and status
        picker.spinner24.setSelection(indexOf(picker.spinner24, "2"));
        picker.spinner23.setSelection(indexOf(picker.spinner23, "재학"));
        idle();
        runSearch(picker);
        // Grade and status alone match two clients.
        assertEquals("이학생(stu1) 한학생(20260004)", names());

        search(picker, R.id.sd_user_sel33); // B: grade, status and dept
        picker.spinner22.setSelection(indexOf(picker.spinner22, "컴퓨터공학과"));
        picker.spinner24.setSelection(indexOf(picker.spinner24, "2"));
        picker.spinner23.setSelection(indexOf(picker.spinner23, "휴학"));
        idle();
        runSearch(picker);
        // Adding the department and switching the status narrows the result to one client.
        assertEquals("정학생(20260003)", names());

        search(picker, R.id.sd_user_sel11); // S: the roll book's subject
        picker.spinner21.setSelection(indexOf(picker.spinner21, "자료구조"));
        idle();
        runSearch(picker);
        // The subject search lists the roll book's clients, and picking row 1 writes that client's
        // name(id) into sluser.
        assertEquals("이학생(stu1) 한학생(20260004)", names());
        pick(1);
        assertEquals("한학생(20260004)", Bsangdam_res.sluser.getText().toString());
    }

    private static int indexOf(android.widget.Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The match uses contains, so a label with extra text around the value still matches.
            // The first match wins.
            if (String.valueOf(spinner.getAdapter().getItem(i)).contains(text)) return i;
        }
        // A missing item fails the test here rather than selecting a wrong row.
        throw new AssertionError(text + " not in spinner");
    }
}

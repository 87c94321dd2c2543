/*
 * Robolectric tests of the home screen Bsangdam_main, which loads the signed-in user's name and
 * the user's next consultation of the day, and sets its main button from them. The sdbtn field
 * records the button's mode as the tests observe it. It is 2 while a session is under way and the
 * button opens the room, 1 before the start, and 0 when nothing is left, where only staff get a
 * reserve button. Further tests cover the refresh button and both list menus, HHmm times and
 * unknown categories, and the sdchktime rows and AlarmManager alarms built from the list and the
 * stored sdalarm option.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BsangdamMainTest extends AppTestBase {

    private Bsangdam_main open() throws InterruptedException {
        ActivityController<Bsangdam_main> controller = Robolectric.buildActivity(Bsangdam_main.class).setup();
        Bsangdam_main main = controller.get();
        // The title, the button label and today's panel are filled at different points of the
        // asynchronous load, so waiting for the title alone could return too early. sdbtn == 0
        // covers the case where no panel is ever shown.
        waitFor(() -> main.sdmaintitle1.getText().length() > 0 && !main.sdmainbtn.getText().toString().isEmpty()
                && (main.sdtoday1.getVisibility() == View.VISIBLE || main.sdbtn == 0));
        return main;
    }

    private static String text(Bsangdam_main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionInProgressShowsAndOpensTheRoom() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        // The consultation runs 09:50 to 10:30, and the screen puts it in progress, mode 2, under
        // the test clock.
        JSONObject c = consultToday("prof1", "stu1", "095000", "103000", 1);
        Bsangdam_main main = open();

        assertEquals("김상담님", text(main, R.id.sdmaintitle1));
        assertEquals(View.VISIBLE, main.sdtoday1.getVisibility());
        assertEquals("학업", text(main, R.id.sdtoday112));
        assertEquals("이학생", text(main, R.id.sdtoday122));
        // c_sd and c_ed start with an eight-digit date, so substring(8) keeps the time. For
        // example, 095000 and 103000 become the label "09:50~10:30".
        String st = c.getString("c_sd").substring(8), et = c.getString("c_ed").substring(8);
        assertEquals(st.substring(0, 2) + ":" + st.substring(2, 4) + "~" + et.substring(0, 2) + ":" + et.substring(2, 4), text(main, R.id.sdtoday132));
        assertEquals(2, main.sdbtn);
        assertEquals(View.VISIBLE, main.sdmainmenu3.getVisibility());

        main.sdmainbtn.performClick();
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(Bsangdam_act.class.getName(), room.getComponent().getClassName());
        // The room gets the consultation number, and a room id built from the cnum, a hyphen, the
        // counselor id and the client id.
        assertEquals(c.getString("cc_num"), room.getStringExtra("cnum"));
        assertEquals(c.getString("cc_num") + "-prof1stu1", room.getStringExtra("roomid"));
        // The title is the category name in brackets followed by the other party's name.
        assertEquals("[학업]이학생", room.getStringExtra("title"));
    }

    @Test
    public void sessionNotYetStartedKeepsTheButtonUsable() throws Exception {
        // Signed in as a client, the panel names the counselor under the counselor label, and the
        // reservation menu stays hidden.
        storeAccount("stu1", "pass3", "이학생", "1");
        consultToday("prof2", "stu1", "110000", "113000", 2);
        Bsangdam_main main = open();

        assertEquals(1, main.sdbtn);
        assertEquals("박교수", text(main, R.id.sdtoday122));
        assertEquals("상담사명", text(main, R.id.sdtoday121));
        assertEquals(View.GONE, main.sdmainmenu3.getVisibility());
        main.sdmainbtn.performClick();
        // Before the start, the button only shows a toast and stays enabled for a later tap.
        assertEquals("상담 시작시간 전 입니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.sdmainbtn.isEnabled());
        // A tick must stay queued so that the screen can move on once the start time comes.
        assertTrue(hasQueuedTick(main));
    }

    private static boolean hasQueuedTick(Bsangdam_main main) {
        // Handler.hasMessages(0) reports whether a message whose what is 0 is pending on
        // sdtodaychk.
        return main.sdtodaychk.hasMessages(0);
    }

    @Test
    public void noSessionLeftShowsReserveForStaffOnly() throws Exception {
        storeAccount("prof2", "pass2", "박교수", "2");
        Bsangdam_main staff = open();
        // prof2 has nothing left today, so the mode is 0, the empty panel sdtoday2 shows, and the
        // tick is still queued.
        assertEquals(0, staff.sdbtn);
        assertEquals(View.VISIBLE, staff.sdtoday2.getVisibility());
        assertEquals(View.VISIBLE, staff.sdmainbtn.getVisibility());
        assertTrue(hasQueuedTick(staff));
        staff.sdmainbtn.performClick();
        // In mode 0 the staff button opens the booking screen Bsangdam_res.
        assertEquals(Bsangdam_res.class.getName(), shadowOf(staff).getNextStartedActivity().getComponent().getClassName());

        // The statics left by the staff home are reset before signing in as a student within the
        // same test.
        resetStatics();
        storeAccount("stu2", "pass4", "최학생", "1");
        Bsangdam_main student = open();
        assertEquals(View.GONE, student.sdmainbtn.getVisibility());
    }

    @Test
    public void refreshRereadsTheListAndMenusOpenTheLists() throws Exception {
        storeAccount("prof2", "pass2", "박교수", "2");
        Bsangdam_main main = open();
        assertEquals(0, main.sdbtn);

        // A consultation from 09:55 to 10:40 is added after the first load, so it can only show up
        // through refresh.
        consultToday("prof2", "stu2", "095500", "104000", 3);
        main.sdrefresh.performClick();
        // Refresh reloads asynchronously, and the test waits until today's panel appears with the
        // new session in progress.
        waitFor(() -> main.sdtoday1.getVisibility() == View.VISIBLE);
        assertEquals("취업", text(main, R.id.sdtoday112));
        assertEquals(2, main.sdbtn);

        main.sdmainmenu1.performClick();
        // Menu 1 starts the list with gubun "1", and menu 2 with gubun "2".
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("gubun"));
        main.sdmainmenu2.performClick();
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(Bsangdam_list.class.getName(), results.getComponent().getClassName());
        assertEquals("2", results.getStringExtra("gubun"));
    }

    @Test
    public void hhmmTimesAndAnUnknownCategoryStillShowAndSetAlarms() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        // The times come as four-digit HHmm, and category 99 has no known name. The panel must
        // still show, with an empty category label, and an alarm must still be set.
        consultToday("prof1", "stu2", "1030", "1100", 99);
        Bsangdam_main main = open();
        assertEquals(1, main.sdbtn);
        assertEquals("", text(main, R.id.sdtoday112));
        assertEquals("최학생", text(main, R.id.sdtoday122));
        // The expected alarm is at 10:25, before the 10:30 start. Both sides are compared in whole
        // seconds because Calendar.getInstance keeps the current milliseconds.
        Calendar before = Calendar.getInstance();
        before.set(Calendar.HOUR_OF_DAY, 10);
        before.set(Calendar.MINUTE, 25);
        before.set(Calendar.SECOND, 0);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime / 1000 == before.getTimeInMillis() / 1000));
    }

    @Test
    public void alarmScheduleFollowsTheListAndTheOption() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // The sdalarm option row is written to the app's xid_menu database before the home loads,
        // so the schedule is built with it.
        db.execSQL("insert into moptions(okey,ovalue) values('sdalarm','1,n,10,n')");
        db.close();
        JSONObject c = consultToday("prof1", "stu2", "103000", "110000", 1);
        open();

        db = app().openOrCreateDatabase("xid_menu", 0, null);
        // The screen stores one sdchktime row per alarm type for the consultation; the query reads
        // them as alarmtype:chchk in type order.
        Cursor rows = db.rawQuery("select alarmtype,chchk from sdchktime where cnum=? order by alarmtype", new String[]{c.getString("cc_num")});
        StringBuilder types = new StringBuilder();
        while (rows.moveToNext()) types.append(rows.getString(0)).append(':').append(rows.getString(1)).append(' ');
        rows.close();
        db.close();
        // Five rows, types -1 to 3; only types -1 and 1 carry chchk 1 under this option.
        assertEquals("-1:1 0:0 1:1 2:0 3:0 ", types.toString());

        // one alarm for each consultation not yet ended (today's and the seeded one in two days), 10 minutes before its start
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        Calendar start = Calendar.getInstance();
        String st = c.getString("c_sd").substring(8);
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.substring(0, 2)));
        // Calendar is lenient, so a negative minute rolls back the hour. Here 10:30 minus 10 gives
        // 10:20.
        start.set(Calendar.MINUTE, Integer.parseInt(st.substring(2, 4)) - 10);
        start.set(Calendar.SECOND, 0);
        // The next scheduled alarm is today's, since the seeded consultation lies two days ahead.
        assertEquals(start.getTimeInMillis() / 1000, shadowOf(am).getNextScheduledAlarm().triggerAtTime / 1000);
    }
}

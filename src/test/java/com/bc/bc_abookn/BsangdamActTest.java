/*
 * Tests the consultation room and the alarms around it against the StubServer. Entering the room
 * loads the call page and logs an in record, and destroying it logs an out record. The end alarms
 * offer an extension, but refuse it when another session follows or the end time has passed, and
 * at the end open the end screen, which records the real times. Each test seeds today's sessions,
 * signs in as counselor prof1 and reaches the room through the home's button, so the session is
 * number 4.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import bcstub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * Native graphics mode lets the capture test receive a picture with real content.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BsangdamActTest extends AppTestBase {

    /**
     * Today's day string, computed once per test instance, for building expected start and end
     * values.
     */
    String day = StubServer.dayFromToday(0);

    /** Signs in as the counselor, opens the home and from it the room of the session in progress. */
    private ActivityController<Bsangdam_act> enterRoom() throws Exception {
        // Granted beforehand so that the room need not ask; roomAsksForCameraAndMicrophone calls
        // enterRoomAsGranted alone so it can see the request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return enterRoomAsGranted();
    }

    private ActivityController<Bsangdam_act> enterRoomAsGranted() throws Exception {
        ActivityController<Bsangdam_act> room = Robolectric.buildActivity(Bsangdam_act.class, roomOpenedFromHome()).setup();
        onTop(Bsangdam_act.class);
        // The log is non-empty once the room's in record has reached the server.
        waitFor(() -> !log().isEmpty());
        return room;
    }

    /** Signs in as the counselor, opens the home and taps its button to the session in progress: the room's intent. */
    private static Intent roomOpenedFromHome() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        // Clicks only after sdbtn reads 2, the value every test with a session under way waits
        // for.
        waitFor(() -> home.sdbtn == 2);
        home.sdmainbtn.performClick();
        // Returns the intent the home would have started without launching it, so a caller can
        // edit it first, as the test without a room id does.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The in/out log of the session the tests open (the fourth consultation, after the three seeded). */
    private static List<JSONObject> log() {
        // Logs are keyed by consultation number. The empty default lets waits poll before the
        // first record arrives, but it cannot be changed, so clientWasIn must run only after the
        // room's in record exists.
        return stub.logs.getOrDefault(4, List.of());
    }

    private static void alarmFires(String at) {
        atLocalTime(at);
        // Calls the receiver directly at the pinned clock time instead of waiting for AlarmManager
        // to fire.
        new Bsangdam_pushalarm().onReceive(app(), new Intent(app(), Bsangdam_pushalarm.class));
    }

    private static String title() {
        // Reads the title of the room's static dialog, which the alarm tests expect to change.
        return ((TextView) Bsangdam_act.sangdamdialog.findViewById(R.id.titlea)).getText().toString();
    }

    private String endInList(String cnum) {
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // End time of the consultation as HHmmss, read from the local sdlist_r table.
        Cursor c = db.rawQuery("select endtime from sdlist_r where cnum=?", new String[]{cnum});
        c.moveToFirst();
        String end = c.getString(0);
        c.close();
        db.close();
        return end;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void enterTheRoomLogsInAndOutAndSetsTheEndAlarms() throws Exception {
        consultToday("prof1", "stu1", "094000", "103000", 1);
        ActivityController<Bsangdam_act> room = enterRoom();
        Bsangdam_act act = room.get();
        // The roomId joins the consultation number with both user ids, and sitename "XID" comes
        // from resetStatics.
        assertEquals("https://otp.consult.example:3000/?roomId=4-prof1stu1&userId=prof1&sitename=XID", shadowOf(act.mWebView).getLastLoadedUrl());
        assertEquals("in", log().get(0).getString("gubun"));
        // Records of prof1, the counselor, carry user_gb "cs"; clientWasIn writes "ct" for the
        // client.
        assertEquals("cs", log().get(0).getString("user_gb"));

        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // Five rows for session 4 must be stored with end 103000 and chchk other than '1', one row
        // per alarmtype.
        Cursor c = db.rawQuery("select alarmtype from sdchktime where cnum='4' and chchk<>'1' and endtime='103000' order by alarmtype", null);
        assertEquals(5, c.getCount());
        c.close();
        db.close();
        // The latest alarm and the one before it must be exactly 60,000 ms apart, for example
        // 10:29:00 and 10:30:00 for this session.
        long end = alarms().stream().mapToLong(a -> a.triggerAtTime).max().getAsLong();
        assertEquals(60000, end - alarms().stream().mapToLong(a -> a.triggerAtTime).filter(t -> t < end).max().getAsLong());

        // Destroying the room must send the out record as the second log entry.
        room.pause().stop().destroy();
        waitFor(() -> log().size() == 2);
        assertEquals("out", log().get(1).getString("gubun"));
    }

    @Test
    public void roomWithoutARoomIdPausesAndCloses() throws Exception {
        consultToday("prof1", "stu1", "094000", "103000", 1);
        Intent open = roomOpenedFromHome();
        // Without roomid the room creates no web view, yet leaving it still logs out.
        open.removeExtra("roomid");
        ActivityController<Bsangdam_act> room = Robolectric.buildActivity(Bsangdam_act.class, open).setup();
        assertNull(room.get().mWebView);
        room.pause().stop().destroy();
        waitFor(() -> log().size() == 2);
        assertEquals("out", log().get(1).getString("gubun"));
    }

    @Test
    public void roomAsksForCameraAndMicrophone() throws Exception {
        consultToday("prof1", "stu1", "094000", "103000", 1);
        // Nothing is granted here, so the room must start Bsangdam_permission.
        Bsangdam_act act = enterRoomAsGranted().get();
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(Bsangdam_permission.class.getName(), ask.getComponent().getClassName());
        Bsangdam_permission permission = Robolectric.buildActivity(Bsangdam_permission.class, ask).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        assertEquals("[android.permission.CAMERA, android.permission.RECORD_AUDIO]", java.util.Arrays.toString(request.requestedPermissions));
        // 0 is PERMISSION_GRANTED for both requests; the screen closes whatever the answer.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertTrue(permission.isFinishing());
    }

    @Test
    public void extensionOfferedAndMovesTheEnd() throws Exception {
        // The session ends at 10:01:00, one minute after the pinned 10:00:00, so the alarm at
        // 10:00:00 is the one-minute warning.
        consultToday("prof1", "stu1", "094000", "100100", 1);
        enterRoom();
        alarmFires("100000");
        assertTrue(Bsangdam_act.sangdamdialog.isShowing());
        assertEquals("연장 신청 안내", title());

        Bsangdam_act.sangdamdialog.findViewById(R.id.okbutton).performClick();
        waitFor(() -> title().equals("연장 완료 안내"));
        // Accepting moves the end ten minutes, from 10:01:00 to 10:11:00, on the server, in
        // sdlist_r and as a new alarm.
        assertEquals(day + "101100", stub.consult(4).getString("c_ed"));
        assertEquals("101100", endInList("4"));
        Calendar end = java.util.Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 10);
        end.set(Calendar.MINUTE, 11);
        end.set(Calendar.SECOND, 0);
        // Compared in whole seconds because the Calendar keeps the current milliseconds, which set
        // leaves unchanged.
        assertTrue(alarms().stream().anyMatch(a -> a.triggerAtTime / 1000 == end.getTimeInMillis() / 1000));
    }

    @Test
    public void noExtensionWhenASessionFollows() throws Exception {
        consultToday("prof1", "stu1", "094000", "100100", 1);
        // A second session for prof1 starts at 10:05, four minutes after the first ends, so a
        // toast must appear instead of the dialog.
        consultToday("prof1", "stu2", "100500", "103000", 2);
        enterRoom();
        alarmFires("100000");
        assertFalse(Bsangdam_act.sangdamdialog.isShowing());
        assertEquals("상담이 1분뒤에 종료됩니다. 다음 상담을 준비하세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passedEndTimeRefusesTheExtension() throws Exception {
        consultToday("prof1", "stu1", "094000", "100100", 1);
        Bsangdam_act act = enterRoom().get();
        alarmFires("100000");
        atLocalTime("100200"); // the user answers after the end: the room's clock moves on with the time zone
        // SimpleDateFormat keeps the zone it had when it was created, so the room's formatter is
        // moved to the new default by hand.
        act.mSimpleDateFormat2.setTimeZone(java.util.TimeZone.getDefault());
        Bsangdam_act.sangdamdialog.findViewById(R.id.okbutton).performClick();
        assertEquals("상담시간이 지났습니다.", ShadowToast.getTextOfLatestToast());
        // A refused extension must leave c_ed at 10:01:00.
        assertEquals(day + "100100", stub.consult(4).getString("c_ed"));
    }

    @Test
    public void endAlarmOpensTheEndScreen() throws Exception {
        consultToday("prof1", "stu1", "094000", "100100", 1);
        enterRoom();
        // At the end time the alarm must open the end screen and pass the consultation number 4.
        alarmFires("100100");
        Intent finish = shadowOf(app()).getNextStartedActivity();
        assertEquals(Bsangdam_act_finish.class.getName(), finish.getComponent().getClassName());
        assertEquals("4", finish.getStringExtra("cnum"));
    }

    @Test
    public void reminderShowsTheNotificationThatOpensTheHome() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        // The session begins at 10:05, five minutes after the pinned clock, and the home waits for
        // sdbtn to read 1 before the alarm fires.
        consultToday("prof1", "stu1", "100500", "103000", 1);
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor(() -> home.sdbtn == 1);
        alarmFires("100000");
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shadowOf(shown.get(0)).getBigContentTitle().toString().endsWith("10:05~10:30 상담 시간 알림"));
        assertEquals(Bsangdam_main.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void captureUploadsAPictureOfTheRoom() throws Exception {
        consultToday("prof1", "stu1", "094000", "103000", 1);
        Bsangdam_act act = enterRoom().get();
        // Gets the bridge that the room registered under the name "android" and calls it as the
        // page's script would.
        Bsangdam_act.AndroidBridge page = (Bsangdam_act.AndroidBridge) shadowOf(act.mWebView).getJavascriptInterface("android");
        page.setMessage("capture");
        // Waits for both the upload and the toast, because they arrive separately.
        waitFor(() -> !stub.images.getOrDefault(4, List.of()).isEmpty() && ShadowToast.getLatestToast() != null);
        JSONObject image = stub.images.get(4).get(0);
        assertEquals("prof1", image.getString("user_id"));
        assertEquals("M", image.getString("gubun"));
        // More than 100 decoded bytes shows that an actual picture was encoded.
        assertTrue(java.util.Base64.getDecoder().decode(image.getString("data")).length > 100);
        assertEquals("스크린샷이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    /** The client's device has logged in and out of the room too. */
    private void clientWasIn() throws Exception {
        // Inserted at the front with an in time of 09:41:00, so after the counselor leaves the log
        // reads client in, counselor in, counselor out.
        log().add(0, new JSONObject().put("cc_num", "4").put("log_num", "0").put("u_id", "stu1").put("gubun", "in").put("dvc_gb", "Android")
                .put("user_gb", "ct").put("i_time", day + "094100").put("etc_1", "").put("etc_2", ""));
    }

    /** Both sides were in the room; the counselor leaves by its back button, which opens the end screen and closes the room. */
    private Bsangdam_act_finish leaveTheRoom() throws Exception {
        consultToday("prof1", "stu1", "094000", "100100", 1);
        ActivityController<Bsangdam_act> room = enterRoom();
        clientWasIn();
        // The back button opens the end screen and finishes the room; destroying the room then
        // sends the out record as the third entry.
        room.get().backbutton.performClick();
        Bsangdam_act_finish finish = Robolectric.buildActivity(Bsangdam_act_finish.class, shadowOf(room.get()).getNextStartedActivity()).setup().get();
        assertTrue(room.get().isFinishing());
        room.pause().stop().destroy();
        waitFor(() -> log().size() == 3);
        return finish;
    }

    @Test
    public void endScreenNowRecordsRealTimesAndOpensTheResult() throws Exception {
        Bsangdam_act_finish finish = leaveTheRoom();

        finish.nowbtn.performClick();
        waitFor(() -> shadowOf(finish).peekNextStartedActivity() != null);
        JSONObject c = stub.consult(4);
        // The real start must equal the counselor's in time at index 1 and the real end the out
        // time at index 2.
        assertEquals(log().get(1).getString("i_time"), c.getString("r_sd"));
        assertEquals(log().get(2).getString("i_time"), c.getString("r_ed"));
        Intent result = shadowOf(finish).getNextStartedActivity();
        assertEquals(Bsangdam_rst.class.getName(), result.getComponent().getClassName());
        assertEquals("4", result.getStringExtra("cnum"));
        assertEquals("1", result.getStringExtra("state"));
    }

    @Test
    public void endScreenLaterRecordsRealTimesAndCloses() throws Exception {
        Bsangdam_act_finish finish = leaveTheRoom();

        // laterbtn closes the screen at once, while the times reach the server afterwards, so the
        // test waits for r_ed.
        finish.laterbtn.performClick();
        assertTrue(finish.isFinishing());
        waitFor(() -> !stub.consult(4).isNull("r_ed"));
        assertFalse(stub.consult(4).isNull("r_sd"));
        assertNull(shadowOf(finish).getNextStartedActivity());
    }
}

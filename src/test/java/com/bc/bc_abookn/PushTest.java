/*
 * Checks what the app does with push messages of each gubun. Consult pushes refresh the open
 * consultation home or move an end time along with its alarms. Attend, research and hnotice pushes
 * post notifications that open particular screens. Rollbook pushes drive the roll-call scan, the
 * step counter and the reports sent to stub. Each test stores an account, sets up device state
 * through Robolectric shadows (permissions, Bluetooth, a step-counter sensor, the main looper's
 * clock) and sends pushes as key/value pairs. It then reads back notifications, the xid_menu
 * database, scheduled alarms, active BLE scans and stub's records through the small helpers at the
 * top.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import bcstub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * Tests read index 0 right after a push and expect it to reflect that push.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Gives the short class name and the gubun extra, e.g. ".GNotice:5"; a missing extra prints as
     * "null", as in ".hgrouptab:null".
     */
    private static String opens(Notification n) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        return intent.getComponent().getShortClassName() + ":" + intent.getStringExtra("gubun");
    }

    /**
     * Joins column 0 of every row with single spaces and trims. For example, two rows of "104500"
     * give "104500 104500", and no rows give "".
     */
    private static String query(String sql) {
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(' ');
        c.close();
        db.close();
        return s.toString().trim();
    }

    @Test
    public void consultPlevel1RefreshesTheOpenHome() throws Exception {
        storeAccount("prof2", "pass2", "박교수", "2");
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        // Waiting for the title text lets the first load finish, so sdbtn is 0 for a professor
        // with no consultation today and can only become 2 after the push refreshes the home.
        waitFor(() -> home.sdmaintitle1.getText().length() > 0);
        assertEquals(0, home.sdbtn);
        onTop(Bsangdam_main.class);
        consultToday("prof2", "stu2", "095000", "103000", 1);
        push("gubun", "consult", "plevel", "1", "msg", "새 상담이 예약되었습니다.");
        waitFor(() -> home.sdbtn == 2);
        assertEquals(View.VISIBLE, home.sdtoday1.getVisibility());
        assertEquals("새 상담이 예약되었습니다.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void consultPlevel3MovesTheEndAndResetsTheRoomAlarms() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        storeAccount("prof1", "pass1", "김상담", "2");
        consultToday("prof1", "stu1", "094000", "103000", 1);
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor(() -> home.sdbtn == 2);
        home.sdmainbtn.performClick();
        Robolectric.buildActivity(Bsangdam_act.class, shadowOf(home).getNextStartedActivity()).setup();
        onTop(Bsangdam_act.class);

        // cusernm is today's date from dayFromToday(0) followed by 104500. Only the 104500 part
        // comes back as the endtime of cnum '4', the number given in cuser.
        push("gubun", "consult", "plevel", "3", "cuser", "4", "cusernm", StubServer.dayFromToday(0) + "104500");
        assertEquals("104500", query("select endtime from sdlist_r where cnum='4'"));
        // Both alarm rows, alarmtype '2' and '3', must carry the new end, hence two values
        // separated by a space.
        assertEquals("104500 104500", query("select endtime from sdchktime where cnum='4' and alarmtype in ('2','3')"));
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The expected alarm is today at 10:45:00 in the default time zone. MILLISECOND is left at
        // the current value, so both sides are cut to whole seconds before comparing.
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.set(java.util.Calendar.HOUR_OF_DAY, 10);
        end.set(java.util.Calendar.MINUTE, 45);
        end.set(java.util.Calendar.SECOND, 0);
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> a.triggerAtTime / 1000 == end.getTimeInMillis() / 1000));
        assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT).endsWith("10시45분으로 상담이 연장 되었습니다."));
    }

    @Test
    public void attendAndResearchNotificationsOpenTheirScreens() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        // The same gubun attend leads to different screens by plevel: 2 to GNotice and 1 to
        // Xidstory_main. All three notifications carry gubun extra "5".
        push("gubun", "attend", "plevel", "2", "msg", "결석 알림");
        assertEquals(".GNotice:5", opens(notifications().get(0)));
        push("gubun", "attend", "plevel", "1", "msg", "출석 알림");
        assertEquals(".Xidstory_main:5", opens(notifications().get(0)));
        push("gubun", "research", "plevel", "1", "msg", "강의평가 기간입니다");
        assertEquals(".classtab:5", opens(notifications().get(0)));
        assertEquals("강의평가 기간입니다", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void hnoticeIsStoredOnce() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        push("gubun", "hnotice", "sfnum", "7", "usernm", "김상담", "msg", "첫 쪽지", "wdate", "20261215");
        push("gubun", "hnotice", "sfnum", "7", "usernm", "김상담", "msg", "첫 쪽지", "wdate", "20261215");
        // Had the second push with the same sfnum been stored as well, the query would return "7
        // 7".
        assertEquals("7", query("select notice_num from hnoticedbs1"));
        assertEquals(".hgrouptab:null", opens(notifications().get(0)));
        assertEquals("7", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("sfnum"));
    }

    /** The permissions and the step counter that roll-call needs, as the device gives them. */
    private static Sensor rollCallDevice(boolean bluetoothOn) {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(steps);
        return steps;
    }

    /**
     * Sends one event with the given value to every listener of this sensor. The step counter
     * reports a running total, so tests compare readings against a stored baseline.
     */
    private static void stepCounterReads(Sensor steps, int count) {
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{count}).setTimestamp(1).build());
    }

    /**
     * Counts the scans the default adapter's LE scanner reports as running; 0 means the scan was
     * stopped.
     */
    private static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * Moves the main looper's clock forward and runs every task due in that span, so the 2 s and
     * 30 s delays pass without real waiting.
     */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void rollCallStartsTheScanStoresTheBaselineAndStopsAfter30s() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        Sensor steps = rollCallDevice(true);
        List<String> started = new ArrayList<>();
        // Records the gubun of every stucall broadcast, so the test can check that exactly one
        // "start" was sent.
        app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getStringExtra("gubun"));
            }
        }, new IntentFilter("com.bc.bc_abookn.stucall"), Context.RECEIVER_NOT_EXPORTED);

        push("gubun", "rollbook", "plevel", "5", "sfnum", "31", "glnum", "S100", "wdate", "20261215100000");
        // Runs the tasks queued on the main looper, so the broadcast sent while handling the push
        // reaches the receiver before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start]", started.toString());
        assertEquals("31", query("select rno from stmac_log"));
        assertEquals(1, activeScans());
        stepCounterReads(steps, 1200);
        // The reading of 1200 is stored as the baseline, keyed by glnum as scode and sfnum as
        // swin.
        assertEquals("1200", query("select count from manbochk where scode='S100' and swin='31'"));
        // 31 s is just past the 30 s limit; at 29 s the scan would still count as active.
        later(31);
        assertEquals(0, activeScans());
    }

    @Test
    public void withBluetoothOffTheScanStartsAfter2sAndStillStops() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        rollCallDevice(false);
        push("gubun", "rollbook", "plevel", "5", "sfnum", "32", "glnum", "S100", "wdate", "20261215100000");
        // With Bluetooth off, no scan runs yet; 3 s crosses the 2 s delay, and 30 more seconds, 33
        // s in all, cross the limit.
        assertEquals(0, activeScans());
        later(3);
        assertEquals(1, activeScans());
        later(30);
        assertEquals(0, activeScans());
    }

    @Test
    public void beaconOfTheTimetableIsReported() throws Exception {
        storeAccount("stu2", "pass4", "최학생", "1");
        Xidstory_main.xidid = Xidstory_main.USER_ID = ""; // a process the push started: nothing loaded yet
        rollCallDevice(true);
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        db.execSQL("create table if not exists newtimetable3(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_id TEXT,professor_name TEXT,class_room TEXT,sugang_week_info_num TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_order_date TEXT,day TEXT);");
        // This row ties glnum S100 to prof1 and week info 10234. The beacon payload below is built
        // from "10234:prof1", and the report must name 10234.
        db.execSQL("insert into newtimetable3(sugang_code,professor_id,sugang_week_info_num) values('S100','prof1','10234')");
        db.close();
        push("gubun", "rollbook", "plevel", "5", "sfnum", "33", "glnum", "S100", "wdate", "20261215100000");

        // Only the first 32 hex characters are used, giving the 16 bytes placed at offsets 9 to 24
        // of the 30-byte record.
        String hex = new kisa().sencrypt("10234:prof1").substring(0, 32);
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // Each pair of hex digits becomes one byte, e.g. "1f" gives 31.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        record[25] = 0; record[26] = 1; // major 1
        record[27] = 0; record[28] = (byte) 234; // minor 234
        record[29] = (byte) 0xC5;
        // parseFromBytes is called by reflection because it is not part of the public SDK surface.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        ArrayList<ScanResult> results = new ArrayList<>();
        // -60 is the signal strength and 1 the timestamp in nanoseconds passed to ScanResult.
        results.add(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), scanRecord, -60, 1));
        // The receiver is called directly with the extras a PendingIntent scan delivers: the
        // result list and the callback type.
        new ScanReceiver().onReceive(app(), new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results)
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES));
        waitFor(() -> !stub.reports.isEmpty());
        // Reports are grouped by user id, so the report is looked up under stu2, the stored
        // account.
        JSONObject report = stub.reports.get("stu2").get(0);
        assertEquals("10234", report.getString("nos_param1"));
        assertEquals("NEWBEACON", report.getString("kind"));
    }

    @Test
    public void stepsSinceTheBaselineAreReported() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        Sensor steps = rollCallDevice(true);
        push("gubun", "rollbook", "plevel", "5", "sfnum", "34", "glnum", "S100", "wdate", "20261215100000");
        // The reading of 1000 after the plevel 5 push becomes the baseline for sfnum 34. After the
        // plevel 55 push, the reading of 1250 gives 1250 − 1000 = 250. sfnum 35 under S200 has no
        // baseline and reports -1. The number after the colon in value is that count.
        stepCounterReads(steps, 1000);
        push("gubun", "rollbook", "plevel", "55", "sfnum", "34", "glnum", "S100");
        stepCounterReads(steps, 1250);
        push("gubun", "rollbook", "plevel", "55", "sfnum", "35", "glnum", "S200");
        stepCounterReads(steps, 1300);
        waitFor(() -> stub.reports.containsKey("stu1") && stub.reports.get("stu1").size() == 2);
        StringBuilder sent = new StringBuilder(); // the two reports may arrive in either order
        for (JSONObject report : stub.reports.get("stu1")) {
            sent.append(report.getString("nos_param1")).append('=').append(report.getString("value").split(":")[1]).append(' ');
        }
        assertTrue(sent.toString(), sent.toString().equals("34=250 35=-1 ") || sent.toString().equals("35=-1 34=250 "));
    }

    @Test
    public void queuedListsAndTheTestNotification() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        rollCallDevice(true);
        // Nulling the three lists means the pushes must create them, and their contents then
        // reflect only these pushes.
        Xidstory_main.list = null;
        Xidstory_main.list1 = null;
        Xidstory_main.pblist = null;
        push("gubun", "rollbook", "plevel", "8", "sfnum", "40", "usernm", "AA:BB");
        push("gubun", "rollbook", "plevel", "28", "sfnum", "41", "usernm", "CC:DD", "wdate", "20261215");
        push("gubun", "rollbook", "plevel", "18", "usernm", "최학생");
        push("gubun", "rollbook", "plevel", "99");
        // plevel 8 queues an insert into stmac. plevel 28 queues one into stmacs with wdate as
        // mac_g1. plevel 18 queues usernm into pblist. The last push, plevel 99, leaves the
        // notification whose title is checked.
        assertEquals("[insert into stmac(rno ,mac_id) values(\"40\",\"AA:BB\");]", Xidstory_main.list.toString());
        assertEquals("[insert into stmacs(rno ,mac_id,mac_g1) values(\"41\",\"CC:DD\",\"20261215\");]", Xidstory_main.list1.toString());
        assertEquals("[최학생]", Xidstory_main.pblist.toString());
        assertEquals("전자출결:테스트", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}

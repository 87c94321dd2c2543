/*
 * Receives Firebase Cloud Messaging pushes and pulls a fixed set of fields out of the data
 * payload, either from top-level keys or from the comma-separated "sangse" field. It then
 * dispatches on gubun and plevel to post notifications, update tables in the local "xid_menu"
 * SQLite database, send in-app broadcasts, or start attendance work. For "rollbook" pushes it
 * records step-counter baselines and reports step deltas through sendsrr, and it starts Bluetooth
 * LE scanning. Below Android O, startLeScan feeds mLeScanCallback, which matches iBeacon frames
 * against the local timetable and posts a result. From O on, an RxAndroidBle background scan is
 * delivered to ScanReceiver. State that outlives one push sits in instance fields (macsearchlist,
 * pushchk, bthandler, mBtAdapter) and in static fields of Xidstory_main, which several branches
 * read and refill.
 */
package com.bc.bc_abookn;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One service instance handles every push, so the fields below carry state from one push to the
 * next, for example the running legacy scan and the handler that stops it.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Lookup table for bytesToHex: index 0 to 15 gives the uppercase hex digit for one nibble.
     */
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    String macsearchlist = "A";
    /**
     * Replaced by a new kisa right before each use in the step listeners and the scan callback, so
     * no kisa state carries over between calls.
     */
    kisa shinc;
    XidAdvertise xidad;
    /**
     * sfnum of the rollbook push whose legacy LE scan is running. The stop handler clears it, so a
     * repeated push with the same sfnum inside the 10 s window does not restart the scan.
     */
    String pushchk = "";
    int ppchk = 0;
    /**
     * Main-looper handler that is reassigned per path: the 10 s stop handler on the legacy path;
     * on O and later, first the 2 s delayed-start handler, then the 30 s stop handler.
     */
    Handler bthandler;
    private BluetoothAdapter mBtAdapter;
    /**
     * Length of one legacy LE scan in milliseconds (10 s), used as the delay of bthandler's stop
     * message.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Set true when scanLeDevice starts a legacy scan and false when it stops one.
     */
    private boolean mScanning;
    private Handler mHandler;
    /**
     * Logs every data key, then always hands the data map to sendNotification together with a
     * body: the notification body when the push has one, otherwise the fixed Korean default text.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        Map<String, String> params=remoteMessage.getData();
        // Logs only the key names here; the values are logged after parsing, in sendNotification.
        Set<String> keys = params.keySet();
        Iterator iterator = keys.iterator();
        while(iterator.hasNext()) {
            String value = (String) iterator.next();
            Log.e("TAG", "key: " + value);
        }
        // Logs the whole data map, and only when the map is not empty.
        if (remoteMessage.getData().size() > 0) {

            Log.e("TAG", "Message data payload: " + remoteMessage.getData());

        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The UnsupportedEncodingException comes from URL decoding or encoding inside
            // sendNotification; here it is only printed and the push is dropped.
            try {
                Log.e("TAG", "Message data getNotification: ");
                sendNotification(params,remoteMessage.getNotification().getBody());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                Log.e("TAG", "Message data getNotification: ");
                sendNotification(params,"메세지가 도착했습니다.");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Parses the known fields out of params, then runs independent blocks keyed on gubun. Since
     * gubun holds one value, at most one block does work, and several of them return early. Every
     * notification uses the "xidstory_channel" channel. All but the attendance-start one use id 0,
     * so a new one replaces the one before it.
     */
    private void sendNotification(Map<String, String> params,String pbody) throws UnsupportedEncodingException {
        Log.e("studentgubun",Integer.toString(Xidstory_main.studentgubun));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On O and later a notification cannot be shown without its channel, so the channel is
        // registered on every push. Calling this again for an existing id does not create a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("xidstory_channel", "xidstory_channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // Every field starts as "" so the later equals and substring calls work on absent keys; a
        // field whose key is missing stays empty.
        String gubun="",msg="",plevel="",wnum="",scode="",wtime="",sname="",usernm="",dgubun="",pdid="",glnum="",stcd="",cuser="",cusernm="",sfnum="";
        Set<String> keys = params.keySet();
        Iterator iterator = keys.iterator();
        // Keys are visited in the map's iteration order, which is not defined. When a top-level
        // key and a "sangse" entry carry the same field, whichever is processed later wins.
        while(iterator.hasNext()) {
            String my_val = (String) iterator.next();
            // gubun is taken raw, without URL decoding, both here and inside "sangse".
            if (my_val.equals("gubun")) {
                gubun = params.get(my_val);
            }
            // One try wraps all the decodes for the current key. If decoding throws, for example
            // on a malformed % escape, the catch below reads only this key again without decoding,
            // and other keys are unaffected.
            try {
                if (my_val.equals("msg")) {
                    msg = URLDecoder.decode(params.get(my_val),"UTF-8");
                }
                if (my_val.equals("plevel")) {
                    plevel = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("w_num")) {
                    wnum = URLDecoder.decode(params.get(my_val),"UTF-8");
                }
                if (my_val.equals("s_code")) {
                    scode = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("wdate")) {
                    wtime = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("s_name")) {
                    sname = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("sfnum")) {
                    sfnum = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("usernm")) {
                    usernm = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("device_gubun")) {
                    dgubun = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("pdid")) {
                    pdid = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                if (my_val.equals("glnum")) {
                    glnum = URLDecoder.decode(params.get(my_val),"UTF-8");
                }
                if (my_val.equals("stcd")) {
                    stcd = URLDecoder.decode(params.get(my_val),"UTF-8");
                }
                if (my_val.equals("cuser")) {
                    cuser = URLDecoder.decode(params.get(my_val),"UTF-8");
                }
                if (my_val.equals("cusernm")) {
                    cusernm = URLDecoder.decode(params.get(my_val),"UTF-8");
                }

                // The whole "sangse" string is URL-decoded once, split on "," and then on ":", and
                // each value is decoded a second time. A value that contains a comma or colon must
                // therefore be encoded twice: %252C becomes %2C after the first decode, survives
                // the split, and becomes "," after the second.
                if (my_val.equals("sangse")) {
                    String sangse = URLDecoder.decode(params.get(my_val),"UTF-8");
                    // Example: "gubun:attend,plevel:2,msg:hi" gives names [gubun, plevel, msg] and
                    // values [attend, 2, hi].
                    String[] pairs = sangse.split(",");
                    String[] values = new String[pairs.length];
                    String[] names = new String[pairs.length];
                    for (int i = 0; i < pairs.length; i++) {
                        // Only the text between the first and second colon is kept, so "w:12:30"
                        // yields "12". String.split drops trailing empty parts, so "msg:" splits
                        // to ["msg"] and takes the else branch with value "".
                        if (pairs[i].split(":").length>1) {
                            names[i] = pairs[i].split(":")[0];
                            values[i] = pairs[i].split(":")[1];
                        } else {
                            names[i] = pairs[i].split(":")[0];
                            values[i] = "";
                        }
                    }
                    // Pairs are applied in order, so a name repeated inside "sangse" ends with its
                    // last value.
                    for (int i = 0; i < pairs.length; i++) {
                        if (names[i].equals("gubun")) {
                            gubun = values[i];
                        }
                        if (names[i].equals("msg")) {
                            msg = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("plevel")) {
                            plevel = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("w_num")) {
                            wnum = URLDecoder.decode(values[i],"UTF-8");
                        }
                        if (names[i].equals("s_code")) {
                            scode = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("wdate")) {
                            wtime = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("s_name")) {
                            sname = URLDecoder.decode(values[i],"UTF-8");
                        }
                        if (names[i].equals("sfnum")) {
                            sfnum = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("usernm")) {
                            usernm = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("device_gubun")) {
                            dgubun = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("pdid")) {
                            pdid = URLDecoder.decode(values[i],"UTF-8");
                        }

                        if (names[i].equals("glnum")) {
                            glnum = URLDecoder.decode(values[i],"UTF-8");
                        }
                        if (names[i].equals("stcd")) {
                            stcd = URLDecoder.decode(values[i],"UTF-8");
                        }
                        if (names[i].equals("cuser")) {
                            cuser = URLDecoder.decode(values[i],"UTF-8");
                        }
                        if (names[i].equals("cusernm")) {
                            cusernm = URLDecoder.decode(values[i],"UTF-8");
                        }
                    }
                }
            } catch (Exception e) {
                // Values that cannot be URL-decoded are taken as they are
                if (my_val.equals("msg")) {
                    msg = params.get(my_val);
                }
                if (my_val.equals("plevel")) {
                    plevel = params.get(my_val);
                }

                if (my_val.equals("w_num")) {
                    wnum = params.get(my_val);
                }
                if (my_val.equals("s_code")) {
                    scode = params.get(my_val);
                }

                if (my_val.equals("wdate")) {
                    wtime = params.get(my_val);
                }

                if (my_val.equals("s_name")) {
                    sname = params.get(my_val);
                }
                if (my_val.equals("sfnum")) {
                    sfnum = params.get(my_val);
                }

                if (my_val.equals("usernm")) {
                    usernm = params.get(my_val);
                }

                if (my_val.equals("device_gubun")) {
                    dgubun = params.get(my_val);
                }

                if (my_val.equals("pdid")) {
                    pdid = params.get(my_val);
                }

                if (my_val.equals("glnum")) {
                    glnum = params.get(my_val);
                }
                if (my_val.equals("stcd")) {
                    stcd = params.get(my_val);
                }
                if (my_val.equals("cuser")) {
                    cuser = params.get(my_val);
                }
                if (my_val.equals("cusernm")) {
                    cusernm = params.get(my_val);
                }
                // This raw pass reassigns every field named in "sangse". One undecodable value
                // therefore leaves all "sangse" fields raw, including those already decoded before
                // the failure.
                if (my_val.equals("sangse")) {
                    String sangse = params.get(my_val);
                    String[] pairs = sangse.split(",");
                    String[] values = new String[pairs.length];
                    String[] names = new String[pairs.length];
                    for (int i = 0; i < pairs.length; i++) {
                        if (pairs[i].split(":").length>1) {
                            names[i] = pairs[i].split(":")[0];
                            values[i] = pairs[i].split(":")[1];
                        } else {
                            names[i] = pairs[i].split(":")[0];
                            values[i] = "";
                        }
                    }
                    for (int i = 0; i < pairs.length; i++) {
                        if (names[i].equals("gubun")) {
                            gubun = values[i];
                        }
                        if (names[i].equals("msg")) {
                            msg = values[i];
                        }

                        if (names[i].equals("plevel")) {
                            plevel = values[i];
                        }

                        if (names[i].equals("w_num")) {
                            wnum = values[i];
                        }
                        if (names[i].equals("s_code")) {
                            scode = values[i];
                        }

                        if (names[i].equals("wdate")) {
                            wtime = values[i];
                        }

                        if (names[i].equals("s_name")) {
                            sname = values[i];
                        }
                        if (names[i].equals("sfnum")) {
                            sfnum = values[i];
                        }

                        if (names[i].equals("usernm")) {
                            usernm = values[i];
                        }

                        if (names[i].equals("device_gubun")) {
                            dgubun = values[i];
                        }

                        if (names[i].equals("pdid")) {
                            pdid = values[i];
                        }

                        if (names[i].equals("glnum")) {
                            glnum = values[i];
                        }
                        if (names[i].equals("stcd")) {
                            stcd = values[i];
                        }
                        if (names[i].equals("cuser")) {
                            cuser = values[i];
                        }
                        if (names[i].equals("cusernm")) {
                            cusernm = values[i];
                        }
                    }
                }
            }
        }
        // Per-field debug logging of the parsed values; stcd, cuser and cusernm are not logged.
        Log.e("gubun",gubun);
        Log.e("msg",msg);
        Log.e("plevel",plevel);
        Log.e("wnum",wnum);
        Log.e("scode",scode);
        Log.e("wtime",wtime);
        Log.e("sname",sname);
        Log.e("sfnum",sfnum);
        Log.e("usernm",usernm);
        Log.e("dgubun",dgubun);
        Log.e("pdid",pdid);
        Log.e("glnum",glnum);

        if (gubun.equals("consult") && plevel!=null) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(this, Bsangdam_main.class);
            PendingIntent pendingIntent = null;
            String channelId = "xidstory_channel";
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            NotificationCompat.Builder notificationBuilder = null;
            // plevel 1 pokes Bsangdam_main's static handler with message 0 when that screen is in
            // front. It then falls through, so a non-empty msg is still posted as a notification.
            if (plevel.equals("1")) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) returns at most the front task, and its topActivity's full
                // class name is compared against this app's screens. The same check repeats in the
                // blocks below.
                List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
                if (Info != null) {
                    if (Info.size() > 0) {
                        String topActivity = Info.get(0).topActivity.getClassName();
                        if (topActivity.equals("com.bc.bc_abookn.Bsangdam_main")) {
                            Bsangdam_main.handlermainview.sendEmptyMessage(0);
                        }
                    }
                }
            } else if (plevel.equals("3")) {
                // plevel 3: cusernm must hold at least 14 characters, or substring throws.
                // Characters 8 to 13 are stored as endtime on the sdlist_r row whose cnum equals
                // cuser, and only when that row exists.
                SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                Cursor cursor = db.rawQuery("select * from sdlist_r where cnum=?", new String[]{cuser});
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    db.execSQL("update sdlist_r set endtime=? where cnum=? ;", new Object[]{cusernm.substring(8, 14), cuser});
                }
                cursor.close();
                db.close();
                // The payload msg is replaced. For cusernm c0..c13 the text is c0-3 "-" c4-5 "-"
                // c6-7, then c8-9 followed by 시, c10-11 followed by 분, and the fixed suffix.
                msg = cusernm.substring(0, 4) + "-" + cusernm.substring(4, 6) + "-" + cusernm.substring(6, 8) + " " + cusernm.substring(8, 10) + "시" + cusernm.substring(10, 12) + "분으로 상담이 연장 되었습니다.";
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
                if (Info != null) {
                    if (Info.size() > 0) {
                        String topActivity = Info.get(0).topActivity.getClassName();
                        // When Bsangdam_act is in front, its static mContext gets setAlarm and a
                        // notification without a content intent is posted. The return skips the
                        // tappable notification below.
                        if (topActivity.equals("com.bc.bc_abookn.Bsangdam_act")) {
                            ((Bsangdam_act) Bsangdam_act.mContext).setAlarm();
                            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle("원격상담")
                                    .setContentText(msg)
                                    .setAutoCancel(true)
                                    .setStyle(textStyle.setBigContentTitle("원격상담").bigText(msg))
                                    .setSound(defaultSoundUri);
                            notificationManager.notify(0, notificationBuilder.build());
                            return;
                        }
                    }
                }
            } else if (plevel.equals("4")) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
                if (Info != null && Info.size() > 0
                        && Info.get(0).topActivity.getClassName().equals("com.bc.bc_abookn.Bsangdam_act")) {
                    return;
                }
                msg = "";
            }
            // Any consult plevel other than 4, including values not handled above, posts this
            // notification as long as msg is non-empty.
            if (!msg.equals("")) {
                // All these PendingIntents use request code 0 and FLAG_UPDATE_CURRENT. Intents
                // that differ only in extras match one another, so every notification aimed at the
                // same activity shares one PendingIntent, and its extras are overwritten by the
                // latest push.
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
                notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("원격상담")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setStyle(textStyle.setBigContentTitle("원격상담").bigText(msg))
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                notificationManager.notify(0, notificationBuilder.build());
            }
        }
        // Attendance notices: plevel "2" opens GNotice, any other non-null plevel opens
        // Xidstory_main. Both carry the extra gubun "5" and show the payload msg.
        if (gubun.equals("attend")) {
            if (plevel !=null) {
                if (plevel.equals("2")) {
                    Intent intent = new Intent(this, GNotice.class);
                    intent.putExtra("gubun", "5");
                    String channelId = "xidstory_channel";
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("전자출결:알림")
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
                    notificationManager.notify(0, notificationBuilder.build());
                } else {
                    Intent intent = new Intent(this, Xidstory_main.class);
                    intent.putExtra("gubun", "5");
                    String channelId = "xidstory_channel";
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("전자출결:알림")
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
                    notificationManager.notify(0, notificationBuilder.build());
                }
            }
        }


        // Research notices refill the Xidstory_main static login fields from the first xid_log2
        // row before posting a notification that opens classtab with gubun "5".
        if (gubun.equals("research")) {
            SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            Cursor cursor = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Xidstory_main.xidid = cursor.getString(0);
                Xidstory_main.xidpass = cursor.getString(1);
                Xidstory_main.xidname = cursor.getString(2);
                Xidstory_main.did=cursor.getString(3);
                try {
                    // If xid_sgubun is null or not a number, the exception is printed and
                    // studentgubun keeps its previous value.
                    Xidstory_main.studentgubun = Integer.parseInt(cursor.getString(5));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            db.close();
            Intent intent = new Intent(this, classtab.class);
            intent.putExtra("gubun", "5");
            String channelId = "xidstory_channel";
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("강의평가")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            notificationManager.notify(0, notificationBuilder.build());
        }
        // Note pushes first refill the static login fields, because the xidid read here is written
        // into the stored note below.
        if (gubun.equals("hnotice")) {
            SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            Cursor cursor = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Xidstory_main.xidid = cursor.getString(0);
                Xidstory_main.xidpass = cursor.getString(1);
                Xidstory_main.xidname = cursor.getString(2);
                Xidstory_main.did=cursor.getString(3);
                try {
                    Xidstory_main.studentgubun = Integer.parseInt(cursor.getString(5));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            db.close();

            SQLiteDatabase dbs = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            // Creates the note table on first use, so the lookup below cannot fail on a fresh
            // install.
            dbs.execSQL("CREATE TABLE if not exists hnoticedbs1 (sun INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,g_num TEXT,gl_num TEXT,gl_name TEXT,deadline TEXT,notice_num TEXT,notice_contents TEXT,read_state TEXT,userid TEXT,wuid TEXT,wutel TEXT)");
            int nb_count=0;
            // Notes are keyed by sfnum. A repeated push with the same sfnum inserts nothing, so
            // the stored note keeps its first subject and contents.
            Cursor nCursor= dbs.rawQuery("select * from hnoticedbs1 where notice_num=?",new String[]{sfnum});
            nCursor.moveToFirst();
            if(nCursor.getCount()==0) {
                // The subject (usernm) and contents (msg) are stored URL-encoded as UTF-8, so
                // readers of hnoticedbs1 must decode them. read_state starts at '0'.
                dbs.execSQL("insert into hnoticedbs1(notice_num,subject,deadline,notice_contents,read_state,userid) values(?,?,?,?,'0',?);",
                        new Object[]{sfnum, URLEncoder.encode(usernm,"UTF-8"), wtime, URLEncoder.encode(msg,"UTF-8"), Xidstory_main.xidid});
            }
            nCursor.close();
            // Counts notes still at read_state '0'; the total is only logged.
            nCursor= dbs.rawQuery("select * from hnoticedbs1 where read_state='0'",null);
            nCursor.moveToFirst();
            nb_count=nCursor.getCount();
            nCursor.close();
            Log.e("badge",Integer.toString(nb_count));
            dbs.close();
            // Chooses how to deliver the note from the front screen: the chat room and the group
            // view get broadcasts, and anything else gets a notification.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
            boolean isgroupview = false;
            boolean ischatroom = false ;
            if (Info != null) {
                if (Info.size() > 0) {
                    String topActivity = Info.get(0).topActivity.getClassName();
                    if (topActivity.equals("com.bc.bc_abookn.hgrouptab")) {
                        isgroupview = true;
                    } else if(topActivity.equals("com.bc.bc_abookn.ChatingActivity")){
                        ischatroom=true;
                    }
                }
            }

            // Xidstory_main's receiver always gets the broadcast with usernm, whichever screen is
            // in front.
            Intent in = new Intent();
            in.setAction("com.bc.bc_abookn.Xidstory_main");
            in.putExtra("gubun", usernm);
            // setPackage limits the broadcast to receivers in this app's own package.
            in.setPackage(getApplicationContext().getPackageName());
            sendBroadcast(in);
            if(ischatroom){
                Intent in2 = new Intent();
                in2.setAction("com.bc.bc_abookn.chating.stucall");
                in2.putExtra("gubun", usernm);
                in2.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(in2);
            }	else if(isgroupview){
                Xidstory_main.pdid=usernm;
                Intent in2 = new Intent();
                in2.setAction("com.bc.bc_abookn.hgrouptab2");
                in2.putExtra("gubun", "getpush");
                in2.putExtra("rno", sfnum);
                in2.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(in2);
            }else{
                // The notification opens hgrouptab with the note id in the "sfnum" extra.
                Intent intent = new Intent(this, hgrouptab.class);
                intent.putExtra("sfnum", sfnum);
                String channelId = "xidstory_channel";
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("스마트체크:쪽지")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                notificationManager.notify(0, notificationBuilder.build());
            }
        }
        // sfnum is assigned inside the parsing loop, so it is not effectively final. Anonymous
        // listeners and handlers below can only capture this copy; mglnum and mwtime exist for the
        // same reason.
        if (gubun.equals("rollbook")) {
            String msfnum = sfnum;
            // On S and later, without BLUETOOTH_CONNECT the whole rollbook block returns,
            // including the step report, the queued inserts and the test notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // ispermissionview is true when the system Bluetooth permission screen or
            // Xidstory_main is in front; ischsangview is true on any of the chsang screens.
            // plevels 5, 6 and 7 branch on these flags.
            boolean ispermissionview = false;
            boolean ischsangview = false;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
            if (Info != null) {
                if (Info.size() > 0) {
                    String topActivity = Info.get(0).topActivity.getClassName();
                    if (topActivity.equals("com.android.settings.bluetooth.RequestPermissionActivity")) {
                        ispermissionview= true;
                    }
                    if (topActivity.equals("com.bc.bc_abookn.Xidstory_main")) {
                        ispermissionview= true;
                    }
                    if (topActivity.equals("com.bc.bc_abookn.chsang") || topActivity.equals("com.bc.bc_abookn.chsang1") || topActivity.equals("com.bc.bc_abookn.chsang11")
                            || topActivity.equals("com.bc.bc_abookn.chsang2") || topActivity.equals("com.bc.bc_abookn.chsang3")) {
                        ischsangview=true;
                    }
                }
            }
            // plevel 55 reports steps since the baseline stored by plevel 5. The stored user id is
            // loaded first, because the report is built from Xidstory_main.xidid.
            if (plevel.equals("55")) {
                SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                db.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
                Cursor cursor = db.rawQuery("select * from xid_log2",null);
                cursor.moveToFirst();
                if(cursor.getCount()>0){
                    // Column 1 is xid_id, because column 0 of xid_log2 is the sun key.
                    Xidstory_main.xidid = cursor.getString(1);
                }
                cursor.close();
                db.close();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                        // Without step permission the step count is reported as -2
                        long mNow = System.currentTimeMillis();
                        // The report reads "<xidid>:-2:<yyyyMMddHHmmss>" and is passed through
                        // kisa.sencrypt. If that throws, an empty result is still sent.
                        Date mReDate = new Date(mNow);
                        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                        String formatDate = mFormat.format(mReDate);
                        String dd = Xidstory_main.xidid+":-2:"+formatDate;
                        shinc = new kisa();
                        String result="";
                        try {
                            result = shinc.sencrypt(dd);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("error5",e.getMessage());
                        }
                        sendsrr(msfnum,result);
                        return;
                    }

                }

                // Creates manbochk here so the listener's query does not fail when no plevel 5
                // push has run yet.
                SQLiteDatabase db_mac = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                db_mac.execSQL("create table if not exists manbochk(sun INTEGER PRIMARY KEY AUTOINCREMENT,wtime TEXT,scode TEXT,swin TEXT,count TEXT);");
                db_mac.close();
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                String mglnum = glnum;

                SensorEventListener stepDetectorListener;
                // One-shot listener: the first reading is turned into a report and the listener
                // then unregisters itself. TYPE_STEP_COUNTER reports cumulative steps, so the
                // difference from the stored baseline gives the steps since plevel 5.
                stepDetectorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        int data= (int) sensorEvent.values[0];
                        Log.e("Manbo", "55 receive="+Integer.toString(data));
                        String count="-1";

                        // Steps taken since the count stored for this scode/swin pair
                        SQLiteDatabase db_step = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                        Cursor cursor1 = db_step
                                .rawQuery("select * from manbochk where scode=? and swin=?",new String[]{mglnum, msfnum});
                        cursor1.moveToFirst();
                        if(cursor1.getCount()==0){
                            count="-1";
                        }else{
                            // Column 4 of manbochk is count. Example: baseline "1200" and a
                            // reading of 1530 give "330". Without a baseline row the count stays
                            // "-1".
                            count=Integer.toString(data - Integer.parseInt(cursor1.getString(4)));
                        }
                        cursor1.close();
                        db_step.close();


                        long mNow = System.currentTimeMillis();
                        Date mReDate = new Date(mNow);
                        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                        String formatDate = mFormat.format(mReDate);
                        // Same "<xidid>:<count>:<timestamp>" shape as the -2 case, so the server
                        // gets one format whether the permission is missing or not.
                        String dd = Xidstory_main.xidid+":"+count+":"+formatDate;
                        shinc = new kisa();
                        String result="";
                        try {
                            result = shinc.sencrypt(dd);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("error5",e.getMessage());
                        }
                        sendsrr(msfnum,result);
                        sensorManager.unregisterListener(this);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };

                // SENSOR_DELAY_FASTEST asks for the quickest delivery, so the single reading
                // arrives soon after the push.
                sensorManager.registerListener(stepDetectorListener, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            // plevel 5 starts an attendance check: it broadcasts "start" to stucall, logs the
            // session, stores the step baseline, and then starts Bluetooth scanning.
            if (plevel.equals("5")) {
                Intent in = new Intent();
                in.setAction("com.bc.bc_abookn.stucall");
                in.putExtra("gubun", "start");
                in.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(in);
                SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                db.execSQL("create table if not exists stmac_log(sun INTEGER PRIMARY KEY AUTOINCREMENT,rno TEXT,mac_id TEXT,mac_g1 TEXT,mac_g2 TEXT);");
                String sql = "insert into stmac_log(rno) values(?);";
                // Appends one stmac_log row per push, with rno only; repeated pushes add repeated
                // rows.
                db.execSQL(sql, new Object[]{msfnum});
                Log.e("PUSHSQL",sql);
                db.execSQL("create table if not exists manbochk(sun INTEGER PRIMARY KEY AUTOINCREMENT,wtime TEXT,scode TEXT,swin TEXT,count TEXT);");
                db.close();
                SensorEventListener stepDetectorListener;
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                String mglnum = glnum;
                String mwtime = wtime;
                // Stores the first reading as the baseline for the (glnum, sfnum) pair. A later
                // push for the same pair inserts nothing, so plevel 55 always measures from the
                // first baseline. Like the 55 listener, it unregisters after one event.
                stepDetectorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        int data= (int) sensorEvent.values[0];
                        Log.e("Manbo", "5 receive="+Integer.toString(data));
                        // Store the step count once per scode/swin pair

                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                        Cursor cursor1 = db.rawQuery("select * from manbochk where scode=? and swin=?",new String[]{mglnum, msfnum});
                        cursor1.moveToFirst();
                        if(cursor1.getCount()==0){
                            db.execSQL("insert into manbochk(wtime,scode,swin,count) values(?,?,?,?);",
                                    new Object[]{mwtime, mglnum, msfnum, Integer.toString(data)});
                        }
                        cursor1.close();
                        db.close();
                        sensorManager.unregisterListener(this);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };
                sensorManager.registerListener(stepDetectorListener, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);

                // Below O the scan runs in this service through startLeScan for SCAN_PERIOD, and
                // bthandler stops it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Log.e("PUSH","새로---0");
                    macsearchlist = "A";
                    // On message 0, clears pushchk so a later push with the same sfnum may scan
                    // again, then stops the legacy scan.
                    bthandler = new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            bthandler.removeMessages(0);
                            pushchk = "";
                            scanLeDevice(false);
                        }
                    };

                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Ignores a push whose sfnum matches the scan already running. A different
                        // sfnum resets ppchk and pushchk and starts scanning again.
                        if (!msfnum.equals(pushchk)) {
                            ppchk = 0;
                            pushchk = msfnum;
                            if (!mBtAdapter.isEnabled()) {
                                mBtAdapter.enable();
                            }
                            scanLeDevice(true);
                            // Schedules the stop 10 s after the scan starts.
                            bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                        }
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ScanReceiver.service = this;
                    BluetoothAdapter mBtAdapter =BluetoothAdapter.getDefaultAdapter();
                    if (!mBtAdapter.isEnabled()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            mBtAdapter.enable();

                            // Start the background scan once the adapter has had time to turn on
                            bthandler = new Handler(Looper.getMainLooper()){
                                @Override
                                public void handleMessage(Message msg) {
                                    // bthandler is the 30 s stop handler by now: only this handler's own messages go.
                                    removeMessages(0);
                                    // If the adapter is still off after 2 s, no scan is started;
                                    // the stop handler still runs later.
                                    if (!mBtAdapter.isEnabled()) {
                                        return;
                                    }

                                    final RxBleClient rxBleClient = Xidsys_App.getRxBleClient(getApplicationContext());

                                    final PendingIntent pendingIntent;


                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        pendingIntent = PendingIntent.getBroadcast(
                                                getApplicationContext(),
                                                42,
                                                new Intent(getApplicationContext(), ScanReceiver.class),
                                                PendingIntent.FLAG_MUTABLE
                                        );
                                    } else {
                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class), 0);
                                    }

                                    // Scanning starts only when RxAndroidBle reports the scan
                                    // runtime permission. Any earlier scan on the same
                                    // PendingIntent is stopped first, so repeated pushes replace
                                    // the scan instead of adding another.
                                    if (rxBleClient.isScanRuntimePermissionGranted()) {
                                        rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pendingIntent);

                                        // Low-latency mode and all-match callbacks. The filter
                                        // matches any advertisement with manufacturer-specific
                                        // data under id 76, because the empty data array imposes
                                        // no byte pattern.
                                        rxBleClient.getBackgroundScanner().scanBleDeviceInBackground(pendingIntent,
                                                new ScanSettings.Builder()
                                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                                        .build(),
                                                new ScanFilter.Builder().setManufacturerData(76,new byte[0]).build());
                                    }
                                }
                            };
                            bthandler.sendEmptyMessageDelayed(0, 2000);
                        }

                    } else {
                        // The adapter is already on: the same scan setup as in the delayed
                        // handler, but started immediately.
                        final RxBleClient rxBleClient = Xidsys_App.getRxBleClient(getApplicationContext());

                        final PendingIntent pendingIntent;


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getBroadcast(
                                    getApplicationContext(),
                                    42,
                                    new Intent(getApplicationContext(), ScanReceiver.class),
                                    PendingIntent.FLAG_MUTABLE
                            );
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class), 0);
                        }


                        if (rxBleClient.isScanRuntimePermissionGranted()) {
                            rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pendingIntent);

                            rxBleClient.getBackgroundScanner().scanBleDeviceInBackground(pendingIntent,
                                    new ScanSettings.Builder()
                                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                            .build(),
                                    new ScanFilter.Builder().setManufacturerData(76,new byte[0]).build());
                        }
                    }
                    // Stop the background scan after 30 seconds
                    bthandler = new Handler(Looper.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            // By now bthandler refers to this stop handler, so only its own
                            // pending message 0 is removed.
                            bthandler.removeMessages(0);

                            final RxBleClient rxBleClient = Xidsys_App.getRxBleClient(getApplicationContext());

                            final PendingIntent pendingIntent;


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getBroadcast(
                                        getApplicationContext(),
                                        42,
                                        new Intent(getApplicationContext(), ScanReceiver.class),
                                        PendingIntent.FLAG_MUTABLE
                                );
                            } else {
                                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class), 0);
                            }

                            // Stops the scan without checking permission or adapter state.
                            rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pendingIntent);
                        }
                    };
                    // The 30 s are counted from here. When the start was delayed 2 s for the
                    // adapter, the scan runs for about 28 s.
                    bthandler.sendEmptyMessageDelayed(0, 30000);

                }
            }
            // The attendance-start notice and discoverability apply only to plevel 5, and only
            // when neither Xidstory_main, the Bluetooth permission screen nor a chsang screen is
            // in front.
            if (!ispermissionview && plevel.equals("5") && !ischsangview) {
                // On Q and later, posts a fixed notice, turns Bluetooth on, makes the adapter
                // discoverable and may rename it. Below Q it opens Xidstory_main instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent intent = new Intent(this, Xidstory_main.class);
                    String channelId = "xidstory_channel";
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("전자출결")
                            .setContentText("출석체크가 시작 되었습니다.")
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

                    notificationManager.notify(5284, notificationBuilder.build());

                    BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                    // If the adapter is off, it is enabled, and the scan mode is changed 2 s later
                    // on a Timer. If it is already on, the change is made at once.
                    if (!mBtAdapter.isEnabled()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                mBtAdapter.enable();
                            }
                        }
                        else {
                            mBtAdapter.enable();
                        }

                        // Make the device discoverable once the adapter has had time to turn on
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask()
                        {
                            public void run()
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                        if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                            try {
                                                // setDiscoverableTimeout and setScanMode are looked
                                                // up by name with one int parameter. Any exception,
                                                // such as a missing method or a refused call, is
                                                // swallowed and leaves the scan mode unchanged.
                                                Method setDiscoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                                if (setDiscoverableTimeout != null) {
                                                    setDiscoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                                }
                                                Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                                if (setScanMode != null) {
                                                    setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                } else {
                                    if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                        try {
                                            Method setDiscoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                            if (setDiscoverableTimeout != null) {
                                                setDiscoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                            }
                                            Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                            if (setScanMode != null) {
                                                setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                timer.cancel();
                            }
                        };
                        timer.schedule(task, 2000);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                    try {
                                        Method setDiscoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                        if (setDiscoverableTimeout != null) {

                                            setDiscoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                        }
                                        Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                        if (setScanMode != null) {
                                            setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                try {
                                    Method setDiscoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                    if (setDiscoverableTimeout != null) {

                                        setDiscoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                    }
                                    Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                    if (setScanMode != null) {
                                        setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                    }

                    // Reads the first stored user id (or "" when there is none) and the first
                    // stored mac_id (or "" when there is none) to decide whether to rename the
                    // adapter.
                    SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                    db.execSQL("create table if not exists xid_log3(sun INTEGER PRIMARY KEY AUTOINCREMENT,mac_id TEXT,mac_nm TEXT,mac_g1 TEXT,mac_g2 TEXT);");
                    db.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
                    Cursor cursor = db.rawQuery("select xid_id from xid_log2", null);
                    cursor.moveToFirst();
                    String userId = cursor.getCount() > 0 ? cursor.getString(0) : "";
                    cursor.close();
                    Cursor cursor1 = db.rawQuery("select mac_id from xid_log3", null);
                    cursor1.moveToFirst();
                    String macId;
                    if (cursor1.getCount() > 0) {
                        macId = cursor1.getString(0);
                    } else {
                        macId = "";
                    }
                    cursor1.close();
                    // Without a usable stored MAC address the user id becomes the Bluetooth name
                    if (macId.equals("02:00:00:00:00:00") || macId.equals("Android") || macId.equals("")) {
                        BluetoothAdapter.getDefaultAdapter().setName(userId);
                    }
                    db.close();
                }
                else {
                    // Below Q the main screen is started instead. FLAG_ACTIVITY_NEW_TASK is needed
                    // to start an activity from a service context, and CLEAR_TASK replaces any
                    // existing task.
                    Intent intent = new Intent(this, Xidstory_main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            // plevel 6 with Xidstory_main or the permission screen in front re-broadcasts "start"
            // to stucall. With anything else in front, on Q and later it removes the id 5284
            // notice.
            if (ispermissionview && plevel.equals("6")) {
                Intent in = new Intent();
                in.setAction("com.bc.bc_abookn.stucall");
                in.putExtra("gubun", "start");
                in.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(in);
            }
            if (!ispermissionview && plevel.equals("6")) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.e("asdflk","jalksdfjkl");

                    notificationManager.cancel(5284);
                }
            }
            // plevel 7 sends "planb" with the session number to the chsangstu receiver, and only
            // when Xidstory_main or the permission screen is in front.
            if (ispermissionview && plevel.equals("7")) {
                Intent in = new Intent();
                in.setAction("com.bc.bc_abookn.chsangstu.stucall");
                in.putExtra("gubun", "planb");
                in.putExtra("sfnum", msfnum);
                in.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(in);
            }

            // plevel 18 appends usernm to the static Xidstory_main.pblist, creating the list on
            // first use. Entries accumulate for as long as the process lives.
            if (plevel.equals("18")) {
                Log.e("학생이보낸푸시22", usernm);
                if (Xidstory_main.pblist==null) {
                    Xidstory_main.pblist=new ArrayList();
                }
                Xidstory_main.pblist.add(usernm);
            }
            // plevel 99 posts a fixed test notice with id 0 and no content intent.
            if (plevel.equals("99")) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:테스트")
                        .setContentText("전자출결을 테스트를 위한 알림 입니다.")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
                notificationManager.notify(0, notificationBuilder.build());
            }
            // plevel 8 only queues an SQL insert for stmac in Xidstory_main.list and does not run
            // it here. Quotes are stripped from usernm, and quoteText doubles the double quotes in
            // sfnum, so a"b is written as "a""b".
            if (plevel.equals("8")) {
                try {
                    usernm = usernm.replaceAll("\"", "");
                    usernm = usernm.replaceAll("'", "");
                    if (Xidstory_main.list == null) {
                        Xidstory_main.list = new ArrayList<String>();
                    }
                    String sql = "insert into stmac(rno ,mac_id) values(\"" + quoteText(msfnum) + "\",\"" + usernm + "\");";
                    Xidstory_main.list.add(sql);
                } catch (Exception e) {
                    Log.e("error1",e.getMessage());
                }
            }
            // plevel 28 queues the same kind of insert for stmacs in Xidstory_main.list1, with
            // wtime stored as mac_g1 through quoteText.
            if (plevel.equals("28")) {
                try {
                    usernm = usernm.replaceAll("\"", "");
                    usernm = usernm.replaceAll("'", "");
                    if (Xidstory_main.list1 == null) {
                        Xidstory_main.list1 = new ArrayList<String>();
                    }
                    String sql = "insert into stmacs(rno ,mac_id,mac_g1) values(\"" + quoteText(msfnum) + "\",\"" + usernm + "\",\""+quoteText(wtime)+"\");";
                    Xidstory_main.list1.add(sql);
                    Log.e("선푸시",sql);
                } catch (Exception e) {
                    Log.e("error1",e.getMessage());
                }
            }
        }
    }

    /**
     * true starts a legacy LE scan that reports to mLeScanCallback, and false stops it; mScanning
     * tracks which one ran last. It needs mBtAdapter set first, and the same callback object must
     * be passed to both calls for the stop to match the start.
     */
    private void scanLeDevice(final boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (enable) {
            Log.e("시작","시작2");
            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }

    }
    /**
     * Parses iBeacon frames from raw scan records. The beacon's major and minor values give k2;
     * the matching newtimetable3 row gives an expected UUID; on a match, the result is posted to
     * the server at most once per k2 in a row.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    boolean match = false;

                    // Tries prefix offsets 2 to 5. break leaves i at the matching offset, and
                    // every later field is read relative to it.
                    int i = 2;
                    for (; i <= 5; i++) {
                        if ((scanRecord[i + 2] & 0xFF) == 0x02 && //Identifies an iBeacon
                                (scanRecord[i + 3] & 0xFF) == 0x15) { //Identifies correct data length
                            match = true;
                            break;
                        }
                    }

                    if (match) {
                        //UUID detection
                        byte[] uuidBytes = new byte[16];
                        // The 16 UUID bytes start right after the two marker bytes, at i + 4.
                        System.arraycopy(scanRecord, i + 4, uuidBytes, 0, 16);
                        String hexString = bytesToHex(uuidBytes);

                        //UUID
                        String uuid =  hexString.substring(0,8) + "-" +
                                hexString.substring(8,12) + "-" +
                                hexString.substring(12,16) + "-" +
                                hexString.substring(16,20) + "-" +
                                hexString.substring(20,32);
                        //Major value
                        int major =(scanRecord[i + 20] & 0xFF) * 0x100 + (scanRecord[i + 21] & 0xFF);

                        //Minor value
                        int minor =(scanRecord[i+22] & 0xFF) * 0x100 + (scanRecord[i+23] & 0xFF);
                        // Example: major 12 and minor 345 give 12 * 10000 + 345, so k2 is
                        // "120345". This is the key used to look up the timetable row.
                        String k2 = Integer.toString(major*10000+minor);


                        shinc = new kisa();


                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                        // Creates the timetable table if needed, so the lookup returns no rows
                        // instead of failing on a fresh install.
                        db.execSQL("create table if not exists newtimetable3(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_id TEXT,professor_name TEXT,class_room TEXT,sugang_week_info_num TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_order_date TEXT,day TEXT);");
                        // Only the first timetable row whose sugang_week_info_num equals k2 is
                        // used.
                        Cursor cursor = db.rawQuery("select professor_id,sugang_week_info_num,sugang_starttime,sugang_endtime,sugang_order_date from newtimetable3  where sugang_week_info_num='"+k2+"'",null);
                        cursor.moveToFirst();
                        String result="";
                        if(cursor.getCount()>0){
                            long mNow = System.currentTimeMillis();
                            Date mReDate = new Date(mNow);
                            SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                            String formatDate = mFormat.format(mReDate);

                            // The expected beacon UUID is derived from the encrypted lecture entry
                            String ss2=null;
                            try {
                                // The input is week info number, a colon, then professor id, i.e.
                                // columns 1 and 0 of the query.
                                ss2 = shinc.sencrypt(cursor.getString(1) + ":" + cursor.getString(0));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }


                            if(ss2.length()<32){
                                for(int len=ss2.length();len<32;len++){
                                    ss2+="0";
                                }
                            }

                            ss2 = ss2.substring(0, 8) + "-" + ss2.substring(8, 12) + "-" + ss2.substring(12, 16) + "-" + ss2.substring(16, 20) + "-" + ss2.substring(20, 32);

                            // Refreshes Xidstory_main.xidid from column 1 (xid_id) of the first
                            // xid_log2 row before it goes into the report.
                            Cursor cursor4= db.rawQuery("select * from xid_log2",null);
                            cursor4.moveToFirst();
                            if(cursor4.getCount()>0){
                                Xidstory_main.xidid = cursor4.getString(1);
                            }
                            cursor4.close();
                            // The report reads "<xidid>-<yyyyMMddHHmmss>" before kisa.sencrypt;
                            // the posted value is "NEWBEACON-<that>-<k2>".
                            String dd = Xidstory_main.xidid + "-" + formatDate;

                            String result2; //암호화 스트링
                            try {
                                result2 = shinc.sencrypt(dd);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("error5",e.getMessage());
                                result2="";
                            }
                            // result stays "" unless the advertised UUID equals the expected one
                            // exactly, and an empty result posts nothing.
                            if(ss2.equals(uuid)){
                                result = "NEWBEACON-"+result2+"-"+k2;

                            }
                        }
                        cursor.close();
                        db.close();

                        if (!result.equals("")) {
                            // Posts only when k2 differs from the last k2 posted, so a beacon
                            // heard many times during a scan is reported once. Alternating between
                            // two beacons posts each change.
                            if (!macsearchlist.equals(k2)) {
                                macsearchlist=k2;
                                Log.e("macsearchlist",macsearchlist);
                                // Same endpoint as sendsrr, with nos_param1 set to k2. The shared
                                // Xidstory_main cookie store sends the app's session cookies, the
                                // timeout is 25 s, and failures are ignored.
                                String URL = Xidstory_main.MainURL(getApplicationContext(),"") + "nos/saveresearchresult";

                                RequestParams params = new RequestParams();

                                params.put("nos_param1",k2);
                                params.put("nos_param2",result);


                                AsyncHttpClient client = new AsyncHttpClient();

                                client.setCookieStore(Xidstory_main.myCookieStoremain);
                                client.setTimeout(25000);

                                client.post(URL, params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        String fromServer = new String(responseBody);
                                        Log.e("res",fromServer);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    }
                                });
                            }

                        }
                    }


                }
            };
    /**
     * Posts a step report as "NEWSTEP-<result>-<sfnum>" to the endpoint the beacon path uses, with
     * nos_param1 set to sfnum. The response body is only logged, and failures are ignored.
     */
    public void sendsrr(String sfnum,String result) {
        String URL = Xidstory_main.MainURL(getApplicationContext(),"") + "nos/saveresearchresult";

        RequestParams params = new RequestParams();
        String result2 = "NEWSTEP-"+result+"-"+sfnum;
        Log.e("Manbo", "55 receive="+result2);
        params.put("nos_param1",sfnum);
        params.put("nos_param2",result2);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(Xidstory_main.myCookieStoremain);
        client.setTimeout(25000);

        client.post(URL, params, new AsyncHttpResponseHandler() {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String fromServer = new String(responseBody);
                Log.e("res",fromServer);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Returns "" for null and otherwise doubles every double quote, so the value can sit inside a
     * double-quoted SQL literal: a"b becomes a""b.
     */
    private static String quoteText(String value) {
        return value == null ? "" : value.replace("\"", "\"\"");
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first. 0xA7 gives "A7", the byte
     * -1 gives "FF" after & 0xFF, and an empty array gives "".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}

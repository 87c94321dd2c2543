/*
 * Runs on each alarm broadcast and checks today's consultation alarms in the local sdchktime table
 * against the current time. It acts only on rows whose trigger moment lies within five seconds of
 * now. Each row's alarmtype picks the reference time (the start for types up to 1, the end for 2
 * and 3) and a minute offset, which comes either from the comma-separated sdalarm option or from a
 * fixed value. If Bsangdam_act is the top activity, a due row drives that screen (an extension
 * offer, a toast, or the finish screen); otherwise types -1 to 1 post a system notification. Due
 * rows still at chchk '0' are then set to '1' so later queries skip them.
 */
package com.bc.bc_abookn;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Bsangdam_pushalarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("push","push1");

        String offmsg="";
        int alarmtype=0;
        long chasu=0;
        int offdd=0;

        // The database is opened on every broadcast and closed at the end of onReceive, after both
        // row cursors have been closed.
        SQLiteDatabase db = context.getApplicationContext().openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);

        // The same schema is used again below when rebuilding, so the two statements must be
        // changed together.
        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT," +
                "csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,chchk TEXT,alarmtype TEXT" +
                ");" );

        // Even on an empty table the cursor carries the column names, so the alarmtype lookup
        // below works with zero rows.
        Cursor mCursor = db.rawQuery("select * from sdchktime", null);
        mCursor.moveToFirst();

        // 이전 버전 테이블에 alarmtype 컬럼이 없으면 다시 생성
        int placeId = mCursor.getColumnIndex("alarmtype");

        // Dropping discards every stored alarm row of the old layout, and the recreated table
        // starts empty, so nothing fires until rows are written again.
        if(placeId<0) {
            db.execSQL("drop table if exists sdchktime;");
            db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT," +
                    "csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,chchk TEXT,alarmtype TEXT" +
                    ");" );
        }

        mCursor.close();

        // One timestamp feeds both strings, so the date and time can't fall on different sides of
        // midnight.
        long now=System.currentTimeMillis();
        Date nowdate=new Date(now);

        SimpleDateFormat simpleDateFormatx = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        String nowx=simpleDateFormatx.format(nowdate);

        simpleDateFormatx = new SimpleDateFormat("HHmmss", Locale.KOREA);
        String nowt=simpleDateFormatx.format(nowdate);

        // Date and endtime are compared as strings, which matches time order only when the stored
        // values use the same zero-padded digits. Sessions that have already ended and rows
        // already flagged '1' are left out. The values are written straight into the SQL text.
        Cursor sCursor = db.rawQuery("select cnum,stcd,cate,catenm,csinfo,ctinfo,sname,date,starttime,endtime,alarmtype,chchk " +
                "from sdchktime where date='" + nowx + "' and endtime >='" + nowt + "' and chchk<>'1' order by starttime desc ",null);

        sCursor.moveToFirst();

        if(sCursor.getCount()!=0){
            Log.e("push","push2");
            // These are the defaults when no sdalarm option is stored. Field 0 is a master switch,
            // and fields 1 to 3 give the minutes before the start for types -1, 0 and 1. An 'n'
            // turns that alarm off, and the -1 in field 3 makes type 1 fire one minute after the
            // start.
            String setchk="1,5,0,-1";

            String[] sdalram=setchk.split(",");
            // moptions is not created here, so it must already exist. The stored value needs at
            // least four comma-separated fields, or the index lookups below throw.
            Cursor bCursor = db.rawQuery("select ovalue from moptions where okey='sdalarm' ", null);
            bCursor.moveToFirst();

            if(bCursor.getCount()!=0){
                sdalram=bCursor.getString(0).split(",");
            }

            bCursor.close();

            for(int w=0;w<sCursor.getCount();w++){
                // The master switch ends the whole loop rather than skipping one row.
                if(sdalram[0].equals("n")){
                    break;
                }

                alarmtype=Integer.parseInt(sCursor.getString(sCursor.getColumnIndex("alarmtype")));
                String pushmsg="";
                switch(alarmtype) {
                    case -1: // 대기
                        if(sdalram[1].equals("n")){
                            // Skipping a disabled type has to advance the cursor here, because
                            // continue bypasses the moveToNext at the bottom of the loop.
                            sCursor.moveToNext();
                            continue;
                        }

                        offdd = Integer.parseInt(sdalram[1]);
                        pushmsg="위 상담이 시작하기까지 "+sdalram[1]+"분 남았습니다. 상담을 준비하세요.";
                        break;
                    case 0: // 정시
                        if(sdalram[2].equals("n")){
                            sCursor.moveToNext();
                            continue;
                        }

                        offdd = Integer.parseInt(sdalram[2]);
                        pushmsg = "예약한 상담시간이 되었습니다. 상담을 시작하세요.";
                        break;
                    case 1: // 대기
                        if(sdalram[3].equals("n")){
                            sCursor.moveToNext();
                            continue;
                        }

                        offdd = Integer.parseInt(sdalram[3]);
                        pushmsg = "상담 시작시간이 지났습니다. 상담을 시작하세요.";
                        break;
                    // Types 2 and 3 ignore the option: type 2 fires one minute before the end and
                    // type 3 exactly at the end.
                    case 2: // 상담
                        offdd = 1;
                        break;
                    case 3: // 종료
                        offdd = 0;
                        break;
                    // An unknown type keeps the offdd of the previous row (0 for the first row)
                    // and an empty message.
                    default:
                }

                String sdate=sCursor.getString(sCursor.getColumnIndex("date"));
                String stime=sCursor.getString(sCursor.getColumnIndex("starttime"));
                String etime=sCursor.getString(sCursor.getColumnIndex("endtime"));
                String titx="["+sCursor.getString(sCursor.getColumnIndex("catenm"))+"] "+
                        sCursor.getString(sCursor.getColumnIndex("sname")) ;

                Calendar mCalendar = Calendar.getInstance();
                // sdate must be yyyyMMdd, and Calendar months are zero-based, hence the -1.
                mCalendar.set(Calendar.YEAR, Integer.parseInt(sdate.substring(0,4)));            // alarm_time 받아오는 부분
                mCalendar.set(Calendar.MONTH, Integer.parseInt(sdate.substring(4,6))-1);
                mCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sdate.substring(6,8)));
                // Types above 1 measure from the end time and the rest from the start time. Only
                // hours and minutes are read, and seconds are forced to zero.
                mCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(alarmtype>1 ? etime.substring(0,2) : stime.substring(0,2)));            // alarm_time 받아오는 부분
                mCalendar.set(Calendar.MINUTE, Integer.parseInt(alarmtype>1 ? etime.substring(2,4) : stime.substring(2,4)));
                mCalendar.set(Calendar.SECOND,0);

                // Example: start 1430, type -1 and field 1 = 5 give offdd 5 and a target of
                // 14:25:00. A negative offdd moves the target past the reference time.
                mCalendar.add(Calendar.MINUTE, offdd*-1);

                Log.e("cal",Long.toString(mCalendar.getTimeInMillis()));
                Log.e("sys",Long.toString(System.currentTimeMillis()));

                chasu=mCalendar.getTimeInMillis()-System.currentTimeMillis();

                Log.e("chasu",Long.toString(chasu));

                // A row fires only when the broadcast arrives within five seconds either side of
                // the target, for example between 14:24:55 and 14:25:05 in the example above. A
                // row outside this window stays unflagged and can fire on a later broadcast.
                if(Math.abs(chasu)<5000){
                    boolean isrun=false;

                    // Types -1 and 0 skip this check and always take the notification path.
                    if(alarmtype>0){
                        ActivityManager.RunningTaskInfo topActivity;
                        ActivityManager am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runningtask = am.getRunningTasks(1);

                        if(runningtask != null && runningtask.size()>0){
                            topActivity = runningtask.get(0);
                            String topAct = topActivity.topActivity.getClassName();

                            if(topAct.equals("com.bc.bc_abookn.Bsangdam_act"))
                            {
                                isrun=true;
                                Log.e("jjj","ststart yes");
                            }
                        }
                    }

                    if(isrun){
                        switch(alarmtype) {
                            case 2: //상담 만료 1분전

                                Calendar scal = Calendar.getInstance();
                                scal.set(Calendar.YEAR, Integer.parseInt(sdate.substring(0, 4)));            // alarm_time 받아오는 부분
                                scal.set(Calendar.MONTH, Integer.parseInt(sdate.substring(4, 6)) - 1);
                                scal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sdate.substring(6, 8)));
                                scal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(etime.substring(0, 2)));            // alarm_time 받아오는 부분
                                scal.set(Calendar.MINUTE, Integer.parseInt(etime.substring(2, 4)));
                                scal.set(Calendar.SECOND, 0);

                                // sstime is the session end and setime ten minutes later, both as
                                // HHmmss. For example, end 1530 gives 153000 and 154000.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss", Locale.KOREA);
                                long ts = scal.getTimeInMillis();
                                String sstime = simpleDateFormat.format(ts);

                                scal.add(Calendar.MINUTE, 10);
                                ts = scal.getTimeInMillis();
                                String setime = simpleDateFormat.format(ts);

                                // sdlist_r is created here as well, so the count query below can't
                                // fail on a fresh database.
                                db.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT," +
                                        "csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT," +
                                        "starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");

                                // This counts rows on the same date that lie inside the ten-minute
                                // window, span its start, or span its end.
                                Cursor tCursor = db.rawQuery("select * from sdlist_r where date='" + sdate
                                        + "' and " +
                                        "((starttime>='" + sstime + "' and endtime<='" + setime + "') or (starttime<='" + sstime + "' and endtime>'" + sstime + "') or (starttime<'" + setime + "' and endtime>='" + setime + "')) " +
                                        "order by starttime" , null);

                                int tmpcnt = tCursor.getCount();
                                tCursor.close();

                                offmsg="상담이 1분뒤에 종료됩니다.";

                                String chk = sCursor.getString(sCursor.getColumnIndex("chchk"));
                                String cinfo=sCursor.getString(sCursor.getColumnIndex("csinfo"));

                                // A row with chchk '2', or whose csinfo lacks the current
                                // Bsangdam_main.sdid, only gets the plain toast. Otherwise the
                                // extension prompt appears only when nothing else is booked in the
                                // next ten minutes.
                                if (chk.equals("2") || !cinfo.contains(Bsangdam_main.sdid)) {
                                    Toast.makeText(context, offmsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (tmpcnt == 0) {
                                        String cnum = sCursor.getString(sCursor.getColumnIndex("cnum"));
                                        ((Bsangdam_act) Bsangdam_act.mContext).showextend(0,cnum);
                                    } else {
                                        Toast.makeText(context, "상담이 1분뒤에 종료됩니다. 다음 상담을 준비하세요.", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                break;
                            case 3: //종료
                                // Opens Bsangdam_act_finish for this cnum through a PendingIntent
                                // that is sent at once. A cancelled intent is only logged.
                                Intent finishIntent = new Intent(context, Bsangdam_act_finish.class );
                                finishIntent.putExtra("cnum", sCursor.getString(sCursor.getColumnIndex("cnum")));
                                finishIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);

                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, finishIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                try{
                                    pendingIntent.send();
                                }catch(PendingIntent.CanceledException ce){
                                    ce.printStackTrace();
                                }

                                break;
                            default:
                        }
                    }
                    else if(alarmtype<2){
                        // This path is reached for types -1 and 0, and for type 1 when
                        // Bsangdam_act is not in front. Types 2 and 3 show nothing in that case
                        // but are still flagged below.
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notification channels exist only from Android O, and the platform allows
                        // the same channel id to be created again on each broadcast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel("xidstory_channel"
                                    , "xidstory_channel", NotificationManager.IMPORTANCE_HIGH);
                            manager.createNotificationChannel(channel);
                        }

                        Intent notifyIntent = new Intent(context.getApplicationContext(), Bsangdam_main.class);

                        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pending = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        // Example: catenm A, sname B and times 1430 to 1530 give the title "[A]
                        // B14:30~15:30" followed by the suffix, with no space before the times.
                        titx+=stime.substring(0,2)+":"+stime.substring(2,4)+"~"+etime.substring(0,2)+":"+etime.substring(2,4);

                        NotificationCompat.BigTextStyle bigtexts = new NotificationCompat.BigTextStyle();
                        bigtexts.setBigContentTitle(titx+" 상담 시간 알림");
                        bigtexts.bigText(pushmsg);

                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "xidstory_channel")
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle(titx+" 상담 시간 알림")
                                .setContentText(pushmsg)
                                .setStyle(bigtexts)
                                .setAutoCancel(true)
                                .setSound(soundUri).setContentIntent(pending);
                        // With the fixed id 25, each new alarm notification replaces any earlier
                        // one still shown.
                        manager.notify(25, builder.build());
                    }

                    // Only rows with this cnum and alarmtype that are still at chchk '0' become
                    // '1'. Rows at '2' remain selectable by the query above.
                    db.execSQL("update sdchktime set chchk='1' where cnum='" +sCursor.getString(sCursor.getColumnIndex("cnum"))+  "' " +
                            "and alarmtype = '"+
                            sCursor.getString(sCursor.getColumnIndex("alarmtype")) + "' and chchk='0'");
                }

                // The cursor advances for rows that fired and for rows outside the window. The
                // loop runs getCount times, so it never reads past the last row.
                sCursor.moveToNext();
            }

        }

        sCursor.close();

        db.close();
    }
}

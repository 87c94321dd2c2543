/*
 * Drives the note conversation screen under Robolectric. Each test creates a note through stub and
 * delivers it as an hnotice push. It then follows the posted notification's intent into hgrouptab
 * and from there into ChatingActivity. Checks read the activity's static fields (mylistview1,
 * redit, writeim, m_adapter1, m_orders1) and the xid_menu database directly. Because that state is
 * static and shared between tests, fields used as wait conditions are reset before launch.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ChatTest extends AppTestBase {

    /** prof1 writes to stu1, the push arrives, and stu1 opens the conversation from the notification. */
    private ChatingActivity openFromNote() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        String num = stub.addNote("prof1", "stu1", "다음주 상담 가능한가요");
        push("gubun", "hnotice", "sfnum", num, "usernm", "김상담", "msg", "다음주 상담 가능한가요", "wdate", "20261215");
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent note = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(hgrouptab.class.getName(), note.getComponent().getClassName());
        hgrouptab tab = Robolectric.buildActivity(hgrouptab.class, note).setup().get();
        // Without clearing it, the wait below could pass at once on an adapter left by an earlier
        // test, before this activity has loaded anything.
        ChatingActivity.m_adapter1 = null;
        ChatingActivity chat = Robolectric.buildActivity(ChatingActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        waitFor(() -> ChatingActivity.m_adapter1 != null);
        return chat;
    }

    /**
     * Joins each item's message followed by '|'. For example, items "a" and "b" give "a|b|", and
     * an empty adapter gives "". Every item must be a ChatingActivity.Sitem or the cast fails.
     */
    private static String contents() {
        ListAdapter adapter = ChatingActivity.mylistview1.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) s.append(((ChatingActivity.Sitem) adapter.getItem(i)).getmsg()).append('|');
        return s.toString();
    }

    @Test
    public void openConversationFromAStoredNote() throws Exception {
        openFromNote();
        assertEquals("김상담", ChatingActivity.mtext.getText().toString());
        assertEquals("다음주 상담 가능한가요|", contents());
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // Only the first row is read, and the note is looked up under notice_num '1', so this
        // relies on stub numbering the first added note 1; read_state must be "1" once the
        // conversation has been opened.
        Cursor c = db.rawQuery("select read_state from hnoticedbs1 where notice_num='1'", null);
        c.moveToFirst();
        assertEquals("1", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void sendPostsAndReloadsEmptyIsRefused() throws Exception {
        openFromNote();
        // With redit empty, the click must only show the toast; the later check of exactly two
        // messages shows nothing was posted here.
        ChatingActivity.writeim.performClick();
        assertEquals("내용을 입력해주세요", ShadowToast.getTextOfLatestToast());

        ChatingActivity.redit.setText("네 가능합니다");
        ChatingActivity.writeim.performClick();
        // The reply appears only after the list reloads, so the wait is on the last item rather
        // than on the click.
        waitFor(() -> contents().endsWith("네 가능합니다|"));
        assertEquals("다음주 상담 가능한가요|네 가능합니다|", contents());
        // Index 0 is the note made by openFromNote, so index 1 is the reply, and it must be
        // addressed back to prof1.
        assertEquals("prof1", stub.notes.get(1).getString("to"));
        assertEquals("", ChatingActivity.redit.getText().toString());
    }

    @Test
    public void failedSendLeavesTheButtonUsable() throws Exception {
        openFromNote();
        stub.endpoints.remove("roll/rb_post.php"); // the chat server answers the send with an error
        ChatingActivity.redit.setText("네 가능합니다");
        ChatingActivity.writeim.performClick();
        // This wait can end only if writeim is enabled again after the failed send; the assertion
        // after it restates that result.
        waitFor(() -> ChatingActivity.writeim.isEnabled());
        assertTrue(ChatingActivity.writeim.isEnabled());
    }

    @Test
    public void noLoginReloadEmptiesTheShownList() throws Exception {
        openFromNote();
        onTop(ChatingActivity.class);
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        // The stored password no longer matches the account, so the reload that the next push
        // triggers runs without a login and must empty m_orders1.
        db.execSQL("update xid_log2 set xid_pass='changed'");
        db.close();
        String num = stub.addNote("prof1", "stu1", "화요일 어때요");
        push("gubun", "hnotice", "sfnum", num, "usernm", "김상담", "msg", "화요일 어때요", "wdate", "20261215");
        waitFor(() -> ChatingActivity.m_orders1.isEmpty());
        android.widget.ListView list = ChatingActivity.mylistview1;
        list.layout(0, 0, 480, 800); // a list told of the change lays out without complaint
        assertEquals(0, list.getCount());
    }

    @Test
    public void pushForTheOpenPartnerReloadsTheList() throws Exception {
        openFromNote();
        onTop(ChatingActivity.class);
        String num = stub.addNote("prof1", "stu1", "화요일 어때요");
        push("gubun", "hnotice", "sfnum", num, "usernm", "김상담", "msg", "화요일 어때요", "wdate", "20261215");
        waitFor(() -> contents().endsWith("화요일 어때요|"));
        assertEquals("다음주 상담 가능한가요|화요일 어때요|", contents());
    }

    @Test
    public void noLoginReplyOpensLogin() throws Exception {
        ChatingActivity chat = openFromNote();
        Xidstory_main.logouttime = 0;
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        db.execSQL("update xid_log2 set xid_pass='changed'");
        db.close();
        ChatingActivity.redit.setText("보내기");
        ChatingActivity.writeim.performClick();
        // peek leaves the intent queued, so the getNextStartedActivity call below still returns
        // it.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals(loginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatbotOpensFromTheMainScreenAndKeepsTheToken() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        Xidstory_main main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        main.findViewById(R.id.chatbotbtn).performClick();
        ChatingWebView bot = Robolectric.buildActivity(ChatingWebView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The bridge is looked up under the name "android" that bot registers on mWebView; calling
        // setMessage directly plays the call the page would make from JavaScript.
        ChatingWebView.AndroidBridge page = (ChatingWebView.AndroidBridge) shadowOf(bot.mWebView).getJavascriptInterface("android");
        page.setMessage("token-123");
        // The token must end up in the static sathtoken, where code outside this activity can read
        // it.
        assertEquals("token-123", ChatingWebView.sathtoken);
    }
}

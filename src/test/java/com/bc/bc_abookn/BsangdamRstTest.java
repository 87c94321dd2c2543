/*
 * Robolectric tests of the result screens, where Bsangdam_rst shows the stored results of a held
 * consultation and Bsangdam_rst_modi edits and saves them. Each test adds a held consultation to
 * the stub as number 4, puts result rows and screenshots straight into the stub's results and
 * images maps, then walks home, results list and result screen as a user would. Saved entries go
 * to the stub and the local sdresult table. Returning to the result screen is done with pause and
 * resume, which must reload what it shows. The tests cover the editor's no-change check, the rows
 * it sends, prefilled values, a recycled participant row, and a client's view with stars and
 * screenshots.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import bcstub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

/**
 * Native graphics make Bitmap drawing and JPEG compression produce real pixels and bytes for the
 * screenshots.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BsangdamRstTest extends AppTestBase {

    /**
     * The date ten days ago prefixes every time in these tests; it is computed when the test
     * instance is created.
     */
    String day = StubServer.dayFromToday(-10);

    /** A consultation held ten days ago between prof1 and stu1, with its real times: the fourth one. */
    private void heldConsultation() throws Exception {
        // Category 2, booked 10:00 to 10:50, with real times 10:01 to 10:49, so the consultation
        // counts as held and can be opened.
        stub.addConsult("prof1", "stu1", day + "100000", day + "105000", new JSONArray().put(2))
                .put("r_sd", day + "100100").put("r_ed", day + "104900");
    }

    private void saved(String writer, String gb, String target, String rGb, String text, String open, String targetOpen) throws Exception {
        // Rows are keyed by consultation number. ccr_num counts up from 100 in insertion order, so
        // the second row gets 101.
        List<JSONObject> rows = stub.results.computeIfAbsent(4, k -> new java.util.ArrayList<>());
        // gb is stored as writer_gb and rGb as r_gb, the kind the tests write as r, m or e; open
        // and targetOpen fill the two Y/N open flags.
        rows.add(new JSONObject().put("ccr_num", String.valueOf(100 + rows.size())).put("cc_num", "4").put("writer_gb", gb).put("writer_id", writer)
                .put("writer_nm", writer).put("target_id", target).put("target_nm", target).put("r_open_yn", open).put("r_gb", rGb)
                .put("r_ord", "1").put("etc_1", "").put("etc_2", "").put("etc_3", "").put("r_target_open_yn", targetOpen)
                .put("consult_r", text).put("r_i_time", day + "110000").put("r_u_time", day + "110000"));
    }

    /** Opens the home, its results list and the held consultation's result screen. */
    private ActivityController<Bsangdam_rst> openResult() throws Exception {
        Bsangdam_main home = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        waitFor(() -> home.sdmaintitle1.getText().length() > 0);
        home.sdmainmenu2.performClick();
        Bsangdam_list.m_adapter = null;
        Bsangdam_list list = Robolectric.buildActivity(Bsangdam_list.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> Bsangdam_list.m_adapter != null);
        // The held consultation's position depends on the seeded rows, so the list is scanned for
        // cnum 4.
        int held = 0;
        while (!((Bsangdam_list.Feed) Bsangdam_list.mylistview.getAdapter().getItem(held)).getCnum().equals("4")) held++;
        // A null view is enough here, because the click is handled by position.
        Bsangdam_list.mylistview.performItemClick(null, held, held);
        // Cleared before the result screen is built, so the wait only sees that screen's own
        // adapter.
        Bsangdam_rst.m_adapter = null;
        ActivityController<Bsangdam_rst> rst = Robolectric.buildActivity(Bsangdam_rst.class, shadowOf(list).getNextStartedActivity()).setup();
        // The wait also ends when the screen starts another activity at once, as it does for a
        // consultation with no results yet, which goes straight to the editor.
        waitFor(() -> Bsangdam_rst.m_adapter != null || shadowOf(rst.get()).peekNextStartedActivity() != null);
        return rst;
    }

    /** The result rows stored at the stand-in for the held consultation, as kind:target:text. */
    private static String atServer() throws Exception {
        StringBuilder s = new StringBuilder();
        // Each stored row becomes r_gb:target_id:consult_r followed by a space, in stored order,
        // for example "r:0:첫 상담 ".
        for (JSONObject row : stub.results.get(4)) {
            s.append(row.getString("r_gb")).append(':').append(row.getString("target_id")).append(':').append(row.getString("consult_r")).append(' ');
        }
        return s.toString();
    }

    private static View group(ExpandableListView list, int g) {
        // Builds a fresh group view as expanded, with no convertView.
        return list.getExpandableListAdapter().getGroupView(g, true, null, list);
    }

    private static View child(ExpandableListView list, int g) {
        // Child 0 of group g. In these tests groups 1 and 2 each hold one participant's memo.
        return list.getExpandableListAdapter().getChildView(g, 0, true, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int stars(View v, int... ids) {
        int on = 0;
        for (int id : ids) {
            int res = shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Both star styles count as lit, so the same helper works for either layout.
            if (res == R.drawable.sd_rate_on || res == R.drawable.sd_rate_b_on) on++;
        }
        return on;
    }

    /** Two screenshots taken in the room, stored at the stand-in. */
    private void twoScreenshots() throws Exception {
        for (int i = 1; i <= 2; i++) {
            // Each screenshot is a 40x30 bitmap filled with one colour, JPEG-compressed at quality
            // 80 and stored base64-encoded as an image row for consultation 4.
            Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            shot.eraseColor(i == 1 ? Color.BLUE : Color.RED);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            stub.images.computeIfAbsent(4, k -> new java.util.ArrayList<>()).add(new JSONObject().put("cimg_num", i).put("user_id", "prof1")
                    .put("gubun", "M").put("data", Base64.getEncoder().encodeToString(jpeg.toByteArray())).put("time", day + "102000"));
        }
    }

    /** The overall row that the list shows now, once it holds the screenshots, or null. */
    private static View shownOverallRow() {
        View row = Bsangdam_rst.mylistview.getChildAt(0);
        RecyclerView.Adapter strip = row == null ? null : ((RecyclerView) row.findViewById(R.id.ssListView)).getAdapter();
        // The row counts only once its strip holds both images, so waiting on it also waits for
        // the screenshots to load.
        return strip != null && strip.getItemCount() == 2 ? row : null;
    }

    @Test
    public void screenshotsShowAgainAfterAnEdit() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        heldConsultation();
        saved("prof1", "counselor", "0", "r", "첫 상담", "N", "N");
        twoScreenshots();
        ActivityController<Bsangdam_rst> rst = openResult();
        waitFor(() -> shownOverallRow() != null);
        rst.get().homebutton2.performClick();
        Bsangdam_rst_modi modi = Robolectric.buildActivity(Bsangdam_rst_modi.class, shadowOf(rst.get()).getNextStartedActivity()).setup().get();
        ((EditText) group(Bsangdam_rst_modi.mylistview, 0).findViewById(R.id.elji_text_modify)).setText("둘째 상담");
        modi.homebutton2.performClick();
        waitFor(modi::isFinishing);
        // Pause then resume plays the return from the editor, after which the screen must reload.
        rst.pause().resume();
        waitFor(() -> shownOverallRow() != null);
        View row = shownOverallRow();
        // The count text shows the number of screenshots as "(+2)".
        assertEquals("(+2)", text(row, R.id.ss_cnt_text));
        assertEquals(View.GONE, row.findViewById(R.id.nowloading).getVisibility());
        // Both opinion texts are shown joined by a newline, and the loading indicator is hidden.
        assertEquals("첫 상담\n둘째 상담", text(row, R.id.elji_text));
    }

    @Test
    public void enterResultsSavesThemAndShowsThemOnReturn() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        heldConsultation();
        ActivityController<Bsangdam_rst> rst = openResult();
        Intent toEdit = shadowOf(rst.get()).getNextStartedActivity();
        assertEquals(Bsangdam_rst_modi.class.getName(), toEdit.getComponent().getClassName());
        // With no results yet, the result screen opens the editor straight away with state "1".
        assertEquals("1", toEdit.getStringExtra("state"));
        Bsangdam_rst_modi modi = Robolectric.buildActivity(Bsangdam_rst_modi.class, toEdit).setup().get();

        modi.homebutton2.performClick();
        // Saving before any change only shows a toast and sends nothing.
        assertEquals("변경사항이 없습니다.", ShadowToast.getTextOfLatestToast());

        ExpandableListView list = Bsangdam_rst_modi.mylistview;
        View opinion = group(list, 0);
        ((EditText) opinion.findViewById(R.id.elji_text_modify)).setText("진로 상담을 진행함");
        // This open toggle makes the result screen later show the opinion as 공개.
        opinion.findViewById(R.id.elji_open_y_t).performClick();
        View about = child(list, 1);
        ((EditText) about.findViewById(R.id.mymemo_text_modify)).setText("성실함");
        about.findViewById(R.id.mymemo_open_y_t).performClick();
        // Tapping the fourth star records a rating of 4. It is sent as an e row with the text
        // "4-", since no rating text was typed.
        about.findViewById(R.id.rate_star_modi4).performClick();
        modi.homebutton2.performClick();
        waitFor(modi::isFinishing);
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());

        // Three rows are sent: the opinion with target 0, the memo for stu1, and the rating for
        // stu1.
        assertEquals("r:0:진로 상담을 진행함 m:stu1:성실함 e:stu1:4- ", atServer());
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        Cursor c = db.rawQuery("select count(*) from sdresult where cnum='4' and writer_id='prof1'", null);
        c.moveToFirst();
        // All three are also kept locally in sdresult under the writer's id.
        assertEquals(3, c.getInt(0));
        c.close();
        db.close();

        rst.pause().resume();
        ExpandableListView shown = Bsangdam_rst.mylistview;
        assertEquals("진로 상담을 진행함", text(group(shown, 0), R.id.elji_text));
        assertEquals("공개", text(group(shown, 0), R.id.elji_open_yn));
        assertEquals("성실함", text(child(shown, 1), R.id.mymemo_text));
    }

    @Test
    public void unchangedEditOfTwoStoredRecordsSendsNothing() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        heldConsultation();
        saved("prof1", "counselor", "0", "r", "첫 상담", "N", "N");
        saved("prof1", "counselor", "0", "r", "둘째 상담", "N", "N");
        Bsangdam_rst rst = openResult().get();
        rst.homebutton2.performClick();
        Bsangdam_rst_modi modi = Robolectric.buildActivity(Bsangdam_rst_modi.class, shadowOf(rst).getNextStartedActivity()).setup().get();
        modi.homebutton2.performClick();
        assertEquals("변경사항이 없습니다.", ShadowToast.getTextOfLatestToast());
        // Two stored records of one kind stay two rows, because an unchanged edit must neither
        // resend nor merge them.
        assertEquals(2, stub.results.get(4).size());
    }

    @Test
    public void aRecycledParticipantRowKeepsEachMemoToItsOwner() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        heldConsultation();
        // A second participant adds a second participant group to the editor.
        stub.consult(4).getJSONArray("client_inf").put(new JSONObject().put("ct_id", "stu2").put("ct_nm", "최학생"));
        Bsangdam_rst rst = openResult().get();
        Bsangdam_rst_modi modi = Robolectric.buildActivity(Bsangdam_rst_modi.class, shadowOf(rst).getNextStartedActivity()).setup().get();
        ExpandableListView list = Bsangdam_rst_modi.mylistview;
        View row = child(list, 1);
        ((EditText) row.findViewById(R.id.mymemo_text_modify)).setText("성실함");
        // Rebinding the edited view for the other participant plays ListView recycling. The memo
        // typed for stu1 must stay with stu1, and nothing may be sent for stu2.
        list.getExpandableListAdapter().getChildView(2, 0, true, row, list); // the row now shows the other participant
        modi.homebutton2.performClick();
        waitFor(modi::isFinishing);
        assertEquals("m:stu1:성실함 ", atServer());
    }

    @Test
    public void clientOpensTheEntryBeforeItsLoginReturnsWithAnUnknownCategory() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        heldConsultation();
        stub.consult(4).put("category_nums", new JSONArray().put(2).put(99));
        openResult(); // the list stores the session
        Bsangdam_main.sdid = ""; // the process restarted: the login is still on its way
        Intent entry = new Intent(app(), Bsangdam_rst_modi.class).putExtra("cnum", "4").putExtra("state", "1");
        Bsangdam_rst_modi modi = Robolectric.buildActivity(Bsangdam_rst_modi.class, entry).setup().get();
        // Even with sdid empty, the editor must take the writer kind "client" for this user.
        assertEquals("client", modi.wgb);
        // Category 99 has no name, so only category 2's name, 진로, is shown.
        assertEquals("진로", modi.sangseinfo1.getText().toString());
    }

    @Test
    public void editLaterFillsTheStoredValues() throws Exception {
        storeAccount("prof1", "pass1", "김상담", "2");
        heldConsultation();
        saved("prof1", "counselor", "0", "r", "첫 상담", "N", "N");
        saved("prof1", "counselor", "stu1", "m", "발표 연습 필요", "N", "Y");
        Bsangdam_rst rst = openResult().get();
        assertEquals("첫 상담", text(group(Bsangdam_rst.mylistview, 0), R.id.elji_text));
        // An r_open_yn of "N" shows as 비공개.
        assertEquals("비공개", text(group(Bsangdam_rst.mylistview, 0), R.id.elji_open_yn));

        rst.homebutton2.performClick();
        Bsangdam_rst_modi modi = Robolectric.buildActivity(Bsangdam_rst_modi.class, shadowOf(rst).getNextStartedActivity()).setup().get();
        assertEquals("첫 상담", text(group(Bsangdam_rst_modi.mylistview, 0), R.id.elji_text));
        // The editor starts prefilled with the stored opinion and with the memo for stu1.
        assertEquals("발표 연습 필요", text(child(Bsangdam_rst_modi.mylistview, 1), R.id.mymemo_text_modify));
    }

    @Test
    public void clientSeesStarsTextAndScreenshots() throws Exception {
        storeAccount("stu1", "pass3", "이학생", "1");
        heldConsultation();
        // From the client's side: a counselor memo shared with the client through target-open "Y",
        // the client's own rating row, and a memo to the counselor.
        saved("prof1", "counselor", "stu1", "m", "교수 메모", "N", "Y");
        saved("stu1", "client", "0", "e", "4-좋았어요", "N", "N");
        saved("stu1", "client", "prof1", "m", "감사합니다", "N", "N");
        twoScreenshots();

        Bsangdam_rst rst = openResult().get();
        View overall = group(Bsangdam_rst.mylistview, 0);
        assertEquals(4, stars(overall, R.id.rate_star1, R.id.rate_star2, R.id.rate_star3, R.id.rate_star4, R.id.rate_star5));
        // The rating row's text "4-좋았어요" splits at the hyphen into four lit stars and the text
        // 좋았어요.
        assertEquals("좋았어요", text(overall, R.id.rate_text));
        assertEquals("교수 메모", text(child(Bsangdam_rst.mylistview, 1), R.id.tgmemo_text));

        // Screenshots load separately from the results, so the wait checks both the decoded list
        // and the strip's adapter.
        waitFor(() -> rst.ss_orders != null && rst.ss_orders.size() == 2 && rst.ss_listview.getAdapter() != null);
        assertEquals(2, rst.ss_listview.getAdapter().getItemCount());
        RecyclerView.Adapter strip = rst.ss_listview.getAdapter();
        // A thumbnail is created and bound by hand, then showFilter is called directly with the
        // second screenshot's image.
        RecyclerView.ViewHolder thumbnail = strip.createViewHolder(rst.ss_listview, 0);
        strip.bindViewHolder(thumbnail, 0);
        rst.showFilter(rst.ss_orders.get(1).getImage()); // what tapping the second thumbnail calls
        assertTrue(rst.viewdialog.isShowing());
        ViewPager2 pager = rst.viewdialog.findViewById(R.id.ss_view_pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        // The viewer pages through both screenshots and opens on the chosen one, index 1.
        assertEquals(1, pager.getCurrentItem());
    }
}

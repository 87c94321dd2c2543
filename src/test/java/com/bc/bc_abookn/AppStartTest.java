/*
 * Tests the launch and sign-in path against the StubServer that AppTestBase starts. A first launch
 * opens the login screen. The right password stores exactly one account and fills the statics. A
 * wrong password shows the failure toast and stores nothing. kisa must round-trip text and write
 * upper-case hex.
 */
package com.bc.bc_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestBase {

    /**
     * Types the credentials and clicks, then runs the main looper until the screen either closes
     * (success) or shows a toast (refusal).
     */
    private loginActivity signIn(String id, String pass) throws InterruptedException {
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginid)).setText(id);
        ((EditText) login.findViewById(R.id.loginpass)).setText(pass);
        login.findViewById(R.id.loginbtn).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    private int storedAccounts() {
        SQLiteDatabase db = app().openOrCreateDatabase("xid_menu", 0, null);
        Cursor c = db.rawQuery("select count(*) from xid_log2", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void launchWithoutAccountOpensLogin() {
        // With no xid_log2 row, the first activity that onCreate starts must be the login screen.
        Xidstory_main main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rightSignInStoresAccountAndFillsStatics() throws Exception {
        // The main screen is built first because it creates the cookie store that the login client
        // uses.
        Robolectric.buildActivity(Xidstory_main.class).setup();
        loginActivity login = signIn("stu1", "pass3");
        assertTrue(login.isFinishing());
        assertEquals(1, storedAccounts());
        assertEquals("stu1", Xidstory_main.xidid);
        assertEquals("이학생", Xidstory_main.xidname);
        assertEquals(1, Xidstory_main.studentgubun);
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNothing() throws Exception {
        Robolectric.buildActivity(Xidstory_main.class).setup();
        loginActivity login = signIn("stu1", "wrong");
        assertFalse(login.isFinishing());
        assertEquals(app().getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedAccounts());
    }

    @Test
    public void kisaRoundTripsAndWritesUpperHex() throws Exception {
        kisa k = new kisa();
        String hex = k.sencrypt("{\"name\":\"상담\"}");
        // The 17 UTF-8 bytes of this text pad to two 16-byte blocks, which is 64 hex digits and
        // passes the pattern's minimum of 32.
        assertTrue(hex.matches("[0-9A-F]{32,}"));
        assertEquals("{\"name\":\"상담\"}", k.sdecrypt(hex));
        assertEquals("{\"name\":\"상담\"}", k.sdecryptutf(hex));
        assertNotEquals(hex, k.sencrypt("{\"name\":\"상담!\"}"));
        // fromHex refuses text that is not hex, so the result is "" rather than an exception.
        assertEquals("", k.sdecrypt("not hex"));
    }
}

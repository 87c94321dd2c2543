/*
 * Sign-in screen. The button sends the trimmed id, the password and the device's ANDROID_ID as one
 * JSON object, encrypted by kisa into the key parameter of a POST to the main server's
 * simple_login. The reply is decrypted and parsed. When xmsg is "Ok", the account replaces any
 * stored row, Xidstory_main's statics are reloaded and the screen closes. Any other outcome,
 * including network failure or an unreadable reply, shows the login_fail toast and leaves the
 * table unchanged.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/** Signs in at the main school server and stores the account as the one xid_log2 row. */
public class loginActivity extends Activity {

    EditText loginid, loginpass;
    kisa shinc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        shinc = new kisa();
        loginid = (EditText) findViewById(R.id.loginid);
        loginpass = (EditText) findViewById(R.id.loginpass);
        findViewById(R.id.loginbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the id is trimmed; the password is sent exactly as typed.
                login(loginid.getText().toString().trim(), loginpass.getText().toString());
            }
        });
    }

    void login(final String id, final String pass) {
        // Sent to the server and also stored as xid_reid, which loadAccount reads into did.
        final String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String key = "";
        try {
            JSONObject jo = new JSONObject();
            jo.put("userid", id);
            jo.put("userpw", pass);
            jo.put("dvc_id", deviceid);
            // If building or encrypting fails, key stays empty and the request is still sent.
            key = shinc.sencrypt(jo.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("key", key);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(Xidstory_main.myCookieStoremain);
        client.setTimeout(25000);
        client.post(Xidstory_main.MainURL(getApplicationContext(), "") + "e_d_new/simple_login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body must decrypt to JSON that holds an xidedu object; anything else
                    // throws JSONException and counts as a refusal.
                    JSONObject xidedu = new JSONObject(shinc.sdecrypt(new String(responseBody))).getJSONObject("xidedu");
                    if (!xidedu.getString("xmsg").equals("Ok")) {
                        refused();
                        return;
                    }
                    String name = xidedu.getString("xname"), gubun = xidedu.getString("xgubun"), sgubun = xidedu.getString("xsgubun");
                    SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    // Deleting before the insert keeps exactly one row, which is the row
                    // loadAccount reads first.
                    db.execSQL("delete from xid_log2;");
                    db.execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,?,?,?,?,?);",
                            new Object[]{id, pass, name, deviceid, gubun, sgubun});
                    db.close();
                    // Fills the statics right away, so screens that read them need not wait for
                    // the main screen's onResume.
                    Xidstory_main.loadAccount(getApplicationContext());
                    finish();
                } catch (JSONException | UnsupportedEncodingException e) {
                    refused();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                refused();
            }
        });
    }

    void refused() {
        Toast.makeText(getApplicationContext(), getText(R.string.login_fail), Toast.LENGTH_SHORT).show();
    }
}

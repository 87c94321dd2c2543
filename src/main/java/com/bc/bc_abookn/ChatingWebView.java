/*
 * Hosts a WebView that shows a fixed chatbot web page with JavaScript and DOM storage turned on.
 * The page can call window.android.setMessage to store a string in the static sathtoken, which
 * other code can read. The Back key steps through the page history before it leaves the screen.
 * The class also keeps its own shared Toast and a connectivity check like the chat screen's.
 */
package com.bc.bc_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ChatingWebView extends Activity {
    private static final String TAG = ChatingWebView.class.getSimpleName();
    ProgressDialog dlgProgress;
    /**
     * Dialog id handled by onCreateDialog.
     */
    final int DEFAULT_PROGRESS_BAR = 1;	//프로그레스바
    /**
     * Holds the last value the page passed to setMessage. It is static, so it outlives this
     * screen.
     */
    public static String sathtoken="";



    /**
     * Built with the application context, so the shared Toast does not hold a reference to any one
     * screen.
     */
    static Toast t;
    public void toastshow(String gmsg) {
        if (t == null) {
            t = Toast.makeText(getApplicationContext(), gmsg, Toast.LENGTH_SHORT);
        } else {
            t.setText(gmsg);
        }
        t.show();
    }


    kisa shinc;
    public ChatingWebView() {





    }


    /**
     * The system creates activities through the no-argument constructor. onCreate sets shinc and
     * mcontext again in either case.
     */
    public ChatingWebView(Context c) {

        mcontext = c;

        shinc = new kisa();
}

    /**
     * For id 1 it builds an indeterminate, cancelable spinner with the all_message3 text. Any
     * other id falls back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true); // 무한 재생 여부
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER); //원형 스타일
                dlgProgress.setCancelable(true); // 종료 가능 여부
                return dlgProgress;
            default:
                return super.onCreateDialog(id);
        }
    }
    Context mcontext = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shinc = new kisa();
        mcontext = getApplicationContext();
        setContentView(R.layout.webviewmain);
        // Must follow setContentView, because showView looks up R.id.webview in that layout.
        showView();
    }

    @Override protected void onResume() {
       super.onResume();
    }
    @Override public void onBackPressed() {
        /**
         * If the webview is able to navigate backwards, navigate back. If the key
         * is unable to navigate back (i.e.: the first page) let the system handle
         * it.
         */
        if (mWebView.canGoBack()) {
            // Goes back one page in the WebView history, and only an empty history lets the screen
            // close.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override protected void onPause() {
        super.onPause();
    }
    WebView mWebView;
    public void showView()
    {
        mWebView = (WebView) findViewById(R.id.webview);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.loadUrl("https://frogue.danbee.ai/toad?chatbot_id=YOUR_CHATBOT_ID&force_welcome=Y");
        // The bridge object is reachable from page script under the name android.
        mWebView.addJavascriptInterface(new ChatingWebView.AndroidBridge(mWebView), "android");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
    }
    // 인터넷 체크
    public boolean no_internet() {
        // 인터넷 연결상태 확인
        ConnectivityManager cManager;
        NetworkInfo mobile;
        try {
            cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {// 모바일 데이터가 켜져잇을때...
                if (cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != null) {

                    mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mobile.getState() != NetworkInfo.State.CONNECTED
                            && (cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) != NetworkInfo.State.CONNECTED) {
                        toastshow(getText(R.string.chmsg_str4).toString());
                        return true;
                    } else {
                        return false;
                    }

                } else {// 아닐때
                    if ((cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) == NetworkInfo.State.CONNECTED) {
                        return false;
                    } else {// 와이파이도 연결 안되있는상태...
                        toastshow(getText(R.string.chmsg_str4).toString());
                        return true;
                    }
                }
            } else {

                if ((cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) == NetworkInfo.State.CONNECTED) {
                    return false;
                } else {// 와이파이도 연결 안되있는상태...
                    toastshow(getText(R.string.chmsg_str4).toString());
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;

    }
    public class AndroidBridge extends WebViewClient {

        private WebView webview;
        public AndroidBridge(WebView webview) {
            this.webview = webview;
            Log.e(TAG, "AndroidBridge");
        }

        @JavascriptInterface
        public void setMessage(String tok) {
            // Called from page JavaScript on the WebView's bridge thread, not the UI thread, so it
            // only stores the value.
            sathtoken = tok;
        }

        /**
         * Moves back on D-pad left and forward on D-pad right when history allows. It returns true
         * when it handled the key and false otherwise.
         */
        @Override
        @JavascriptInterface
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            int keyCode;
            Log.e(TAG, "shouldOverrideKeyEvent");
            keyCode = event.getKeyCode();
            Log.e("HelloWebViewClient", "#### shouldOverrideKeyEvent()  " + keyCode);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webview.canGoBack()) {
                webview.goBack();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webview.canGoForward()) {
                webview.goForward();
                return true;
            } else {
                return false;
            }
        }

    }
}

/*
 * Runs a Facebook sign-in for the shopping portal inside a WebView dialog and reports the outcome
 * to a Handler. Each start wipes cookies, cache and history, then loads the auth URL. The inner
 * WebViewClient watches page loads: a cancel marker becomes a cancel message, and a session id
 * found in a finished https page on the portal host becomes a login. On login a background thread
 * looks up the nickname and posts a LoginInfo while the dialog dismisses at once, and failed loads
 * retry a few times before an offline notice appears.
 */
package com.garnelix.shoppingaio.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.data.LoginInfo;
import com.garnelix.shoppingaio.http.TheFindService;
import com.garnelix.shoppingaio.utils.StringUtils;

import java.util.Random;

public class FacebookLoginDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = FacebookLoginDialog.class.getSimpleName();
    private static final int MSG_LOGIN_CANCEL = 303;
    private static final int MSG_LOGIN_SUCCESS = 304;
    private WebView webview;
    private Handler handler;
    private View progressPanel;
    /**
     * Counts load errors per failing URL, keyed by the URL's hashCode; it lives as long as the
     * dialog, so counts carry over across starts.
     */
    private SparseIntArray failedCounts = new SparseIntArray();

    public FacebookLoginDialog(Context context) {
        super(context);
    }

    public FacebookLoginDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    // Handle back button in Web View
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first, and only with nothing to go back to does the
        // dialog's default back handling run; onStart clears history, so on the first page back
        // always falls through.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (webview.canGoBack()) {
                webview.goBack();
                webview.invalidate();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
            break;

        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_login_dialog);
        webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new FacebookWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        // The page stays hidden behind the progress panel until the first onPageFinished swaps
        // them.
        webview.setVisibility(View.INVISIBLE);
        progressPanel = findViewById(R.id.progress);
        progressPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // Seeded once per dialog; onStart draws a new value each time for the fake parameter, so
        // every load requests a different URL.
        random = new Random(System.currentTimeMillis());
    }

    private Random random;

    @Override
    protected void onStart() {
        super.onStart();
        CookieSyncManager.createInstance(getContext());
        // Removing all cookies first means each attempt starts with no earlier session, so the
        // cookie read in onPageFinished is the one set during this attempt.
        CookieManager.getInstance().removeAllCookie();
        webview.setVisibility(View.INVISIBLE);
        progressPanel.setVisibility(View.VISIBLE);
        webview.clearHistory();
        webview.clearCache(true);
        webview.loadUrl("https://api.shopping-portal.example/user/login?step=auth&authmethod=facebook&fbargs[sdk]=ios&fbargs[type]=user_agent&fake=" + random.nextInt());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_btn:
            onCancelLogin();
            break;
        }
    }

    private void onCancelLogin() {
        // With no handler set the dialog still closes, only without reporting the cancel.
        if (handler != null) {
            handler.obtainMessage(MSG_LOGIN_CANCEL).sendToTarget();
        }
        dismiss();
    }

    /**
     * The nickname lookup is best effort. On failure, LoginInfo still goes out with a null
     * userName. The lookup runs on a thread of its own, off the UI thread that calls this.
     */
    private void onLogin(final String thefindSid, final String thefindUid, final String cookie) {
        // No handler means no lookup thread is started and the dialog only dismisses.
        if (handler != null) {
            new Thread() {
                public void run() {
                    String userName = null;
                    try {
                        userName = TheFindService.getUserNickName(thefindSid, thefindUid, cookie, null);
                    } catch (Exception ex) {
                    }
                    handler.obtainMessage(MSG_LOGIN_SUCCESS, new LoginInfo(thefindSid, cookie, thefindUid, userName, true)).sendToTarget();
                }
            }.start();
        }
        // Dismissal does not wait for the lookup, so the success message arrives after the dialog
        // is gone.
        dismiss();
    }

    // WebViewClient for Facebook connectivity
    private class FacebookWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // Store links go to whatever activity handles them and the WebView is told not to load
            // them; a launch failure is ignored but the URL is still consumed, while every other
            // URL returns false and loads in the WebView.
            if (url.startsWith("market:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                }
                result = true;
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                // Any page whose URL carries step=cancel ends the login as soon as it starts
                // loading; the catch covers a null URL.
                if (url.indexOf("step=cancel") >= 0) {
                    onCancelLogin();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressPanel.getVisibility() == View.VISIBLE) {
                progressPanel.setVisibility(View.GONE);
            }
            webview.setVisibility(View.VISIBLE);
            String thefindSessionId = null;
            String thefindUserId = null;
            String cookie = null;
            Uri uri = Uri.parse(url);
            CookieManager cm = CookieManager.getInstance();
            // The session id comes from the raw fragment: everything after the FLSID key plus one
            // separator character, up to the fragment's end, so with key k and fragment k=abc the
            // id is abc. The user id is then read from this page's cookie string.
            if ((uri.getFragment() != null)
                    && (uri.getFragment().indexOf(Constants.FB.FLSID) >= 0)) {
                cookie = cm.getCookie(url);
                thefindSessionId = uri.getFragment().substring(
                        uri.getFragment().indexOf(Constants.FB.FLSID)
                                + Constants.FB.FLSID.length() + 1);
                thefindUserId = StringUtils.readCookieValue(cookie, Constants.FB.FLUID);
            }
            // The cancel marker is matched against the decoded URL, while the session id came from
            // the undecoded one; cancel is tested first and wins.
            url = Uri.decode(url);
            if (url.indexOf(Constants.FB.CONNECT_CANCEL) >= 0) {
                onCancelLogin();
            } else if (("https".equalsIgnoreCase(uri.getScheme()))
                    && ("api.shopping-portal.example".equals(uri.getAuthority()))
                    && (thefindSessionId != null)) {
                // A login counts only for an https page on the portal's own host with a session id
                // found.
                onLogin(thefindSessionId, thefindUserId, cookie);
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode,
                String description, final String failingUrl) {
            // A failing URL is retried after 100 ms up to three times: counts 0, 1 and 2 trigger
            // reloads, and the fourth error, seeing 3, replaces the page with an inline offline
            // notice.
            int count = failedCounts.get(failingUrl.hashCode(), 0);
            if (count < 3) {
                failedCounts.put(failingUrl.hashCode(), count + 1);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(failingUrl);
                    }
                }, 100);
            } else {
                String message = "<html><body><h align='center'>" + "The internet connection appears to be offline" + "</h></body></html>";
                view.loadData(message, "text/html", "utf-8");
            }
        }
    }
}

/*
 * An Activity, not a Dialog, that shows a web page in a WebView with JavaScript enabled, taking
 * the address from the Intent extra "URL". It first loads a small Loading placeholder page, then
 * starts loading the address, which replaces the placeholder once it arrives. Only the close
 * button finishes the activity; any other click just logs.
 */
package com.calririo.calririo.dialogbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.calririo.calririo.R;

public class WebViewDialog extends Activity implements View.OnClickListener{

    public Dialog dialog;
    private ProgressDialog progressBar;

    private ImageButton no;

    public static WebViewDialog instance = null;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_no) {
            Log.e("NO","NO");
            // finish closes this Activity and returns to the one that started it.
            finish();
        } else {
            Log.e("ANY","ANY");
        }
        Log.e("CUSTOM","CUSTOM");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_dialog_box);

        Intent intent = getIntent();
        // String.valueOf turns a missing extra into the text "null", which is then passed to
        // loadUrl.
        String URL = String.valueOf(intent.getSerializableExtra("URL"));

        no = (ImageButton) findViewById(R.id.btn_no);
        no.setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // enable javascript
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Redirects and links open in this view, not in the browser app.
        webView.setWebViewClient(new WebViewClient());

        String summary = "<html><br><br><br><br><div align='center'><h1>Loading ...</h1></div></html>";
        // The placeholder is shown straight away, with no base or history URL, while the real page
        // in the next call loads behind it.
        webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
        webView.loadUrl(URL);
    }

}

/*
 * Shows a raw HTML resource in a WebView, with the page name returned by page(). Unlike
 * EULATVActivity, it loads the resource as is, with no wrapping page. Subclasses can override
 * page() to show another raw page.
 */
package net.drarera.tv;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.billing.StorageUtil;

import net.drarera.R;

public class InstructionTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction_tv);

        WebView instructionWebView = (WebView) findViewById(R.id.instruction_tv_web_view);

        WebSettings webSettings = instructionWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        instructionWebView.requestFocus(View.FOCUS_DOWN);

        String hostUrl = "file:///android_res/raw/";

        // The resource must hold a full HTML document, and its relative references resolve against
        // the raw resource folder through the base URL.
        String content = StorageUtil.readRawResource(this, page());

        String mimetype = "text/html";
        String encoding = "UTF-8";
        instructionWebView.loadDataWithBaseURL(hostUrl, content, mimetype, encoding, null);
    }

    /** Name of the raw page shown. */
    protected String page() {
        // Returns the default page; the name must match a raw resource that StorageUtil can read.
        return "xcinstruction";
    }
}

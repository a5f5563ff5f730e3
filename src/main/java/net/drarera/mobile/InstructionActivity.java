/*
 * Shows a help page built from the raw HTML resource xcinstruction in a WebView, with JavaScript,
 * DOM storage and file access enabled and caching disabled.
 */
package net.drarera.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.list.MirrorActivity;
import app.billing.StorageUtil;

import net.drarera.R;

public class InstructionActivity extends MirrorActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        WebView webview = (WebView) findViewById(R.id.instruction_web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.requestFocus(View.FOCUS_DOWN);

        // The base URL points at the raw resource folder, so relative references in the page
        // resolve against other raw resources.
        String raw_html = StorageUtil.readRawResource(this, "xcinstruction");
        webview.loadDataWithBaseURL("file:///android_res/raw/", raw_html, "text/html", "UTF-8", null);
    }
}

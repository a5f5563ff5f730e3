/*
 * Shows an about page in a web view. Scripts, DOM storage and file access are turned on and zoom
 * controls and caching turned off, then the view is given the string that
 * StorageUtil.readRawResource returns for the name xcabout_link, treated as HTML.
 */
package net.drarera.mobile;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.billing.StorageUtil;
import app.list.MirrorActivity;

import net.drarera.R;

public class AboutActivity extends MirrorActivity {

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        setContentView(R.layout.activity_about);

        WebView webView = (WebView) findViewById(R.id.about_web_view);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.requestFocus(View.FOCUS_DOWN);

        String weblink = StorageUtil.readRawResource(this, "xcabout_link");
        // The base URL is the app's raw resource folder, so relative links and image paths in that
        // HTML load from bundled raw files.
        webView.loadDataWithBaseURL("file:///android_res/raw/", weblink, "text/html", "UTF-8", null);
    }

}

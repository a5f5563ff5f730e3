package net.drarera.tv;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.billing.StorageUtil;

import net.drarera.R;

public class AboutTVActivity extends TVScreenCastActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_tv);

        WebView aboutWebView = (WebView) findViewById(R.id.about_tv_web_view);

        WebSettings webSettings = aboutWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        aboutWebView.requestFocus(View.FOCUS_DOWN);

        String hostUrl = "file:///android_res/raw/";

        String content = StorageUtil.readRawResource(this, "xcabout_link");

        String mimetype = "text/html";
        String encoding = "UTF-8";
        aboutWebView.loadDataWithBaseURL(hostUrl, content, mimetype, encoding, null);
    }
}

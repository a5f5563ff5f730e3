/*
 * Shows the license text in a WebView and records the user's acceptance. onCreate wires the agree
 * button first, then wraps the raw "eula" resource in a styled HTML page. It loads that page with
 * a base URL that points at raw resources. FrontTVActivity opens this screen while StorageUtil
 * reports a first run.
 */
package net.drarera.tv;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import app.billing.StorageUtil;
import app.tv.guided.SingleFinishActivity;

import net.drarera.R;

public class EULATVActivity extends SingleFinishActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula_tv);

        Button agreeButton = (Button) findViewById(R.id.eula_tv_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marked before finishing, so StorageUtil.isFirstTimeRun in FrontTVActivity's
                // onCreate no longer opens this screen.
                StorageUtil.markFirstTimeRunDone(EULATVActivity.this);
                EULATVActivity.this.finish();
            }
        });


        // -------------- webview ----------------------------

        WebView eulaWebView = (WebView) findViewById(R.id.eula_tv_web_view);

        WebSettings webSettings = eulaWebView.getSettings();
        // JavaScript and DOM storage are on, and file access is allowed. LOAD_NO_CACHE makes each
        // load skip the WebView cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Gives the page focus so key presses go to it rather than to the agree button.
        eulaWebView.requestFocus(View.FOCUS_DOWN);

        // The head turns off the touch callout and text selection for every element and sets white
        // text on a dark grey, centered body. Of the classes it defines, this page uses only
        // pre.left.
        String baseContent = "<html>\n" +
                "<head>\n" +
                "\n" +
                "<style type=\"text/css\">\n" +
                "* {\n" +
                "-webkit-touch-callout: none;\n" +
                "-webkit-user-select: none;\n" +
                "}\n" +
                "</style>\n" +
                "\n" +
                "<style type=\"text/css\">\n" +
                "html,body {\n" +
                "color: #FFFFFF;\n" +
                "background-color: #333333;\n" +
                "text-align: center;\n" +
                "font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;\n" +
                "font-size: 14pt;\n" +
                "margin: 0;\n" +
                "}\n" +
                "\n" +
                "a {\n" +
                "margin: 0;\n" +
                "color: #FFFFFF;\n" +
                "}\n" +
                "\n" +
                "p.center {\n" +
                "margin-left: 5%;\n" +
                "margin-right: 5%;\n" +
                "margin-top: 0em;\n" +
                "margin-bottom: 0em;\n" +
                "text-align: center;\n" +
                "}\n" +
                "\n" +
                "p.left {\n" +
                "margin-left: 5%;\n" +
                "margin-right: 5%;\n" +
                "margin-top: 0em;\n" +
                "margin-bottom: 0em;\n" +
                "text-align: left;\n" +
                "}\n" +
                "\n" +
                "p.newleft {\n" +
                "margin-left: 8%;\n" +
                "margin-right: 5%;\n" +
                "margin-top: 0em;\n" +
                "margin-bottom: 0em;\n" +
                "text-align: left;\n" +
                "}\n" +
                "\n" +
                "pre.center {\n" +
                "white-space: pre-wrap;\n" +
                "margin-left: 5%;\n" +
                "margin-right: 5%;\n" +
                "margin-top: 0em;\n" +
                "margin-bottom: 0em;\n" +
                "text-align: center;\n" +
                "font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;\n" +
                "font-size: 14pt;\n" +
                "}\n" +
                "\n" +
                "pre.left {\n" +
                "white-space: pre-wrap;\n" +
                "margin-left: 5%;\n" +
                "margin-right: 5%;\n" +
                "margin-top: 0em;\n" +
                "margin-bottom: 0em;\n" +
                "text-align: left;\n" +
                "font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;\n" +
                "font-size: 14pt;\n" +
                "}\n" +
                "\n" +
                "img.rcorners {\n" +
                "border-radius: 12%;\n" +
                "}\n" +
                "\n" +
                "</style>\n" +
                "</head>";

        // pre-wrap keeps the license's own line breaks and still wraps long lines. The raw text
        // goes in unescaped, so any markup in it is read as HTML.
        String preInfo = "<pre class=\"left\">";
        String postInfo = "</pre>";

        String bodyContent = "<body>" + preInfo + StorageUtil.readRawResource(this, "eula") + postInfo + "</body>";
        // The head string has no body, so the body and the closing html tag are appended here.
        String fullContent = baseContent + bodyContent + "</html>";

        String hostUrl = "file:///android_res/raw/";
        String content = fullContent;
        String mimetype = "text/html";
        String encoding = "UTF-8";

        // Relative references in the page resolve against the raw resource folder. The history URL
        // is null.
        eulaWebView.loadDataWithBaseURL(hostUrl, content, mimetype, encoding, null);

    }
}

/*
 * Displays a help page bundled in the app's assets inside a WebView, with JavaScript turned on for
 * that page. The back image and the back label share one listener, so tapping either closes the
 * activity.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class HelpActivity extends Activity {
    private WebView mBrowser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        View backButton = findViewById(R.id.img_help_back);
        backButton.setOnClickListener(mOnBackClick);
        View txtBack = findViewById(R.id.txt_help_back);
        txtBack.setOnClickListener(mOnBackClick);
        mBrowser = (WebView)findViewById(R.id.wv_help);
        mBrowser.getSettings().setJavaScriptEnabled(true);
        mBrowser.loadUrl("file:///android_asset/help.htm");
    }

    private View.OnClickListener mOnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HelpActivity.this.finish();
        }
    };
}

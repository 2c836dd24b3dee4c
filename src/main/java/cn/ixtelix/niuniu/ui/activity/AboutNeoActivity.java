/*
 * The About screen shows the version name with a "V" prefix, and opens the user agreement in
 * WebViewActivity when its text is tapped.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ixtelix.niuniu.BuildConfig;
import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

/**
 * The drawer's About screen: app name, version and the user agreement.
 */
public class AboutNeoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.about_niuniu));
        ((TextView) findViewById(R.id.txt_version)).setText("V" + BuildConfig.VERSION_NAME);
        findViewById(R.id.txt_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from this activity's own context, so the Builder needs no NEW_TASK flag.
                new WebViewActivity.Builder(AboutNeoActivity.this, getString(R.string.agreement),
                        WebViewActivity.URL_AGREEMENT).start();
            }
        });
    }
}

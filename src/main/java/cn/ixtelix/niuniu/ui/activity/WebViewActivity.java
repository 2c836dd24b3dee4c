/*
 * Shows a URL in a WebView under a title bar. Builder puts a title and a URL into the intent. init
 * shows that title, installs a chrome client that drives the progress bar and a view client that
 * sends link clicks back through loadUrl, then loads the URL. When a page finishes loading, the
 * page's own title replaces the one passed in. loadUrl and getTitleBar are protected so subclasses
 * can change how loading works or reach the title bar.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "extra.title";
    public static final String EXTRA_URL = "extra.url";
    /**
     * A bundled asset page that callers can pass as the URL.
     */
    public static final String URL_AGREEMENT = "file:///android_asset/agreement.html";

    @Bind(R.id.webView) WebView mWebView;
    @Bind(R.id.titleBar) TitleBar mTitleBar;
    @Bind(R.id.progressBar) ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        init();

    }

    protected void init() {
        mTitleBar.bindActivity(this, true);
        mTitleBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        String url = getIntent().getStringExtra(EXTRA_URL);
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
                // At 100 percent the bar fades to transparent, starting 300 ms later.
                if (newProgress == 100) {
                    mProgressBar.animate().alpha(0).setStartDelay(300).start();
                }
            }
        };
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was handled. Routing it through loadUrl
                // keeps navigation inside this view and lets subclasses intercept it.
                loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The title of the finished page replaces the EXTRA_TITLE shown in init.
                mTitleBar.setTitle(view.getTitle());
            }

        };
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setWebViewClient(webViewClient);
        loadUrl(url);
    }

    protected void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    protected TitleBar getTitleBar() {
        return mTitleBar;
    }


    public static class Builder extends ActivityBuilder{

        private Intent intent;

        public Builder(Context context, String title, String url){
            super(context);
            this.intent = new Intent(context, WebViewActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_URL, url);
        }

        @Override
        public Intent create() {
            return this.intent;
        }
    }
}

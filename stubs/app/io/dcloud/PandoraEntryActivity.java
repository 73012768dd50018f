// Stand-in for the web-app engine's entry activity (the engine is a host program, not rebuilt
// here). It shows a plain WebView that loads no web app and, once created, calls onAppStart on the
// main looper. Scripts the page is asked to run are logged under the tag "WebView".
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.IApp;

public class PandoraEntryActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                Log.i("WebView", script);
                super.evaluateJavascript(script, resultCallback);
            }
        };
        setContentView(webView);
        IApp app = () -> () -> webView;
        new Handler(Looper.getMainLooper()).post(() -> onAppStart(app));
    }

    public void onAppStart(IApp app) {
    }
}

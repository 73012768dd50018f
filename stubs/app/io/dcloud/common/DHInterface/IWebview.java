// Stand-in (web-app engine): a page of the web app and the WebView that shows it.
package io.dcloud.common.DHInterface;

import android.webkit.WebView;

public interface IWebview {
    WebView obtainWebview();
}

// Stand-in (web-app engine): gives the first page of a running web app.
package io.dcloud.feature.internal.sdk;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

public class SDK {
    public static IWebview obatinFirstPage(IApp app) {
        return app.obtainFirstPage();
    }
}

// Stand-in (web-app engine): the running web app, reduced to its first page.
package io.dcloud.common.DHInterface;

public interface IApp {
    IWebview obtainFirstPage();
}

// Stand-in for the Douyin open SDK's web card for contacts (the SDK talks to the Douyin app, which is not here).
package com.bytedance.sdk.open.douyin.model;

public class ContactHtmlObject {
    public String html;
    public String discription;
    public String title;

    public void setHtml(String html) {
        this.html = html;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

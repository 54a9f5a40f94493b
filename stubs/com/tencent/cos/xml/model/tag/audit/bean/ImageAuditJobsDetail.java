// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml.model.tag.audit.bean;

/** One audited image: result "0" pass, "1" block, "2" review; scores 0-100. */
public class ImageAuditJobsDetail {
    public String object;
    public String result;
    public int score;
    public Info pornInfo;
    public Info terrorismInfo;
    public Info politicsInfo;
    public Info adsInfo;
    public Info qualityInfo;

    public static class Info {
        public int score;
    }
}

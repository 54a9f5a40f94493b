// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml.model.tag.audit.post;

public class PostImagesAudit {
    public static class ImagesAuditInput {
        public String object;
        public String dataId;
        public int interval;
        public int maxFrames;
    }
}

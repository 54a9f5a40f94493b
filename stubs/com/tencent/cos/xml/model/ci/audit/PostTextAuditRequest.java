// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml.model.ci.audit;

import com.tencent.cos.xml.model.CosXmlRequest;

public class PostTextAuditRequest extends CosXmlRequest {
    public final String bucket;
    /** Base64 of the text. */
    public String content;

    public PostTextAuditRequest(String bucket) {
        this.bucket = bucket;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

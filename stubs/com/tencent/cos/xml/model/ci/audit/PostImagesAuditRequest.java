// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml.model.ci.audit;

import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.tag.audit.post.PostImagesAudit;
import java.util.ArrayList;
import java.util.List;

public class PostImagesAuditRequest extends CosXmlRequest {
    public final String bucket;
    public final List<PostImagesAudit.ImagesAuditInput> images = new ArrayList<>();

    public PostImagesAuditRequest(String bucket) {
        this.bucket = bucket;
    }

    public void addImage(PostImagesAudit.ImagesAuditInput input) {
        images.add(input);
    }
}

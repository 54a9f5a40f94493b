// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml.model.ci.audit;

import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.tag.audit.bean.ImageAuditJobsDetail;
import java.util.ArrayList;
import java.util.List;

public class PostImagesAuditResult extends CosXmlResult {
    public final Response postImagesAuditJobResponse = new Response();

    public static class Response {
        public List<ImageAuditJobsDetail> jobsDetail = new ArrayList<>();
        public String requestId;
    }
}

// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml.model.ci.audit;

import com.tencent.cos.xml.model.CosXmlResult;

public class TextAuditResult extends CosXmlResult {
    public final Response textAuditJobResponse = new Response();

    public static class Response {
        public final JobsDetail jobsDetail = new JobsDetail();
    }

    public static class JobsDetail {
        public String result;
        public String jobId;
    }
}

// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml;

import android.content.Context;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.ci.audit.PostImagesAuditRequest;
import com.tencent.cos.xml.model.ci.audit.PostTextAuditRequest;
import com.tencent.cos.xml.model.ci.audit.TextAuditResult;
import com.tencent.cos.xml.model.ci.audit.PostImagesAuditResult;
import com.tencent.cos.xml.model.tag.audit.bean.ImageAuditJobsDetail;
import com.tencent.cos.xml.model.tag.audit.post.PostImagesAudit;
import com.tencent.qcloud.core.auth.StaticCredentialProvider;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The CI audit client. Every request is recorded in {@link #requests} and answered on a worker thread through its
 * listener: expired credentials fail with a service exception, otherwise each item passes (result "0", score 0).
 */
public class CIService {
    public static final List<CosXmlRequest> requests = new CopyOnWriteArrayList<>();
    private final StaticCredentialProvider credentials;

    /**
     * The config, and with it the region, is ignored here, while the real CIService uses it to
     * address the service.
     */
    public CIService(Context context, CosXmlServiceConfig config, StaticCredentialProvider credentials) {
        this.credentials = credentials;
    }

    public void postImagesAuditAsync(PostImagesAuditRequest request, CosXmlResultListener listener) {
        PostImagesAuditResult result = new PostImagesAuditResult();
        result.postImagesAuditJobResponse.requestId = "req-" + requests.size();
        // No request is sent: every image passes with result "0" and no scores, unlike the real
        // service, which audits the content.
        for (PostImagesAudit.ImagesAuditInput image : request.images) {
            ImageAuditJobsDetail job = new ImageAuditJobsDetail();
            job.object = image.object;
            job.result = "0";
            result.postImagesAuditJobResponse.jobsDetail.add(job);
        }
        answer("images " + request.bucket + " " + request.images.size(), request, result, listener);
    }

    public void postTextAuditAsync(PostTextAuditRequest request, CosXmlResultListener listener) {
        TextAuditResult result = new TextAuditResult();
        result.textAuditJobResponse.jobsDetail.result = "0";
        result.textAuditJobResponse.jobsDetail.jobId = "st" + Integer.toHexString(request.content.hashCode());
        answer("text " + request.bucket, request, result, listener);
    }

    private void answer(String what, CosXmlRequest request, CosXmlResult result, CosXmlResultListener listener) {
        requests.add(request);
        System.out.println("[CIService stand-in] audit " + what);
        boolean expired = credentials.credentials.expiredTime * 1000 < System.currentTimeMillis();
        new Thread(() -> {
            if (expired) {
                listener.onFail(request, null, new CosXmlServiceException("ExpiredToken"));
            } else {
                listener.onSuccess(request, result);
            }
        }).start();
    }
}

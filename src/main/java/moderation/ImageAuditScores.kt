/*
 * Reduces an audit job detail to one Int, the largest of its overall and sub-item scores.
 */
package moderation

import com.tencent.cos.xml.model.tag.audit.bean.ImageAuditJobsDetail

// 腾讯云 ImageAuditJobsDetail 有多个子扫描字段；取总分与色情、暴恐、政治、广告、质量等子项分数中的最大值。
fun ImageAuditJobsDetail.maxScore(): Int = maxOf(
    pornInfo?.score ?: 0,
    terrorismInfo?.score ?: 0,
    politicsInfo?.score ?: 0,
    adsInfo?.score ?: 0,
    qualityInfo?.score ?: 0,
    score
)
object ImageAuditScores { fun maxScore(job: ImageAuditJobsDetail): Int = job.maxScore() }

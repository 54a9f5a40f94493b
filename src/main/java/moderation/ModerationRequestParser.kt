/*
 * Each of the three parsers reads the same keys from an untyped map. "data" holds the payload, a
 * list of paths, text or a single path. The other keys are bucket name and region, credentials,
 * token, expiredTime and an optional startTime. Missing values become an empty string, an empty
 * list or 0. startTime is passed through unchecked.
 */
package moderation

import com.example.cf_upload.model.BatchImageData
import com.example.cf_upload.model.ImageCheckData
import com.example.cf_upload.model.TxtCheckData

/**
 * 校验并解析各类内容识别任务的参数，格式不合法时返回 null。
 */
object ModerationRequestParser {
    /**
     * "data" uses a safe cast, so anything that is not an ArrayList becomes an empty list and the
     * result is null; element types are not checked.
     */
    fun parseBatchImageData(params: Map<String, Any?>): BatchImageData? {
        // The String and Int casts are unchecked, so a present value of another type throws
        // ClassCastException instead of yielding null.
        val data = BatchImageData(
            filePath = params["data"] as? ArrayList<String> ?: arrayListOf(),
            bucketName = params["bucketName"] as String? ?: "",
            bucketRegion = params["bucketRegion"] as String? ?: "",
            secretId = params["secretId"] as String? ?: "",
            secretKey = params["secretKey"] as String? ?: "",
            token = params["token"] as String? ?: "",
            expiredTime = params["expiredTime"] as Int? ?: 0,
            startTime = params["startTime"] as Int?
        )
        // expiredTime counts as missing only when it is 0, so a negative value such as -1 is
        // accepted.
        return if (data.filePath.isEmpty() || data.bucketName.isEmpty() || data.bucketRegion.isEmpty() ||
            data.secretId.isEmpty() || data.secretKey.isEmpty() || data.token.isEmpty() || data.expiredTime == 0
        ) null else data
    }

    /**
     * Same checks as the batch parser, but "data" must be a non-empty String of text.
     */
    fun parseTxtCheckData(params: Map<String, Any?>): TxtCheckData? {
        val data = TxtCheckData(
            content = params["data"] as String? ?: "",
            bucketName = params["bucketName"] as String? ?: "",
            bucketRegion = params["bucketRegion"] as String? ?: "",
            secretId = params["secretId"] as String? ?: "",
            secretKey = params["secretKey"] as String? ?: "",
            token = params["token"] as String? ?: "",
            expiredTime = params["expiredTime"] as Int? ?: 0,
            startTime = params["startTime"] as Int?
        )
        return if (data.content.isEmpty() || data.bucketName.isEmpty() || data.bucketRegion.isEmpty() ||
            data.secretId.isEmpty() || data.secretKey.isEmpty() || data.token.isEmpty() || data.expiredTime == 0
        ) null else data
    }

    /**
     * Same checks, but "data" is a single path String rather than a list.
     */
    fun parseImageCheckData(params: Map<String, Any?>): ImageCheckData? {
        val data = ImageCheckData(
            filePath = params["data"] as String? ?: "",
            bucketName = params["bucketName"] as String? ?: "",
            bucketRegion = params["bucketRegion"] as String? ?: "",
            secretId = params["secretId"] as String? ?: "",
            secretKey = params["secretKey"] as String? ?: "",
            token = params["token"] as String? ?: "",
            expiredTime = params["expiredTime"] as Int? ?: 0,
            startTime = params["startTime"] as Int?
        )
        return if (data.filePath.isEmpty() || data.bucketName.isEmpty() || data.bucketRegion.isEmpty() ||
            data.secretId.isEmpty() || data.secretKey.isEmpty() || data.token.isEmpty() || data.expiredTime == 0
        ) null else data
    }
}

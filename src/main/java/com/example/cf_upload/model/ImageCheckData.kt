package com.example.cf_upload.model

data class ImageCheckData(
    val filePath: String,
    override val bucketName: String,
    override val bucketRegion: String,
    override val secretId: String,
    override val secretKey: String,
    override val token: String,
    override val expiredTime: Int,
    override val startTime: Int?
) : BaseDataMode

package com.example.cf_upload.model

/** The bucket and temporary credentials every audit request carries. */
interface BaseDataMode {
    val bucketName: String
    val bucketRegion: String
    val secretId: String
    val secretKey: String
    val token: String
    val expiredTime: Int
    val startTime: Int?
}

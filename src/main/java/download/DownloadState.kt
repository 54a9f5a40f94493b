/*
 * Closed set of download states: idle, progress against a max, failure with its cause, done, and
 * ready with an APK file.
 */
package download

import java.io.File

sealed class DownloadState {

    // 空闲
    object Idle : DownloadState()

    // 下载中
    data class Downloading(val max: Int, val progress: Int) : DownloadState()

    // 下载失败
    data class Error(val e: Throwable) : DownloadState()

    // 下载成功
    object Done : DownloadState()

    // 准备安装
    class Ready(val apk: File) : DownloadState()
}

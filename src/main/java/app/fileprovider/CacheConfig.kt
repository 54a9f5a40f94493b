package app.fileprovider

import android.content.Context

/**
 * 缓存目录配置类
 * 支持通过方法调用动态设置 FileProvider authority
 */
object CacheConfig {

    // 缓存目录模板，使用 %s 作为包名的占位符
    private var cacheDirPattern: String = "/storage/emulated/0/Android/data/%s/cache"

    // FileProvider authority，如果未设置则使用默认值
    private var fileProviderAuthority: String? = null

    /**
     * 获取缓存目录模板
     */
    fun getCacheDirPattern(): String = cacheDirPattern

    /**
     * 获取 FileProvider authority
     * 如果未设置，则使用默认值 "$packageName.fileprovider" 并保存
     */
    fun getFileProviderAuthority(context: Context): String {
        // The first read without a set value caches packageName plus .fileprovider; later reads
        // return it even with another context.
        return fileProviderAuthority ?: "${context.packageName}.fileprovider".also { fileProviderAuthority = it }
    }

    /**
     * 设置 FileProvider authority
     */
    fun setFileProviderAuthority(authority: String?) {
        // Passing null clears the override, so the next read rebuilds the package-based default.
        fileProviderAuthority = authority
    }

}

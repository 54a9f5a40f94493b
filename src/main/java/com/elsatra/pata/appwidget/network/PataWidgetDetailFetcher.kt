/*
 * Fetches one widget's detail from the server and keeps a JSON copy in an MMKV store. fetchDetail
 * blocks its caller on the suspend API call, turns a map payload into a JSONObject, and maps any
 * exception to null. It does not store anything; saveCache does that separately after filling in a
 * default id and type. getCachedDetail and clearCache read and remove the same detailKey entry,
 * and all three share one lazily created MMKV instance.
 */
package com.elsatra.pata.appwidget.network

import android.content.Context
import android.util.Log
import app.network.ApiManager
import app.widget.WidgetCacheKeys
import com.tencent.mmkv.MMKV
import retrofit2.http.GET
import retrofit2.http.Query
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import top.brimetor.cf_net.response.ApiResponse
import storage.CfBaseMmkvPlugin as BaseMmkvPlugin

object PataWidgetDetailFetcher {

    interface WidgetApi {
        @GET("api/user/widgets/detail")
        suspend fun fetchWidgetDetail(@Query("widget_id") widgetId: Int): ApiResponse<Any?>
    }

    /**
     * Volatile plus the locked second check in getMmkv makes the instance visible across threads
     * and creates it only once.
     */
    @Volatile
    private var mmkv: MMKV? = null

    private fun getMmkv(): MMKV {
        val existing = mmkv
        if (existing != null) return existing
        return synchronized(this) {
            val cached = mmkv
            // Another thread may have created the instance while this one waited for the lock.
            if (cached != null) return cached
            val created = BaseMmkvPlugin.getMmkv("pata.widget.store")
            mmkv = created
            created
        }
    }

    fun fetchDetail(context: Context, widgetId: Int): JSONObject? {
        // Non-positive ids return null without any network call.
        if (widgetId <= 0) return null
        return try {
            requestDetail(context, widgetId)
        } catch (e: Exception) {
            Log.w("PataWidget", "fetch widget detail failed", e)
            null
        }
    }

    fun getCachedDetail(widgetId: Int): JSONObject? {
        if (widgetId <= 0) return null
        // A missing key decodes to the empty default and counts as no cache, as does blank text;
        // unparsable JSON also yields null.
        val raw = getMmkv().decodeString(WidgetCacheKeys.detailKey(widgetId), "")
        if (raw.isNullOrBlank()) return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            null
        }
    }

    fun clearCache(widgetId: Int) {
        if (widgetId <= 0) return
        getMmkv().removeValueForKey(WidgetCacheKeys.detailKey(widgetId))
    }

    private fun requestDetail(context: Context, widgetId: Int): JSONObject? {
        ApiManager.init(context.applicationContext)
        // runBlocking holds the calling thread until the request finishes, so fetchDetail is fully
        // synchronous.
        val response = runBlocking {
            ApiManager.getService(WidgetApi::class.java)
                .fetchWidgetDetail(widgetId)
        }
        if (!response.successful()) {
            Log.w("PataWidget", "widget detail request failed, widgetId=$widgetId, code=${response.code}, msg=${response.msg}")
            return null
        }
        val data = response.data
        if (data == null) {
            Log.w("PataWidget", "refresh failed: widgetId=$widgetId reason=detail_empty")
            return null
        }
        Log.i("PataWidget", "refresh detail success: widgetId=$widgetId")
        return toJsonObject(data)
    }

    private fun toJsonObject(data: Any): JSONObject? {
        // Only a map payload converts; a list or primitive is logged and gives null.
        if (data is Map<*, *>) {
            return JSONObject(data)
        }
        Log.w("PataWidget", "widget detail data invalid: ${data.javaClass.name}")
        return null
    }

    fun saveCache(widgetId: Int, detail: JSONObject) {
        // The passed object is modified in place: a missing or zero id becomes widgetId, but an
        // existing positive id is kept even if it differs. A blank or missing type becomes
        // "personal_status".
        if (detail.optInt("id", 0) <= 0) {
            detail.put("id", widgetId)
        }
        if (detail.optString("type", "").isBlank()) {
            detail.put("type", "personal_status")
        }
        getMmkv().encode(WidgetCacheKeys.detailKey(widgetId), detail.toString())
        Log.i("PataWidget", "cache saved: widgetId=$widgetId")
    }
}

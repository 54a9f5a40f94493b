package storage

import com.tencent.mmkv.MMKV
import top.brimetor.App

/** The one holder of the app's MMKV stores; MMKV is initialized on first use. */
object CfBaseMmkvPlugin {
    @Volatile
    private var initialized = false

    fun mmkvWithId(id: String, multiProcess: Boolean = false): MMKV {
        if (!initialized) synchronized(this) {
            if (!initialized) MMKV.initialize(App.getApp()).also { initialized = true }
        }
        return MMKV.mmkvWithID(id, if (multiProcess) MMKV.MULTI_PROCESS_MODE else MMKV.SINGLE_PROCESS_MODE)
    }

    // The spellings callers use for the same holder and store.
    val instance get() = this
    val factory get() = this
    val mmkvHolder get() = this
    fun mmkv(id: String, multiProcess: Boolean = false) = mmkvWithId(id, multiProcess)
    fun getMmkv(id: String) = mmkvWithId(id)
    fun openMmkv(id: String) = mmkvWithId(id)
    fun open(id: String) = mmkvWithId(id)
}

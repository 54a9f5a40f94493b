/*
 * Checks that BaseViewModel.request turns a block's outcome into ResponseObserver callbacks. A
 * success goes to onSuccess with its data, and an error code goes to onFailure with that code and
 * message. A thrown IOException goes to onFailure with -1 and is shown as a toast, while a
 * CancellationException produces no callback at all.
 */
package top.brimetor.cf_net

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import kotlinx.coroutines.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import top.brimetor.cf_net.callback.ResponseObserver
import top.brimetor.cf_net.response.ApiResponse
import top.brimetor.cf_net.viewmodel.BaseViewModel

@RunWith(com.elsatra.pata.AppTestRunner::class)
class BaseViewModelTest {
    @Test
    fun requestPostsSuccessOrFailureAndSkipsCancellation() {
        val vm = object : BaseViewModel() {}
        val seen = mutableListOf<String>()
        val observer = ResponseObserver().apply {
            onStart = { seen += "start" }
            onSuccess = { seen += "success $it" }
            onFailure = { code, msg -> seen += "failure $code $msg" }
            onFinish = { seen += "finish" }
        }
        // Each run observes a new LiveData and gives the main looper 20 idles, 5 ms apart, before
        // reading the callbacks seen.
        fun run(block: suspend () -> ApiResponse<Any>): List<String> {
            seen.clear()
            val live = MutableLiveData<ApiResponse<Any>>().apply { observeForever(observer) }
            vm.request(block, live, showToast = true)
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            return seen.toList()
        }

        // None of the expected lists contains "start", so onStart is not reached through this
        // path.
        assertEquals(listOf("success 1", "finish"), run { ApiResponse(1, 200, "ok") })
        assertEquals(listOf("failure 500 bad", "finish"), run { ApiResponse(null, 500, "bad") })
        assertEquals(listOf("failure -1 down", "finish"), run { throw IOException("down") })
        assertEquals(emptyList<String>(), run { throw CancellationException("gone") })
        assertEquals("down", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}

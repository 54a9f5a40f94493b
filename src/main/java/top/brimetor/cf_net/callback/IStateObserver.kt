/*
 * Adapts an Observer of ApiResponse into four callbacks, with onChanged dispatching by response
 * type. A StartResponse calls only onStart. A FailureResponse, a SuccessResponse or any other
 * response type then ends with onFinish.
 */
package top.brimetor.cf_net.callback

import androidx.lifecycle.Observer
import top.brimetor.cf_net.response.ApiResponse
import top.brimetor.cf_net.response.FailureResponse
import top.brimetor.cf_net.response.StartResponse
import top.brimetor.cf_net.response.SuccessResponse

interface IStateObserver<T> : Observer<ApiResponse<T>> {

    fun onStart()

    fun onSuccess(data: Any?)

    fun onFailure(code: Int?, msg: String?)

    fun onFinish()

    override fun onChanged(response: ApiResponse<T>) {
        when (response) {
            is StartResponse -> {
                onStart()
                return
            }
            is FailureResponse -> onFailure(response.code, response.msg)
            is SuccessResponse -> onSuccess(response.data)
            else -> {}
        }
        onFinish()
    }
}

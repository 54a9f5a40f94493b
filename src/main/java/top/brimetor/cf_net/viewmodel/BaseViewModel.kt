/*
 * Runs suspend API calls in viewModelScope and posts their outcome to the caller's LiveData as an
 * ApiResponse. request launches the block. executeResponse either passes a successful response to
 * the success callback or throws ServerException. runCatching sends any failure to onFailure,
 * which posts a FailureResponse unless ErrorHandler ignores the error.
 */
package top.brimetor.cf_net.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import errors.ErrorHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.brimetor.cf_net.exception.ServerException
import top.brimetor.cf_net.response.ApiResponse
import top.brimetor.cf_net.response.FailureResponse
import top.brimetor.cf_net.response.SuccessResponse

/**
代表ViewModel的基类,所有对象的ViewModel都需要继承这个基类
 */
abstract class BaseViewModel() : ViewModel() {

    /**
     * 处理 Result Data
     */
    private suspend fun <T> executeResponse(response: ApiResponse<T>, success: suspend CoroutineScope.(ApiResponse<T>) -> Unit) {
        // The success callback runs on Main. A response whose successful() is false becomes a
        // ServerException that reaches request's runCatching.
        return withContext(Dispatchers.Main) {
            if (response.successful()) success.invoke(this, response)
            else {
                //处理业务异常
                throw ServerException(response)
            }
        }
    }


    private suspend fun <T> onFailure(error: Throwable, liveData: MutableLiveData<ApiResponse<T>>, showToast: Boolean) {
        // For ignored errors nothing is posted to the LiveData and nothing is shown.
        if (ErrorHandler.isIgnored(error)) return
        withContext(Dispatchers.Main) {
            // ServerException keeps the server's code and message; any other error reports -1.
            liveData.postValue(FailureResponse<T>(code = -1, msg = (error as? ServerException)?.response?.msg ?: error.message).apply { code = if (error is ServerException) error.response.code else -1 })
        }
        ErrorHandler.showError(error, showToast)
    }


    fun <T> request(block: suspend () -> ApiResponse<T>, liveData: MutableLiveData<ApiResponse<T>>, showToast: Boolean) =
        viewModelScope.launch {
            runCatching {
                executeResponse(block()) {
                    // Only the data is kept, so the posted SuccessResponse has code 200 rather
                    // than the server's code.
                    liveData.postValue(SuccessResponse(data = it.data))
                }
            }.onFailure {
                // Catches any throwable from block() or executeResponse, including
                // ServerException.
                onFailure(it, liveData, showToast)
            }
        }

}

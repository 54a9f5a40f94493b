package top.brimetor.cf_net.response

/** The server's envelope `{"code":..,"msg":..,"data":..}`; code 200 means success. */
open class ApiResponse<T>(open val data: T? = null, open val code: Int? = null, open val msg: String? = null) {
    fun successful(): Boolean = code == 200
}

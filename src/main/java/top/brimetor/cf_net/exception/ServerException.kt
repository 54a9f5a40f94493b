/*
 * Unchecked exception carrying the ApiResponse that caused it, readable through response.
 */
package top.brimetor.cf_net.exception

import top.brimetor.cf_net.response.ApiResponse

class ServerException(val response: ApiResponse<*>) : RuntimeException()

package top.brimetor.cf_net.response

/** Posted when a request starts; observers call onStart. */
class StartResponse<T> : ApiResponse<T>()

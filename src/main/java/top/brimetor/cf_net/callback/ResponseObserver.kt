/*
 * Forwards each IStateObserver callback to a lambda held in an internal lateinit property, so all
 * four must be assigned before a matching response arrives or access throws
 * UninitializedPropertyAccessException.
 */
package top.brimetor.cf_net.callback

class ResponseObserver : IStateObserver<Any> {

    internal lateinit var onStart: () -> Unit
    internal lateinit var onSuccess: (Any?) -> Unit
    internal lateinit var onFailure: (Int?, String?) -> Unit
    internal lateinit var onFinish: () -> Unit

    override fun onStart() {
        onStart.invoke()
    }

    override fun onSuccess(data: Any?) {
        onSuccess.invoke(data)
    }

    override fun onFailure(code: Int?, msg: String?) {
        onFailure.invoke(code, msg)
    }

    override fun onFinish() {
        onFinish.invoke()
    }
}

/*
 * Each of the four callbacks throws NullPointerException, so any response passed to onChanged
 * raises it.
 */
package top.brimetor.cf_net.callback

class StateObserver : IStateObserver<Any> {

    override fun onSuccess(data: Any?) {
        throw NullPointerException()
    }

    override fun onFailure(code: Int?, msg: String?) {
        throw NullPointerException()
    }

    override fun onStart() {
        throw NullPointerException()
    }

    override fun onFinish() {
        throw NullPointerException()
    }
}

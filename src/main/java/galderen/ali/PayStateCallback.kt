package galderen.ali

import payment.PayResult

/** Receives the outcome of an Alipay payment. */
interface PayStateCallback {
    fun onPayState(payState: PayResult)
}

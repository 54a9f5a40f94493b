/*
 * Maps each login outcome to a fixed integer status code.
 */
package top.brimetor.cf_login

enum class QuaveTiaCode(val code: Int) {
    ok(200),
    notInstall(-1),
    cancel(204),
    notSupport(404),
    other(700),
    fail(500),
}

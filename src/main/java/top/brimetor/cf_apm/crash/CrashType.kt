/*
 * Crash categories, each carrying the integer toMap writes as issue_type.
 */
package top.brimetor.cf_apm.crash

enum class CrashType(val value: Int) {
    Java(1),
    Native(2),
    Anr(3),
    Dart(8)
}

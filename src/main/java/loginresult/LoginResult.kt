/*
 * Re-exports db's ErrorInfo and LoginResult under this package's names.
 */
package loginresult

typealias ErrorInfo = db.ErrorInfo
typealias LoginResult = db.LoginResult

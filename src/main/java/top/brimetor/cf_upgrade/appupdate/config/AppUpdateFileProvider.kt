/*
 * Empty FileProvider subclass; all content-URI file sharing comes from the inherited androidx
 * class.
 */
package top.brimetor.cf_upgrade.appupdate.config

import androidx.core.content.FileProvider

class AppUpdateFileProvider : FileProvider() {

}

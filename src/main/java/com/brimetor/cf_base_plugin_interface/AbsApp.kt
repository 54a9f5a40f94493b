package com.brimetor.cf_base_plugin_interface

import android.app.Application

/** Base Application of the plug-ins; onAppInit is a hook for subclasses. */
abstract class AbsApp : Application() {
    open fun onAppInit() {}
}

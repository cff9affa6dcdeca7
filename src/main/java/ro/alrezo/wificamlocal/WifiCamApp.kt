/*
 * Publishes the application context through a companion property once the application is created.
 */
package ro.alrezo.wificamlocal

import android.app.Application
import android.content.Context

class WifiCamApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /**
         * Reading this before onCreate throws, because a lateinit property is still unset.
         */
        lateinit var appContext: Context
            private set
    }
}

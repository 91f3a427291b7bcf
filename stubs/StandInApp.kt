// Stand-in for the device around the app under Robolectric (application= in robolectric.properties):
// before the app's own code runs, it installs the Android keystore stand-in and points the app's API
// setting (the system property labu.api) at the backend replacement on this machine.
package stubs

import android.app.Application

class StandInApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStore.install()
        System.setProperty("labu.api", Backend.url)
    }
}

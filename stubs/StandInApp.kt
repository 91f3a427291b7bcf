// Stand-in for the device around the app under Robolectric (application= in robolectric.properties):
// before the app's own code runs, it installs the Android keystore stand-in and points the app's API
// setting (the system property labu.api) at the backend replacement on this machine. Robolectric gives
// each test a new Application in the same JVM, where a device starts a new process: androidx's
// process-wide ViewModel factory, which keeps the first Application it was given, is dropped.
package stubs

import android.app.Application
import androidx.lifecycle.ViewModelProvider

class StandInApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStore.install()
        System.setProperty("labu.api", Backend.url)
    }
}

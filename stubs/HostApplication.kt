// Stand-in for what the Android device does at process start and the Robolectric host does not: it
// creates no content provider from the manifest, so ML Kit's init provider never runs, and it has no
// AndroidKeyStore. Named as the application in src/test/resources/robolectric.properties.
package stubs

import android.app.Application
import com.google.mlkit.common.sdkinternal.MlKitContext

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MlKitContext.initializeIfNeeded(this)
        AndroidKeyStoreStandIn.install()
    }
}

// Stand-in for the Play services code scanner module (camera and Google Play services are not on this
// host): a Robolectric shadow of GmsBarcodeScanning, put in place by the host configuration
// (src/test/resources/robolectric.properties), not by the app. getClient still makes the real client
// (it needs ML Kit's context); only its scan is replaced, and hands back what the camera would read:
// the run's input set in nextScan.
package stubs

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(GmsBarcodeScanning::class)
class CodeScannerStandIn {
    /** What one scan reads. */
    sealed interface Scan
    class Code(val rawValue: String?) : Scan
    object Cancelled : Scan
    object Failed : Scan

    private class Camera(client: GmsBarcodeScanner) : GmsBarcodeScanner by client {
        /**
         * Completes at once with no scanner screen, unlike the real client, whose task ends only
         * after the user scans or backs out.
         */
        override fun startScan(): Task<Barcode> = when (val scan = nextScan) {
            is Code -> Tasks.forResult(Barcode(Source(scan.rawValue)))
            Cancelled -> Tasks.forCanceled()
            Failed -> Tasks.forException(MlKitException("The camera could not read a code.", MlKitException.UNAVAILABLE))
        }
    }

    private class Source(private val raw: String?) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        /**
         * Always TYPE_TEXT with getUrl null, even for a link, where ML Kit reports a link as
         * TYPE_URL.
         */
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox(): Rect? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
        override fun getDisplayValue(): String? = raw
        override fun getRawValue(): String? = raw
        override fun getRawBytes(): ByteArray? = raw?.toByteArray()
        override fun getCornerPoints(): Array<Point>? = null
    }

    companion object {
        /** The next code the camera reads; the start takes it from -Dscan. */
        var nextScan: Scan = Code(System.getProperty("scan"))

        @Implementation
        @JvmStatic
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = Camera(
            Shadow.directlyOn(
                GmsBarcodeScanning::class.java, "getClient",
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(GmsBarcodeScannerOptions::class.java, options),
            ),
        )
    }
}

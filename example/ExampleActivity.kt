package example

import android.content.res.Configuration
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lansano.otpublishers.headless.Public.DataModel.OTCustomConfigurator
import com.lansano.otpublishers.headless.Public.DataModel.OTProxyType
import com.lansano.otpublishers.headless.Public.OTCallback
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.Response.OTResponse
import com.lansano.otpublishers.headless.R

/**
 * An example host app: creates the SDK, points its proxy URLs at the stub server (base URL from the
 * intent, default http://127.0.0.1:8080), starts it, prints the callback's result and, once started, shows the
 * consent UI: on a TV the banner (from which the preference center opens), on a phone the preference center.
 */
class ExampleActivity : AppCompatActivity() {

    /** The start's answer, null until the callback ran. */
    @Volatile
    var result: OTResponse? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The consent screens are AppCompat / material views: the host needs an AppCompat theme
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        // The theme is set before super.onCreate, so the AppCompat delegate and the views created
        // below already use it.
        super.onCreate(savedInstanceState)
        val status = TextView(this).apply { text = "Starting the SDK..." }
        setContentView(status)

        val server = intent.getStringExtra(EXTRA_SERVER_URL) ?: "http://127.0.0.1:8080"
        // The URLs are set before the SDK is created and started, so its first requests already go
        // to the stub server.
        OTCustomConfigurator.setBaseUrl(server)
        OTCustomConfigurator.setProxyDomainURLString(OTProxyType.BannerData::class.java, "$server/cfw/cmp/v1/banner")
        OTCustomConfigurator.setProxyDomainURLString(OTProxyType.PreferenceCenterData::class.java, "$server/cfw/cmp/v1/preferences")
        OTCustomConfigurator.setProxyDomainURLString(OTProxyType.VendorData::class.java, "$server/cfw/cmp/v1/vendors")
        OTCustomConfigurator.setProxyDomainURLString(OTProxyType.LogConsent::class.java, "$server/cfw/cmp/v1/save-log-consent")

        val sdk = OTPublishersHeadlessSDK(this)
        sdk.startSDK("cdn.example", "example-app-id", "en", null, object : OTCallback {
            override fun onSuccess(response: OTResponse) {
                show(response)
                // Started: show the consent UI (on a TV the banner, on a phone the preference center)
                val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
                // The mask on the line above removes the night-mode bits of uiMode, so only the
                // device type is compared.
                if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) sdk.showTvConsentUI(this@ExampleActivity)
                else sdk.showPreferenceCenterUI(this@ExampleActivity)
            }
            override fun onFailure(response: OTResponse) = show(response)

            private fun show(response: OTResponse) {
                val line = "${response.responseType} ${response.responseCode}: ${response.responseMessage}"
                println("Example: SDK start answered $line")
                status.text = line
                // The result is set last. A reader that sees it non-null also sees the log line
                // and the status text already done.
                result = response
            }
        })
    }

    companion object {
        /** Intent extra: the stub server's base URL, "http://127.0.0.1:<port>". */
        const val EXTRA_SERVER_URL = "example.SERVER_URL"
    }
}

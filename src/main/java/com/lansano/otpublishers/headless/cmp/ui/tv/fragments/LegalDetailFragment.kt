package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.PcDataParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.ConsentLinks
import org.json.JSONObject

/**
 * A vendor's legal links on TV: its privacy notice and its legitimate-interest claim, each shown
 * as a QR code when selected. A link the vendor lacks is hidden.
 */
class LegalDetailFragment : Fragment() {

    /** The vendor, with its links under "urls" ("privacy", "legIntClaim"). */
    var legalJson: JSONObject? = null

    /** The link labels. */
    var consentLinks: ConsentLinks? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ot_legal_detail_tv_fragment, container, false)
        // Labels not given before the view is built are parsed here.
        if (consentLinks == null) consentLinks = PcDataParser(22, requireContext()).parseVendorDetailData()
        val urls = legalJson?.optJSONObject("urls")
        view.findViewById<Button>(R.id.tv_legal_privacy).apply {
            text = consentLinks?.policyLinkText
            // A link that is missing, null or empty hides its button.
            visibility = if (urls?.optString("privacy").isNullOrEmpty()) View.GONE else View.VISIBLE
            // The url is read again at click time. A missing key gives an empty string, which
            // openLegalLink ignores.
            setOnClickListener { openLegalLink(urls?.optString("privacy"), consentLinks?.policyLinkText) }
            accessibilityDelegate = PrivacyPolicyLinkDelegate(this@LegalDetailFragment)
        }
        view.findViewById<Button>(R.id.tv_legal_li_claim).apply {
            text = consentLinks?.legIntClaimLink
            visibility = if (urls?.optString("legIntClaim").isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { openLegalLink(urls?.optString("legIntClaim"), consentLinks?.legIntClaimLink) }
            accessibilityDelegate = LegIntClaimLinkDelegate(this@LegalDetailFragment)
        }
        return view
    }

    /** Shows [url] as a QR code labelled [label]; nothing happens without a url. */
    fun openLegalLink(url: String?, label: String?) {
        if (url.isNullOrEmpty()) return
        QrCodeBottomSheet().apply {
            policyUrl = url
            policyText = label
            // Set on the companion, so it applies to every QR sheet shown from now on.
            QrCodeBottomSheet.sharedUiProperties = VendorDetailsTvFragment.sharedUiProperties
            // The child fragment manager ties the sheet to this fragment's lifecycle.
            show(this@LegalDetailFragment.childFragmentManager, "QRCode")
        }
    }
}

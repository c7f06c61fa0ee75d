package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ConsentDataManager
import org.json.JSONObject

/**
 * The consent of one SDK of the TV SDK list, beside the list: a single consent checkbox in
 * consent mode, else an "on"/"off" pair that acts as a radio group. SDKs without a toggle
 * (toggleStatus -1), and every SDK unless the preference center shows SDK-level opt-outs, show no checkbox.
 */
class ConsentCheckFragment : Fragment() {

    var fragmentContext: Context? = null

    /** The SDK shown: {Name, SdkId, Description, toggleStatus}. */
    var sdkItem: JSONObject = JSONObject()
    var sdkList: SdkListFragment? = null

    /** True for the single consent checkbox, false for the on/off pair. */
    var isConsentMode = true

    lateinit var consentCheckBox: CheckBox
    lateinit var onCheckBox: CheckBox
    lateinit var offCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentContext = context
        // Without preference-center data, the single checkbox mode is assumed.
        isConsentMode = SdkListFragment.pcData?.hasSingleToggle() ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ot_consent_check_tv_fragment, container, false)
        view.findViewById<TextView>(R.id.tv_cc_name).text = sdkItem.optString("Name")
        view.findViewById<TextView>(R.id.tv_cc_description).text = sdkItem.optString("Description")
        consentCheckBox = view.findViewById(R.id.tv_cc_consent_cb)
        onCheckBox = view.findViewById(R.id.tv_cc_on_cb)
        offCheckBox = view.findViewById(R.id.tv_cc_off_cb)

        // If any level of this path is missing, the result is an empty object, and all three
        // labels become empty text.
        val labels = ConsentDataManager(requireContext()).getPcData().optJSONObject("pcUIData")?.optJSONObject("purposeTree")
            ?.optJSONObject("styling")?.optJSONObject("itemDetailsConsentCheckboxInfo") ?: JSONObject()
        consentCheckBox.text = labels.optString("interactionChoiceText")
        onCheckBox.text = labels.optString("activeText")
        offCheckBox.text = labels.optString("inActiveText")

        val sdkId = sdkItem.optString("SdkId")
        // Staged changes included; 1 and 2 (always active) read as on.
        val consent = (sdkList?.sdk?.getSDKConsentLocal(sdkId) ?: -1) >= 1
        // A missing toggleStatus counts as 0 and shows a toggle. Outside SDK mode every checkbox
        // is hidden.
        val hasToggle = SdkListFragment.sdkMode && sdkItem.optInt("toggleStatus", 0) != -1
        consentCheckBox.isChecked = consent
        onCheckBox.isChecked = consent
        // The off box is the inverse of the on box, so exactly one of the pair starts checked.
        offCheckBox.isChecked = !consent
        consentCheckBox.visibility = if (hasToggle && isConsentMode) View.VISIBLE else View.GONE
        onCheckBox.visibility = if (hasToggle && !isConsentMode) View.VISIBLE else View.GONE
        // The off box copies the on box's visibility, so the pair always shows or hides together.
        offCheckBox.visibility = onCheckBox.visibility

        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new state here.
        consentCheckBox.setOnClickListener { updateConsent(consentCheckBox.isChecked) }
        onCheckBox.setOnClickListener { selectOnOff(true) }
        offCheckBox.setOnClickListener { selectOnOff(false) }
        consentCheckBox.accessibilityDelegate = ConsentCheckBoxAccessibilityDelegate(this)
        onCheckBox.accessibilityDelegate = ConsentCheckBoxAccessibilityDelegate(this)
        offCheckBox.accessibilityDelegate = OffCheckBoxAccessibilityDelegate(this)
        return view
    }

    /** Pair mode: a click selects its side; clicking the selected side keeps it selected. */
    private fun selectOnOff(on: Boolean) {
        // Clicking the checked side lets the CheckBox untoggle itself. These two lines set the
        // pair back, so the clicked side stays checked.
        onCheckBox.isChecked = on
        offCheckBox.isChecked = !on
        updateConsent(on)
    }

    /** Stages the SDK's consent; it is stored by the next save. */
    fun updateConsent(consent: Boolean) {
        val sdkId = sdkItem.optString("SdkId")
        // Without sdkList nothing is staged.
        sdkList?.sdk?.updateSDKConsentStatus(sdkId, consent)
    }
}

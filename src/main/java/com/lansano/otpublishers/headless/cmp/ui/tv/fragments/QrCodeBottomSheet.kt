package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.PcUiProperty
import com.lansano.otpublishers.headless.qrcode.OTQRCodeUtils
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper

/**
 * Shows a link of a TV screen (a vendor's privacy notice, a legal link) as a QR code with its
 * label, so the viewer can open it on a phone. Close or BACK dismisses it.
 */
class QrCodeBottomSheet : BottomSheetDialogFragment() {

    /**
     * The opener sets both before showing the sheet. A null text leaves its view empty, and a null
     * or empty URL also means no code is drawn.
     */
    var policyUrl: String? = null
    var policyText: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also {
            KeyEventHelper.onBackReleased(it) { dismiss() }
            // On a TV the sheet opens whole: its code, the URL and the close control
            (it as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ot_qr_code_tv_bottom_sheet, container, false)
        val title = view.findViewById<TextView>(R.id.tv_qr_title)
        val url = view.findViewById<TextView>(R.id.tv_qr_url)
        title.text = policyText
        url.text = policyUrl
        // An empty colour string keeps the layout's colours instead of falling to the parser's
        // defaults.
        sharedUiProperties.backgroundColor?.takeIf { it.isNotEmpty() }?.let {
            view.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, it))
        }
        sharedUiProperties.summaryDescription.textColor?.takeIf { it.isNotEmpty() }?.let {
            title.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, it))
            url.setTextColor(ColorParser.parseColorOrDefault(Color.BLACK, it))
        }
        val image = view.findViewById<ImageView>(R.id.tv_qr_image)
        policyUrl?.takeIf { it.isNotEmpty() }?.let {
            // The code is drawn in the sheet's own background and text colours.
            OTQRCodeUtils.setQrCodeImage(it, requireActivity(), sharedUiProperties.backgroundColor, sharedUiProperties.summaryDescription.textColor, image)
        }
        view.findViewById<ImageButton>(R.id.tv_qr_close).apply {
            setOnClickListener { dismiss() }
            // Focus starts on the close control, so the remote's select key dismisses the sheet
            // straight away.
            requestFocus()
        }
        return view
    }

    companion object {
        /** The theme of the screen that opens the sheet. */
        @JvmField
        var sharedUiProperties: PcUiProperty = PcUiProperty()
    }
}

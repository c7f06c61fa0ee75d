/*
 * Shows a purpose group's name and its illustration texts in a bottom-sheet dialog that onStart
 * re-anchors as a full-height panel at the end edge. The caller sets groupDetails and pcData
 * before the view is created. onCreateView reads pcData's theme once for the background and text
 * colours, then calls refresh to fill the texts. refresh can run again after groupDetails changes,
 * and does nothing while groupDetails is null.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.cmp.ui.ColorParser
import com.lansano.otpublishers.headless.cmp.ui.datamodels.PcData
import com.lansano.otpublishers.headless.cmp.ui.helper.KeyEventHelper
import org.json.JSONObject

/**
 * Right-docked TV panel with a purpose group's illustrations (its "iabIllustrations"), opened
 * from the purpose detail's policy link. Back or BACK closes it.
 */
class PolicyDetailFragment : BottomSheetDialogFragment() {

    /**
     * Read by refresh; while null, the title and text keep what they already show.
     */
    var groupDetails: JSONObject? = null
    /**
     * Only its pcUiProperty colours are used, and only in onCreateView, so a later change has no
     * effect.
     */
    var pcData: PcData? = null

    private var titleView: TextView? = null
    private var textView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before the dialog is built, so the style applies to it.
        setStyle(STYLE_NORMAL, R.style.OTRightSlideSheetStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { KeyEventHelper.onBackReleased(it) { dismiss() } }

    override fun onStart() {
        super.onStart()
        // Without a dialog window there is nothing to size.
        val window = dialog?.window ?: return
        window.attributes = window.attributes.apply {
            gravity = Gravity.END
            width = resources.getDimensionPixelSize(R.dimen.ot_detail_dialog_width)
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ot_policy_detail_tv_fragment, container, false)
        titleView = view.findViewById(R.id.tv_policy_title)
        textView = view.findViewById(R.id.tv_policy_text)
        view.findViewById<ImageButton>(R.id.tv_policy_back).setOnClickListener { dismiss() }
        // Empty colour strings are skipped, keeping the layout's own colours.
        pcData?.pcUiProperty?.let { theme ->
            theme.backgroundColor?.takeIf { it.isNotEmpty() }?.let { view.setBackgroundColor(ColorParser.parseColorOrDefault(Color.WHITE, it)) }
            theme.sectionDescription.textColor?.takeIf { it.isNotEmpty() }?.let {
                titleView?.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, it))
                textView?.setTextColor(ColorParser.parseColorOrDefault(Color.GRAY, it))
            }
        }
        refresh()
        return view
    }

    /** Shows [groupDetails]: its name and its illustrations, one paragraph each. */
    fun refresh() {
        val group = groupDetails ?: return
        titleView?.text = group.optString("groupName")
        val illustrations = group.optJSONArray("iabIllustrations")
        // A missing array gives a count of 0 and an empty text, so the !! only runs when
        // illustrations is non-null; three items become three paragraphs separated by blank lines.
        textView?.text = (0 until (illustrations?.length() ?: 0)).joinToString("\n\n") { illustrations!!.optString(it) }
    }
}

package com.lansano.otpublishers.headless.cmp.preference

import android.content.Context

/** Read-only view of the CMP preferences under the names the group-consent code uses. */
internal class CmpPreferenceReader(context: Context) {

    private val cmpPreferences = CmpPreferences(context)

    /** Map of every group id to its parent group id ("" for a top-level group), as JSON text. */
    fun getSdkGroupMap(): String = cmpPreferences.getParentChildGroupMap()
}

package com.lansano.otpublishers.headless.cmp.ui.helper

import android.widget.ImageButton

/** The back arrow of the TV side panels. */
object BackButtonHelper {

    /** Makes [backButton] focusable and keeps up and left on it ([id]), so focus cannot leave the panel there. */
    @JvmStatic
    fun setup(backButton: ImageButton, id: Int) {
        backButton.isFocusable = true
        // Given the button's own id, up and left land back on the button.
        backButton.nextFocusUpId = id
        backButton.nextFocusLeftId = id
    }
}

package com.lansano.otpublishers.headless.Internal

import android.content.Context

/** Checks of the host app's theme. */
object ThemeUtils {

    /**
     * Whether the screens must wrap [context] in an AppCompat theme: its theme is not one (AppCompat's own
     * check, the windowActionBar attribute, is missing from it).
     */
    @JvmStatic
    fun shouldUseAppCompatTheme(context: Context): Boolean {
        val attributes = context.obtainStyledAttributes(androidx.appcompat.R.styleable.AppCompatTheme)
        try {
            return !attributes.hasValue(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar)
        } finally {
            // recycle() runs even when the check throws. The array must not be used after it.
            attributes.recycle()
        }
    }
}

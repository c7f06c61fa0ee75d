package com.lansano.otpublishers.headless.Internal.Preferences

/**
 * The general-vendor flags of the default user's preferences: whether a general vendor list is
 * active (OT_GENERAL_VENDORS_CONFIGURED) and whether its vendors get toggles
 * (OT_GENERAL_VENDORS_TOGGLE_CONFIGURED), as the group-consent code reads them.
 */
class PreferenceWrapper(private val factory: PreferencesFactory) {

    /**
     * Each access reads the file. apply() updates memory at once, so a read right after the setter
     * sees the new value.
     */
    var isGeneralVendorsActive: Boolean
        get() = factory.preferences.getBoolean("OT_GENERAL_VENDORS_CONFIGURED", false)
        set(value) = factory.preferences.edit().putBoolean("OT_GENERAL_VENDORS_CONFIGURED", value).apply()

    fun setShowTogglesForGeneral(show: Boolean) {
        factory.preferences.edit().putBoolean("OT_GENERAL_VENDORS_TOGGLE_CONFIGURED", show).apply()
    }
}

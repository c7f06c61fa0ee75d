package com.lansano.otpublishers.headless.cmp.ui.tv.datautils

/**
 * State the TV screens share for one consent UI session.
 */
class DataUtils private constructor() {
    /** The screen the TV container opened on: 0 the banner, otherwise the preference center. */
    var tvScreenOnStart: Int = 0

    companion object {
        /**
         * Created once with the class. Every caller shares this one instance for the life of the
         * process.
         */
        private val instance = DataUtils()

        @JvmStatic
        fun getInstance(): DataUtils = instance
    }
}

package com.lansano.otpublishers.headless.cmp.consent

/**
 * Turns consent flags into the integer form the CMP stores: 1 for true, 0 for false
 * (IAB storage keys, consent statuses, the migration payload's anonymity flag).
 */
internal object ConsentAnonymity {

    /** 1 for true, 0 for false. */
    @JvmStatic
    fun fromFlag(flag: Boolean): Int = if (flag) 1 else 0

    /** A stored status: 2 (always active) counts as given (1); other values are kept. */
    @JvmStatic
    fun toStatus(status: Int): Int = if (status == 2) 1 else status
}

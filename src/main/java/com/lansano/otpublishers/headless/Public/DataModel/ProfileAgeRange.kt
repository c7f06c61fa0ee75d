package com.lansano.otpublishers.headless.Public.DataModel

/**
 * The age range of the data subject's profile, as the age gate stores and logs it; either bound may
 * be absent. A lower bound above the upper bound is rejected with IllegalArgumentException.
 */
data class ProfileAgeRange(val lowerBound: Int?, val upperBound: Int?) {
    init {
        // Equal bounds are allowed, e.g. (18, 18), and a null on either side skips the check.
        require(lowerBound == null || upperBound == null || lowerBound <= upperBound) {
            "lowerBound $lowerBound is above upperBound $upperBound"
        }
    }
}

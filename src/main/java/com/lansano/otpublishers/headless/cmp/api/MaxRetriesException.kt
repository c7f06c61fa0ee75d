/*
 * IOException that carries the total attempt count and keeps the final failure as its cause.
 */
package com.lansano.otpublishers.headless.cmp.api

import java.io.IOException

class MaxRetriesException(totalAttempts: Int, cause: IOException) 
    : IOException("maxRetriesReached: request failed after $totalAttempts attempts", cause )

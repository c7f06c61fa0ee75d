package com.lansano.otpublishers.headless.cmp.api

/** A background retry task handed to [RetryExecutor.submitRetry]. */
internal typealias RetryBlock = () -> Unit

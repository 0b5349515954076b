package com.bradania.family

import java.time.Duration

/**
 * The defaults the Bench inbox is built from.
 */
object BenchLayout {
    /** Default inbox item lifetime: a week. */
    val INBOX_LIFETIME: Duration = Duration.ofDays(7)
}

package com.bradania.family

import java.time.Instant

/**
 * Everything [FamilyNotices] needs to decide, gathered from wherever the app
 * keeps the truth.
 */
data class FamilyNoticeState(
    /** The user's own switch. True until they turn it off. */
    val enabled: Boolean = true,
    /**
     * The host is busy. While it is, no new notice is picked and one already
     * on screen is held back.
     */
    val blocked: Boolean = false,
    /** How often each event happened. Only counts. */
    val counts: Map<String, Int> = emptyMap(),
    /** The ids of family apps already on this device. */
    val installed: Set<String> = emptySet(),
    /** When each app was put on screen. Missing if it never was. */
    val shownAt: Map<String, Instant> = emptyMap(),
    /** The apps this user has swiped away. Never asked again. */
    val closed: Set<String> = emptySet(),
    val installedAt: Instant,
    val lastShownAt: Instant? = null,
    val now: Instant,
)

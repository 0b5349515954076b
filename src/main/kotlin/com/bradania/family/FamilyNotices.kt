package com.bradania.family

import java.time.Duration
import java.time.Instant

/**
 * Decides which family notice to show, if any, except the drawing. It
 * decides; the sheet does not.
 *
 * Pure Kotlin with no platform dependencies, so it runs anywhere. The whole
 * feature can be switched off by returning nothing.
 *
 * `FamilyProduct.getsNotices` decides which apps take part.
 */
object FamilyNotices {
    /** A day on screen. Then it stands down on its own. */
    val VISIBLE_FOR: Duration = Duration.ofDays(1)

    /** A week between two apps, so one notice is not another in a coat. */
    val QUIET_FOR: Duration = Duration.ofDays(7)

    /** The first days after an install are the host app's. */
    val QUIET_AFTER_INSTALL: Duration = Duration.ofDays(3)

    fun isMet(rule: FamilyNoticeRule, counts: Map<String, Int>): Boolean =
        rule.count > 0 && (counts[rule.event] ?: 0) >= rule.count

    fun isQuiet(lastShownAt: Instant?, now: Instant): Boolean =
        lastShownAt != null && Duration.between(lastShownAt, now) < QUIET_FOR

    fun isNewInstall(installedAt: Instant, now: Instant): Boolean =
        Duration.between(installedAt, now) < QUIET_AFTER_INSTALL

    fun isOnScreen(shownAt: Instant, now: Instant): Boolean {
        val since = Duration.between(shownAt, now)
        // A showing time later than now does not count as on screen.
        return !since.isNegative && since < VISIBLE_FOR
    }

    /**
     * What to put on screen, if anything. A notice already on screen stays,
     * and never more than one application at a time: picking up a different
     * one waits until the current one stands down on its own.
     */
    fun current(products: List<FamilyProduct>, state: FamilyNoticeState): FamilyNotice? {
        if (!state.enabled) return null

        val candidates = products.filter {
            it.getsNotices && it.id !in state.closed && it.id !in state.installed
        }
        candidates.forEach { product ->
            val at = state.shownAt[product.id] ?: return@forEach
            if (isOnScreen(at, state.now)) {
                if (state.blocked) return null
                // Falls back to the first notice, so an app on screen stays even when no rule is
                // met now.
                val rule = product.notices.firstOrNull { isMet(it, state.counts) } ?: product.notices.firstOrNull()
                return FamilyNotice(product, rule)
            }
        }

        // Checked only after the on-screen pass, so the quiet week starting at the last showing
        // never hides the notice still on screen.
        if (state.blocked || isQuiet(state.lastShownAt, state.now) || isNewInstall(state.installedAt, state.now)) {
            return null
        }
        for (product in candidates) {
            // An app already shown is not picked again.
            if (product.id in state.shownAt) continue
            val rule = product.notices.firstOrNull { isMet(it, state.counts) } ?: continue
            return FamilyNotice(product, rule)
        }
        return null
    }
}

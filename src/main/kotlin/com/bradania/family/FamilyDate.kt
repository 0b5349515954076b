package com.bradania.family

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.text.Regex

/**
 * The one ISO-8601 timestamp shape shared family-wide.
 */
object FamilyDate {

    // Only this exact shape is accepted; the ISO formatter alone would also take
    // fractional or missing seconds.
    private val SHAPE = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(Z|[+-]\d{2}:\d{2})""")

    /**
     * Returns null instead of throwing when the text misses the shape or names an impossible date,
     * such as month 13.
     */
    fun parse(text: String): Instant? {
        if (!SHAPE.matches(text)) return null
        return runCatching { OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant() }.getOrNull()
    }

    /**
     * Fractions are dropped so the output fits the parse shape; 12:00:05.9Z is written as
     * 12:00:05Z.
     */
    fun format(instant: Instant): String =
        instant.truncatedTo(ChronoUnit.SECONDS).toString()
}

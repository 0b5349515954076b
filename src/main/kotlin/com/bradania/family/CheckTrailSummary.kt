/*
 * Records one checking run over a manuscript: run metadata, overall verdict and decision counts,
 * optional health counters, and one row per paper with its own counts. Encoding and decoding share
 * one FamilyFormat set up with snake_case names, tolerance of unknown fields and the schema
 * version, while counts and flags use strict custom serializers. rows matches a caller's paper
 * against the rows, and normalizedDOI supplies the key for comparing DOIs.
 */
package com.bradania.family

import java.util.Locale
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Compact check-trail summary: run metadata, verdict and decision counts, and per-paper rows.
 */
@Serializable
data class CheckTrailSummary(
    val manuscript: Manuscript,
    val run: Run,
    val verdicts: Verdicts,
    val decisions: Decisions,
    val papers: List<Paper>,
    val health: Map<String, @Serializable(with = WholeNumberSerializer::class) Int>? = null,
) {
    /**
     * EncodeDefault writes schema_version on every encode, even though it always equals its
     * default.
     */
    @EncodeDefault
    @SerialName("schema_version")
    @Serializable(with = WholeNumberSerializer::class)
    private val schemaVersion: Int = VERSION

    @Serializable
    data class Manuscript(val id: String? = null, val name: String, val format: String? = null)

    @Serializable
    data class Run(
        val id: String,
        @SerialName("tool_version") val toolVersion: String,
        val mode: String? = null,
        @Serializable(with = StrictBooleanSerializer::class) val complete: Boolean? = null,
    )

    @Serializable
    data class Verdicts(
        @Serializable(with = WholeNumberSerializer::class) val supported: Int,
        @SerialName("needs_review") @Serializable(with = WholeNumberSerializer::class) val needsReview: Int,
        @SerialName("not_found") @Serializable(with = WholeNumberSerializer::class) val notFound: Int,
        @Serializable(with = WholeNumberSerializer::class) val unverifiable: Int,
    ) {
        /**
         * A computed getter with no backing field, so it is not serialized; for example 3 + 1 + 0
         * + 2 gives 6.
         */
        val total: Int get() = supported + needsReview + notFound + unverifiable
    }

    @Serializable
    data class Decisions(
        @Serializable(with = WholeNumberSerializer::class) val accepted: Int,
        @Serializable(with = WholeNumberSerializer::class) val rejected: Int,
        @Serializable(with = WholeNumberSerializer::class) val pending: Int,
        @Serializable(with = WholeNumberSerializer::class) val carried: Int,
    )

    @Serializable
    data class Paper(
        @Serializable(with = PaperRefSerializer::class) val ref: PaperRef? = null,
        val doi: String? = null,
        @SerialName("library_key") val libraryKey: String? = null,
        @Serializable(with = WholeNumberSerializer::class) val checks: Int,
        val verdicts: Verdicts,
        val decisions: Decisions,
        val health: List<String>? = null,
    )

    fun encode(): String = FORMAT.encode(this)

    /**
     * The paper rows linked to `ref`. A row with a structured reference matches only by that
     * reference; otherwise rows match by normalized DOI when both sides have one, and fall back
     * to comparing the row's library key with the reference id.
     */
    fun rows(ref: PaperRef, doi: String?): List<Paper> {
        /**
         * Worked out once, outside the filter; it is null when no DOI is given or the DOI
         * normalizes to nothing.
         */
        val wanted = doi?.let { normalizedDOI(it) }
        return papers.filter { row ->
            val theirs = row.doi?.let { normalizedDOI(it) }
            when {
                // Order of branches matters: a row with a structured reference is decided by that
                // alone, so a row with a different reference is excluded even when its DOI
                // matches.
                row.ref != null -> row.ref == ref
                wanted != null && theirs != null -> wanted == theirs
                else -> row.libraryKey == ref.id
            }
        }
    }

    companion object {
        const val VERSION = 1
        /**
         * One shared instance, so encode and decode use the same naming, version and unknown-field
         * settings.
         */
        private val FORMAT = FamilyFormat(
            serializer = serializer(),
            version = VERSION,
            snakeCase = true,
            allowUnknownFields = true,
        )

        fun decode(text: String): CheckTrailSummary = FORMAT.decode(text)

        /** Trims and lower-cases the DOI, strips one resolver or `doi:` prefix; null when nothing remains. */
        fun normalizedDOI(doi: String): String? {
            var value = doi.trim().lowercase(Locale.ROOT)
            for (prefix in listOf("https://doi.org/", "http://doi.org/", "https://dx.doi.org/", "http://dx.doi.org/", "doi:")) {
                if (value.startsWith(prefix)) {
                    value = value.removePrefix(prefix)
                    break
                }
            }
            // Blank input or a bare prefix such as "doi:" gives null, which sends rows to the
            // library-key fallback.
            return value.ifEmpty { null }
        }
    }
}

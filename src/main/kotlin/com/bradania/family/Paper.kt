/*
 * Defines a serializable record of one paper: its citation data, its highlights and any
 * retraction, concern or correction notices. kotlinx.serialization encodes it, with named
 * serializers for whole numbers and timestamps.
 */
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults, including highlights and notices, must be present when decoding. The
 * fields with defaults may be absent.
 */
@Serializable
data class Paper(
    val id: String,
    val citeKey: String,
    val bibtex: String,
    val title: String,
    val authors: List<String>,
    @Serializable(with = WholeNumberSerializer::class)
    val year: Int? = null,
    @Serializable(with = InstantSerializer::class)
    val lastOpened: Instant? = null,
    val highlights: List<Highlight>,
    val notices: List<Notice>,
    val link: String? = null,
    val library: String? = null,
    val keySource: KeySource? = null,
    val doi: String? = null,
    val arxiv: String? = null,
) {
    /**
     * Only page and text are required. The page goes through WholeNumberSerializer like year.
     */
    @Serializable
    data class Highlight(
        @Serializable(with = WholeNumberSerializer::class)
        val page: Int,
        val pageLabel: String? = null,
        val text: String,
        val comment: String? = null,
        val link: String? = null,
    )

    /**
     * The date is kept as a raw string, not parsed.
     */
    @Serializable
    data class Notice(
        val kind: Kind,
        val date: String? = null,
        val url: String? = null,
    ) {
        @Serializable
        enum class Kind {
            @SerialName("retraction")
            RETRACTION,

            @SerialName("concern")
            CONCERN,

            @SerialName("correction")
            CORRECTION,
        }
    }

    @Serializable
    enum class KeySource {
        @SerialName("library")
        LIBRARY,

        @SerialName("generated")
        GENERATED,

        @SerialName("title")
        TITLE,
    }

    /** Library namespace; defaults to "personal" when unset. */
    val libraryId: String get() = library ?: "personal"
}

package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * One reply about a passage: its status and, when it was found, the page
 * (1-based, where [BenchIndex] works in 0-based markers) and the mode that
 * page is counted in.
 */
@Serializable
data class BenchAnswer(
    val passage: String? = null,
    val status: Status,
    @Serializable(with = WholeNumberSerializer::class)
    val page: Int? = null,
    val mode: Mode? = null,
    val ann: String? = null,
    val mann: String? = null,
    val file: String? = null,
    val hash: String? = null,
    val group: String? = null,
    val block: String? = null,
    val range: String? = null,
    val title: String? = null,
    val cite: String? = null,
    val section: String? = null,
    val paragraph: String? = null,
) {
    /**
     * Runs on every decode too, so a malformed field makes the whole answer fail with
     * SerializationException instead of yielding a half-valid object.
     */
    init {
        if (passage != null && !BenchIndex.isPassageId(passage)) {
            throw SerializationException("Not a passage id: $passage")
        }
        // Page 1 maps to marker page 0, so markerPage is never negative.
        if (page != null && page < 1) throw SerializationException("Page $page: 1-based")
        if (range != null && !isRange(range)) throw SerializationException("Not a range: $range")
        // A found answer has to say both where and in what mode.
        if (status == Status.FOUND && (page == null || mode == null)) {
            throw SerializationException("found without its page or mode")
        }
    }

    /** The page the [BenchIndex] markers number from; 0-based, unlike this one. */
    val markerPage: Int? get() = page?.minus(1)

    @Serializable
    enum class Status {
        // The JSON uses these SerialName strings, so the constants can be renamed without changing
        // the wire form.
        @SerialName("found") FOUND,
        @SerialName("noPassage") NO_PASSAGE,
        @SerialName("noText") NO_TEXT,
        @SerialName("notInLibrary") NOT_IN_LIBRARY,
        @SerialName("notOnDevice") NOT_ON_DEVICE,
        @SerialName("pending") PENDING,
    }

    /** What [page] is counted in. */
    @Serializable
    enum class Mode {
        @SerialName("pdf") PDF,
        @SerialName("reading") READING,
    }

    companion object {
        /**
         * Nine digits per side keeps each number below Int.MAX_VALUE; the order of the pair isn't
         * checked, so "9-2" matches.
         */
        private val RANGE = Regex("[0-9]{1,9}-[0-9]{1,9}")
        fun isRange(text: String): Boolean = RANGE.matches(text)
    }
}

package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reader editions. Each has a raw [id], which is also its serial name, and a
 * short [linkPath] segment that is looked up separately from the [id].
 */
@Serializable
enum class ReaderEdition(val id: String, val linkPath: String) {
    /**
     * Keep each serial name equal to its id; otherwise serialized values no longer resolve through
     * of().
     */
    @SerialName("zotero")
    ZOTERO("zotero", "z"),

    @SerialName("mendeley")
    MENDELEY("mendeley", "m"),

    @SerialName("read")
    READ("read", "r");

    /** The URL scheme of this edition, derived from its [id]. */
    val scheme: String get() = "bradania-$id"

    /**
     * Lookups return the first match, so ids and link paths must stay unique.
     */
    companion object {
        /** The edition with the given [id], or null if there is none. */
        fun of(id: String): ReaderEdition? = entries.find { it.id == id }

        /** The edition with the given link [path], or null if there is none. */
        fun ofLinkPath(path: String): ReaderEdition? =
            entries.find { it.linkPath == path }
    }
}

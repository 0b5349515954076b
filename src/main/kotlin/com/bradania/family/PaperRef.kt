package com.bradania.family

import kotlinx.serialization.Serializable

/**
 * A paper as edition:library:paper-id, stored on disk as that one string.
 */
@Serializable(with = PaperRefSerializer::class)
data class PaperRef(val edition: String, val library: String, val id: String) {
    /**
     * Direct construction throws IllegalArgumentException on bad parts, whereas of and parse
     * return null.
     */
    init {
        require(valid(edition, library, id)) { "Not a paper ref: $edition:$library:$id" }
    }

    /**
     * Edition and id never hold ':', so parse of this text gives back an equal ref.
     */
    override fun toString(): String = "$edition:$library:$id"

    companion object {
        fun of(edition: String, library: String, id: String): PaperRef? =
            if (valid(edition, library, id)) PaperRef(edition, library, id) else null

        /**
         * Splits at the first and the last ':' — edition and id may not contain one, so the
         * library part is whatever lies between and may itself contain ':'.
         */
        fun parse(text: String): PaperRef? {
            val first = text.indexOf(':')
            val last = text.lastIndexOf(':')
            // Needs at least two ':'. Example: "e:lib:x:7" gives edition e, library lib:x, id 7,
            // while "e:7" gives null.
            if (first < 0 || first == last) return null
            return of(text.substring(0, first), text.substring(first + 1, last), text.substring(last + 1))
        }

        private fun valid(edition: String, library: String, id: String): Boolean =
            edition.isNotEmpty() && library.isNotEmpty() && id.isNotEmpty() &&
                ':' !in edition && ':' !in id
    }
}

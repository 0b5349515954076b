package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * A request to check a list of papers.
 *
 * @property id The id of this request. It must match [ID].
 * @property createdAt When this request was made. A request expires after
 *   [CheckLayout.REQUEST_LIFETIME].
 * @property papers The compares to run, at most 500 of them.
 */
@Serializable
data class CheckTextRequest(
    val id: String,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val papers: List<Item>,
) {
    init {
        // The init checks also run when decoding, and throwing SerializationException makes bad
        // text fail as a decoding error.
        if (!isId(id)) throw SerializationException("Not a request id: $id")
        // Exactly 500 papers is allowed; 501 is rejected.
        if (papers.size > CheckLayout.MAX_REQUEST_PAPERS) throw SerializationException("${papers.size} papers")
    }

    /** The message version, always encoded. */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version = VERSION

    /** Encodes this request into its text form for sending. */
    fun encode(): String = FORMAT.encode(this)

    /** Whether this request has expired as of [now]. */
    fun hasExpired(now: Instant): Boolean =
        Duration.between(createdAt, now) > CheckLayout.REQUEST_LIFETIME

    /**
     * One requested compare.
     *
     * @property ref The paper's reference, if known.
     * @property doi The paper's DOI, if known. Never empty.
     */
    @Serializable
    data class Item(
        @Serializable(with = PaperRefSerializer::class) val ref: PaperRef? = null,
        val doi: String? = null,
    ) {
        init {
            // An empty DOI is rejected rather than treated as absent; only of() maps "" to null,
            // so the constructor and decoding never do.
            if (doi?.isEmpty() == true) throw SerializationException("An empty DOI")
            // An item needs at least one of the two.
            if (ref == null && doi == null) throw SerializationException("Neither a ref nor a DOI")
        }

        /**
         * Whether a reply for [edition] can carry this item's answer.
         *
         * An item with a reference is bound to that reference's edition; an item with only a
         * DOI is answered by any edition.
         */
        fun isAnsweredBy(edition: String): Boolean = ref == null || ref.edition == edition

        companion object {
            /**
             * Builds an item from what the requester knows, treating an empty DOI as absent.
             *
             * Null when there is neither a ref nor a DOI.
             */
            fun of(ref: PaperRef?, doi: String? = null): Item? {
                // Returns null here instead of letting the constructor throw, so of(null, "")
                // yields null rather than an exception.
                if (ref == null && doi.isNullOrEmpty()) return null
                // An empty DOI becomes null, so of(ref, "") gives Item(ref, null).
                return Item(ref, doi?.ifEmpty { null })
            }
        }
    }

    companion object {
        /** The message version this code writes. */
        const val VERSION = 1

        /** The format this message is encoded in. */
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        /** A request id: 1 to 64 letters, digits and dashes. */
        private val ID = Regex("[A-Za-z0-9-]{1,64}")

        /** Whether [text] is an id a request carries. */
        fun isId(text: String): Boolean = ID.matches(text)

        /** Decodes a request from received text. */
        fun decode(text: String): CheckTextRequest = FORMAT.decode(text)
    }
}

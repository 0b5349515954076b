package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/** An item held in a reader's bench inbox. */
@Serializable
public data class BenchInboxItem(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    val edition: ReaderEdition,
    val record: String,
    val section: BenchSection,
    val link: String,
    val quote: String,
    val citation: String,
    val answer: BenchAnswer? = null,
) {
    /**
     * Written into every encoding even though it equals the default, because without this
     * annotation kotlinx.serialization may drop a field holding its default value.
     */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    init {
        // Runs for constructed and decoded items alike, so invalid items are never held.
        if (!isId(id)) throw SerializationException("Not an item id: $id")
        // Any section outside SECTIONS is rejected here, in decoded text as well as in code.
        if (section !in SECTIONS) throw SerializationException("Grounds never go to $section")
        if (FamilyParagraphLink.parse(link) == null) throw SerializationException("Not a paragraph link: $link")
        if (quote.isEmpty() || citation.isEmpty()) throw SerializationException("An empty quote or citation")
    }

    /** The link, parsed down to its parts. */
    public val paragraphLink: FamilyParagraphLink?
        get() = FamilyParagraphLink.parse(link)

    public fun encode(): String = FORMAT.encode(this)

    /** True once the item is older than the inbox lifetime. */
    public fun hasExpired(now: Instant): Boolean =
        Duration.between(createdAt, now) > BenchLayout.INBOX_LIFETIME

    public companion object {
        public const val VERSION: Int = 1

        /** The sections an item may be filed under. */
        public val SECTIONS: Set<BenchSection> = setOf(BenchSection.QUESTION, BenchSection.PREDICTION)

        private val FORMAT = FamilyFormat(serializer(), VERSION)

        /**
         * Invalid text throws SerializationException, since decoding runs the init checks.
         */
        public fun decode(text: String): BenchInboxItem = FORMAT.decode(text)

        /**
         * Shares CheckTextRequest's id rule, so both accept exactly the same ids.
         */
        public fun isId(text: String): Boolean = CheckTextRequest.isId(text)
    }
}

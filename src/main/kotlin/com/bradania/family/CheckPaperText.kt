package com.bradania.family

import java.time.Instant

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/** A paper's text as blocks laid out on its pages, keyed by the SHA-1 of the
  * content it was drawn from. Decoding refuses any blocks' shape other than
  * [BLOCKS_SCHEMA_VERSION] and any [contentSha1] that is not a SHA-1. */
@Serializable
data class CheckPaperText(
    @Serializable(with = PaperRefSerializer::class)
    val ref: PaperRef,

    /** The paper's DOI, where known. */
    val doi: String? = null,

    /** The paper's title, where known. */
    val title: String? = null,

    /** The SHA-1 of the content these blocks were drawn from. */
    val contentSha1: String,

    /** The number of pages, where known. */
    @Serializable(with = WholeNumberSerializer::class)
    val pageCount: Int? = null,

    /** When this text was last updated. */
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,

    /** A link to the paper, where known. */
    val link: String? = null,

    /** The paper's blocks of text. */
    val blocks: List<Block>,

    /** The shape of [blocks]; only [BLOCKS_SCHEMA_VERSION] is accepted. */
    @Required
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    val schemaVersion: Int = BLOCKS_SCHEMA_VERSION,
) {
    @Serializable
    data class Block(
        /** The block's identifier, where it has one. */
        val id: String? = null,

        /** One of [HEADING], [PARAGRAPH], [CAPTION], [TABLE], [REFERENCE], or
          * [UNKNOWN]. */
        val kind: String,

        /** Its text. */
        val text: String,

        /** The pages it lies on, one entry each; never empty. */
        val quads: List<Quad>,

        /** Its position in reading order. */
        @Serializable(with = WholeNumberSerializer::class)
        val readingOrder: Int,

        /** The headings of the sections it lies under. */
        val sectionPath: List<String>,

        /** The heading level, where it is one. */
        @Serializable(with = WholeNumberSerializer::class)
        val headingLevel: Int? = null,

        /** Whether its text is verbatim, where known. */
        @Serializable(with = StrictBooleanSerializer::class)
        val verbatim: Boolean? = null,
    ) {
        /**
         * kind accepts any string when decoded; these are the named values it may take.
         */
        companion object {
            const val HEADING = "heading"

            const val PARAGRAPH = "paragraph"

            const val CAPTION = "caption"

            const val TABLE = "table"

            const val REFERENCE = "reference"

            const val UNKNOWN = "unknown"

            /**
             * Gives one Quad per page number, in the order of pages, so pages returns the same
             * list.
             */
            fun of(
                id: String? = null,
                kind: String,
                text: String,
                pages: List<Int>,
                readingOrder: Int,
                sectionPath: List<String> = emptyList(),
                headingLevel: Int? = null,
                verbatim: Boolean? = null,
            ) = Block(
                id, kind, text = text, pages.map { Quad(it) }, readingOrder,
                sectionPath, headingLevel, verbatim,
            )
        }

        init {
            // A SerializationException here makes decode fail on a block with no quads, and makes
            // of() fail when pages is empty.
            if (quads.isEmpty()) throw SerializationException("A block on no page")
        }

        /** The page of each of its quads, in order. */
        val pages: List<Int>
            get() = quads.map { it.page }

        /** A block's place on a page of the paper. */
        @Serializable
        data class Quad(@Serializable(with = WholeNumberSerializer::class) val page: Int)
    }

    fun encode(): String = FORMAT.encode(this)

    companion object {
        /** The version of this format. */
        const val VERSION = 1

        /** The only shape of blocks accepted. */
        const val BLOCKS_SCHEMA_VERSION = 4

        // The serializer and version are fixed once and shared by encode and decode.
        private val FORMAT = FamilyFormat(serializer(), version = VERSION)

        // matches() needs the whole string to fit, so the hash must be exactly 40 lowercase hex
        // digits; uppercase digits, surrounding spaces or a "0x" prefix all fail.
        private val SHA1 = Regex("[0-9a-f]{40}")

        /** Whether [text] is a SHA-1 in lowercase hex. */
        fun isSha1(text: String) = SHA1.matches(text)

        /** Decodes [text] as written by [encode]. */
        fun decode(text: String): CheckPaperText = FORMAT.decode(text)
    }

    init {
        // Both checks throw SerializationException, so decode fails on a bad schema version or
        // hash, and so does a direct constructor call.
        if (schemaVersion != BLOCKS_SCHEMA_VERSION) throw SerializationException("Blocks of shape $schemaVersion")
        if (!isSha1(contentSha1)) throw SerializationException("Not a SHA-1: $contentSha1")
    }

    /**
     * This is written on every encode, even when it holds its default, and it runs after the
     * checks in init.
     */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION
}

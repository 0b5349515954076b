package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A shared library catalogue: which card libraries exist, how their papers are grouped into
 * collections, and which papers the family holds.
 *
 * Each publisher's `personal` library is identified by [PERSONAL_LIBRARY].
 */
@Serializable
public data class Catalogue(
    @EncodeDefault @Serializable(with = WholeNumberSerializer::class) public val revision: Int = REVISION,
    public val edition:     String,
    @Serializable(with = InstantSerializer::class) public val updatedAt: Instant,
    public val libraries:   List<Library>? = null,
    public val collections: List<Collection>? = null,
    public val papers:      List<Paper>
) {
    /**
     * Declared in the body rather than the constructor, so it is always written (after the
     * constructor properties) but takes no part in equality, hashing or `toString`.
     */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    // -----------------------------------------------------------------------------------------

    @Serializable
    public data class Library(val id: String, val name: String)

    /** A library-scoped grouping of papers. */
    @Serializable
    public data class Collection(
        val id:      String,
        val library: String,
        val name:    String,
        val parent:  String? = null,
        val papers:  List<String>
    )

    /**
     * Resolves [paper] to its reference within this catalogue's edition.
     *
     * @return the reference, or `null` if none can be formed.
     */
    public fun ref(paper: Paper): PaperRef? =
        PaperRef.of(edition, paper.libraryId, paper.id)

    // -----------------------------------------------------------------------------------------

    /**
     * Encodes to the exchanged `catalogue.json` form.
     *
     * @return the text form.
     */
    public fun encode(): String = FORMAT.encode(this)

    /**
     * These are const, so their values are inlined into any compiled code that reads them. Code
     * built against an older value keeps that value until it is recompiled.
     */
    public companion object {
        /** Schema version this catalogue writes. */
        public const val VERSION: Int = 1

        /** Catalogue-format revision. */
        public const val REVISION: Int = 2

        /** The `library` value of the per-publisher personal library. */
        public const val PERSONAL_LIBRARY: String = "personal"

        /**
         * serializer() resolves to the plugin-generated serializer for Catalogue, so encode and
         * decode share this one instance. It is given the same VERSION that the body property
         * always writes, so raising VERSION changes the written and the accepted version together.
         */
        private val FORMAT = FamilyFormat(serializer(), version = VERSION)

        /**
         * Decodes a `catalogue.json` form into a [Catalogue].
         *
         * @param text the text of a `catalogue.json`.
         * @return the catalogue.
         */
        public fun decode(text: String): Catalogue = FORMAT.decode(text)
    }
}

package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The collections that peer editions pull from, one [Link] per
 * `(edition, library, collection, subcollections)`.
 *
 * [version] is always written, even when it holds its default.
 */
@Serializable
data class CollectionLinks(
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant,
    val collections: List<Link>,
) {
    /**
     * Without this, a format that drops default values would leave version out of the output,
     * since it always equals its default.
     */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    // `subcollections` goes through [StrictBooleanSerializer], so only a real
    // boolean is accepted when decoding.
    @Serializable
    data class Link(
        val edition: String,
        val library: String,
        val collection: String,
        @Serializable(with = StrictBooleanSerializer::class) val subcollections: Boolean,
    )

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION = 1

        /**
         * One format, built from the generated serializer and VERSION, serves both encode and
         * decode.
         */
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): CollectionLinks = FORMAT.decode(text)
    }
}

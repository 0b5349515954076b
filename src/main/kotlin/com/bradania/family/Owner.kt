package com.bradania.family

import java.time.Instant

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The edition that owns a family file, and when it was last updated.
 */
@Serializable
data class Owner(
    val edition: String,
    @Serializable(InstantSerializer::class) val updatedAt: Instant,
) {
    /** Encodes to a family file's text. */
    fun encode(): String = FORMAT.encode(this)

    /** Always encoded, even at its default. */
    @EncodeDefault
    @Serializable(WholeNumberSerializer::class)
    private val version: Int = VERSION

    companion object {
        /**
         * Written into every encoded file through the always-encoded version property, and FORMAT
         * is built with this same number, so the two stay equal.
         */
        const val VERSION = 1

        private val FORMAT: FamilyFormat<Owner> =
            FamilyFormat(serializer(), VERSION)

        /** Decodes a family file's text. */
        fun decode(text: String): Owner = FORMAT.decode(text)
    }
}

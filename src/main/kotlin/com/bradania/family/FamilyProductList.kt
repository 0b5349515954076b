/*
 * Holds a versioned list of product entries, each with optional platform links and notice rules.
 * Validation sits in init blocks, so bad input fails during decoding with a
 * SerializationException. Encoding and decoding share one FamilyFormat built from the generated
 * serializer and VERSION.
 */
package com.bradania.family

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/** Versioned list of the family's products, read and written through [FamilyFormat]. */
@Serializable
data class FamilyProductList(
    val products: List<Entry>
) {
    /**
     * EncodeDefault makes this field appear in every encoded output even though it is not a
     * constructor parameter and keeps its default.
     */
    @EncodeDefault
    @Serializable(WholeNumberSerializer::class)
    private val version = VERSION

    @Serializable
    data class Entry(
        val id: String,
        val appStoreId: String? = null,
        val scheme: String? = null,
        val symbol: String? = null,
        @Serializable(StrictBooleanSerializer::class) val hidden: Boolean? = null,
        val notice: FamilyNoticeRule? = null,
        val notices: List<FamilyNoticeRule>? = null,
        val text: FamilyProductText? = null,
        val android: Platform? = null,
        val desktop: Platform? = null
    ) {
        init {
            // Runs for decoded and hand-built entries alike, so no entry can have an empty id.
            if (id.isEmpty()) throw SerializationException("An empty id")
        }

        // Rules with a positive count; `notices` wins over the single `notice` when present.
        val rules: List<FamilyNoticeRule>?
            get() = notices?.filter { it.count > 0 } ?: notice?.let { if (it.count > 0) listOf(it) else emptyList() }
    }

    @Serializable
    data class Platform(
        @Serializable(StrictBooleanSerializer::class) val live: Boolean? = null,
        @SerialName("package") val packageName: String? = null,
        val url: String? = null
    ) {
        init {
            if (url != null && !url.startsWith("https://")) {
                throw SerializationException("Not an https page: $url")
            }
        }
    }

    fun encode() = FORMAT.encode(this)

    companion object {
        const val VERSION = 1

        // One instance serves both encode and decode.
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String) = FORMAT.decode(text)
    }
}

package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * Un élément de boîte de réception : une citation, une référence ou une formule.
 *
 * Une formule doit toujours porter son LaTeX ; un élément qui ne le fait pas est
 * refusé à la construction comme au décodage.
 */
@Serializable
data class InboxItem(
    val id: String,
    @Serializable(with = InstantSerializer::class)
    val createdAt: Instant,
    val kind: Kind,
    val paper: Paper,
    val text: String? = null,
    val latex: String? = null,
    val pageLabel: String? = null,
) {
    @Serializable
    enum class Kind {
        /**
         * These serial names are what gets stored; changing one stops older encoded items from
         * decoding.
         */
        @SerialName("quote") QUOTE,
        @SerialName("cite") CITE,
        @SerialName("formula") FORMULA,
    }

    init {
        // Empty LaTeX is refused like null; a SerializationException is thrown so construction and
        // decoding fail the same way.
        if (kind == Kind.FORMULA && latex.isNullOrEmpty()) {
            throw SerializationException("A formula without its LaTeX")
        }
    }

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION: Int = 1

        private val FORMAT = FamilyFormat(InboxItem.serializer(), VERSION, false)

        fun decode(text: String): InboxItem = FORMAT.decode(text)
    }
}

package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InboxItem(
    val id: String,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant,
    val kind: Kind,
    val paper: Paper,

    val text: String? = null,

    val pageLabel: String? = null,
) {
    @Serializable
    enum class Kind {
        /**
         * Encoded items store these serial names, not the constant names. Changing one makes items
         * already written with the old name fail to decode.
         */
        @SerialName("quote") QUOTE,
        @SerialName("cite") CITE,
    }

    fun encode(): String = FORMAT.encode(this)

    companion object {
        const val VERSION: Int = 1

        private val FORMAT = FamilyFormat(InboxItem.serializer(), VERSION, false)

        fun decode(text: String): InboxItem = FORMAT.decode(text)
    }
}

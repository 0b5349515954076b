/*
 * Defines an inbox record that encode turns into a string and the companion's decode reads back,
 * both through one shared FamilyFormat built from the generated serializer and VERSION.
 */
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * An inbox item: the [paper] it came from, its [kind] and its optional content.
 * A formula ([Kind.FORMULA]) must always carry its [latex].
 */
@Serializable
public data class InboxItem(
    public val id: String,
    @Serializable(with = InstantSerializer::class) public val createdAt: Instant,
    public val kind: Kind,
    public val paper: Paper,
    public val text: String? = null,
    public val latex: String? = null,
    public val pageLabel: String? = null,
    public val link: String? = null,
) {
    init {
        // The check runs on every construction, deserialization included, so a formula whose latex
        // is null or empty is rejected with a SerializationException.
        if (kind == Kind.FORMULA && latex.isNullOrEmpty()) throw SerializationException("A formula without its LaTeX")
    }

    public fun encode(): String = FORMAT.encode(this)

    @Serializable
    public enum class Kind {
        // Each kind is written under its lowercase serial name, not the constant's name.
        @SerialName("quote")
        QUOTE,

        @SerialName("cite")
        CITE,

        @SerialName("formula")
        FORMULA,
    }

    public companion object {
        public const val VERSION: Int = 1

        private val FORMAT = FamilyFormat(serializer(), VERSION, false)

        public fun decode(text: String): InboxItem = FORMAT.decode(text)
    }
}

/*
 * Stores a PaperRef as one string, its toString form edition:library:id, and reads it back through
 * PaperRef.parse.
 */
package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A paper ref is one string on disk. */
object PaperRefSerializer : KSerializer<PaperRef> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.bradania.family.PaperRef", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PaperRef) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): PaperRef {
        val text = decoder.decodeString()
        // parse returns null for text such as "a:b" with one colon or "a::b" with an empty
        // library, and that becomes a SerializationException naming the text.
        return PaperRef.parse(text)
            ?: throw SerializationException("Not a paper ref: $text")
    }
}

/*
 * Converts Instant values to and from strings for kotlinx.serialization, using FamilyDate.format
 * to write and FamilyDate.parse to read.
 */
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stores an instant as a string in the [FamilyDate] shape. */
object InstantSerializer : KSerializer<Instant> {
    /**
     * As a primitive string kind, formats such as JSON write the instant as a plain string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.bradania.family.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(FamilyDate.format(value))
    }

    override fun deserialize(decoder: Decoder): Instant {
        val text = decoder.decodeString()
        // When FamilyDate.parse returns null, the decode fails with the rejected text in the
        // message.
        return FamilyDate.parse(text)
            ?: throw SerializationException("Not a family date: $text")
    }
}

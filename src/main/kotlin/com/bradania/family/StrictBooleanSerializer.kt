/*
 * Decodes a Boolean only from a bare JSON true or false, using literal to refuse quoted strings
 * and null, while encoding stays the ordinary boolean.
 */
package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.booleanOrNull

object StrictBooleanSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.bradania.family.StrictBoolean", PrimitiveKind.BOOLEAN)

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)

    /**
     * booleanOrNull is null for other bare literals such as 1, so those fail with a
     * SerializationException.
     */
    override fun deserialize(decoder: Decoder): Boolean =
        literal(decoder).let { it.booleanOrNull ?: throw SerializationException("Not a boolean: $it") }
}

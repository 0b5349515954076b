/*
 * Reads an Int from a bare JSON number, accepting whole values written with a fraction or
 * exponent, and writes Ints as plain numbers.
 */
package com.bradania.family

import kotlin.math.round
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

object WholeNumberSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.bradania.family.WholeNumber", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        val literal = literal(decoder)
        // A literal like 3.0 or 1e2 gives null from intOrNull, but its double equals its own round
        // and lies in Int range, so it becomes 3 or 100; 2.5 or 3e10 throws.
        return literal.intOrNull
            ?: literal.doubleOrNull?.takeIf { it == round(it) && it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }?.toInt()
            ?: throw SerializationException("Not a whole number: $literal")
    }
}

/*
 * Gives the custom serializers one shared check that the next JSON value is a bare literal.
 */
package com.bradania.family

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads an unquoted JSON literal: strings, nulls and non-primitive elements are rejected.
 */
internal fun literal(decoder: Decoder): JsonPrimitive {
    // The cast throws ClassCastException when the decoder is not a JSON one, so these serializers
    // only decode JSON.
    val element: JsonElement = (decoder as JsonDecoder).decodeJsonElement()
    return (element as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }
        ?: throw SerializationException("Expected an unquoted literal, found $element")
}

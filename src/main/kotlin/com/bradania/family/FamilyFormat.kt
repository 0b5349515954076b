package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decodes and encodes one family format, checking its version first.
 *
 * A document decodes into its typed shape only when its version probe matches
 * [version]. The probe reads `version`, or the bare `schema_version` key when
 * [snakeCase] is set. When [carriesVersion] is true, a document missing the
 * field is an unknown version. When it is false, such a document is a
 * stamp-less one and decodes normally. Any other mismatch throws an
 * [UnknownVersionException] carrying the version it found.
 *
 * The probe field arrives through [WholeNumberSerializer]. The probes read past
 * every other field; the typed decode does so only with [allowUnknownFields].
 */
internal class FamilyFormat<T>(
  private val serializer: KSerializer<T>,
  private val version: Int,
  /** True for a family whose stamp-less documents are rejected, not decoded. */
  private val carriesVersion: Boolean = true,
  /** True to probe the bare `schema_version` key instead of `version`. */
  private val snakeCase: Boolean = false,
  /** True to skip fields the shape doesn't name instead of failing the decode. */
  private val allowUnknownFields: Boolean = false,
) {
  fun decode(text: String): T {
    val found = if (snakeCase) {
      lenientFamilyJson.decodeFromString(SchemaVersionProbe.serializer(), text).version
    } else {
      lenientFamilyJson.decodeFromString(VersionProbe.serializer(), text).version
    }
    if (found == null) {
      // A missing field is a stamp-less document. A format that carries its
      // version refuses it rather than decoding it.
      if (carriesVersion) throw UnknownVersionException(null)
    } else if (found != version) {
      throw UnknownVersionException(found)
    }
    // The text is parsed twice. The probe runs first, so a version mismatch surfaces as
    // UnknownVersionException before the typed shape is attempted.
    return (if (allowUnknownFields) lenientFamilyJson else familyJson).decodeFromString(serializer, text)
  }

  fun encode(value: T): String = familyJson.encodeToString(serializer, value)

  /**
   * The null default lets a missing field reach the stamp-less branch instead of failing the probe
   * decode.
   */
  @Serializable
  private class VersionProbe(
    @Serializable(with = WholeNumberSerializer::class) val version: Int? = null,
  )

  /**
   * This probe reads only schema_version, so a document stamped with plain version counts as
   * stamp-less here.
   */
  @Serializable
  private class SchemaVersionProbe(
    @SerialName("schema_version")
    @Serializable(with = WholeNumberSerializer::class)
    val version: Int? = null,
  )
}

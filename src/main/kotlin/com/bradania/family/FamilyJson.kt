package com.bradania.family

import kotlinx.serialization.json.Json

/**
 * The Json of every family file: a field the shape doesn't name fails the decode, and a default
 * value is not written (each `version` is written through `@EncodeDefault`).
 */
internal val familyJson: Json = Json

/** [familyJson] that reads past fields the shape doesn't name: the version probes' and the lenient formats'. */
internal val lenientFamilyJson: Json = Json(familyJson) { ignoreUnknownKeys = true }

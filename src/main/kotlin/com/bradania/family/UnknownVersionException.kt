package com.bradania.family

import kotlinx.serialization.SerializationException

/** A family file whose version this build cannot read. */
class UnknownVersionException(val version: Int?) : SerializationException("Unknown family file version: $version")

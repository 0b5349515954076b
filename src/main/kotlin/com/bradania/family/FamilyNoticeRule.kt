package com.bradania.family

import kotlinx.serialization.Serializable

/** One notice rule: an event name and its [count]. */
@Serializable
data class FamilyNoticeRule(val event: String, @Serializable(with = WholeNumberSerializer::class) val count: Int)

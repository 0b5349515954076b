package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The sections of a [BenchIndex.Record] a passage can be used in, named after its fields. */
@Serializable
enum class BenchSection {
    @SerialName("question") QUESTION,
    @SerialName("prediction") PREDICTION,
    @SerialName("judgment") JUDGMENT,
    @SerialName("next") NEXT,
}

package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * The answers written on the bench, each tied to its passage, encoded
 * through a versioned [FamilyFormat].
 */
@Serializable
data class BenchAnswers(
    val edition: ReaderEdition,
    @Serializable(with = InstantSerializer::class) val writtenAt: Instant,
    val answers: List<BenchAnswer>,
) {
    init {
        // Every answer must name the passage it belongs to.
        if (answers.any { it.passage == null }) {
            // This check runs on decoding too, so bad input fails as a SerializationException.
            throw SerializationException("An answer without its passage")
        }
    }

    /**
     * Without this, a version equal to its default would be left out of the encoded text.
     */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    /**
     * The first matching answer wins; null when none matches.
     */
    fun answerFor(id: String): BenchAnswer? = answers.firstOrNull { it.passage == id }

    companion object {
        const val VERSION = 1

        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): BenchAnswers = FORMAT.decode(text)
    }
}

package com.bradania.family

import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * Answer to a [CheckTextRequest]: the state of each paper asked about, and [Item.status] says
 * why what is missing is missing.
 */
@Serializable
data class CheckTextAnswer(
    val request: String,
    /** The library edition this answer was served from. */
    val edition: String,
    @Serializable(with = InstantSerializer::class)
    val updatedAt: Instant,
    /** `true` once the set is settled; `false` while it is still being filled in. */
    @Serializable(with = StrictBooleanSerializer::class)
    val complete: Boolean,
    val papers: List<Item>,
) {
    /** Format version; always written. */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    val version: Int = VERSION

    init {
        // The id is checked during construction, so a decoded answer with a bad request id fails
        // as a serialization error.
        if (!CheckTextRequest.isId(request)) throw SerializationException("Not a request id: $request")
    }

    @Serializable
    data class Item(
        @Serializable(with = WholeNumberSerializer::class)
        val index: Int,
        @Serializable(with = PaperRefSerializer::class)
        val ref: PaperRef? = null,
        val doi: String? = null,
        val status: Status,
        /** The file that was read. */
        val file: String? = null,
        /** SHA-1 of the text; a READY item always has it. */
        val contentSha1: String? = null,
    ) {
        init {
            // The hash is checked whenever it is present, whatever the status.
            contentSha1?.let { if (!CheckPaperText.isSha1(it)) throw SerializationException("Not a SHA-1") }
            // A READY item must carry its ref, file and SHA-1. Throwing SerializationException
            // makes decoding reject such an item rather than return it half-filled.
            if (status == Status.READY && (ref == null || file == null || contentSha1 == null)) {
                throw SerializationException("ready without its ref, file or SHA-1")
            }
        }
    }

    fun encode(): String = FORMAT.encode(this)

    @Serializable
    enum class Status {
        /** The text came out; [Item.ref], [Item.file] and [Item.contentSha1] are set. */
        @SerialName("ready") READY,
        /** The read has not finished yet. */
        @SerialName("pending") PENDING,
        /** The file's bytes are not on the device. */
        @SerialName("notOnDevice") NOT_ON_DEVICE,
        /** There is no PDF for the paper. */
        @SerialName("noPDF") NO_PDF,
        @SerialName("notInLibrary") NOT_IN_LIBRARY,
        /** The bytes are local but no text could be pulled out. */
        @SerialName("unreadable") UNREADABLE,
        /** Refused by size. */
        @SerialName("tooLarge") TOO_LARGE,
    }

    companion object {
        /**
         * This value is written into every answer's version field and is also passed to FORMAT.
         */
        const val VERSION = 1

        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): CheckTextAnswer = FORMAT.decode(text)
    }
}

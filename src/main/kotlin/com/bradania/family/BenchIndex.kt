package com.bradania.family

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * The Bench index: the studies, the records and the passages the records quote.
 */
@Serializable
data class BenchIndex(
    @Serializable(with = InstantSerializer::class)
    val writtenAt: Instant,
    val studies: List<Study>,
    val records: List<Record>,
    val passages: List<Passage>,
) {
    /**
     * Forces version into the output even though it equals the default.
     */
    @EncodeDefault
    @Serializable(with = WholeNumberSerializer::class)
    private val version: Int = VERSION

    fun encode(): String = FORMAT.encode(this)

    /** The passages of the given [edition]. */
    fun passagesOf(edition: ReaderEdition): List<Passage> =
        passages.filter { it.edition == edition }

    /** The records that use [passage], newest first. */
    fun recordsQuoting(passage: Passage): List<Record> {
        // A set makes each membership test constant-time. Uses naming a record the index lacks are
        // dropped.
        val ids = passage.uses.mapTo(HashSet()) { it.record }
        // Ties on updated fall back to id, so the order is the same on every call.
        return records.filter { it.id in ids }
            .sortedWith(recordsQuotingOrder)
    }

    /** The study [record] belongs to, if the index knows it. */
    fun studyOf(record: Record): Study? =
        studies.firstOrNull { it.id == record.study }

    @Serializable
    data class Passage(
        /** [passageId] of this passage's address */
        val id: String,
        val edition: ReaderEdition,
        val doc: String,
        val file: String? = null,
        val group: String? = null,
        /** 1-based */
        @Serializable(with = WholeNumberSerializer::class)
        val page: Int,
        val ann: String? = null,
        val q: String? = null,
        val uses: List<Use>,
    ) {
        /**
         * This runs on decode too, so a malformed stored passage fails the whole decode. It checks
         * only the id's form, not that the id matches the address.
         */
        init {
            if (!isPassageId(id)) throw SerializationException("Not a passage id: $id")
            if (doc.isEmpty()) throw SerializationException("An empty doc")
            if (page < 1) throw SerializationException("Page $page: 1-based")
        }

        val paragraphLink: FamilyParagraphLink
            get() = FamilyParagraphLink(edition, doc, page, file, group, ann, q)

        companion object {
            // The page is raised as in passageId(link), so the stored page and the id agree. Page
            // 0 or -2 is stored as 1.
            fun of(link: FamilyParagraphLink, uses: List<Use>) = Passage(
                id = passageId(link),
                edition = link.edition,
                doc = link.doc,
                file = link.file,
                group = link.group,
                page = link.page.coerceAtLeast(1),
                ann = link.ann,
                q = link.q,
                uses = uses,
            )
        }
    }

    /** One place a record used the passage, and in which section */
    @Serializable
    data class Use(val record: String, val section: BenchSection)

    /** A record; [study] is the id of the study it belongs to. */
    @Serializable
    data class Record(
        val id: String,
        val study: String,
        val title: String,
        val question: String? = null,
        val prediction: String? = null,
        @Serializable(with = InstantSerializer::class)
        val predictionLocked: Instant? = null,
        val judgment: Judgment? = null,
        val judgmentLine: String? = null,
        val next: Next? = null,
        val nextLine: String? = null,
        @Serializable(with = InstantSerializer::class)
        val updated: Instant,
    ) {
        @Serializable
        enum class Judgment {
            /**
             * These strings are what files hold; renaming the constants is harmless, changing the
             * strings breaks existing files.
             */
            @SerialName("as_predicted") AS_PREDICTED,
            @SerialName("not_as_predicted") NOT_AS_PREDICTED,
            @SerialName("undecided") UNDECIDED,
        }

        @Serializable
        enum class Next {
            @SerialName("continue") CONTINUE,
            @SerialName("change") CHANGE,
            @SerialName("stop") STOP,
        }
    }

    @Serializable
    data class Study(val id: String, val title: String)

    companion object {
        const val VERSION = 1
        private val FORMAT = FamilyFormat(serializer(), VERSION)

        fun decode(text: String): BenchIndex = FORMAT.decode(text)

        /**
         * The passage's id: the first 32 lower-case hex digits of the SHA-256 of its address,
         * the fields joined by line breaks after a `v1` prefix.
         */
        fun passageId(
            edition: ReaderEdition,
            doc: String,
            file: String? = null,
            group: String? = null,
            page: Int,
            ann: String? = null,
            q: String? = null,
        ): String {
            // Changing the "v1" prefix, the field order or the separator changes every id already
            // stored. Null and empty both become "", so file = null and file = "" give the same
            // id.
            val address = listOf("v1", edition.id, doc, file.orEmpty(), group.orEmpty(), page.toString(), ann.orEmpty(), q.orEmpty())
                .joinToString("\n")
            // Kotlin's toByteArray() encodes in UTF-8. SHA-256 gives 32 bytes, and "%02x" pads
            // each one, so the hex is always 64 digits and substring(0, 32) cannot fail.
            return MessageDigest.getInstance("SHA-256")
                .digest(address.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
                .substring(0, 32)
        }

        /** The id of the passage [link] points at; the page is raised to at least 1. */
        fun passageId(link: FamilyParagraphLink) = passageId(
            link.edition,
            link.doc,
            link.file,
            link.group,
            link.page.coerceAtLeast(1),
            link.ann,
            link.q,
        )

        /** Whether [text] has the form of a passage id: 32 lower-case hex digits */
        fun isPassageId(text: String) = PASSAGE_ID.matches(text)

        // 32 lower-case hex digits: the width of an id
        private val PASSAGE_ID = Regex("[0-9a-f]{32}")
    }
}

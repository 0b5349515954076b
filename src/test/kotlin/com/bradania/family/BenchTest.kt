/*
 * Checks the bench files: BenchIndex with its studies, records and passages, BenchAnswers, and
 * BenchInboxItem. Each file is encoded and decoded and must come back equal, and the JSON spelling
 * of its enum values is checked. Lookups are run on the decoded copy. The refusal tests build
 * invalid values directly or through `copy` and expect a SerializationException at construction.
 */
package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.SerializationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BenchTest {
    private val t = Instant.parse("2026-01-01T00:00:00Z")
    /**
     * The passage id every test shares: page 1 of "doc1" in the READ edition.
     */
    private val id = BenchIndex.passageId(ReaderEdition.READ, "doc1", page = 1)

    @Test
    fun `bench index file`() {
        // Pins the exact derived id, because answers name their passage by this string; changing
        // how passageId derives ids must keep this value.
        assertEquals("9d5e9e05155733a86f188afdef1084b3", id)
        // An empty `file` yields the same id as no file.
        assertEquals(id, BenchIndex.passageId(ReaderEdition.READ, "doc1", file = "", page = 1))
        val uses = listOf(BenchIndex.Use("r0", BenchSection.QUESTION), BenchIndex.Use("r1", BenchSection.NEXT))
        // The link asks for page -2 but the passage reports page 1, so Passage.of raises low pages
        // to 1; that is also why its id equals `id`. The use "gone" names no record in the index.
        val passage = BenchIndex.Passage.of(FamilyParagraphLink(ReaderEdition.READ, "doc1", page = -2), uses + BenchIndex.Use("r2", BenchSection.JUDGMENT) + BenchIndex.Use("gone", BenchSection.PREDICTION))
        assertEquals(id, passage.id)
        assertEquals(1, passage.page)
        // Same doc in another edition, used to show that passagesOf filters by edition.
        val other = BenchIndex.Passage.of(FamilyParagraphLink(ReaderEdition.ZOTERO, "doc1", page = 2), uses)
        val record = BenchIndex.Record(id = "r1", study = "s1", title = "R1", judgment = BenchIndex.Record.Judgment.AS_PREDICTED, updated = t)
        // r0 is one second older than r1. r2 has the same `updated` as r1 and names study "s9",
        // which has no Study entry.
        val index = BenchIndex(
            t, listOf(BenchIndex.Study("s1", "S")),
            listOf(record.copy(id = "r0", updated = t.minusSeconds(1)), record, record.copy(id = "r2", study = "s9")),
            listOf(passage, other),
        )
        val back = BenchIndex.decode(index.encode())
        assertEquals(index, back)
        // Judgment constants encode in snake case: AS_PREDICTED becomes "as_predicted".
        assertTrue("\"judgment\":\"as_predicted\"" in index.encode())
        assertEquals(listOf(passage), back.passagesOf(ReaderEdition.READ))
        // r1 and r2 tie on `updated`, so the descending-id tiebreak puts r2 first; r0, one second
        // older, comes last. "gone" matches no record and is dropped.
        assertEquals(listOf("r2", "r1", "r0"), back.recordsQuoting(passage).map { it.id })
        assertEquals(BenchIndex.Study("s1", "S"), back.studyOf(record))
        // records[2] is r2, whose study "s9" is absent, so there is no study.
        assertNull(back.studyOf(back.records[2]))
        assertEquals(FamilyParagraphLink(ReaderEdition.READ, "doc1", 1), passage.paragraphLink)
    }

    @Test
    fun `a passage refuses a bad id, an empty doc and page 0`() {
        // An id with its letters uppercased is refused. Unlike Passage.of, the constructor does
        // not repair an empty doc or page 0.
        assertFailsWith<SerializationException> { BenchIndex.Passage(id.uppercase(), ReaderEdition.READ, "d", page = 1, uses = emptyList()) }
        assertFailsWith<SerializationException> { BenchIndex.Passage(id, ReaderEdition.READ, "", page = 1, uses = emptyList()) }
        assertFailsWith<SerializationException> { BenchIndex.Passage(id, ReaderEdition.READ, "d", page = 0, uses = emptyList()) }
    }

    @Test
    fun `bench answers file`() {
        // markerPage comes out as 2, a number that appears only in range "9-2" and not in page 3.
        val found = BenchAnswer(passage = id, status = BenchAnswer.Status.FOUND, page = 3, mode = BenchAnswer.Mode.PDF, range = "9-2")
        // Two answers share one passage id; answerFor returns the FOUND one.
        val answers = BenchAnswers(ReaderEdition.READ, t, listOf(found, BenchAnswer(passage = id, status = BenchAnswer.Status.NO_TEXT)))
        val back = BenchAnswers.decode(answers.encode())
        assertEquals(answers, back)
        assertEquals(found, back.answerFor(id))
        assertNull(back.answerFor("0".repeat(32)))
        assertEquals(2, found.markerPage)
        // NO_TEXT encodes in camel case as "noText".
        assertTrue("\"status\":\"noText\"" in answers.encode())
    }

    @Test
    fun `an answer refuses what it cannot hold`() {
        val found = BenchAnswer.Status.FOUND
        assertFailsWith<SerializationException> { BenchAnswer(passage = id, status = found, page = 3) }
        // A FOUND answer needs both a page and a mode; each one on its own is refused.
        assertFailsWith<SerializationException> { BenchAnswer(passage = id, status = found, mode = BenchAnswer.Mode.READING) }
        assertFailsWith<SerializationException> { BenchAnswer(status = BenchAnswer.Status.PENDING, page = 0) }
        assertFailsWith<SerializationException> { BenchAnswer(status = BenchAnswer.Status.PENDING, range = "1-") }
        // A passage id not shaped like a derived id is refused.
        assertFailsWith<SerializationException> { BenchAnswer(passage = "p1", status = BenchAnswer.Status.PENDING) }
        assertFailsWith<SerializationException> { BenchAnswers(ReaderEdition.READ, t, listOf(BenchAnswer(status = BenchAnswer.Status.PENDING))) }
    }

    @Test
    fun `bench inbox item`() {
        val item = BenchInboxItem("item-1", t, ReaderEdition.READ, "r1", BenchSection.PREDICTION, FamilyParagraphLink(ReaderEdition.READ, "d", 2).url, "q", "c")
        val back = BenchInboxItem.decode(item.encode())
        assertEquals(item, back)
        assertTrue("\"section\":\"prediction\"" in item.encode())
        assertEquals(FamilyParagraphLink(ReaderEdition.READ, "d", 2), back.paragraphLink)
        // Expiry is strict: exactly createdAt plus INBOX_LIFETIME has not expired, and one second
        // more has.
        assertFalse(item.hasExpired(t + BenchLayout.INBOX_LIFETIME))
        assertTrue(item.hasExpired(t + Duration.ofDays(7).plusSeconds(1)))
        assertTrue(BenchInboxItem.isId("A-1"))
        // isId accepts uppercase letters, digits and hyphens, and refuses a 65-character string.
        assertFalse(BenchInboxItem.isId("a".repeat(65)))
    }

    @Test
    fun `an inbox item refuses other sections, bad ids, links and empty text`() {
        val item = BenchInboxItem("i", t, ReaderEdition.READ, "r1", BenchSection.QUESTION, FamilyParagraphLink(ReaderEdition.READ, "d", 2).url, "q", "c")
        // Only QUESTION and PREDICTION are accepted as an inbox item's section.
        assertFailsWith<SerializationException> { item.copy(section = BenchSection.JUDGMENT) }
        assertFailsWith<SerializationException> { item.copy(section = BenchSection.NEXT) }
        assertFailsWith<SerializationException> { item.copy(id = "a b") }
        // This link has no doc, so it is not a paragraph link that parses, and it is refused.
        assertFailsWith<SerializationException> { item.copy(link = "https://reader.example/q/r/#page=2") }
        assertFailsWith<SerializationException> { item.copy(quote = "") }
        assertFailsWith<SerializationException> { item.copy(citation = "") }
    }
}

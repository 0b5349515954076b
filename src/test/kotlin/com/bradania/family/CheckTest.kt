/*
 * Checks the check-text exchange. A request lists papers by ref or DOI, each edition writes an
 * answer, and a paper's extracted text is stored in blocks. Alongside these come the trail summary
 * and the CheckLayout path and URL helpers. Each file must survive encode and decode and keep its
 * JSON spelling. Invalid values must throw SerializationException, and an unreadable schema
 * version must throw UnknownVersionException carrying the version it found, or null when none was
 * found.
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

class CheckTest {
    private val t = Instant.parse("2026-01-01T00:00:00Z")
    private val ref = PaperRef("zotero", "personal", "K1")
    /**
     * A 40-character lowercase hex string, the shape contentSha1 accepts; the uppercased form is
     * refused further down.
     */
    private val sha = "0123456789abcdef0123456789abcdef01234567"

    @Test
    fun `check text request`() {
        // Item.of treats an empty DOI as absent, so (ref, "") becomes Item(ref, null). It returns
        // null when neither a ref nor a DOI is left, where the constructor would throw instead.
        val request = CheckTextRequest("req-1", t, listOf(CheckTextRequest.Item.of(ref, "")!!, CheckTextRequest.Item.of(null, "10.1/x")!!))
        assertEquals(request, CheckTextRequest.decode(request.encode()))
        assertEquals(CheckTextRequest.Item(ref, null), request.papers[0])
        assertNull(CheckTextRequest.Item.of(null, ""))
        assertFalse(request.hasExpired(t + CheckLayout.REQUEST_LIFETIME))
        // Eight days after creation counts as expired.
        assertTrue(request.hasExpired(t + Duration.ofDays(8)))
        assertTrue(request.papers[0].isAnsweredBy("zotero"))
        assertFalse(request.papers[0].isAnsweredBy("read"))
        // An item with a ref is answered only by the ref's own edition; a DOI-only item is
        // answered by any edition.
        assertTrue(request.papers[1].isAnsweredBy("read"))
    }

    @Test
    fun `a request holds at most 500 papers, each with a ref or a DOI`() {
        val item = CheckTextRequest.Item(doi = "10.1/x")
        // 500 papers is the largest accepted request; one more is refused.
        assertEquals(500, CheckTextRequest("r", t, List(500) { item }).papers.size)
        assertFailsWith<SerializationException> { CheckTextRequest("r", t, List(501) { item }) }
        // A "/" in the request id is refused.
        assertFailsWith<SerializationException> { CheckTextRequest("r/1", t, emptyList()) }
        // Item.of accepts an empty DOI, but the constructor refuses one.
        assertFailsWith<SerializationException> { CheckTextRequest.Item(ref, "") }
        assertFailsWith<SerializationException> { CheckTextRequest.Item() }
    }

    @Test
    fun `check text answer`() {
        // A READY item must carry a ref, a file and a hash; the copies below drop each of these in
        // turn.
        val ready = CheckTextAnswer.Item(0, ref, status = CheckTextAnswer.Status.READY, file = "f.json", contentSha1 = sha)
        val answer = CheckTextAnswer("req-1", "zotero", t, true, listOf(ready, CheckTextAnswer.Item(1, doi = "10.1/x", status = CheckTextAnswer.Status.NO_PDF)))
        assertEquals(answer, CheckTextAnswer.decode(answer.encode()))
        // NO_PDF encodes as "noPDF".
        assertTrue("\"status\":\"noPDF\"" in answer.encode())
        assertFailsWith<SerializationException> { ready.copy(file = null) }
        assertFailsWith<SerializationException> { ready.copy(ref = null) }
        assertFailsWith<SerializationException> { ready.copy(status = CheckTextAnswer.Status.PENDING, contentSha1 = "abc") }
        assertFailsWith<SerializationException> { answer.copy(request = "") }
    }

    @Test
    fun `check paper text`() {
        val block = CheckPaperText.Block.of(kind = CheckPaperText.Block.PARAGRAPH, text = "t", pages = listOf(2, 3), readingOrder = 0, verbatim = true)
        assertEquals(listOf(2, 3), block.pages)
        val text = CheckPaperText(ref, contentSha1 = sha, updatedAt = t, blocks = listOf(block))
        assertEquals(text, CheckPaperText.decode(text.encode()))
        // The schema version is written into the output; dropping it from the text makes decoding
        // fail, so the field is required and not defaulted.
        assertTrue("\"schemaVersion\":4" in text.encode())
    }

    @Test
    fun `paper text refuses other block shapes, bad hashes and pageless blocks`() {
        val text = CheckPaperText(ref, contentSha1 = sha, updatedAt = t, blocks = emptyList())
        // Only schema version 4 is accepted.
        assertFailsWith<SerializationException> { text.copy(schemaVersion = 3) }
        assertFailsWith<SerializationException> { text.copy(contentSha1 = sha.uppercase()) }
        assertFailsWith<SerializationException> { CheckPaperText.decode(text.encode().replace(",\"schemaVersion\":4", "")) }
        // An unknown block kind with no pages is refused by Block.of.
        assertFailsWith<SerializationException> { CheckPaperText.Block.of(kind = "x", text = "t", pages = emptyList(), readingOrder = 0) }
    }

    /**
     * The counts sum to 10, the `total` asserted below.
     */
    private val verdicts = CheckTrailSummary.Verdicts(1, 2, 3, 4)
    private val decisions = CheckTrailSummary.Decisions(0, 1, 0, 0)
    private fun row(ref: PaperRef? = null, doi: String? = null, key: String? = null) =
        CheckTrailSummary.Paper(ref, doi, key, 1, verdicts, decisions)

    @Test
    fun `check trail summary`() {
        // The rows are: 0 ref K1; 1 DOI URL "10.1/X"; 2 key K1; 3 ref K2 with DOI "10.1/x"; 4 DOI
        // "10.2/y" with key K1.
        val summary = CheckTrailSummary(
            CheckTrailSummary.Manuscript(name = "m"), CheckTrailSummary.Run("run", "1.0"), verdicts, decisions,
            listOf(row(ref = ref), row(doi = "https://doi.org/10.1/X"), row(key = "K1"), row(ref = ref.copy(id = "K2"), doi = "10.1/x"), row(doi = "10.2/y", key = "K1")),
            mapOf("ok" to 1),
        )
        val text = summary.encode()
        assertTrue("\"schema_version\":1" in text && "\"needs_review\":2" in text)
        assertEquals(summary, CheckTrailSummary.decode(text))
        // An unknown field is read past here, unlike the strict family files.
        assertEquals(summary, CheckTrailSummary.decode(text.replace("{\"manuscript\"", "{\"extra\":[1],\"manuscript\"")))
        assertEquals(10, verdicts.total)
        // The query DOI " DOI:10.1/x" normalizes to "10.1/x". Row 0 matches by ref, row 1 by DOI
        // after normalizing, and row 2 by key. Row 3 has the same DOI but its own ref K2 differs,
        // so it is left out. Row 4's DOI differs, so its key K1 is not used.
        assertEquals(summary.papers.slice(0..2), summary.rows(ref, " DOI:10.1/x"))
        // "doi:" leaves no DOI, so rows are matched by ref or key alone. That brings in row 4
        // through its key and leaves out row 1, which has only a DOI.
        assertEquals(summary.papers.slice(listOf(0, 2, 4)), summary.rows(ref, "doi:"))
        // Blanks are trimmed, the resolver prefix is removed regardless of case, and the rest is
        // lowercased.
        assertEquals("10.1/ab", CheckTrailSummary.normalizedDOI(" HTTP://DX.DOI.ORG/10.1/AB "))
        assertNull(CheckTrailSummary.normalizedDOI(" doi:"))
    }

    @Test
    fun `trail summary reads only its own schema version`() {
        val text = CheckTrailSummary(CheckTrailSummary.Manuscript(name = "m"), CheckTrailSummary.Run("run", "1.0"), verdicts, decisions, emptyList()).encode()
        // A newer schema version is reported as 2; a renamed key means no version was read, so it
        // is reported as null.
        assertEquals(2, assertFailsWith<UnknownVersionException> { CheckTrailSummary.decode(text.replace("\"schema_version\":1", "\"schema_version\":2")) }.version)
        assertNull(assertFailsWith<UnknownVersionException> { CheckTrailSummary.decode(text.replace("\"schema_version\"", "\"version\"")) }.version)
    }

    @Test
    fun `check folder layout`() {
        assertEquals("trails/m1.json", CheckLayout.trail("m1"))
        assertEquals("text/requests/r1.json", CheckLayout.request("r1"))
        assertEquals("text/e1/answers/r1.json", CheckLayout.answer("e1", "r1"))
        // In file names, "/" and ":" become "_", and so does a leading dot.
        assertEquals("papers/lib_x_/_k.json", CheckLayout.paperText(PaperRef("zotero", "lib/x:", ".k")))
        assertEquals("_.", CheckLayout.fileName(".."))
        // The space, the non-ASCII letter and the backslash each become "_"; "-" and "." are kept.
        assertEquals("a__-c._", CheckLayout.fileName("a é-c.\\"))
        assertEquals("bradania-read://check-text?request=r1", CheckLayout.textRequestUrl(ReaderEdition.READ.scheme, "r1"))
        assertEquals("bradania-check://text-ready?request=r1&edition=zotero", CheckLayout.textReadyUrl("r1", "zotero"))
    }
}

/*
 * Checks the shared data files and their primitives: content-provider paths for an edition, the
 * catalogue, collection links, the owner file and inbox items. It also covers strict versioned
 * decoding, dates, paper refs and reader editions. Round trips must give back equal values, and
 * where a literal is given, the same text. The strictness cases expect UnknownVersionException
 * with the version found, or null when the version is missing. Every other malformed value must
 * give a plain SerializationException.
 */
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerializationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FamilyFilesTest {
    private val t = Instant.parse("2026-01-01T00:00:00Z")
    /**
     * A paper that fills the nested lists and enums, so that the catalogue round trip covers their
     * encoding.
     */
    private val paper = Paper(
        id = "P1", citeKey = "k", bibtex = "@a{}", title = "T", authors = listOf("A"), year = 2020,
        highlights = listOf(Paper.Highlight(page = 2, text = "h")), notices = listOf(Paper.Notice(Paper.Notice.Kind.RETRACTION)),
        keySource = Paper.KeySource.GENERATED,
    )
    /**
     * The exact encoded form of CollectionLinks. The round trip compares encode() against this
     * text, so it fixes both the field order and the trailing version.
     */
    private val links = """{"updatedAt":"2026-01-01T00:00:00Z","collections":[{"edition":"e","library":"l","collection":"c","subcollections":true}],"version":1}"""

    @Test
    fun `shared data paths`() {
        // The edition for a package exists, and its authority is the package name plus ".family".
        val read = FamilyEdition.ofPackage("com.bradania.read")!!
        assertEquals("com.bradania.read.family", read.authority)
        assertEquals("content://com.bradania.read.family/latex/inbox/7", FamilyProvider.uri(read, FamilyProvider.inboxItem("7")))
        // checkText("requests") produces the same path as the CHECK_REQUESTS constant.
        assertEquals(FamilyProvider.CHECK_REQUESTS, FamilyProvider.checkText("requests"))
        assertEquals("check/text/requests/r1", FamilyProvider.checkRequest("r1"))
        assertEquals("check/text/answers/r1", FamilyProvider.checkAnswer("r1"))
        assertEquals("check/trails/m1", FamilyProvider.checkTrail("m1"))
        // A package name with no trailing segment maps to no edition.
        assertNull(FamilyEdition.ofPackage("com.bradania"))
    }

    @Test
    fun `catalogue file`() {
        val catalogue = Catalogue(
            edition = "zotero", updatedAt = t, libraries = listOf(Catalogue.Library(Catalogue.PERSONAL_LIBRARY, "Mine")),
            collections = listOf(Catalogue.Collection("c", "personal", "C", papers = listOf("P1"))), papers = listOf(paper),
        )
        assertEquals(catalogue, Catalogue.decode(catalogue.encode()))
        // The revision is written as the first field.
        assertTrue(catalogue.encode().startsWith("{\"revision\":${Catalogue.REVISION},"))
        assertTrue("\"kind\":\"retraction\"" in catalogue.encode() && "\"keySource\":\"generated\"" in catalogue.encode())
        assertEquals(PaperRef("zotero", "personal", "P1"), catalogue.ref(paper))
        // The paper's own library is used when it has one; otherwise the ref uses
        // PERSONAL_LIBRARY.
        assertEquals(PaperRef("zotero", "g:1", "P1"), catalogue.ref(paper.copy(library = "g:1")))
        // An id containing ":" cannot form a PaperRef, so no ref is returned.
        assertNull(catalogue.ref(paper.copy(id = "a:b")))
    }

    @Test
    fun `collection links file`() {
        val decoded = CollectionLinks.decode(links)
        assertEquals(CollectionLinks(t, listOf(CollectionLinks.Link("e", "l", "c", true))), decoded)
        assertEquals(links, decoded.encode())
    }

    @Test
    fun `owner file`() {
        val owner = Owner("read", t)
        // The version is written last, after the other fields.
        assertEquals("""{"edition":"read","updatedAt":"2026-01-01T00:00:00Z","version":1}""", owner.encode())
        assertEquals(owner, Owner.decode(owner.encode()))
    }

    @Test
    fun `inbox item`() {
        val quote = InboxItem("i1", t, InboxItem.Kind.QUOTE, paper, text = "q", pageLabel = "iv", link = "https://x")
        for (item in listOf(quote, quote.copy(kind = InboxItem.Kind.CITE), quote.copy(kind = InboxItem.Kind.FORMULA, latex = "x^2"))) {
            assertEquals(item, InboxItem.decode(item.encode()))
        }
        assertTrue("\"kind\":\"formula\"" in quote.copy(kind = InboxItem.Kind.FORMULA, latex = "x").encode())
        assertFailsWith<SerializationException> { quote.copy(kind = InboxItem.Kind.FORMULA, latex = "") }
        // Turning a stored quote into a formula with no LaTeX makes decoding fail.
        assertFailsWith<SerializationException> { InboxItem.decode(quote.encode().replace("\"quote\"", "\"formula\"")) }
    }

    @Test
    fun `versioned strict decoding`() {
        assertEquals(2, assertFailsWith<UnknownVersionException> { CollectionLinks.decode(links.replace("\"version\":1", "\"version\":2")) }.version)
        assertNull(assertFailsWith<UnknownVersionException> { CollectionLinks.decode(links.replace(",\"version\":1", "")) }.version)
        // The version is checked before the other fields, so an otherwise empty object is reported
        // as version 2.
        assertEquals(2, assertFailsWith<UnknownVersionException> { InboxItem.decode("{\"version\":2}") }.version)
        // 1.0 is read as version 1, but 1.5 is refused in the test below.
        assertEquals(CollectionLinks.decode(links), CollectionLinks.decode(links.replace("\"version\":1", "\"version\":1.0")))
        val answers = BenchAnswers(ReaderEdition.READ, t, emptyList()).encode()
        val unknown = assertFailsWith<SerializationException> { BenchAnswers.decode(answers.replace("{", "{\"extra\":1,")) }
        // An unknown field in a strict file is an ordinary decode failure, not a version problem.
        assertTrue(unknown !is UnknownVersionException)
    }

    @Test
    fun `strict values refuse quoted, fractional and malformed input`() {
        // Each of these must fail: a quoted, fractional or out-of-range version; a boolean given
        // as a string or as 1; and a timestamp with fractional seconds or with no seconds.
        listOf(
            links.replace("\"version\":1", "\"version\":\"1\""),
            links.replace("\"version\":1", "\"version\":1.5"),
            links.replace("\"version\":1", "\"version\":3e9"),
            links.replace("true", "\"true\""),
            links.replace("true", "1"),
            links.replace("00:00:00Z", "00:00:00.5Z"),
            links.replace("00:00:00Z", "00:00Z"),
        ).forEach { assertFailsWith<SerializationException>(it) { CollectionLinks.decode(it) } }
        val text = CheckPaperText(PaperRef("e", "l", "i"), contentSha1 = "a".repeat(40), updatedAt = t, blocks = emptyList()).encode()
        // A ref string needs three parts, and the library part may not be empty.
        assertFailsWith<SerializationException> { CheckPaperText.decode(text.replace("e:l:i", "e:i")) }
        assertFailsWith<SerializationException> { CheckPaperText.decode(text.replace("e:l:i", "e::i")) }
    }

    @Test
    fun `dates and paper refs`() {
        // A time with an offset is converted to the same instant in UTC.
        assertEquals(t, FamilyDate.parse("2026-01-01T01:00:00+01:00"))
        // Formatting drops sub-second parts: 900 ms is truncated, not rounded.
        assertEquals("2026-01-01T00:00:00Z", FamilyDate.format(t.plusMillis(900)))
        // The edition ends at the first colon and the id starts after the last one, so the library
        // keeps its own colons.
        assertEquals(PaperRef("e", "lib:x", "7"), PaperRef.parse("e:lib:x:7"))
        assertEquals("e:lib:x:7", PaperRef.of("e", "lib:x", "7").toString())
        // A colon in the edition throws from the constructor, whereas PaperRef.of returns null for
        // an empty part.
        assertFailsWith<IllegalArgumentException> { PaperRef("e:x", "l", "i") }
    }

    @Test
    fun `dates and refs refuse other shapes`() {
        // Refused: month 13, fractional seconds, a space instead of "T", an offset with no colon,
        // and no zone at all.
        listOf("2026-13-01T00:00:00Z", "2026-01-01T00:00:00.5Z", "2026-01-01 00:00:00Z", "2026-01-01T00:00:00+0100", "2026-01-01T00:00:00")
            .forEach { assertNull(FamilyDate.parse(it), it) }
        listOf("e:7", "e7", ":l:i", "e:l:", "e::i").forEach { assertNull(PaperRef.parse(it), it) }
        assertNull(PaperRef.of("e", "", "i"))
    }

    @Test
    fun `reader editions`() {
        assertEquals(ReaderEdition.MENDELEY, ReaderEdition.of("mendeley"))
        // ofLinkPath takes the short path segment ("r"), while `of` takes the full name; neither
        // one accepts the other's form.
        assertEquals(ReaderEdition.READ, ReaderEdition.ofLinkPath("r"))
        assertNull(ReaderEdition.of("r"))
        assertNull(ReaderEdition.ofLinkPath("read"))
        assertEquals("bradania-zotero", ReaderEdition.ZOTERO.scheme)
        assertTrue("\"edition\":\"mendeley\"" in BenchAnswers(ReaderEdition.MENDELEY, t, emptyList()).encode())
    }
}

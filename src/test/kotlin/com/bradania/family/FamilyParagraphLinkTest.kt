/*
 * Checks how FamilyParagraphLink renders as a web URL, as app links and as a library link, and how
 * it gets a local content hash from a "local:" doc. It also covers the quote head and value
 * percent-encoding. The shared link has page 0, a quote full of whitespace and a non-ASCII cite,
 * which exercise the normalizing steps. parse must read back rendered and loosely typed addresses
 * and refuse every other shape.
 */
package com.bradania.family

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FamilyParagraphLinkTest {
    private val sha = "a".repeat(40)
    private val link = FamilyParagraphLink(
        ReaderEdition.ZOTERO, "local:$sha", page = 0, file = "F1", group = "g 1", ann = "A",
        q = "  hello \n  world ", cite = "é",
    )

    @Test
    fun `render a paragraph link`() {
        val doc = "local%3A$sha"
        // Page 0 renders as 1, the quote is folded to "hello world", values are percent-encoded
        // UTF-8, and cite is placed last.
        assertEquals(
            "https://reader.example/q/z/#v=1&doc=$doc&file=F1&group=g%201&page=1&ann=A&q=hello%20world&cite=%C3%A9",
            link.url,
        )
        // The app link leaves cite out and adds via=doc by default; passing null drops `via`.
        assertEquals("bradania-zotero://open?doc=$doc&file=F1&group=g%201&page=1&ann=A&q=hello%20world&via=doc", link.appLink())
        assertEquals("bradania-zotero://open?doc=$doc&file=F1&group=g%201&page=1&ann=A&q=hello%20world", link.appLink(null))
        // With a group the library link uses groups/<group>; the copy without a group uses
        // "library".
        assertEquals("zotero://open-pdf/groups/g%201/items/F1?page=1&annotation=A", link.zoteroLink)
        assertEquals(sha, link.localContentSha1)
        assertEquals("hello world", FamilyParagraphLink.quoteHead(link.q!!))
        // Only "-", ".", "_" and "~" stay literal; a space becomes %20 and "/" becomes %2F.
        assertEquals("a%20b%2F%C3%A9-._~", FamilyParagraphLink.encodeValue("a b/é-._~"))
    }

    @Test
    fun `zotero link and local hash need their parts`() {
        assertNull(link.copy(edition = ReaderEdition.MENDELEY).zoteroLink)
        assertNull(link.copy(file = null).zoteroLink)
        assertEquals("zotero://open-pdf/library/items/F1?page=3", link.copy(group = null, ann = null, page = 3).zoteroLink)
        assertNull(link.copy(doc = "local:" + "A".repeat(40)).localContentSha1)
        // A hash is returned only after a "local:" prefix, and only as 40 lowercase hex
        // characters.
        assertNull(link.copy(doc = sha).localContentSha1)
    }

    @Test
    fun `quote head folds whitespace and cuts at 60 code points`() {
        // The ideographic space folds into the ordinary one, giving 59 x's, " y". Cutting at 60
        // code points leaves 59 x's and a space, and that trailing space is trimmed.
        assertEquals("x".repeat(59), FamilyParagraphLink.quoteHead("x".repeat(59) + " \u3000y"))
        // The count is in code points, not UTF-16 units, so 61 emoji are cut to 60.
        assertEquals("😀".repeat(60), FamilyParagraphLink.quoteHead("😀".repeat(61)))
        // The text is NFC-normalized, so "e" plus a combining accent becomes one "é".
        assertEquals("é", FamilyParagraphLink.quoteHead("e\u0301"))
    }

    @Test
    fun `read a web link back`() {
        assertEquals(link.copy(page = 1, q = "hello world"), FamilyParagraphLink.parse(link.url))
    }

    @Test
    fun `parse reads loose addresses`() {
        val read = FamilyParagraphLink(ReaderEdition.READ, "d", 1)
        assertEquals(read, FamilyParagraphLink.parse(" HTTPS://user@WWW.Reader.Example:443/q/r#doc=d\n"))
        assertEquals(read, FamilyParagraphLink.parse("http:\\\\reader.example\\q\\r\\#doc=d"))
        // Page 0 is read as 1.
        assertEquals(read, FamilyParagraphLink.parse("https://reader.example/q/r/#doc=d&page=0"))
        // Only the digits 7 are taken from this page value; the characters around them are
        // ignored.
        assertEquals(read.copy(page = 7), FamilyParagraphLink.parse("https://reader.example/q/r/#doc=d&page=%20+7x"))
        // A raw space in doc is kept, the first doc wins, and the later one with its bad escape is
        // ignored, as is the bare "x".
        assertEquals(read.copy(doc = "a b"), FamilyParagraphLink.parse("https://reader.example/q/r/#doc=a b&doc=%ZZ&x"))
    }

    @Test
    fun `parse refuses bad addresses editions docs and escapes`() {
        // Refused: a wrong scheme, host, port or path; a missing or empty doc; a bad escape in any
        // kept value; and escapes that do not decode to valid UTF-8.
        listOf(
            "ftp://reader.example/q/r/#doc=d",
            "https://other.example/q/r/#doc=d",
            "https://reader.example:65536/q/r/#doc=d",
            "https://reader.example:4a/q/r/#doc=d",
            "https://reader.example/q/x/#doc=d",
            "https://reader.example/p/r/#doc=d",
            "https://reader.example/q/r/#page=2",
            "https://reader.example/q/r/#doc=",
            "https://reader.example/q/r/#doc=%4",
            "https://reader.example/q/r/#doc=d&x=%G1",
            "https://reader.example/q/r/#doc=%E0%80%AF",
            "https://reader.example/q/r/#doc=%ED%A0%80",
            "https://reader.example/q/r/#doc=%C3",
        ).forEach { assertNull(FamilyParagraphLink.parse(it), it) }
    }
}

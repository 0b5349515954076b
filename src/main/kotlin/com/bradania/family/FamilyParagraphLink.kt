/*
 * Builds paragraph links for a document in three forms and reads the web form back. The web link,
 * [appLink] and [zoteroLink] each assemble `key=value` pairs whose values go through
 * [encodeValue]. That encoder and [Address.of] both produce UTF-8 percent escapes through the
 * shared `utf8` helper. [parse] runs the other way: [Address.of] normalises the raw link, the
 * fragment pairs are decoded as strict UTF-8, and `page` is read with [leadingInteger]. A round
 * trip does not return [q] unchanged, because links carry only its [quoteHead].
 */
package com.bradania.family

import java.io.ByteArrayOutputStream
import java.text.Normalizer

/**
 * A paragraph link into a document for one [ReaderEdition]. It renders as the
 * web link ([url]), the companion app's deep link ([appLink]) and Zotero's own
 * link ([zoteroLink]), and is read back from the web link by [parse].
 */
data class FamilyParagraphLink(
    val edition: ReaderEdition,
    val doc: String,
    val page: Int,
    val file: String? = null,
    val group: String? = null,
    val ann: String? = null,
    /** May have any length; links carry only its [quoteHead]. */
    val q: String? = null,
    val cite: String? = null,
    val doi: String? = null,
) {
    /** The web link: [ORIGIN]/q/<edition>/# followed by the encoded fields. */
    val url: String
        get() {
            // Pairs come in a fixed order: v, doc, file, group, page, ann, q, cite, doi. For
            // example, doc "a b" with page 0 gives `#v=1&doc=a%20b&page=1`. [parse] does not read
            // `v`.
            val params = ArrayList<String>()
            params += "v=$VERSION"
            params += "doc=${encodeValue(doc)}"
            addOptional(params, "file", file)
            addOptional(params, "group", group)
            // A page below 1 is written as 1, which matches [parse]: it falls back to 1 when the
            // page is missing, not numeric or below 1.
            params += "page=${page.coerceAtLeast(1)}"
            addOptional(params, "ann", ann)
            // If [q] is all whitespace, its head is empty, so [addOptional] leaves `q` out.
            addOptional(params, "q", q?.let { quoteHead(it) })
            addOptional(params, "cite", cite)
            addOptional(params, "doi", doi)
            return "$ORIGIN/q/${edition.linkPath}/#${params.joinToString("&")}"
        }

    /**
     * The companion app's native `<scheme>://open` deep link. [via] is appended
     * unless it is null or empty.
     */
    fun appLink(via: String? = DOC_VIA): String {
        // Unlike the web link, this link has no `v`, `cite` or `doi`, and it uses a query string
        // after `open?` rather than a fragment.
        val params = ArrayList<String>()
        params += "doc=${encodeValue(doc)}"
        if (!file.isNullOrEmpty()) params += "file=${encodeValue(file)}"
        if (!group.isNullOrEmpty()) params += "group=${encodeValue(group)}"
        params += "page=${page.coerceAtLeast(1)}"
        if (!ann.isNullOrEmpty()) params += "ann=${encodeValue(ann)}"
        if (!q.isNullOrEmpty()) params += "q=${encodeValue(quoteHead(q))}"
        if (!via.isNullOrEmpty()) params += "via=${encodeValue(via)}"
        return "${edition.scheme}://open?${params.joinToString("&")}"
    }

    /** Zotero's own deep link, or null for Mendeley or items without a Zotero file key. */
    val zoteroLink: String?
        get() {
            // Without a file key there is no Zotero item to point at.
            if (edition == ReaderEdition.MENDELEY || file.isNullOrEmpty()) return null
            val library = if (group.isNullOrEmpty()) "library" else "groups/${encodeValue(group)}"
            val base = "zotero://open-pdf/$library/items/${encodeValue(file)}?page=${page.coerceAtLeast(1)}"
            return if (ann.isNullOrEmpty()) base else "$base&annotation=${encodeValue(ann)}"
        }

    /** The doc-id content-hash when the link names a local file, else null. */
    val localContentSha1: String?
        get() {
            // Only a doc of the form `local:` followed by exactly 40 lowercase hex digits gives a
            // hash; uppercase hex gives null.
            if (!doc.startsWith(LOCAL_PREFIX)) return null
            val hex = doc.substring(LOCAL_PREFIX.length)
            return if (SHA1.matches(hex)) hex else null
        }

    /**
     * Both null and empty values are omitted, so an empty string is never written as `key=`.
     */
    private fun addOptional(params: MutableList<String>, key: String, value: String?) {
        if (!value.isNullOrEmpty()) params += "$key=${encodeValue(value)}"
    }

    companion object {
        const val ORIGIN = "https://reader.example"
        const val VERSION = 1
        const val QUOTE_HEAD_MAX = 60
        /** Default `via` value of [appLink]. */
        const val DOC_VIA = "doc"

        /**
         * These are compared with the host after [Address.of] has lowercased it and removed any
         * user info and port.
         */
        private val HOSTS = setOf("reader.example", "www.reader.example")
        private const val LOCAL_PREFIX = "local:"
        /**
         * `Regex.matches` must match the whole string, so a longer or shorter suffix is rejected.
         */
        private val SHA1 = Regex("[0-9a-f]{40}")
        private const val HEX = "0123456789ABCDEF"

        /**
         * Percent-encodes the UTF-8 bytes of [value] with uppercase hex; only
         * A-Z a-z 0-9 and `-._~` stay unescaped.
         */
        fun encodeValue(value: String): String {
            // The encoder works on UTF-8 bytes. Any byte of 0x80 or above maps to a char outside
            // the kept ranges and is always escaped. For example, "é" becomes `%C3%A9` and a space
            // becomes `%20`.
            val out = StringBuilder(value.length)
            for (b in utf8(value)) {
                val octet = b.toInt() and 0xFF
                val c = octet.toChar()
                if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                    c == '-' || c == '.' || c == '_' || c == '~'
                ) {
                    out.append(c)
                } else {
                    // Because `octet` is masked to 0..255, both nibble indexes stay within 0..15.
                    out.append('%').append(HEX[octet shr 4]).append(HEX[octet and 0xF])
                }
            }
            return out.toString()
        }

        /**
         * The display quote: NFC, JavaScript whitespace runs collapsed to one
         * space and trimmed, cut to the first [QUOTE_HEAD_MAX] code points with
         * trailing spaces dropped.
         */
        fun quoteHead(text: String): String {
            // A pending space is set only when text has already been written, and it is flushed
            // only before a later non-space character. This drops leading and trailing whitespace.
            // For example, "  a \n b  " becomes "a b". `count` counts code points, including the
            // inserted spaces.
            val folded = StringBuilder()
            var pendingSpace = false
            var count = 0
            for (cp in Normalizer.normalize(text, Normalizer.Form.NFC).codePoints().toArray()) {
                if (isJavaScriptWhitespace(cp)) {
                    pendingSpace = folded.isNotEmpty()
                } else {
                    if (pendingSpace) {
                        folded.append(' ')
                        count++
                        pendingSpace = false
                    }
                    folded.appendCodePoint(cp)
                    count++
                }
            }
            // The cut can end on an inserted space, which `trimEnd` then removes. If the 60th code
            // point is a space, the result has 59 code points.
            if (count <= QUOTE_HEAD_MAX) return folded.toString()
            // `offsetByCodePoints` keeps the cut from splitting a surrogate pair.
            return folded.substring(0, folded.offsetByCodePoints(0, QUOTE_HEAD_MAX)).trimEnd(' ')
        }

        /**
         * Holds the lowercased host, the path with backslashes turned into slashes, and a fragment
         * made only of printable ASCII.
         */
        private class Address(val host: String, val path: String, val fragment: String) {
            val edition: ReaderEdition?
                get() {
                    // The host must match a [HOSTS] entry exactly. The path must begin with `/q/`.
                    // What follows, minus one trailing slash, goes to `ofLinkPath`; for example,
                    // "/q/x/" passes "x".
                    if (host !in HOSTS || !path.startsWith("/q/")) return null
                    return ReaderEdition.ofLinkPath(path.substring(3).removeSuffix("/"))
                }

            companion object {
                /** Splits an http(s) link into lowercased host, path and percent-encoded fragment, or null. */
                fun of(link: String): Address? {
                    // Trim JavaScript whitespace, then anything up to U+0020, from
                    // both ends; drop tabs and newlines anywhere.
                    val chars = link.codePoints().toArray().toList()
                        .dropWhile { isJavaScriptWhitespace(it) }.dropLastWhile { isJavaScriptWhitespace(it) }
                        .dropWhile { it <= 0x20 }.dropLastWhile { it <= 0x20 }
                        .filter { it != 0x09 && it != 0x0A && it != 0x0D }
                    // The first colon ends the scheme. The scheme must start with an ASCII letter
                    // and may continue with letters, digits, `+`, `-` or `.`.
                    val colon = chars.indexOf(':'.code)
                    if (colon <= 0 || !isAsciiLetter(chars[0])) return null
                    if (!chars.subList(1, colon).all {
                            isAsciiLetter(it) || isDigit(it) || it == '+'.code || it == '-'.code || it == '.'.code
                        }
                    ) return null
                    val scheme = asciiLowercased(chars.subList(0, colon))
                    // Scheme letters are lowercased first, so "HTTPS" is accepted.
                    if (scheme != "https" && scheme != "http") return null

                    // Skip the slashes and backslashes that follow the scheme.
                    var afterScheme = colon + 1
                    // Any number of slashes or backslashes is skipped, including none, so
                    // "https:reader.example/q/..." is also read.
                    while (afterScheme < chars.size && (chars[afterScheme] == '/'.code || chars[afterScheme] == '\\'.code)) afterScheme++
                    var authorityEnd = afterScheme
                    // The authority ends at the first slash, backslash, `?` or `#`.
                    while (authorityEnd < chars.size && chars[authorityEnd] !in AUTHORITY_ENDS) authorityEnd++
                    var authority = chars.subList(afterScheme, authorityEnd)
                    // User info up to the last `@` is dropped, so only the host and port after it
                    // count.
                    authority.lastIndexOf('@'.code).takeIf { it >= 0 }?.let { authority = authority.subList(it + 1, authority.size) }
                    // The first colon starts the port. An empty port folds to 0 and is accepted,
                    // so "reader.example:" still gives the host "reader.example".
                    authority.indexOf(':'.code).takeIf { it >= 0 }?.let { portColon ->
                        // Only digits may follow the port colon, and the port
                        // may not exceed 65535.
                        val port = authority.subList(portColon + 1, authority.size)
                        // Capping the fold at 100000 keeps long digit runs from overflowing while
                        // still failing the 65535 test.
                        if (!port.all { isDigit(it) } || port.fold(0) { acc, digit ->
                                minOf(acc * 10 + (digit - '0'.code), 100_000)
                            } > 65_535) return null
                        authority = authority.subList(0, portColon)
                    }
                    if (authority.isEmpty()) return null
                    val host = asciiLowercased(authority)
                    val rest = chars.subList(authorityEnd, chars.size)
                    // The path ends at the first `?` or `#`. An empty path becomes "/".
                    val endPath = rest.indexOfFirst { it == '?'.code || it == '#'.code }.let { if (it < 0) rest.size else it }
                    val path = rest.subList(0, endPath).map { if (it == '\\'.code) '/'.code else it }.toCodePointString()
                        .ifEmpty { "/" }

                    // Everything after the first `#` is the fragment, so later `#` characters stay
                    // in it as plain text. Existing `%` escapes are copied unchanged, and [decode]
                    // reads them later.
                    val fragmentStart = rest.indexOf('#'.code)
                    val fragment = StringBuilder()
                    if (fragmentStart >= 0) {
                        for (cp in rest.subList(fragmentStart + 1, rest.size)) {
                            // A space, one of the four listed marks, or any code point outside
                            // 0x20..0x7E is written as its UTF-8 escapes. For example, "é" becomes
                            // `%C3%A9`.
                            if (cp in 0x20..0x7E && cp !in FRAGMENT_ENCODED) {
                                fragment.append(cp.toChar())
                            } else {
                                for (b in utf8(String(Character.toChars(cp)))) {
                                    // `b.toInt()` sign-extends bytes of 0x80 and above, so the
                                    // high nibble is masked with 0xF.
                                    fragment.append('%').append(HEX[(b.toInt() shr 4) and 0xF])
                                        .append(HEX[b.toInt() and 0xF])
                                }
                            }
                        }
                    }
                    return Address(host, path, fragment.toString())
                }

                private val AUTHORITY_ENDS = setOf('/'.code, '\\'.code, '?'.code, '#'.code)

                private val FRAGMENT_ENCODED = setOf(
                    ' '.code, '"'.code, '<'.code, '>'.code, '`'.code,
                )
            }
        }

        /** Whitespace and line terminators as JavaScript defines them. */
        internal fun isJavaScriptWhitespace(point: Int): Boolean =
            point in 0x9..0xD || point == 0x20 || point == 0xA0 || point == 0x1680 ||
                point in 0x2000..0x200A || point == 0x2028 || point == 0x2029 ||
                point == 0x202F || point == 0x205F || point == 0x3000 || point == 0xFEFF

        /**
         * Only ASCII digits count here; other Unicode digits do not.
         */
        private fun isDigit(point: Int): Boolean = point in '0'.code..'9'.code

        private fun isAsciiLetter(point: Int): Boolean =
            point in 'a'.code..'z'.code || point in 'A'.code..'Z'.code

        /**
         * Only ASCII A-Z is lowered; all other code points pass through unchanged.
         */
        private fun asciiLowercased(points: List<Int>) =
            points.map { if (it in 'A'.code..'Z'.code) it + 32 else it }.toCodePointString()

        private fun List<Int>.toCodePointString(): String {
            val builder = StringBuilder()
            forEach { builder.appendCodePoint(it) }
            return builder.toString()
        }

        /**
         * Parses a `http(s)://<host>/q/<edition>/#<query>` link. Returns null if
         * the address, the edition or `doc` is missing, or a value is badly
         * percent-encoded.
         */
        fun parse(link: String): FamilyParagraphLink? {
            // The fragment from [Address.of] is printable ASCII, so [decode] only ever sees ASCII
            // here.
            val address = Address.of(link) ?: return null
            val edition = address.edition ?: return null
            val values = HashMap<String, String>()
            // Keys are not decoded. A pair without `=` gets an empty value.
            for (pair in address.fragment.split('&')) {
                if (pair.isEmpty()) continue
                val equals = pair.indexOf('=')
                val key = if (equals < 0) pair else pair.substring(0, equals)
                // The first value for a key wins. For example, "doc=a&doc=b" gives doc "a". A
                // later duplicate is not decoded, so a bad escape in it does not fail the parse.
                if (!values.containsKey(key)) {
                    // A bad escape in the first value of any key, even an unknown one, makes the
                    // whole link null.
                    values[key] = if (equals < 0) "" else decode(pair.substring(equals + 1)) ?: return null
                }
            }
            // An empty value is treated as absent, so "doc=" alone makes [parse] return null.
            fun parseValue(key: String): String? = values[key]?.takeIf { it.isNotEmpty() }
            // `page` takes its leading integer. For example, "12abc" gives 12, while "-3" and "x"
            // both fall back to 1.
            return FamilyParagraphLink(
                edition = edition,
                doc = parseValue("doc") ?: return null,
                page = parseValue("page")?.let(::leadingInteger)?.takeIf { it >= 1 } ?: 1,
                file = parseValue("file"),
                group = parseValue("group"),
                ann = parseValue("ann"),
                q = parseValue("q"),
                cite = parseValue("cite"),
                doi = parseValue("doi"),
            )
        }

        /** Percent-decodes [value] as strict UTF-8; null on a malformed escape or byte sequence. */
        internal fun decode(value: String): String? {
            // A value without `%` is returned unchanged; `+` is never turned into a space.
            if ('%' !in value) return value
            val bytes = ByteArrayOutputStream(value.length)
            var index = 0
            while (index < value.length) {
                val c = value[index]
                if (c == '%') {
                    // Each `%` must be followed by exactly two hex digits in either case. For
                    // example, "%4" at the end or "%zz" returns null.
                    val high = hexValue(value.getOrNull(index + 1)) ?: return null
                    val low = hexValue(value.getOrNull(index + 2)) ?: return null
                    bytes.write((high shl 4) or low)
                    index += 3
                } else {
                    // Each other char is written as its UTF-8 bytes, so escaped and literal text
                    // can be mixed.
                    bytes.write(utf8(c.toString()))
                    index++
                }
            }
            // The bytes are only turned back into text once all escapes have been read, so a
            // character split across several escapes decodes as one.
            return strictUtf8(bytes.toByteArray())
        }

        /**
         * The integer at the start of [text] after JavaScript whitespace, with an
         * optional sign and its magnitude capped at Int.MAX_VALUE; null without digits.
         */
        internal fun leadingInteger(text: String): Int? {
            // For example, " -42x" gives -42, "+" gives null, and "99999999999" gives
            // Int.MAX_VALUE. The lowest result is -2147483647.
            val chars = text.codePoints().toArray().toList()
                .dropWhile { isJavaScriptWhitespace(it) }
            val negative = chars.firstOrNull() == '-'.code
            val signed = negative || chars.firstOrNull() == '+'.code
            val digits = chars.drop(if (signed) 1 else 0).takeWhile { isDigit(it) }
            if (digits.isEmpty()) return null
            val magnitude = digits.fold(0L) { value, cp -> minOf(value * 10 + (cp - '0'.code), Int.MAX_VALUE.toLong()) }
            return (if (negative) -magnitude else magnitude).toInt()
        }

        /**
         * Returns null for a null char, which covers an escape cut off at the end of the string.
         */
        private fun hexValue(c: Char?): Int? = when (c) {
            in '0'..'9' -> c!! - '0'
            in 'A'..'F' -> c!! - 'A' + 10
            in 'a'..'f' -> c!! - 'a' + 10
            else -> null
        }

        /** UTF-8 bytes of [text], with each lone surrogate written as U+FFFD. */
        private fun utf8(text: String): ByteArray {
            // The bytes are written by hand from each code point. For example, "€" (U+20AC) gives
            // E2 82 AC.
            val out = ByteArrayOutputStream(text.length)
            var index = 0
            while (index < text.length) {
                var cp = text.codePointAt(index)
                index += Character.charCount(cp)
                // `codePointAt` returns an unpaired surrogate as its own value, and that value is
                // replaced here before encoding.
                if (cp in 0xD800..0xDFFF) cp = 0xFFFD
                when {
                    cp < 0x80 -> out.write(cp)
                    cp < 0x800 -> {
                        out.write(0xC0 or (cp shr 6))
                        out.write(0x80 or (cp and 0x3F))
                    }
                    cp < 0x10000 -> {
                        out.write(0xE0 or (cp shr 12))
                        out.write(0x80 or ((cp shr 6) and 0x3F))
                        out.write(0x80 or (cp and 0x3F))
                    }
                    else -> {
                        out.write(0xF0 or (cp shr 18))
                        out.write(0x80 or ((cp shr 12) and 0x3F))
                        out.write(0x80 or ((cp shr 6) and 0x3F))
                        out.write(0x80 or (cp and 0x3F))
                    }
                }
            }
            return out.toByteArray()
        }

        /**
         * Bare continuation bytes, C0, C1 and leads from F5 up reach `else` and return null.
         */
        private fun strictUtf8(bytes: ByteArray): String? {
            val out = StringBuilder(bytes.size)
            var index = 0
            while (index < bytes.size) {
                val lead = bytes[index].toInt() and 0xFF
                if (lead < 0x80) {
                    // A byte below 0x80 is a complete character by itself.
                    out.append(lead.toChar())
                    index++
                    continue
                }
                val continuation: Int
                val minimum: Int
                var value: Int
                when (lead) {
                    in 0xC2..0xDF -> { continuation = 1; minimum = 0x80; value = lead and 0x1F }
                    in 0xE0..0xEF -> { continuation = 2; minimum = 0x800; value = lead and 0x0F }
                    in 0xF0..0xF4 -> { continuation = 3; minimum = 0x10000; value = lead and 0x07 }
                    else -> return null
                }
                // The last continuation byte must lie inside the array. A truncated sequence such
                // as a lone E2 fails here.
                if (index + continuation >= bytes.size) return null
                for (offset in 1..continuation) {
                    val next = bytes[index + offset].toInt() and 0xFF
                    // Every continuation byte must have the form 10xxxxxx.
                    if (next and 0xC0 != 0x80) return null
                    value = (value shl 6) or (next and 0x3F)
                }
                // Overlong forms, surrogates and values above U+10FFFF are rejected. For example,
                // E0 80 80 gives 0 (below 0x800), ED A0 80 gives D800, and F4 90 80 80 gives
                // 0x110000.
                if (value < minimum || value > 0x10FFFF || value in 0xD800..0xDFFF) return null
                out.appendCodePoint(value)
                index += continuation + 1
            }
            return out.toString()
        }
    }
}

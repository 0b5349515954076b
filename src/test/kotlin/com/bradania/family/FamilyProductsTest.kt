/*
 * Checks the product menu. The bundled products come first, a fetched FamilyProductList is merged
 * over them, and the result is filtered per platform against live store ids. Each product has page
 * URLs and localized text with a precedence between server and bundled strings. The tests also
 * check the refresh timing and the choice of at most one FamilyNotice from notice rules and a
 * FamilyNoticeState. Expected lists are compared in order, so the bundled order (zotero, mendeley,
 * read, latex) followed by added products is part of the contract.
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
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FamilyProductsTest {
    private val t = Instant.parse("2026-01-01T00:00:00Z")
    private val open2 = FamilyNoticeRule("open", 2)
    private val named = FamilyProductText(name = mapOf("en" to "New"))
    /**
     * Looks up a product in the `bundled` property; the bundled(rules) function further down
     * builds the same list with its notice rules filled in.
     */
    private fun product(id: String) = FamilyProducts.bundled.first { it.id == id }

    @Test
    fun `product list file`() {
        // This entry has both a legacy `notice` and a `notices` list; rules comes only from
        // `notices`, without the zero-count rule.
        val entry = FamilyProductList.Entry(
            "read", notice = FamilyNoticeRule("x", 1), notices = listOf(FamilyNoticeRule("open", 0), open2),
            android = FamilyProductList.Platform(live = true, packageName = "p", url = "https://a"),
        )
        val list = FamilyProductList(listOf(entry))
        assertEquals(list, FamilyProductList.decode(list.encode()))
        // packageName is written as "package".
        assertTrue("\"package\":\"p\"" in list.encode())
        assertEquals(listOf(open2), entry.rules)
        // With no `notices` list, rules falls back to `notice`; a zero count drops it, which
        // leaves an empty list.
        assertEquals(emptyList(), entry.copy(notices = null, notice = FamilyNoticeRule("x", 0)).rules)
        // With neither rule set, rules is null and not empty.
        assertNull(FamilyProductList.Entry("x").rules)
        // Platform URLs must use https.
        assertFailsWith<SerializationException> { FamilyProductList.Platform(url = "http://a") }
        assertFailsWith<SerializationException> { FamilyProductList.Entry("") }
    }

    @Test
    fun `products menu`() {
        val bundled = FamilyProducts.bundled(mapOf("zotero" to listOf(open2)))
        assertEquals(listOf("zotero", "mendeley", "read", "latex"), bundled.map { it.id })
        // Notice rules are attached by product id; a product without an entry gets an empty list.
        assertEquals(listOf(listOf(open2), emptyList()), bundled.take(2).map { it.notices })
        val merged = FamilyProducts.merged(bundled, FamilyProductList(listOf(FamilyProductList.Entry("mendeley", hidden = true),
            FamilyProductList.Entry("new", text = named, desktop = FamilyProductList.Platform(live = true, url = "https://new")))))
        // A hidden entry removes "mendeley", and a new named product that is live somewhere is
        // added at the end.
        assertEquals(listOf("zotero", "read", "latex", "new"), merged.map { it.id })
        // The calling product is left out: asking as "read" cannot list "read".
        assertEquals(listOf("zotero"), FamilyProducts.listed(merged, "read", FamilyPlatform.ANDROID).map { it.id })
        assertEquals(listOf("read", "new"), FamilyProducts.listed(merged, "zotero", FamilyPlatform.DESKTOP).map { it.id })
        assertEquals(listOf("read"), FamilyProducts.listed(merged, "zotero", FamilyPlatform.IOS).map { it.id })
        val live = FamilyProducts.liveAppStoreIds("""{"results":[{"trackId":12},{"trackId":"x"},{"trackId":1.5},3]}""")
        // Only integer trackIds are kept, as strings. A string, a fraction and an entry that is
        // not an object are skipped.
        assertEquals(setOf("12"), live)
        // With a live-id set given, "read" is listed for iOS only if its store id is in that set.
        assertEquals(emptyList(), FamilyProducts.listed(merged, "zotero", FamilyPlatform.IOS, live).map { it.id })
        // Empty ids are skipped, while duplicates and their order are kept; when no id is left,
        // there is no URL.
        assertEquals("https://itunes.apple.com/lookup?id=1,2,1", FamilyProducts.lookupUrl(listOf("1", "", "2", "1")))
        assertNull(FamilyProducts.lookupUrl(listOf("")))
        assertTrue(FamilyProducts.isDue(null, t))
        assertFalse(FamilyProducts.isDue(t, t + Duration.ofHours(23)))
        assertTrue(FamilyProducts.isDue(t, t + FamilyProducts.REFRESH_INTERVAL))
        // A refresh is due when none has happened, when REFRESH_INTERVAL has passed (the boundary
        // counts), or when the last refresh lies in the future; 23 hours after one is not enough.
        assertTrue(FamilyProducts.isDue(t.plusSeconds(1), t))
    }

    @Test
    fun `merge overlays set fields and adds only named available products`() {
        val bundled = FamilyProducts.bundled(emptyMap())
        // Without a list, the same bundled instance is returned.
        assertSame(bundled, FamilyProducts.merged(bundled, null))
        // Several entries in this list are meant to have no effect. The empty appStoreId leaves
        // latex's own id unchanged, and the second, hidden latex entry is ignored. Nothing is
        // added for "noName" (no name), "nowhere" (live with nowhere to send the user) or
        // "hiddenNew" (hidden). Only "new" is added, with the defaults shown below.
        val merged = FamilyProducts.merged(bundled, FamilyProductList(listOf(
            FamilyProductList.Entry("latex", appStoreId = "", symbol = "sum", notices = listOf(open2), android = FamilyProductList.Platform(live = true, url = "https://l")),
            FamilyProductList.Entry("zotero", desktop = FamilyProductList.Platform(live = false), text = named),
            FamilyProductList.Entry("latex", hidden = true),
            FamilyProductList.Entry("noName", appStoreId = "1", text = FamilyProductText(name = emptyMap())),
            FamilyProductList.Entry("nowhere", text = named, android = FamilyProductList.Platform(live = true)),
            FamilyProductList.Entry("hiddenNew", hidden = true, text = named, appStoreId = "2"),
            FamilyProductList.Entry("new", text = named, android = FamilyProductList.Platform(live = true, packageName = "p")),
        )))
        val latex = product("latex")
        assertEquals(
            listOf(
                product("zotero").copy(desktopLive = false, remoteText = named), product("mendeley"), product("read"),
                latex.copy(symbol = "sum", androidLive = true, androidUrl = "https://l", notices = listOf(open2)),
                FamilyProduct("new", null, null, "app", "p", liveByDefault = false, androidLive = true, desktopLive = false, remoteText = named, isBundled = false),
            ),
            merged,
        )
    }

    @Test
    fun `product pages and text`() {
        val read = product("read")
        val latex = product("latex")
        assertEquals("https://products.example/download/linux/read", read.downloadUrl(FamilyDownloadSystem.LINUX))
        assertEquals("https://products.example/download/android/read", read.androidPage)
        assertNull(latex.desktopPage(FamilyDownloadSystem.MACOS))
        // An explicit desktopUrl overrides the download page, and latex has no macOS page.
        assertEquals("https://d", read.copy(desktopUrl = "https://d").desktopPage(FamilyDownloadSystem.WINDOWS))
        val text = read.copy(remoteText = FamilyProductText(name = mapOf("en" to "Read", "de" to " ", "fr" to "Lire")))
        // Under SERVER_WINS, languages are tried in order and blank strings are skipped: "de" is "
        // ", so "fr" gives "Lire".
        assertEquals("Lire", text.text(FamilyTextField.NAME, listOf("de", "fr"), FamilyTextPrecedence.SERVER_WINS) { "Own" })
        assertEquals("Own", text.text(FamilyTextField.NAME, listOf("de"), FamilyTextPrecedence.SERVER_WINS) { "Own" })
        // Then comes the product's own string, and "en" is used only when that string is blank
        // too.
        assertEquals("Read", text.text(FamilyTextField.NAME, listOf("de"), FamilyTextPrecedence.SERVER_WINS) { " " })
        // Under BUNDLED_WINS a bundled product never uses server text; when its own string is null
        // the result is "".
        assertEquals("", text.text(FamilyTextField.NAME, listOf("fr"), FamilyTextPrecedence.BUNDLED_WINS) { null })
        assertEquals("Own", text.text(FamilyTextField.NAME, listOf("fr"), FamilyTextPrecedence.BUNDLED_WINS) { "Own" })
        // A product that is not bundled takes server text and never calls the fallback.
        assertEquals("Lire", text.copy(isBundled = false).text(FamilyTextField.NAME, listOf("fr"), FamilyTextPrecedence.BUNDLED_WINS) { error("not bundled") })
        assertEquals("", text.text(FamilyTextField.LINE, listOf("fr"), FamilyTextPrecedence.SERVER_WINS) { null })
        assertEquals(listOf("pt-PT", "pt"), FamilyText.languageKeys("pt_PT"))
        assertEquals(FamilyTextField.PRICE, FamilyTextField.of("price"))
        assertNull(FamilyTextField.of("Price"))
        assertEquals(FamilyTextPrecedence.SERVER_WINS, FamilyTextPrecedence.of("serverWins"))
        // `of` takes only the exact camel-case names.
        assertNull(FamilyTextPrecedence.of("SERVER_WINS"))
    }

    @Test
    fun `language keys map legacy codes and Chinese scripts`() {
        assertEquals(listOf("zh-Hant", "zh"), FamilyText.languageKeys("zh_hant"))
        // Script and region codes are mapped: hant or TW gives zh-Hant, Hans overrides the HK
        // region, bare "pt" gives pt-BR, "no" gives "nb" and "iw" gives "he". A string of only
        // separators gives no keys.
        assertEquals(listOf("zh-Hant", "zh"), FamilyText.languageKeys("ZH-tw"))
        assertEquals(listOf("zh-Hans", "zh"), FamilyText.languageKeys("zh-Hans-HK"))
        assertEquals(listOf("pt-BR", "pt"), FamilyText.languageKeys("pt"))
        assertEquals(listOf("nb"), FamilyText.languageKeys("no--NO"))
        assertEquals(listOf("he"), FamilyText.languageKeys("iw"))
        assertEquals(emptyList(), FamilyText.languageKeys("-_"))
    }

    @Test
    fun `a product is live only where it can send the user`() {
        val read = product("read")
        val latex = product("latex")
        // iOS needs a store id, and desktop needs a URL as well as desktopLive.
        assertFalse(read.copy(appStoreId = "").isLive(FamilyPlatform.IOS))
        assertTrue(read.isLive(FamilyPlatform.IOS, setOf(FamilyProducts.READ_APP_STORE_ID)))
        assertFalse(latex.copy(desktopLive = true).isLive(FamilyPlatform.DESKTOP))
        assertTrue(latex.copy(desktopLive = true, desktopUrl = "https://d").isLive(FamilyPlatform.DESKTOP))
        assertTrue(read.copy(androidPackage = null).isLive(FamilyPlatform.ANDROID))
        // With no package, Android still counts as live through a download, but not once the
        // downloads are removed.
        assertFalse(read.copy(androidPackage = null, downloads = emptyList()).isLive(FamilyPlatform.ANDROID))
        assertFalse(read.copy(androidLive = false).isLive(FamilyPlatform.ANDROID))
    }

    private val products = FamilyProducts.bundled(mapOf("zotero" to listOf(FamilyNoticeRule("open", 5)), "mendeley" to listOf(open2)))
    /**
     * "open" has been counted 3 times, and the app was installed 10 days before `now`.
     */
    private val state = FamilyNoticeState(counts = mapOf("open" to 3), installedAt = t, now = t + Duration.ofDays(10))
    private val zotero = products[0]
    private val mendeley = products[1]

    @Test
    fun `family notices`() {
        // The zotero rule needs 5 opens, but only 3 are counted, so the mendeley rule open2, which
        // is met, gives the notice.
        assertEquals(FamilyNotice(mendeley, open2), FamilyNotices.current(products, state))
    }

    @Test
    fun `no notice while off, blocked, quiet, newly installed, closed, installed or shown`() {
        // Each state turns the notice off in a different way. The feature is off or blocked; any
        // notice was shown 6 days ago; the app was installed 2 days ago; mendeley is closed,
        // installed or shown 2 days ago; or the count is 1, below 2.
        listOf(
            state.copy(enabled = false),
            state.copy(blocked = true),
            state.copy(lastShownAt = state.now - Duration.ofDays(6)),
            state.copy(installedAt = state.now - Duration.ofDays(2)),
            state.copy(closed = setOf("mendeley")),
            state.copy(installed = setOf("mendeley")),
            state.copy(shownAt = mapOf("mendeley" to state.now - Duration.ofDays(2))),
            state.copy(counts = mapOf("open" to 1)),
        ).forEach { assertNull(FamilyNotices.current(products, it), it.toString()) }
        // Rules needing zero opens give no notice when no counts are recorded.
        assertNull(FamilyNotices.current(products.map { it.copy(notices = listOf(FamilyNoticeRule("open", 0))) }, state.copy(counts = emptyMap())))
    }

    @Test
    fun `a notice on screen stays until blocked or a day is over`() {
        val onScreen = state.copy(counts = emptyMap(), shownAt = mapOf("zotero" to state.now - Duration.ofHours(1)), lastShownAt = state.now - Duration.ofHours(1))
        // zotero was shown an hour ago and stays the notice even though its count is 0, below 5.
        assertEquals(FamilyNotice(zotero, FamilyNoticeRule("open", 5)), FamilyNotices.current(products, onScreen))
        assertNull(FamilyNotices.current(products, onScreen.copy(blocked = true)))
        // A shown time in the future does not keep a notice on screen.
        assertNull(FamilyNotices.current(products, onScreen.copy(shownAt = mapOf("zotero" to state.now + Duration.ofHours(1)), lastShownAt = null)))
        // A day after zotero was shown it is no longer kept, and its unmet rule passes the choice
        // on to mendeley.
        assertEquals(FamilyNotice(mendeley, open2), FamilyNotices.current(products, state.copy(shownAt = mapOf("zotero" to state.now - Duration.ofDays(1)))))
    }
}

package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The family products beyond the one a user has installed. Every install ships with a bundled
 * list, so the menu renders without a network; a remote list and a live-store lookup are
 * overlaid on it.
 */
object FamilyProducts {

    /** The family's website. */
    const val SITE = "https://products.example"

    /** Central remote product list, overlaid on the bundled one. */
    const val REMOTE_URL = "$SITE/family/v1.json"

    /** How long a fetched product list counts as current before it is fetched again. */
    val REFRESH_INTERVAL: Duration = Duration.ofDays(1)

    const val ZOTERO_APP_STORE_ID = "YOUR_ZOTERO_APP_STORE_ID"
    const val MENDELEY_APP_STORE_ID = "YOUR_MENDELEY_APP_STORE_ID"
    const val READ_APP_STORE_ID = "YOUR_READ_APP_STORE_ID"
    const val LATEX_APP_STORE_ID = "YOUR_LATEX_APP_STORE_ID"

    /** Whether the cache entry is older than REFRESH_INTERVAL — a missing stamp or one in the
     *  future always counts as due. */
    fun isDue(checkedAt: Instant?, now: Instant): Boolean =
        checkedAt == null || Duration.between(checkedAt, now).let { it.isNegative || it >= REFRESH_INTERVAL }

    /** Stamps each bundled product with its notice rules; a missing map entry yields an empty list. */
    fun bundled(rules: Map<String, List<FamilyNoticeRule>>): List<FamilyProduct> =
        bundled.map { it.copy(notices = rules[it.id] ?: emptyList()) }

    /** `bundled` with `remote` overlaid, in bundled order: a field the remote entry sets replaces
     *  the bundled one, a field it omits keeps the bundled value, and a hidden entry drops the
     *  product. Products not in the bundle but named in the file are appended, but only with a
     *  name and an App-Store id or a live Android/desktop target. */
    fun merged(bundled: List<FamilyProduct>, remote: FamilyProductList?): List<FamilyProduct> {
        // A null remote list returns the bundled list itself, unchanged and in the same order.
        if (remote == null) return bundled
        // Holds every bundled id, including ones the remote list hides, so the second pass never
        // re-adds a bundled product.
        val knownIds = bundled.mapTo(HashSet()) { it.id }
        val result = ArrayList<FamilyProduct>()
        for (base in bundled) {
            // Only the first remote entry with a matching id is applied. A bundled product the
            // file does not name is kept as it is.
            val overlay = remote.products.find { it.id == base.id } ?: run {
                result.add(base)
                continue
            }
            // Absent fields keep the bundled value; empty strings count as absent.
            if (overlay.hidden == true) continue
            // The remote booleans replace the bundled ones even when false, so a remote `live:
            // false` takes the product off that platform. URLs and text are taken as given, even
            // when empty. `liveByDefault`, `downloads`, `getsNotices` and `isBundled` always
            // keep their bundled values.
            result.add(
                base.copy(
                    appStoreId = overlay.appStoreId?.takeIf { it.isNotEmpty() } ?: base.appStoreId,
                    scheme = overlay.scheme?.takeIf { it.isNotEmpty() } ?: base.scheme,
                    symbol = overlay.symbol?.takeIf { it.isNotEmpty() } ?: base.symbol,
                    androidPackage = overlay.android?.packageName?.takeIf { it.isNotEmpty() } ?: base.androidPackage,
                    androidLive = overlay.android?.live ?: base.androidLive,
                    desktopLive = overlay.desktop?.live ?: base.desktopLive,
                    androidUrl = overlay.android?.url ?: base.androidUrl,
                    desktopUrl = overlay.desktop?.url ?: base.desktopUrl,
                    notices = overlay.rules ?: base.notices,
                    remoteText = overlay.text ?: base.remoteText,
                ),
            )
        }
        // New ids from the file: without a name or some availability (App Store or a live
        // Android/desktop target) they stay off.
        for (overlay in remote.products) {
            if (overlay.hidden == true || overlay.id in knownIds) continue
            // A new product needs a non-empty name. Without `text`, or with a null or empty name,
            // it is skipped.
            val text = overlay.text?.takeIf { !it.name.isNullOrEmpty() } ?: continue
            val appStoreId = overlay.appStoreId?.takeIf { it.isNotEmpty() }
            val androidTarget = overlay.android?.packageName?.takeIf { it.isNotEmpty() }
            // A live Android flag counts only with a non-empty package or some URL.
            val androidLive = overlay.android?.live == true && (androidTarget != null || overlay.android?.url != null)
            val desktopLive = overlay.desktop?.live == true && overlay.desktop?.url != null
            // For example, an empty `appStoreId` plus Android live with no package and no URL
            // drops the entry.
            if (appStoreId == null && !androidLive && !desktopLive) continue
            // New products are never live on iOS and never bundled, and their symbol defaults to
            // "app".
            result.add(
                FamilyProduct(
                    id = overlay.id,
                    appStoreId = appStoreId,
                    scheme = overlay.scheme,
                    symbol = overlay.symbol ?: "app",
                    androidPackage = androidTarget,
                    liveByDefault = false,
                    androidLive = androidLive,
                    desktopLive = desktopLive,
                    androidUrl = overlay.android?.url,
                    desktopUrl = overlay.desktop?.url,
                    notices = overlay.rules ?: emptyList(),
                    remoteText = text,
                    isBundled = false,
                ),
            )
        }
        // Bundled products come first in bundled order, then new products in file order.
        return result
    }

    /**
     * What the family menu lists, in the given order: every product except the current app that
     * is live on `platform`. `liveAppStoreIds`: see `isLive`.
     */
    fun listed(
        products: List<FamilyProduct>,
        current: String,
        platform: FamilyPlatform,
        liveAppStoreIds: Set<String>? = null,
    ): List<FamilyProduct> =
        products.filter { it.id != current && it.isLive(platform, liveAppStoreIds) }

    /** The one lookup's URL covering several products at once (`id` list). Null while
     *  no id is non-empty. */
    fun lookupUrl(appStoreIds: List<String>): String? {
        // Empty ids are dropped and duplicates are kept. For example, ["1", "", "2"] gives
        // "...lookup?id=1,2".
        val ids = appStoreIds.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return null
        return "https://itunes.apple.com/lookup?id=${ids.joinToString(",")}"
    }

    /** The products shipped with the app, so the menu works offline. */
    val bundled =
        listOf(
            FamilyProduct(
                id = "zotero",
                appStoreId = ZOTERO_APP_STORE_ID,
                scheme = "bradania-zotero",
                symbol = "books.vertical",
                androidPackage = "com.bradania.zotero",
                downloads = FamilyDownloadSystem.entries,
                liveByDefault = true,
                androidLive = true,
                desktopLive = true,
            ),
            FamilyProduct(
                id = "mendeley",
                appStoreId = MENDELEY_APP_STORE_ID,
                scheme = "bradania-mendeley",
                symbol = "books.vertical",
                androidPackage = "com.bradania.mendeley",
                downloads = FamilyDownloadSystem.entries,
                liveByDefault = true,
                androidLive = true,
                desktopLive = true,
            ),
            FamilyProduct(
                id = "read",
                appStoreId = READ_APP_STORE_ID,
                scheme = "bradania-read",
                symbol = "graduationcap",
                androidPackage = "com.bradania.read",
                downloads = FamilyDownloadSystem.entries,
                getsNotices = false,
                liveByDefault = true,
                androidLive = true,
                desktopLive = true,
            ),
            FamilyProduct(
                id = "latex",
                appStoreId = LATEX_APP_STORE_ID,
                scheme = "bradania-latex",
                symbol = "function",
                androidPackage = "com.bradania.latex",
                downloads = listOf(FamilyDownloadSystem.ANDROID),
                liveByDefault = false,
                androidLive = false,
                desktopLive = false,
            ),
        )

    /**
     * The App-Store ids (`trackId`) found in a lookup response — or `null` when the response
     * cannot be read (malformed JSON, no `results` array).
     */
    fun liveAppStoreIds(fromLookup: String): Set<String>? {
        // A parse failure or a root that is not an object yields null. A readable response with an
        // empty `results` array yields an empty set, not null.
        val root = runCatching { Json.parseToJsonElement(fromLookup) }.getOrNull() as? JsonObject ?: return null
        val results = root["results"] as? JsonArray ?: return null
        // Entries that are not objects, or whose `trackId` is missing or not an integer, are
        // skipped.
        return results
            .mapNotNull { (it as? JsonObject)?.get("trackId") as? JsonPrimitive }
            .mapNotNull { it.longOrNull?.toString() }
            .toSet()
    }
}

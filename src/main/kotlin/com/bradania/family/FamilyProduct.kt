package com.bradania.family

data class FamilyProduct(
    val id: String,
    val appStoreId: String?,
    val scheme: String?,
    val symbol: String,
    val androidPackage: String?,
    val downloads: List<FamilyDownloadSystem> = emptyList(),
    /**
     * Whether this product gets family notices at all.
     */
    val getsNotices: Boolean = true,
    /**
     * The iOS live-state default for when no live list is supplied.
     */
    val liveByDefault: Boolean,
    val androidLive: Boolean,
    val desktopLive: Boolean,
    val androidUrl: String? = null,
    val desktopUrl: String? = null,
    val notices: List<FamilyNoticeRule> = emptyList(),
    /**
     * Remote text for family-described fields, keyed by language.
     */
    val remoteText: FamilyProductText? = null,
    /**
     * Only bundled products use their own bundled text in [text].
     */
    val isBundled: Boolean = true
) {
    fun downloadUrl(system: FamilyDownloadSystem): String? =
        if (system in downloads) "https://products.example/download/${system.path}/$id" else null

    /**
     * A desktopUrl overrides the download link for every system.
     */
    fun desktopPage(system: FamilyDownloadSystem): String? = desktopUrl ?: downloadUrl(system)

    val androidPage: String?
        get() = androidUrl ?: downloadUrl(FamilyDownloadSystem.ANDROID)

    /**
     * Whether the product is live on a platform: iOS needs an App Store ID (checked against
     * [liveAppStoreIds] when given, else [liveByDefault]); Android and Desktop need their live
     * flag plus somewhere to send the user.
     */
    fun isLive(platform: FamilyPlatform, liveAppStoreIds: Set<String>? = null): Boolean =
        when (platform) {
            FamilyPlatform.IOS -> {
                when {
                    appStoreId.isNullOrEmpty() -> false
                    // A non-null but empty set makes every product not live on iOS; liveByDefault
                    // applies only when no set is passed.
                    liveAppStoreIds != null -> appStoreId in liveAppStoreIds
                    else -> liveByDefault
                }
            }
            // Android-only downloads give no desktop destination; a desktopUrl or any other
            // download system does.
            FamilyPlatform.DESKTOP ->
                desktopLive && (desktopUrl != null || downloads.any { it != FamilyDownloadSystem.ANDROID })
            FamilyPlatform.ANDROID -> androidLive && (androidPackage != null || androidPage != null)
        }

    /**
     * Resolves a family-described field through [precedence]. Blank values count as missing.
     *
     *     BUNDLED_WINS: a bundled product uses only its own text (or ""); any other
     *       product uses server ?: en.
     *     SERVER_WINS:  server ?: bundled ?: en.
     */
    fun text(
        field: FamilyTextField,
        languages: List<String>,
        precedence: FamilyTextPrecedence,
        bundled: (FamilyTextField) -> String?
    ): String {
        val table = remoteText?.get(field).orEmpty()
        // The first listed language with non-blank text wins, e.g. ["de", "fr"] with a blank "de"
        // picks "fr"; an empty list leaves server null.
        val server = languages.firstNotNullOfOrNull { table[it]?.takeIf(String::isNotBlank) }
        val english = table["en"]?.takeIf(String::isNotBlank)
        // The bundled lambda is only called for bundled products.
        val own = if (isBundled) bundled(field)?.takeIf(String::isNotBlank) else null
        return when (precedence) {
            // A bundled product never falls back to server or English text here; missing own text
            // yields "".
            FamilyTextPrecedence.BUNDLED_WINS -> if (isBundled) own ?: "" else server ?: english ?: ""
            FamilyTextPrecedence.SERVER_WINS -> server ?: own ?: english ?: ""
        }
    }
}

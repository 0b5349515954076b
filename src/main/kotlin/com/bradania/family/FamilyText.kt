package com.bradania.family

/**
 * Family-menu text resolution helpers.
 */
object FamilyText {
    /**
     * Returns the lookup keys for a language tag, most specific first: a
     * script/region variant for Chinese and Portuguese, then the base language.
     * Legacy language codes are mapped to their current form.
     */
    fun languageKeys(tag: String): List<String> {
        // Underscores count as hyphens, and empty segments are dropped.
        val parts = tag.replace('_', '-').split('-').filter { it.isNotEmpty() }
        // A blank tag yields no keys.
        val language = parts.firstOrNull()?.lowercase() ?: return emptyList()
        val canonicalLanguage = when (language) {
            "in" -> "id"
            "iw" -> "he"
            "nn", "no" -> "nb"
            else -> language
        }
        val modifiers = parts.drop(1)
        val specific = when (canonicalLanguage) {
            "zh" -> {
                val traditional = modifiers.any { it.equals("Hant", ignoreCase = true) ||
                    it.uppercase() in setOf("TW", "HK", "MO") }
                val simplified = modifiers.any { it.equals("Hans", ignoreCase = true) }
                // Hans beats a traditional region, so "zh-Hans-HK" gives zh-Hans, and bare "zh"
                // does too.
                if (traditional && !simplified) "zh-Hant" else "zh-Hans"
            }
            "pt" -> if (modifiers.any { it.uppercase() == "PT" }) "pt-PT" else "pt-BR"
            else -> null
        }
        // Example: "pt_PT" gives ["pt-PT", "pt"].
        return listOfNotNull(specific, canonicalLanguage)
    }
}

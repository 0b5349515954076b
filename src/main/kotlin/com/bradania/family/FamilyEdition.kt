package com.bradania.family

/**
 * The editions that speak this contract - their family-wide ids and their
 * Android package. The package also gives the edition's authority.
 */
enum class FamilyEdition(val id: String, val androidPackage: String) {
    ZOTERO("zotero", "com.bradania.zotero"),
    MENDELEY("mendeley", "com.bradania.mendeley"),
    READ("read", "com.bradania.read"),
    LATEX("latex", "com.bradania.latex");

    /**
     * The package plus ".family", so READ gives com.bradania.read.family.
     */
    val authority: String get() = "$androidPackage.family"

    companion object {
        /**
         * Null when no edition has exactly this package name.
         */
        fun ofPackage(name: String): FamilyEdition? = entries.find { it.androidPackage == name }
    }
}

package com.bradania.family

/**
 * A family-menu text field, identified on the wire by its [wire] name.
 */
enum class FamilyTextField(val wire: String) {
    NAME("name"),
    LINE("line"),
    ADDS("adds"),
    PRICE("price"),
    REASON("reason");

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown name gives null.
         */
        fun of(wire: String): FamilyTextField? = entries.firstOrNull { it.wire == wire }
    }
}

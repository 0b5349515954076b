package com.bradania.family

/**
 * Whether bundled or server-provided family text takes precedence.
 */
enum class FamilyTextPrecedence(val wire: String) {
    BUNDLED_WINS("bundledWins"),
    SERVER_WINS("serverWins");

    companion object {
        /**
         * Case-sensitive exact match, and unrecognized names return null rather than a default.
         */
        fun of(wire: String): FamilyTextPrecedence? = entries.firstOrNull { it.wire == wire }
    }
}

package com.bradania.family

/**
 * Paths of the family data interface shared between the apps, and the builder for their
 * `content://` URIs.
 */
object FamilyProvider {
    const val LIBRARY = "latex/library"
    const val INBOX = "latex/inbox"
    const val INBOX_ID = "id"
    const val LINKS = "latex/links"
    const val CITED = "latex/cited"

    /**
     * `CHECK_REQUESTS` and `CHECK_ANSWERS` are themselves `checkText` paths:
     * `checkText("requests")` equals `CHECK_REQUESTS`.
     */
    const val CHECK_TRAILS = "check/trails"
    const val CHECK_REQUESTS = "check/text/requests"
    const val CHECK_ID = "id"
    const val CHECK_ANSWERS = "check/text/answers"

    /** One inbox item. */
    fun inboxItem(id: String): String = "$INBOX/$id"

    /** One manuscript's trail. */
    fun checkTrail(manuscriptId: String): String = "$CHECK_TRAILS/$manuscriptId"

    /** One request (or its answer) of the family text channel. */
    fun checkRequest(id: String): String = "$CHECK_REQUESTS/$id"

    /**
     * The answer shares its request's id and lives under `CHECK_ANSWERS`. The id is inserted
     * as-is, so a "/" in it adds a path segment.
     */
    fun checkAnswer(id: String): String = "$CHECK_ANSWERS/$id"

    /** One file of the text channel. */
    fun checkText(file: String): String = "check/text/$file"

    /** Prefixes a path with the product edition's `content://` authority. */
    fun uri(edition: FamilyEdition, path: String): String =
        "content://${edition.authority}/$path"
}

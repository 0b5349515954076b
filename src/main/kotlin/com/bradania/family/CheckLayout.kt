package com.bradania.family

import java.time.Duration

/**
 * The folder names, defaults, and limits the Check folder is built from.
 */
object CheckLayout {
    /** The Check folder's name. */
    const val FOLDER = "check"

    /** Trails' home inside the Check folder: one `<manuscript-id>.json`
     *  trail per manuscript. */
    const val TRAILS = "trails"

    /** Owner re-attestation files. */
    const val OWNER_PROOF = "owner-check.jws"
    const val OWNER_LICENSE = "owner-check.license"

    /** Text: the request / answer text channel. */
    const val TEXT = "text"

    /** Its requests home: one `<request-id>.json` per request. */
    const val REQUESTS = "text/requests"

    /** Default request lifetime: a week. */
    val REQUEST_LIFETIME: Duration = Duration.ofDays(7)

    /** Default answer text lifetime: thirty days. */
    val TEXT_LIFETIME: Duration = Duration.ofDays(30)

    /** Per-file cap for answer text: 8 MiB. */
    const val MAX_TEXT_BYTES: Int = 8 * 1024 * 1024

    /** Whole-folder cap: 256 MiB. */
    const val MAX_FOLDER_BYTES: Long = 256L * 1024 * 1024

    /** Bound on how many request papers are handled. */
    const val MAX_REQUEST_PAPERS: Int = 500

    /**
     * The id is used as given, without fileName.
     */
    fun trail(manuscriptId: String): String = "$TRAILS/$manuscriptId.json"

    fun request(id: String): String = "$REQUESTS/$id.json"

    fun editionFolder(edition: String): String = "$TEXT/$edition"

    /**
     * For example, answer("e1", "r1") gives "text/e1/answers/r1.json". The edition and request are
     * used as given, without fileName.
     */
    fun answer(edition: String, request: String): String = "${editionFolder(edition)}/answers/$request.json"

    /**
     * The per-paper text answer inside one edition, at
     * `papers/<library>/<id>.json`.
     */
    fun paperText(ref: PaperRef) = "papers/${fileName(ref.library)}/${fileName(ref.id)}.json"

    /**
     * A name safe as a folder or file name: every character other than an
     * ASCII letter or digit, `.`, `-` or `_` is mapped to `_`, and a leading
     * dot is replaced by `_`.
     */
    internal fun fileName(part: String): String {
        // && binds tighter than ||, so only ASCII letters and digits are kept; "é" or "/" become
        // "_", so "a/b" gives "a_b" and the result never adds a folder level.
        val kept = part
            .map { if (it.isLetterOrDigit() && it.code < 0x80 || it == '.' || it == '-' || it == '_') it else '_' }
            .joinToString("")
        // Only the first dot is replaced, so ".." gives "_." and ".x" gives "_x"; the result is
        // never "." or "..".
        return if (kept.startsWith(".")) "_" + kept.drop(1) else kept
    }

    /**
     * `<scheme>://check-text?request=<id>` — the URL that asks for the text
     * of a request.
     */
    fun textRequestUrl(scheme: String, id: String) = "$scheme://check-text?request=$id"

    /**
     * `bradania-check://text-ready?request=<id>&edition=<edition>` — the URL
     * that signals an answer is ready.
     */
    fun textReadyUrl(id: String, edition: String) = "bradania-check://text-ready?request=$id&edition=$edition"
}

package com.bradania.family

/**
 * The systems a product can be downloaded for; [path] is the download URL's segment.
 */
enum class FamilyDownloadSystem(val path: String) {
    ANDROID("android"),
    MACOS("macos"),
    WINDOWS("windows"),
    LINUX("linux"),
}

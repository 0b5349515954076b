/*
 * Holds optional serializable string maps for a family product's text fields and lets callers
 * select one by FamilyTextField key.
 */
package com.bradania.family

import kotlinx.serialization.Serializable

@Serializable
data class FamilyProductText(
    val name: Map<String, String>? = null,
    val line: Map<String, String>? = null,
    val adds: Map<String, String>? = null,
    val price: Map<String, String>? = null,
    val reason: Map<String, String>? = null,
) {
    /**
     * Yields null when the chosen map was never set, since each property defaults to null.
     */
    operator fun get(field: FamilyTextField): Map<String, String>? = when (field) {
        FamilyTextField.NAME -> name
        FamilyTextField.LINE -> line
        FamilyTextField.ADDS -> adds
        FamilyTextField.PRICE -> price
        FamilyTextField.REASON -> reason
    }
}

package com.bradania.family

/**
 * A product paired with its notice rule, or null when there is none.
 */
data class FamilyNotice(val product: FamilyProduct, val rule: FamilyNoticeRule?)

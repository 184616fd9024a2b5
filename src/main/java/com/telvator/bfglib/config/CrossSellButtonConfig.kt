/*
 * Holds the two optional flags of the cross-sell button section, mapped to JSON keys by the Json
 * annotations, with getters that read an unset flag as false; an override config can be merged in,
 * replacing only the flags it sets.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CrossSellButtonConfig(
    @Json(name = IS_ENABLED) internal var _isEnabled: Boolean? = null,
    @Json(name = USE_SAMPLE_BUTTON) internal var _useSampleButton: Boolean? = null
) {
    companion object {
        const val SECTION_NAME = "cross_sell_button"
        const val IS_ENABLED = "is_enabled"
        const val USE_SAMPLE_BUTTON = "use_sample_button"
    }

    ///
    /// Public methods
    ///

    fun isEnabled() = _isEnabled ?: false

    fun getUseSampleButton() = _useSampleButton ?: false

    ///
    /// Behavior
    ///

    // Only values that are set in the override replace the current ones.
    fun applyOverrideValues(crossSellOverride: CrossSellButtonConfig) {
        // Example: current enabled true, override enabled null and sample true gives enabled true,
        // sample true.
        crossSellOverride._isEnabled?.let { _isEnabled = it }
        crossSellOverride._useSampleButton?.let { _useSampleButton = it }
    }
}

/*
 * Reads and writes CrossSellButtonConfig as a JSON object with the keys is_enabled and
 * use_sample_button. fromJson matches each key against the options table by index, reads its value
 * as a nullable Boolean, and skips unknown keys and their values. toJson always writes both keys,
 * writing a null flag as a JSON null.
 */
package com.telvator.bfglib.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CrossSellButtonConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CrossSellButtonConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("is_enabled",
            "use_sample_button")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "_isEnabled")

    override fun toString(): String = "GeneratedJsonAdapter(CrossSellButtonConfig)"

    override fun fromJson(reader: JsonReader): CrossSellButtonConfig {
        var _isEnabled: Boolean? = null
        // The double-underscore flags record whether a key appeared, so a key present with null
        // can be told apart from a missing key.
        var __isEnabled: Boolean? = null
        var _useSampleButton: Boolean? = null
        var __useSampleButton: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's position in options, 0 or 1, or -1 when no option
            // matches.
            when (reader.selectName(options)) {
                0 -> {
                    _isEnabled = nullableBooleanAdapter.fromJson(reader)
                    __isEnabled = true
                }
                1 -> {
                    _useSampleButton = nullableBooleanAdapter.fromJson(reader)
                    __useSampleButton = true
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Defaults come from a config built with no arguments, so a missing key keeps that
        // default, which is null here.
        val result = CrossSellButtonConfig()
        return result.copy(
                _isEnabled = if (__isEnabled == true) _isEnabled else result._isEnabled,
                _useSampleButton = if (__useSampleButton == true) _useSampleButton else result._useSampleButton)
    }

    override fun toJson(writer: JsonWriter, value: CrossSellButtonConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("is_enabled")
        nullableBooleanAdapter.toJson(writer, value._isEnabled)
        writer.name("use_sample_button")
        nullableBooleanAdapter.toJson(writer, value._useSampleButton)
        writer.endObject()
    }
}

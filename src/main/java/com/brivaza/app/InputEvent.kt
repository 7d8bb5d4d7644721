package com.brivaza.app

import org.json.JSONObject

/** An input event for `/input`; toJson() gives the text that is sent. */
sealed class InputEvent {
    abstract fun toJson(): String

    /** Key in the web KeyboardEvent style: key "1", code "Digit1"; type keydown/keyup. Modifiers: ctrl, alt, shift, meta. */
    class KeyEvent(
        @JvmField val type: String,
        @JvmField val key: String,
        @JvmField val code: String,
        @JvmField val ctrl: Boolean = false,
        @JvmField val alt: Boolean = false,
        @JvmField val shift: Boolean = false,
        @JvmField val meta: Boolean = false,
    ) : InputEvent() {
        override fun toJson(): String = JSONObject()
            .put("type", type).put("key", key).put("code", code)
            .put("ctrl", ctrl).put("shift", shift).put("alt", alt).put("meta", meta)
            .toString()
    }

    /** Mouse button (0 left, 2 right) at normalised coordinates 0..1. */
    class MouseClickEvent(
        @JvmField val type: String,
        @JvmField val button: Int,
        @JvmField val x: Float?,
        @JvmField val y: Float?,
    ) : InputEvent() {
        override fun toJson(): String {
            val json = JSONObject().put("type", type).put("button", button)
            x?.let { json.put("x", it.toDouble()) }
            y?.let { json.put("y", it.toDouble()) }
            return json.toString()
        }
    }

    /** A ready-made message (cycle_layout, get_layouts, mousemove, scroll ...). */
    class RawEvent(@JvmField val json: String) : InputEvent() {
        override fun toJson(): String = json
    }
}

/*
 * Defines the fixed set of colour schemes for the terminal screen. Each scheme is a name plus five
 * colour ints: screen background and text, input field background and text, and the bar
 * background. The list is built once, the first time the companion object is used. Every hex
 * string goes through Color.parseColor, so a malformed entry throws IllegalArgumentException
 * during that initialisation.
 */
package com.lordefen.sshmanager.util

import android.graphics.Color

/**
 * Colours are packed ARGB ints. A "#RRGGBB" string parses with full alpha.
 */
data class TerminalTheme(
    val name: String,
    val background: Int,
    val foreground: Int,
    val inputBg: Int,
    val inputText: Int,
    val barBg: Int,
) {
    companion object {
        /**
         * Nine entries in display order, built once and shared. Adding a theme means adding one
         * more line with all six arguments in the same order.
         */
        val themes = listOf(
            TerminalTheme("Classic Dark",   Color.BLACK,                     Color.parseColor("#CCCCCC"), Color.parseColor("#1A1A1A"), Color.parseColor("#00FF88"), Color.parseColor("#111111")),
            TerminalTheme("Solarized Dark", Color.parseColor("#002B36"),      Color.parseColor("#839496"), Color.parseColor("#073642"), Color.parseColor("#B58900"), Color.parseColor("#073642")),
            TerminalTheme("Monokai",        Color.parseColor("#272822"),      Color.parseColor("#F8F8F2"), Color.parseColor("#3E3D32"), Color.parseColor("#A6E22E"), Color.parseColor("#1E1F1C")),
            TerminalTheme("Dracula",        Color.parseColor("#282A36"),      Color.parseColor("#F8F8F2"), Color.parseColor("#44475A"), Color.parseColor("#50FA7B"), Color.parseColor("#21222C")),
            TerminalTheme("Nord",           Color.parseColor("#2E3440"),      Color.parseColor("#D8DEE9"), Color.parseColor("#3B4252"), Color.parseColor("#88C0D0"), Color.parseColor("#3B4252")),
            TerminalTheme("High Contrast",  Color.BLACK,                     Color.WHITE,                 Color.parseColor("#222222"), Color.parseColor("#FFFF00"), Color.parseColor("#111111")),
            TerminalTheme("Light",          Color.parseColor("#FAFAFA"),      Color.parseColor("#1A1A1A"), Color.parseColor("#E0E0E0"), Color.parseColor("#006600"), Color.parseColor("#E8E8E8")),
            TerminalTheme("Green on Black", Color.BLACK,                     Color.parseColor("#00FF00"), Color.parseColor("#0A1A0A"), Color.parseColor("#00FF88"), Color.parseColor("#0A0A0A")),
            TerminalTheme("Amber",          Color.parseColor("#1A1000"),      Color.parseColor("#FFB000"), Color.parseColor("#2A1A00"), Color.parseColor("#FFCC33"), Color.parseColor("#1A1000")),
        )
    }
}

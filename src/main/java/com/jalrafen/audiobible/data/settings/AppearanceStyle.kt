package com.jalrafen.audiobible.data.settings

/**
 * Appearance style options.
 */
enum class AppearanceStyle {
    /**
     * Follows the device's system-wide light or dark choice.
     */
    SYSTEM,
    LIGHT,
    DARK
}

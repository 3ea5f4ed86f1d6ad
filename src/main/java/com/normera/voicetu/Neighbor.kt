package com.normera.voicetu

/**
 * Сосед по каналу.
 */
data class Neighbor(
    val player: String,
    val distance: Float,
    val volume: Float,
    val muted: Boolean,
    val deafened: Boolean
) {
    /**
     * Получить иконку статуса для отображения
     */
    fun getStatusIcon(): String {
        return when {
            muted && deafened -> "🔇🔕"
            muted -> "🔇"
            deafened -> "🔕"
            else -> "🎙️"
        }
    }

    /**
     * Получить громкость в процентах
     */
    fun getVolumePercent(): Int {
        // toInt truncates toward zero with no clamping, so 0.756 shows 75 and 1.5 shows 150.
        return (volume * 100).toInt()
    }
}

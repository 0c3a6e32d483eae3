package com.lo.couple

/**
 * The fixed set of moods, each identified by its [key] and shown with an
 * emoji and a string resource label.
 */
enum class Mood(val key: String, val emoji: String, val label: Int) {
    /**
     * Each emoji is written as a UTF-16 surrogate pair, so the string holds two chars.
     */
    HAPPY("happy", "\uD83D\uDE0A", R.string.mood_happy),
    IN_LOVE("in_love", "\uD83E\uDD70", R.string.mood_in_love),
    CALM("calm", "\uD83D\uDE0C", R.string.mood_calm),
    TIRED("tired", "\uD83D\uDE34", R.string.mood_tired),
    STRESSED("stressed", "\uD83D\uDE30", R.string.mood_stressed),
    SAD("sad", "\uD83D\uDE22", R.string.mood_sad),
    ANGRY("angry", "\uD83D\uDE20", R.string.mood_angry),
    SICK("sick", "\uD83E\uDD12", R.string.mood_sick);

    companion object {
        /**
         * Returns null for a null key or any key matching no entry; keys are compared exactly, so
         * case differs.
         */
        fun fromKey(key: String?): Mood? = entries.firstOrNull { it.key == key }
    }
}

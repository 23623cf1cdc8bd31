/*
 * Converts LRC text into LrcLine values. The run of time tags at the start of a line is split off,
 * and each tag becomes one entry that carries the line's text.
 */
package com.syrozo.audiobible.playback

object LrcParser {
    private val leadingTags = Regex("""^(\[\d+:\d{1,2}(?:[.:]\d{1,3})?])+""")
    private val timeTag = Regex("""\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /**
     * One line for each time tag, sorted by time. Lines without a leading time tag, such as
     * [ti:] or [ar:], are skipped.
     */
    fun parse(text: String): List<LrcLine> = text.lines().flatMap { raw ->
        val line = raw.trim()
        val tags = leadingTags.find(line) ?: return@flatMap emptyList()
        val lyric = line.substring(tags.value.length).trim()
        timeTag.findAll(tags.value).map { match ->
            val (minutes, seconds, fraction) = match.destructured
            // Fraction digits are padded on the right to milliseconds: "[01:50.5]" gives 60000 +
            // 50000 + 500 = 110500. With no fraction, the empty group pads to "000", which is 0.
            val ms = minutes.toLong() * 60_000 + seconds.toLong() * 1_000 + fraction.padEnd(3, '0').toLong()
            LrcLine(ms, lyric)
        }.toList()
    }.sortedBy { it.timeMs }
}

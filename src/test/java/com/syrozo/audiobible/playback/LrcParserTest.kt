/*
 * Checks that LrcParser.parse drops metadata and untagged lines, gives one entry per time tag,
 * reads fractions as tenths, hundredths or milliseconds by digit count, trims the text and sorts
 * entries by time.
 */
package com.syrozo.audiobible.playback

import org.junit.Assert.assertEquals
import org.junit.Test

class LrcParserTest {
    @Test fun parsesTimeTagsSortedAndSkipsTheRest() {
        val text = """
            [ti:Title]
            [ar:Reader]
            [00:12.5]half
            [01:02.34][00:03]twice
            [00:04.567] millis
            no tag here
            [00:05]
        """.trimIndent()
        assertEquals(
            listOf(
                LrcLine(3_000, "twice"),
                LrcLine(4_567, "millis"),
                LrcLine(5_000, ""),
                LrcLine(12_500, "half"),
                LrcLine(62_340, "twice"),
            ),
            LrcParser.parse(text),
        )
    }
}

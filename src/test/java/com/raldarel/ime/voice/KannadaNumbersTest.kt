/*
 * Checks how KannadaNumbers.convert speaks numbers inside text. Plain numbers are read with Indian
 * place values, while leading zeros, phone numbers, clock times and decimals each get their own
 * reading, and digits joined to letters or hyphens are left as they are.
 */
package com.raldarel.ime.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KannadaNumbersTest {
    private fun read(text: String) = KannadaNumbers.convert(text)

    @Test
    fun cardinalsUseIndianPlaceValues() {
        assertEquals("ಸಾವಿರದ ಐನೂರು", read("1500"))
        assertEquals("ಎರಡು ಸಾವಿರ", read("2000"))
        // Kannada-script digits are read just like ASCII digits.
        assertEquals("ಇಪ್ಪತ್ತು", read("೨೦"))
        val crore = read("12345678")
        assertTrue(crore, crore.startsWith("ಒಂದು ಕೋಟಿ ") && crore.indexOf(" ಲಕ್ಷ ") < crore.indexOf(" ಸಾವಿರದ "))
        // Comma grouping, Indian or Western, reads as the same number.
        assertEquals(crore, read("1,23,45,678"))
        assertEquals(read("1234567"), read("1,234,567"))
        // With a leading zero, the number is read digit by digit, so 007 gives three words.
        assertEquals("ಸೊನ್ನೆ ಸೊನ್ನೆ ಏಳು", read("007"))
    }

    @Test
    fun phonesClockTimesAndDecimalsReadTheirOwnWay() {
        // The plus sign is dropped and each digit of the phone number is spoken on its own, four
        // digits giving four words.
        assertEquals("ಒಂಬತ್ತು ಒಂದು ಒಂಬತ್ತು ಎಂಟು", read("+91 98"))
        // The 11 digits across three space-separated groups give exactly 11 words, one per digit.
        assertEquals(11, read("080 2345 6789").split(' ').size)
        // Two five-digit groups without a leading zero or plus are each read as a separate
        // cardinal.
        assertEquals(read("98450") + " " + read("12345"), read("98450 12345"))
        // Hour and minute are read as two plain numbers without their leading zeros.
        assertEquals("ಒಂಬತ್ತು ಐದು", read("09:05"))
        // The fraction digits are spoken one by one after the decimal word.
        assertEquals("ಮೂರು ದಶಮಾಂಶ ಒಂದು ನಾಲ್ಕು", read("3.14"))
    }

    @Test
    fun digitsInsideWordsAreLeftAlone() {
        assertEquals("14ನೇ abc-1 1st 14-A", read("14ನೇ abc-1 1st 14-A"))
    }
}

/*
 * Rewrites numbers written with ASCII or Kannada digits into spoken Kannada words, while leaving
 * digits that sit inside words unchanged. convert makes one pass over the text and copies letter
 * tokens as they are. At each digit it tries, in a fixed order, a mixed word token, a phone
 * number, a clock time, a decimal and a comma-grouped integer, and falls back to a plain digit
 * run. Each matcher returns a MatchSpan or null, and convert resumes scanning at the span's end.
 * Integers go through convertInt, which splits them by Indian place values and builds the words
 * from the lookup tables; runs that are too long or start with zero are read digit by digit.
 */
package com.raldarel.ime.voice

object KannadaNumbers {
    /**
     * end is the exclusive index in the text where a match stops; value is the replacement words,
     * except from matchCommaGroupedPrefix, where it is the bare ASCII digits.
     */
    private data class MatchSpan(val end: Int, val value: String)

    /**
     * Indexed directly by a digit 0..9; digitsToWords and convertBelow100 rely on exactly ten
     * entries in this order.
     */
    private val UNITS = arrayOf(
        "ಸೊನ್ನೆ", "ಒಂದು", "ಎರಡು", "ಮೂರು", "ನಾಲ್ಕು",
        "ಐದು", "ಆರು", "ಏಳು", "ಎಂಟು", "ಒಂಬತ್ತು",
    )

    /**
     * Indexed by n - 10 for n in 10..19.
     */
    private val TEENS = arrayOf(
        "ಹತ್ತು", "ಹನ್ನೊಂದು", "ಹನ್ನೆರಡು", "ಹದಿಮೂರು", "ಹದಿನಾಲ್ಕು",
        "ಹದಿನೈದು", "ಹದಿನಾರು", "ಹದಿನೇಳು", "ಹದಿನೆಂಟು", "ಹತ್ತೊಂಬತ್ತು",
    )

    /**
     * Used only when the units digit is zero; convertBelow100 returns for n below 20 before
     * reaching here, so indices 0 and 1 are never read.
     */
    private val TENS_EXACT = arrayOf(
        "", "ಹತ್ತು", "ಇಪ್ಪತ್ತು", "ಮೂವತ್ತು", "ನಲವತ್ತು",
        "ಐವತ್ತು", "ಅರವತ್ತು", "ಎಪ್ಪತ್ತು", "ಎಂಬತ್ತು", "ತೊಂಬತ್ತು",
    )

    /**
     * Concatenated with UNIT_SANDHI_SUFFIX, with no space, when the units digit is non-zero; the
     * blank entries for 0 and 1 are never reached.
     */
    private val TENS_STEM = arrayOf(
        "", "", "ಇಪ್ಪತ್ತ", "ಮೂವತ್ತ", "ನಲವತ್ತ",
        "ಐವತ್ತ", "ಅರವತ್ತ", "ಎಪ್ಪತ್ತ", "ಎಂಬತ್ತ", "ತೊಂಬತ್ತ",
    )

    /**
     * Indexed by the units digit 1..9, and index 0 is unused. Several entries begin with a
     * dependent vowel sign so that stem plus suffix forms a single word.
     */
    private val UNIT_SANDHI_SUFFIX = arrayOf(
        "", "ೊಂದು", "ೆರಡು", "ಮೂರು", "ನಾಲ್ಕು",
        "ೈದು", "ಾರು", "ೇಳು", "ೆಂಟು", "ೊಂಬತ್ತು",
    )

    /**
     * HUNDREDS_EXACT serves exact multiples of 100; HUNDREDS_OBLIQUE serves a hundreds digit
     * followed by a remainder, which is joined with a space.
     */
    private val HUNDREDS_EXACT = arrayOf(
        "", "ನೂರು", "ಇನ್ನೂರು", "ಮುನ್ನೂರು", "ನಾಲ್ನೂರು",
        "ಐನೂರು", "ಆರುನೂರು", "ಏಳುನೂರು", "ಎಂಟುನೂರು", "ಒಂಬೈನೂರು",
    )

    private val HUNDREDS_OBLIQUE = arrayOf(
        "", "ನೂರ", "ಇನ್ನೂರ", "ಮುನ್ನೂರ", "ನಾಲ್ನೂರ",
        "ಐನೂರ", "ಆರುನೂರ", "ಏಳುನೂರ", "ಎಂಟುನೂರ", "ಒಂಬೈನೂರ",
    )

    /**
     * Runs longer than this are spoken digit by digit; twelve digits fit comfortably in a Long for
     * convertInt.
     */
    private const val MAX_CARDINAL_DIGITS = 12
    /**
     * Spoken between the integer words and the digit-by-digit fraction.
     */
    private const val DECIMAL_WORD = "ದಶಮಾಂಶ"

    /**
     * Mask over [Character.getType] categories 1..8: letters (Lu, Ll, Lt, Lm, Lo)
     * and marks (Mn, Me, Mc) → 0x1fe.
     */
    private const val WORD_TYPE_MASK = (1 shl 1) or (1 shl 2) or (1 shl 3) or (1 shl 4) or
        (1 shl 5) or (1 shl 6) or (1 shl 7) or (1 shl 8)

    private fun digitValue(ch: Char): Int = when (ch) {
        in '0'..'9' -> ch.code - '0'.code
        in '\u0CE6'..'\u0CEF' -> ch.code - 0x0CE6
        else -> -1
    }

    private fun isDigitChar(ch: Char): Boolean = digitValue(ch) >= 0

    private fun isAsciiLetter(ch: Char): Boolean =
        ch in 'A'..'Z' || ch in 'a'..'z'

    /** Letters, combining marks and underscore count as word characters. */
    private fun isWordLetterOrMark(ch: Char): Boolean {
        if (ch == '_') return true
        // Character.getType returns a category code; shifting 1 by it and testing against the mask
        // checks membership in categories 1..8, so an uppercase letter (type 1) sets bit 1.
        return (WORD_TYPE_MASK and (1 shl Character.getType(ch))) != 0
    }

    /**
     * Normalises Kannada digits to ASCII so that toLong and table indexing work later. Non-digits
     * in the range are dropped, although callers pass ranges that contain only digits.
     */
    private fun toAsciiDigits(text: String, start: Int, end: Int): String =
        buildString(end - start) {
            for (i in start until end) {
                val v = digitValue(text[i])
                if (v >= 0) append(('0'.code + v).toChar())
            }
        }

    /**
     * Reads each ASCII digit as its UNITS word, separated by single spaces, so "07" gives UNITS[0]
     * then UNITS[7]. The input must contain only ASCII digits.
     */
    private fun digitsToWords(asciiDigits: String): String = buildString(asciiDigits.length * 6) {
        for (i in asciiDigits.indices) {
            if (i > 0) append(' ')
            append(UNITS[asciiDigits[i].code - '0'.code])
        }
    }

    /**
     * Expects 0..99. For example, 45 gives tens 4 and units 5, so TENS_STEM[4] +
     * UNIT_SANDHI_SUFFIX[5], while 40 gives TENS_EXACT[4].
     */
    private fun convertBelow100(n: Int): String {
        if (n < 10) return UNITS[n]
        if (n < 20) return TEENS[n - 10]
        val tens = n / 10
        val units = n % 10
        return if (units == 0) TENS_EXACT[tens] else TENS_STEM[tens] + UNIT_SANDHI_SUFFIX[units]
    }

    /**
     * Expects 0..999. For example, 678 gives HUNDREDS_OBLIQUE[6], a space, then
     * convertBelow100(78), while 600 gives HUNDREDS_EXACT[6].
     */
    private fun convertBelow1000(n: Int): String {
        if (n < 100) return convertBelow100(n)
        val hundreds = n / 100
        val rem = n % 100
        return if (rem == 0) {
            HUNDREDS_EXACT[hundreds]
        } else {
            HUNDREDS_OBLIQUE[hundreds] + " " + convertBelow100(rem)
        }
    }

    /** Convert a non-negative integer to Kannada words. */
    fun convertInt(n: Long): String {
        // Zero is voiced only for the whole number; zero place groups further down are simply
        // omitted.
        if (n == 0L) return UNITS[0]
        // Indian place values split the number into crore, lakh, thousand and a remainder below
        // 1000. For example, 12345678 gives crore 1, lakh 23, thousand 45 and belowThousand 678.
        // Crore counts above 99 recurse through convertInt.
        val crore = n / 10_000_000L
        val belowCrore = n % 10_000_000L
        // lakh and thousand each stay within 0..99 because belowCrore is below 10^7 and belowLakh
        // is below 10^5, so convertBelow100 can handle them.
        val lakh = (belowCrore / 100_000L).toInt()
        val belowLakh = (belowCrore % 100_000L).toInt()
        val thousand = belowLakh / 1000
        val belowThousand = belowLakh % 1000
        val parts = ArrayList<String>(4)
        if (crore > 0) parts.add(convertInt(crore) + " ಕೋಟಿ")
        if (lakh > 0) parts.add(convertBelow100(lakh) + " ಲಕ್ಷ")
        if (thousand > 0) {
            // When a remainder follows, the thousand word takes the form with the trailing letter;
            // on its own it takes the bare form.
            val word = if (belowThousand > 0) "ಸಾವಿರದ" else "ಸಾವಿರ"
            // A leading single thousand is said without a preceding "one": 1500 gives the thousand
            // word then convertBelow1000(500). By contrast, 101000 has lakh 1, so "one" is spoken
            // before the thousand word.
            if (thousand == 1 && crore == 0L && lakh == 0) {
                parts.add(word)
            } else {
                parts.add(convertBelow100(thousand) + " " + word)
            }
        }
        if (belowThousand > 0) parts.add(convertBelow1000(belowThousand))
        return parts.joinToString(" ")
    }

    /**
     * Input must be non-empty ASCII digits. Leading zeros are read digit by digit so they stay
     * audible, for example "007". A lone "0" has length 1 and goes to convertInt, which returns
     * UNITS[0].
     */
    private fun convertDigitRunValue(asciiDigits: String): String =
        when {
            asciiDigits.length > MAX_CARDINAL_DIGITS -> digitsToWords(asciiDigits)
            asciiDigits.length > 1 && asciiDigits[0] == '0' -> digitsToWords(asciiDigits)
            else -> convertInt(asciiDigits.toLong())
        }

    /**
     * A digit run ends here only at the end of the text or before a character that is not a
     * letter, mark or digit. A hyphen followed by a letter keeps the word going, so "12-ab" is not
     * a boundary, but a hyphen followed by a digit is.
     */
    private fun isRightBoundary(text: String, end: Int): Boolean {
        if (end >= text.length) return true
        val ch = text[end]
        if (isWordLetterOrMark(ch) || isDigitChar(ch)) return false
        if (ch == '-' &&
            end + 1 < text.length &&
            isWordLetterOrMark(text[end + 1])
        ) {
            return false
        }
        return true
    }

    private fun scanDigitRun(text: String, start: Int): Int {
        var end = start
        while (end < text.length && isDigitChar(text[end])) end++
        return end
    }

    /**
     * Swallow the rest of a mixed token if it contains at least one letter or mark.
     * Digits and hyphens followed by a letter or digit stay part of the token
     * (14-A, 14ನೇ). Returns the token end, or -1 when no letter was seen.
     */
    private fun matchWordBoundFromDigit(text: String, start: Int): Int {
        val len = text.length
        var pos = start
        var end = scanDigitRun(text, pos)
        var seenLetter = false
        while (end < len) {
            val ch = text[end]
            when {
                isWordLetterOrMark(ch) -> {
                    end++
                    seenLetter = true
                }
                isDigitChar(ch) -> end++
                ch == '-' && end + 1 < len &&
                    (isWordLetterOrMark(text[end + 1]) || isDigitChar(text[end + 1])) -> {
                    // Steps past the hyphen. After a digit it scans that run; after a letter, end
                    // stops on the letter so the next iteration records it. "14-A" returns 4,
                    // while "12-34" has no letter and returns -1.
                    pos = end + 1
                    end = if (isDigitChar(text[pos])) scanDigitRun(text, pos) else pos
                }
                else -> break
            }
        }
        return if (seenLetter) end else -1
    }

    /**
     * Beyond the word boundary, a chunk followed by ':', '.' or ',' and then a digit is refused,
     * so times, decimals and comma-grouped numbers are not absorbed as phone groups.
     */
    private fun canBePhoneChunkEnd(text: String, end: Int): Boolean {
        if (!isRightBoundary(text, end)) return false
        if (end + 1 < text.length) {
            val ch = text[end]
            if ((ch == ':' || ch == '.' || ch == ',') && isDigitChar(text[end + 1])) {
                return false
            }
        }
        return true
    }

    /**
     * With a leading '+', any digit run qualifies, even a single group. Without it, at least two
     * groups joined by a space or hyphen are needed, with more than 10 digits in total. The end
     * index never includes a trailing separator.
     */
    private fun matchPhone(text: String, start: Int): MatchSpan? {
        val len = text.length
        val hasPlus = text[start] == '+'
        var pos = if (hasPlus) start + 1 else start
        if (pos >= len || !isDigitChar(text[pos])) return null

        val first = scanDigitRun(text, pos)
        if (!canBePhoneChunkEnd(text, first)) return null
        val groups = ArrayList<String>(4)
        groups.add(toAsciiDigits(text, pos, first))
        pos = first

        while (pos + 1 < len &&
            (text[pos] == ' ' || text[pos] == '-') &&
            isDigitChar(text[pos + 1])
        ) {
            // A group that opens a mixed token such as "5th" ends the number before it, leaving
            // that token to the word handling.
            if (matchWordBoundFromDigit(text, pos + 1) != -1) break
            val chunkEnd = scanDigitRun(text, pos + 1)
            if (!canBePhoneChunkEnd(text, chunkEnd)) break
            groups.add(toAsciiDigits(text, pos + 1, chunkEnd))
            pos = chunkEnd
        }

        val digits = groups.joinToString("")
        return when {
            hasPlus -> MatchSpan(pos, digitsToWords(digits))
            // "98450 12345" has exactly 10 digits and is rejected, but "+91 98450 12345" is read
            // as 12 separate digit words.
            groups.size < 2 || digits.length <= 10 -> null
            else -> MatchSpan(pos, digitsToWords(digits))
        }
    }

    private fun matchClockTime(text: String, start: Int): MatchSpan? {
        val len = text.length
        val hEnd = scanDigitRun(text, start)
        val hLen = hEnd - start
        // Hours take one or two digits; hEnd + 3 > len makes sure there is room for the colon and
        // two minute digits.
        if (hLen !in 1..2 || hEnd + 3 > len || text[hEnd] != ':') return null
        val mEnd = scanDigitRun(text, hEnd + 1)
        if (mEnd - (hEnd + 1) != 2) return null

        var end = mEnd
        val parts = ArrayList<String>(3)
        parts.add(toAsciiDigits(text, start, hEnd))
        parts.add(toAsciiDigits(text, hEnd + 1, mEnd))
        // An optional seconds part needs exactly two digits. Otherwise end stays after the minutes
        // and the check below rejects the whole match, so "10:30:5" returns null.
        if (end + 3 <= len && text[end] == ':') {
            val sEnd = scanDigitRun(text, end + 1)
            if (sEnd - (end + 1) == 2) {
                parts.add(toAsciiDigits(text, end + 1, sEnd))
                end = sEnd
            }
        }
        if (!isRightBoundary(text, end)) return null
        if (end + 1 < len && (text[end] == ':' || text[end] == '.') && isDigitChar(text[end + 1])) {
            return null
        }
        // Each part is spoken as a cardinal, so "9:05" becomes convertInt(9) then convertInt(5).
        return MatchSpan(end, parts.joinToString(" ") { convertInt(it.toLong()) })
    }

    /**
     * Comma-grouped integer; returns its digits without commas.
     * - Indian grouping: first group of 1–2 digits, middle groups of 2, last group of 3 (1,23,45,678).
     * - Western grouping: first group of 1–3 digits, every later group of 3 (123,456).
     * Other shapes (12,3,4; 1,5,23) are not matched.
     */
    private fun matchCommaGroupedPrefix(text: String, start: Int): MatchSpan? {
        val len = text.length
        val firstEnd = scanDigitRun(text, start)
        val firstLen = firstEnd - start
        // The first group must have 1–3 digits and be followed by a comma with at least one more
        // character.
        if (firstLen !in 1..3 || firstEnd + 1 >= len || text[firstEnd] != ',') return null

        val groups = ArrayList<Int>(4)
        val valueDigits = StringBuilder(16)
        var end = firstEnd
        groups.add(firstLen)
        valueDigits.append(toAsciiDigits(text, start, end))

        while (end + 1 < len && text[end] == ',' && isDigitChar(text[end + 1])) {
            val groupEnd = scanDigitRun(text, end + 1)
            val gLen = groupEnd - (end + 1)
            // A group of another length stops the loop before its comma; "1,5,23" stops at "5",
            // leaves one group, and returns null.
            if (gLen !in 2..3) break
            groups.add(gLen)
            valueDigits.append(toAsciiDigits(text, end + 1, groupEnd))
            end = groupEnd
        }
        if (groups.size < 2) return null

        // Indian shape: 1,23,45,678 gives groups [1,2,2,3]. A shape like 12,345 satisfies both
        // tests.
        val lastIsThousandsThree =
            (firstLen == 1 || firstLen == 2) &&
                groups[groups.lastIndex] == 3 &&
                (1 until groups.lastIndex).all { groups[it] == 2 }
        val leadingThousandsGroup =
            firstLen in 1..3 && (1 until groups.size).all { groups[it] == 3 }
        if (!lastIsThousandsThree && !leadingThousandsGroup) return null

        // A comma and digit left after the accepted groups means the shape was broken partway, so
        // nothing matches.
        if (end + 1 < len && text[end] == ',' && isDigitChar(text[end + 1])) return null
        return MatchSpan(end, valueDigits.toString())
    }

    private fun matchDecimal(text: String, start: Int): MatchSpan? {
        // With "1.2.3", the run "1" is read as a plain number because the full decimal is
        // rejected. This guard then stops "2.3" from being read as a decimal of its own.
        if (start >= 2 && text[start - 1] == '.' && isDigitChar(text[start - 2])) return null
        val len = text.length
        val grouped = matchCommaGroupedPrefix(text, start)
        val integerEnd: Int
        val integerDigits: String
        if (grouped != null) {
            integerEnd = grouped.end
            integerDigits = grouped.value
        } else {
            integerEnd = scanDigitRun(text, start)
            if (integerEnd == start) return null
            integerDigits = toAsciiDigits(text, start, integerEnd)
        }
        if (integerEnd + 1 >= len || text[integerEnd] != '.' || !isDigitChar(text[integerEnd + 1])) {
            return null
        }
        val fracEnd = scanDigitRun(text, integerEnd + 1)
        if (!isRightBoundary(text, fracEnd)) return null
        if (fracEnd + 1 < len && text[fracEnd] == '.' && isDigitChar(text[fracEnd + 1])) {
            return null
        }
        // "3.14" gives convertInt(3), DECIMAL_WORD, then UNITS[1] and UNITS[4], because the
        // fraction is always read digit by digit.
        val integerWords = convertDigitRunValue(integerDigits)
        val fracDigits = toAsciiDigits(text, integerEnd + 1, fracEnd)
        return MatchSpan(fracEnd, integerWords + " " + DECIMAL_WORD + " " + digitsToWords(fracDigits))
    }

    /**
     * Convert digits (ASCII 0-9 and Kannada ೦-೯) in [text] to Kannada words.
     * Preserves digits embedded in words (mixed alnum, 1st, abc-1).
     */
    fun convert(text: String): String {
        if (text.isEmpty()) return text
        val len = text.length
        val out = StringBuilder(len + 32)
        var i = 0
        while (i < len) {
            val ch = text[i]
            when {
                // A plus sign starts a phone number only when no letter or digit precedes it, so
                // in "a+1" the plus is copied and the 1 is handled separately.
                ch == '+' && (i == 0 || !isWordLetterOrMark(text[i - 1]) && !isDigitChar(text[i - 1])) -> {
                    val phone = matchPhone(text, i)
                    if (phone != null) {
                        out.append(phone.value)
                        i = phone.end
                    } else {
                        out.append(ch)
                        i++
                    }
                }
                isWordLetterOrMark(ch) -> {
                    // Tokens that start with an ASCII letter also take in hyphen-joined parts, so
                    // "abc-1" stays whole; other scripts stop at a hyphen.
                    val end = if (isAsciiLetter(ch)) {
                        var end = i + 1
                        while (end < len) {
                            val c = text[end]
                            if (isWordLetterOrMark(c) || isDigitChar(c)) {
                                end++
                            } else if (c == '-' && end + 1 < len &&
                                (isWordLetterOrMark(text[end + 1]) || isDigitChar(text[end + 1]))
                            ) {
                                end++
                            } else {
                                break
                            }
                        }
                        end
                    } else {
                        var end = i + 1
                        while (end < len &&
                            (isWordLetterOrMark(text[end]) || isDigitChar(text[end]))
                        ) {
                            end++
                        }
                        end
                    }
                    // The token is copied verbatim, so any digits inside it are never converted.
                    out.append(text, i, end)
                    i = end
                }
                isDigitChar(ch) -> {
                    // Order matters: mixed tokens are kept first ("14ನೇ"), phone numbers win over
                    // bare runs, and times are tried before decimals.
                    val wordBound = matchWordBoundFromDigit(text, i)
                    when {
                        wordBound != -1 -> {
                            out.append(text, i, wordBound)
                            i = wordBound
                        }
                        matchPhone(text, i)?.let { phone ->
                            out.append(phone.value)
                            i = phone.end
                            true
                        } == true -> Unit
                        matchClockTime(text, i)?.let { clock ->
                            out.append(clock.value)
                            i = clock.end
                            true
                        } == true -> Unit
                        matchDecimal(text, i)?.let { decimal ->
                            out.append(decimal.value)
                            i = decimal.end
                            true
                        } == true -> Unit
                        matchCommaGroupedPrefix(text, i)?.let { grouped ->
                            if (isRightBoundary(text, grouped.end)) {
                                out.append(convertDigitRunValue(grouped.value))
                                i = grouped.end
                                true
                            } else {
                                false
                            }
                        } == true -> Unit
                        else -> {
                            // A plain run at a boundary is read as a cardinal, so "2024" becomes
                            // convertInt(2024).
                            val end = scanDigitRun(text, i)
                            if (isRightBoundary(text, end)) {
                                out.append(convertDigitRunValue(toAsciiDigits(text, i, end)))
                                i = end
                            } else {
                                out.append(text, i, end)
                                i = end
                            }
                        }
                    }
                }
                else -> {
                    out.append(ch)
                    i++
                }
            }
        }
        return out.toString()
    }
}

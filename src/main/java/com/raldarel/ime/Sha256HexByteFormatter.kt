/*
 * Formats one byte as two lowercase hex digits in the US locale.
 */
package com.raldarel.ime

import java.util.Locale

internal object Sha256HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence =
        String.format(Locale.US, "%02x", b)
}

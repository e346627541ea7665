/*
 * Selector that returns a speak chunk spec's text field unchanged.
 */
package com.raldarel.ime

internal object SpeakChunkTextSelector : (SottoImeService.SpeakChunkSpec) -> CharSequence {
    override fun invoke(chunk: SottoImeService.SpeakChunkSpec): CharSequence = chunk.text
}

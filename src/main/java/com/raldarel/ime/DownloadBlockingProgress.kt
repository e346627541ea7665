/*
 * Progress callback that stores each report's bytesDone in the shared LongRef, then forwards the
 * report unchanged to onProgress.
 */
package com.raldarel.ime

import kotlin.jvm.internal.Ref

internal class DownloadBlockingProgress(
    private val lastBytesDone: Ref.LongRef,
    private val onProgress: (Long, Long, String) -> Unit,
) : (Long, Long, String) -> Unit {
    override fun invoke(bytesDone: Long, totalBytes: Long, name: String) {
        lastBytesDone.element = bytesDone
        onProgress.invoke(bytesDone, totalBytes, name)
    }
}

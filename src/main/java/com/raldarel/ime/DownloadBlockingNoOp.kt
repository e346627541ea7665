/*
 * Progress callback with the (bytesDone, totalBytes, name) shape that discards every report.
 */
package com.raldarel.ime

internal object DownloadBlockingNoOp : (Long, Long, String) -> Unit {
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") bytesDone: Long,
        @Suppress("UNUSED_PARAMETER") totalBytes: Long,
        @Suppress("UNUSED_PARAMETER") name: String,
    ) = Unit
}

/*
 * Progress callback that posts each report to the downloader's mainHandler, so onProgress runs on
 * that handler's thread instead of inline.
 */
package com.raldarel.ime

internal class DownloadProgressPoster(
    private val downloader: PackDownloader,
    private val onProgress: (Long, Long, String) -> Unit,
) : (Long, Long, String) -> Unit {
    override fun invoke(bytesDone: Long, totalBytes: Long, name: String) {
        downloader.mainHandler.post { onProgress(bytesDone, totalBytes, name) }
    }
}

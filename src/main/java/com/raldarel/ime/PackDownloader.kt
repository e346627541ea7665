package com.raldarel.ime

import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Off-main language-pack downloader.
 *
 * Downloads from the single allowed host [ALLOWED_HOST] only, writes
 * strictly to `context.filesDir/models/<pack_id>/`, verifies every file
 * against the manifest SHA-256 + byte size, then marks the pack ready.
 *
 * ### Trust boundary
 *  * HTTPS only (no cleartext), one allowed host, one redirect policy.
 *  * Manifest + file URLs are built from a pack id validated as
 *    `[a-z0-9_-]`; nested paths and `..` never reach the network.
 *  * Wrong size or SHA-256 deletes the bad `.part` file; it never
 *    replaces the final file.
 *
 * ### Threading
 *  * [startDownload] runs the transfer on a private single-thread executor
 *    and delivers [DownloadResult] on the main thread.
 *  * [downloadBlocking] is the synchronous engine and must not be
 *    called on the main thread.
 *
 * ### Progress
 *  * Throttled by byte delta (>= [PROGRESS_EMIT_MIN_BYTES]) or elapsed
 *    time (>= [PROGRESS_EMIT_MIN_MS]), always clamped to
 *    `totalBytesExpected` so the bar can never exceed 100 %.
 *
 * Uses `java.net.HttpURLConnection` + SHA-256 streaming.
 */
class PackDownloader(
    private val filesDir: File,
    internal val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {

    /** Thrown when the transfer is cancelled through a [DownloadHandle]. */
    private class CancelledTransferException : IOException("Transfer cancelled")

    /**
     * Terminal outcome of a download. [Success] only when `models/<lang>/`
     * is ready; partials live as `.part` files and may be resumed / retried.
     */
    sealed class DownloadResult {
        /** Every byte verified and the pack is ready to select. */
        data class Success(
            val packId: String,
            val installedDir: File,
            val files: List<ManifestFile>,
            val totalBytes: Long,
        ) : DownloadResult()

        /**
         * Transfer failed (network, disk, hash, or I/O). [userMessage] is
         * family-friendly English; [technicalReason] is for logs.
         */
        data class Failure(
            val packId: String,
            val kind: ErrorKind,
            val userMessage: String,
            val technicalReason: String,
            val requiredBytes: Long = 0L,
            val availableBytes: Long = 0L,
        ) : DownloadResult()

        /** User cancelled. `.part` files remain for a later resume. */
        data class Cancelled(
            val packId: String,
            val bytesDone: Long,
            val bytesTotal: Long,
        ) : DownloadResult()
    }

    /** Why a download could not complete. */
    enum class ErrorKind {
        /**
         * Also used for HTTP statuses other than a manifest 404.
         */
        NO_NETWORK,
        DISK_FULL,
        HASH_MISMATCH,
        /**
         * Also used for an invalid pack id and for a missing manifest (HTTP 404).
         */
        BAD_MANIFEST,
        HOST_REFUSED,
        PERMISSION_MISSING,
        IO_ERROR,
    }

    /** Controller-held handle to cancel a running download. */
    class DownloadHandle {
        private val cancelled = AtomicBoolean(false)
        private val activeConn = AtomicReference<HttpURLConnection?>(null)

        val isCancelled: Boolean get() = cancelled.get()

        fun cancel() {
            cancelled.set(true)
            // Closing the socket unblocks a read() on this worker thread.
            activeConn.getAndSet(null)?.let {
                try { it.disconnect() } catch (e: Throwable) { }
            }
        }

        /**
         * Closes the race with cancel(): if cancel() ran before this connection was attached, it
         * is disconnected here, so either side always disconnects it and a cancel is never lost.
         */
        internal fun attachConnection(conn: HttpURLConnection?) {
            activeConn.set(conn)
            if (cancelled.get() && conn != null) {
                try { conn.disconnect() } catch (e: Throwable) { }
            }
        }
    }

    /** One file in the v1 manifest. */
    data class ManifestFile(
        val name: String,
        val bytes: Long,
        val sha256: String,
    )

    /** Parsed `manifest.json`. */
    data class PackManifest(
        val packId: String,
        val totalBytes: Long,
        val files: List<ManifestFile>,
    )

    /**
     * The single worker serialises downloads and sweeps. The daemon thread does not keep the
     * process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SottoPackDownloader").apply { isDaemon = true }
    }

    /** Cancel any in-flight work and stop the worker thread. */
    fun shutdown() {
        // Queued tasks that have not started are dropped, so their onComplete is never posted.
        executor.shutdownNow()
    }

    /**
     * Remove stale `*.part` files (older than [STALE_PART_MAX_AGE_MS]) on the
     * worker thread so abandoned transfers cannot grow without bound.
     * Best-effort; never throws.
     */
    fun sweepStalePartsAsync() {
        executor.execute { sweepStaleParts(filesDir) }
    }

    /**
     * Start a guarded asynchronous download of [packId] (e.g. `nl`).
     *
     * Pre-flight disk check runs inside the transfer. [onProgress] and
     * [onComplete] are delivered on the **main thread** via [mainHandler].
     */
    fun startDownload(
        packId: String,
        languageDisplayName: String,
        onProgress: (Long, Long, String) -> Unit,
        onComplete: (DownloadResult) -> Unit,
    ): DownloadHandle {
        // The handle is returned before the task runs. Cancelling that early makes
        // downloadBlocking return Cancelled with 0 bytes.
        val handle = DownloadHandle()
        executor.execute {
            val result = downloadBlocking(packId, languageDisplayName, handle, DownloadProgressPoster(this, onProgress))
            // Posted after every progress post from the same worker, so on the main looper
            // completion arrives after the last progress update.
            mainHandler.post { onComplete(result) }
        }
        return handle
    }

    /**
     * Synchronous download engine. Must **not** run on the main thread.
     */
    fun downloadBlocking(
        packId: String,
        languageDisplayName: String,
        handle: DownloadHandle = DownloadHandle(),
        onProgress: (bytesDone: Long, bytesTotal: Long, fileName: String) -> Unit = DownloadBlockingNoOp,
    ): DownloadResult {
        // Fails loudly instead of returning a Failure, because the caller's threading is wrong
        // rather than the download.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("PackDownloader must not run on the main thread")
        }
        val safePackId = try {
            requireSafePackId(packId)
        } catch (e: IllegalArgumentException) {
            // The raw id is reported because no validated id exists yet.
            return DownloadResult.Failure(
                packId = packId,
                kind = ErrorKind.BAD_MANIFEST,
                userMessage = "The pack list could not be read. Try again later.",
                technicalReason = e.message ?: "Invalid pack id",
            )
        }

        // Best-effort tidy-up so abandoned .part files cannot accumulate.
        sweepStaleParts(filesDir)

        var totalExpected = 0L
        val bytesDone = Ref.LongRef()
        try {
            if (handle.isCancelled) return DownloadResult.Cancelled(safePackId, 0, 0)

            // ---- 1. manifest (never written to the target until verified)
            onProgress(0L, totalExpected, MANIFEST_NAME)
            val manifestJson = fetchManifestText(buildPackFileUrl(safePackId, MANIFEST_NAME), handle)
            val manifest = parseManifestJson(manifestJson, safePackId)
            totalExpected = manifest.totalBytes
            if (handle.isCancelled) return DownloadResult.Cancelled(safePackId, 0, totalExpected)

            // ---- 2. ensure models root, preflight space, stage manifest
            val modelsRoot = modelsRoot(filesDir)
            // The second isDirectory check covers the directory being created by someone else
            // between the first check and mkdirs().
            if (!modelsRoot.isDirectory && !modelsRoot.mkdirs() && !modelsRoot.isDirectory) {
                return DownloadResult.Failure(
                    packId = safePackId,
                    kind = ErrorKind.IO_ERROR,
                    userMessage = "Download stopped before finishing. Try again.",
                    technicalReason = "Could not create ${modelsRoot.absolutePath}",
                )
            }
            preflightDiskSpace(modelsRoot, manifest.totalBytes)

            val packDir = File(modelsRoot, safePackId)
            if (!packDir.isDirectory && !packDir.mkdirs() && !packDir.isDirectory) {
                return DownloadResult.Failure(
                    packId = safePackId,
                    kind = ErrorKind.IO_ERROR,
                    userMessage = "Download stopped before finishing. Try again.",
                    technicalReason = "Could not create ${packDir.absolutePath}",
                )
            }

            // The manifest is staged as .part before any model file. inspectPartialProgress reads
            // it to estimate resume progress, and it becomes manifest.json only after every file
            // verifies.
            val manifestPart = File(packDir, MANIFEST_PART_NAME)
            manifestPart.writeText(manifestJson, Charsets.UTF_8)

            // ---- 3. each model file (skip files already verified on disk)
            var completed = 0L
            for (file in manifest.files) {
                if (handle.isCancelled) {
                    return DownloadResult.Cancelled(safePackId, bytesDone.element, totalExpected)
                }
                val target = File(packDir, file.name)
                // A file that already matches is reused without network traffic, but it is read in
                // full to hash it. Both sides are lowercase hex, so the string compare is exact.
                if (target.isFile &&
                    target.length() == file.bytes &&
                    sha256Hex(target) == file.sha256
                ) {
                    completed += file.bytes
                    bytesDone.element = completed
                    onProgress(completed, totalExpected, file.name)
                    continue
                }

                // Inner progress updates bytesDone so a cancel mid-file reports the bytes actually
                // received.
                downloadAndVerifyFile(
                    packId = safePackId,
                    packDir = packDir,
                    entry = file,
                    completedBeforeFile = completed,
                    totalPackBytes = totalExpected,
                    handle = handle,
                    onProgress = DownloadBlockingProgress(bytesDone, onProgress),
                )
                // Adds the manifest size, which equals the verified file's length.
                completed += file.bytes
                bytesDone.element = completed
                onProgress(completed, totalExpected, file.name)
            }

            // ---- 4. promote manifest last (single authoritative readiness marker)
            val manifestFinal = File(packDir, MANIFEST_NAME)
            // renameTo can fail when the target already exists. Writing the text directly still
            // leaves a readable final manifest.
            if (!manifestPart.renameTo(manifestFinal)) {
                manifestFinal.writeText(manifestJson, Charsets.UTF_8)
                manifestPart.delete()
            }

            Log.i(
                TAG,
                "PACK_DOWNLOAD_OK: pack=$safePackId files=${manifest.files.size} bytes=${manifest.totalBytes}",
            )
            return DownloadResult.Success(safePackId, packDir, manifest.files, manifest.totalBytes)
        } catch (e: CancelledTransferException) {
            Log.i(TAG, "PACK_DOWNLOAD_CANCELLED: pack=$safePackId done=${bytesDone.element} total=$totalExpected")
            return DownloadResult.Cancelled(safePackId, bytesDone.element, totalExpected)
        } catch (e: DiskFullException) {
            Log.w(TAG, "PACK_DOWNLOAD_DISK_FULL: pack=$safePackId need=${e.requiredBytes} have=${e.availableBytes}")
            return DownloadResult.Failure(
                packId = safePackId,
                kind = ErrorKind.DISK_FULL,
                userMessage = e.userMessage,
                technicalReason = e.message ?: "Disk full",
                requiredBytes = e.requiredBytes,
                availableBytes = e.availableBytes,
            )
        } catch (e: HashMismatchException) {
            Log.w(TAG, "PACK_DOWNLOAD_HASH_MISMATCH: pack=$safePackId err=${e.message}")
            return DownloadResult.Failure(
                packId = safePackId,
                kind = ErrorKind.HASH_MISMATCH,
                userMessage = "The download was damaged. Try again.",
                technicalReason = e.message ?: "SHA-256 mismatch",
            )
        } catch (e: HostRefusedException) {
            Log.w(TAG, "PACK_DOWNLOAD_HOST_REFUSED: pack=$safePackId err=${e.message}")
            return DownloadResult.Failure(
                packId = safePackId,
                kind = ErrorKind.HOST_REFUSED,
                userMessage = "Download blocked because the server host changed.",
                technicalReason = e.message ?: "Host refused",
            )
        } catch (e: ManifestException) {
            Log.w(TAG, "PACK_DOWNLOAD_BAD_MANIFEST: pack=$safePackId err=${e.message}")
            return DownloadResult.Failure(
                packId = safePackId,
                kind = ErrorKind.BAD_MANIFEST,
                userMessage = "The pack list could not be read. Try again later.",
                technicalReason = e.message ?: "Malformed manifest",
            )
        } catch (e: SecurityException) {
            // Android raises SecurityException when the app lacks the INTERNET permission.
            Log.w(TAG, "PACK_DOWNLOAD_NO_INTERNET_PERMISSION: pack=$safePackId err=${e.message}")
            return DownloadResult.Failure(
                packId = safePackId,
                kind = ErrorKind.PERMISSION_MISSING,
                userMessage = "This build has no network permission. English still works.",
                technicalReason = e.message ?: "Missing INTERNET permission",
            )
        } catch (e: HttpStatusException) {
            Log.w(TAG, "PACK_DOWNLOAD_HTTP_${e.code}: pack=$safePackId err=${e.message}")
            return when {
                // totalExpected stays 0 until the manifest parses, and the parser rejects a total
                // of 0, so a 404 here means the manifest itself was not found. A 404 on a model
                // file falls to NO_NETWORK.
                e.code == HttpURLConnection.HTTP_NOT_FOUND && totalExpected == 0L -> DownloadResult.Failure(
                    packId = safePackId,
                    kind = ErrorKind.BAD_MANIFEST,
                    userMessage = "The pack list is missing. Try again later.",
                    technicalReason = e.message ?: "HTTP 404",
                )
                else -> DownloadResult.Failure(
                    packId = safePackId,
                    kind = ErrorKind.NO_NETWORK,
                    userMessage = "$languageDisplayName needs a download. English still works.",
                    technicalReason = e.message ?: "HTTP ${e.code}",
                )
            }
        } catch (e: Throwable) {
            // cancel() disconnects the socket, which makes a blocked read throw an ordinary
            // IOException; the flag check turns that into Cancelled instead of a network or I/O
            // failure.
            if (handle.isCancelled) {
                Log.i(TAG, "PACK_DOWNLOAD_CANCELLED_IO: pack=$safePackId done=${bytesDone.element} total=$totalExpected")
                return DownloadResult.Cancelled(safePackId, bytesDone.element, totalExpected)
            }
            // Only these connection-level failures count as no network. Other exceptions, such as
            // disk write errors, report IO_ERROR.
            val isNetwork = e is UnknownHostException ||
                e is ConnectException ||
                e is SocketTimeoutException ||
                e is NoRouteToHostException ||
                e is SSLException
            val kind = if (isNetwork) ErrorKind.NO_NETWORK else ErrorKind.IO_ERROR
            Log.w(
                TAG,
                "PACK_DOWNLOAD_FAILED: pack=$safePackId net=$isNetwork ${e.javaClass.simpleName}: ${e.message}",
            )
            return DownloadResult.Failure(
                packId = safePackId,
                kind = kind,
                userMessage = if (isNetwork) {
                    "$languageDisplayName needs a download. English still works."
                } else {
                    "Download stopped before finishing. Try again."
                },
                technicalReason = "${e.javaClass.simpleName}: ${e.message}",
            )
        }
    }

    /**
     * Abort before writing when free space is below pack size + headroom.
     */
    @Throws(DiskFullException::class)
    private fun preflightDiskSpace(modelsRoot: File, packTotalBytes: Long) {
        // For a 50 MB pack, required is 52,428,800 + 209,715,200 = 262,144,000 bytes. This uses
        // the full pack size, even when some files are already on disk.
        val required = packTotalBytes + DISK_HEADROOM_BYTES
        val stat = StatFs(modelsRoot.absolutePath)
        val available = stat.availableBytes
        if (available < required) {
            // Needed MB rounds up and available MB rounds down. For example, 262,144,001 bytes
            // needed shows as 251 MB.
            val needMb = (required + BYTES_PER_MB - 1) / BYTES_PER_MB
            val haveMb = available / BYTES_PER_MB
            throw DiskFullException(
                requiredBytes = required,
                availableBytes = available,
                userMessage = "Needs ${needMb} MB free. You have ${haveMb} MB.",
            )
        }
    }

    @Throws(IOException::class)
    private fun fetchManifestText(url: URL, handle: DownloadHandle): String {
        val conn = openPinnedGet(url, rangeStart = null, handle = handle)
        try {
            val code = conn.responseCode
            // Only 200 is accepted because the manifest is never requested with a Range.
            if (code != HttpURLConnection.HTTP_OK) {
                throw HttpStatusException(code, "Manifest HTTP $code for $url")
            }
            conn.inputStream.use { input ->
                return readBoundedUtf8(input, MAX_MANIFEST_BYTES, handle)
            }
        } finally {
            // Detaching first means a later cancel() does not touch this closed connection.
            handle.attachConnection(null)
            conn.disconnect()
        }
    }

    /**
     * Download one pack file with `.part` resume and one hash-mismatch
     * retry. Throws [CancelledTransferException] when cancelled mid-transfer.
     */
    @Throws(IOException::class)
    private fun downloadAndVerifyFile(
        packId: String,
        packDir: File,
        entry: ManifestFile,
        completedBeforeFile: Long,
        totalPackBytes: Long,
        handle: DownloadHandle,
        onProgress: (Long, Long, String) -> Unit,
    ) {
        val final = File(packDir, entry.name)
        val part = File(packDir, entry.name + PART_SUFFIX)
        val fileUrl = buildPackFileUrl(packId, entry.name)

        // On the last attempt every branch either returns or throws, so control never falls out of
        // this loop silently.
        for (attempt in 1..MAX_HASH_ATTEMPTS) {
            if (handle.isCancelled) throw CancelledTransferException()

            var existingPart = when {
                part.isFile -> part.length()
                else -> 0L
            }
            when {
                // A part longer than the manifest size cannot be a valid prefix, so it is dropped.
                existingPart > entry.bytes -> {
                    part.delete()
                    existingPart = 0L
                }
                // A part that already has the full size is usually left from a run that stopped
                // between hashing and rename. It is checked and promoted without a network
                // request.
                existingPart == entry.bytes && existingPart > 0L -> {
                    if (sha256Hex(part) == entry.sha256) {
                        renamePartToFinal(part, final)
                        return
                    }
                    Log.w(TAG, "PACK_PART_BAD_HASH_BEFORE_RESUME: file=${entry.name} deleting part")
                    part.delete()
                    existingPart = 0L
                }
            }

            // Reports the existing prefix first, so the bar starts at the resumed position before
            // the first network read.
            if (existingPart > 0L) {
                onProgress(
                    (completedBeforeFile + existingPart).coerceAtMost(totalPackBytes),
                    totalPackBytes,
                    entry.name,
                )
            }

            try {
                streamFileToPart(
                    fileUrl = fileUrl,
                    partFile = part,
                    entry = entry,
                    initialPartBytes = existingPart,
                    completedBeforeFile = completedBeforeFile,
                    totalPackBytes = totalPackBytes,
                    handle = handle,
                    onProgress = onProgress,
                )
            } catch (e: OversizedStreamException) {
                // An oversized body never matches, so the part is removed and the next attempt
                // starts at zero. On the last attempt it is reported as HASH_MISMATCH.
                part.delete()
                Log.w(
                    TAG,
                    "PACK_FILE_OVERSIZED: pack=$packId file=${entry.name} attempt=$attempt/$MAX_HASH_ATTEMPTS err=${e.message}",
                )
                if (attempt == MAX_HASH_ATTEMPTS) {
                    throw HashMismatchException(
                        e.message ?: "Stream exceeded declared bytes for ${entry.name}",
                    )
                }
                continue
            }

            if (handle.isCancelled) throw CancelledTransferException()

            val finalSize = if (part.isFile) part.length() else 0L
            // A short body is not retried inside this loop. The part is kept, and the generic
            // catch reports IO_ERROR so a later run can resume it.
            if (finalSize < entry.bytes) {
                throw IOException("Incomplete transfer for ${entry.name}: got $finalSize of ${entry.bytes} bytes")
            }
            if (finalSize > entry.bytes) {
                part.delete()
                if (attempt == MAX_HASH_ATTEMPTS) {
                    throw HashMismatchException("${entry.name} exceeded declared size ($finalSize > ${entry.bytes})")
                }
                continue
            }

            // The hash covers the whole part, including any resumed prefix. A mismatch deletes it
            // all, so the retry downloads from byte 0.
            val actualSha = sha256Hex(part)
            if (actualSha == entry.sha256) {
                renamePartToFinal(part, final)
                Log.i(
                    TAG,
                    "PACK_FILE_VERIFIED: pack=$packId file=${entry.name} bytes=${entry.bytes} sha256=${actualSha.take(16)}...",
                )
                return
            }

            part.delete()
            Log.w(
                TAG,
                "PACK_FILE_HASH_MISMATCH: pack=$packId file=${entry.name} " +
                    "attempt=$attempt/$MAX_HASH_ATTEMPTS expected=${entry.sha256.take(16)}... got=${actualSha.take(16)}...",
            )
            if (attempt == MAX_HASH_ATTEMPTS) {
                throw HashMismatchException(
                    "SHA-256 mismatch for ${entry.name} after $MAX_HASH_ATTEMPTS attempts",
                )
            }
        }
    }

    /**
     * Stream bytes into [partFile] starting at [initialPartBytes], validating
     * `Content-Range` on resume. Aborts if the stream would exceed
     * [ManifestFile.bytes] (fail closed before hashing).
     *
     * @throws OversizedStreamException when the HTTP body is larger than
     *   the manifest entry allows.
     */
    @Throws(IOException::class)
    private fun streamFileToPart(
        fileUrl: URL,
        partFile: File,
        entry: ManifestFile,
        initialPartBytes: Long,
        completedBeforeFile: Long,
        totalPackBytes: Long,
        handle: DownloadHandle,
        onProgress: (Long, Long, String) -> Unit,
    ) {
        var startByte = initialPartBytes
        var rangeRetried = false

        // This loop repeats only after the 416 fallback. Every other path returns or throws, so
        // the final throw is reached only when cancelled.
        while (!handle.isCancelled) {
            val conn = openPinnedGet(fileUrl, rangeStart = if (startByte > 0L) startByte else null, handle = handle)
            try {
                val code = conn.responseCode
                when {
                    // A 416 on a resume is retried once as a full GET. rangeRetried stops a second
                    // 416 from looping, and `continue` still runs the finally block that
                    // disconnects this response.
                    code == 416 && startByte > 0L && !rangeRetried -> {
                        // Server no longer honours the partial — fall back to a full GET.
                        partFile.delete()
                        startByte = 0L
                        rangeRetried = true
                        continue
                    }
                    code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL -> {
                        throw HttpStatusException(code, "HTTP $code downloading ${entry.name}")
                    }
                }

                // Appending happens only for a 206 on a resume. Any 200 rewrites the file from
                // byte 0, so a server that ignores Range cannot leave a doubled prefix.
                val append = startByte > 0L && code == HttpURLConnection.HTTP_PARTIAL
                if (startByte > 0L && code == HttpURLConnection.HTTP_PARTIAL) {
                    val contentRange = conn.getHeaderField("Content-Range")
                    // A 206 without a Content-Range header is not checked and is appended. A
                    // header that does not parse or starts at another offset deletes the part and
                    // fails.
                    if (contentRange != null && !isExpectedRangeStart(contentRange, startByte)) {
                        partFile.delete()
                        throw IOException("Unexpected Content-Range '$contentRange' for ${entry.name}")
                    }
                } else if (startByte > 0L) {
                    // 200 after a Range request — server ignored Range; truncate.
                    partFile.delete()
                    startByte = 0L
                }

                var bytesWritten = startByte
                var lastReportedBytes = bytesWritten
                var lastEmitAt = System.currentTimeMillis()
                val buffer = ByteArray(STREAM_BUFFER_BYTES)
                conn.inputStream.use { input ->
                    FileOutputStream(partFile, append).use { out ->
                        while (true) {
                            if (handle.isCancelled) {
                                // Flushed before throwing so the bytes already received stay in
                                // the part for a resume.
                                out.flush()
                                throw CancelledTransferException()
                            }
                            val read = input.read(buffer)
                            if (read == -1) {
                                out.flush()
                                break
                            }
                            if (read <= 0) continue
                            val next = bytesWritten + read
                            // Checked before writing, so the .part file never grows past the
                            // manifest size. bytesWritten starts at the resume offset, so the
                            // limit covers the whole file and not just this response.
                            if (next > entry.bytes) {
                                out.flush()
                                throw OversizedStreamException(
                                    "Stream exceeded declared bytes for ${entry.name}",
                                )
                            }
                            out.write(buffer, 0, read)
                            bytesWritten = next
                            val now = System.currentTimeMillis()
                            val bytesDelta = bytesWritten - lastReportedBytes
                            val timeDelta = now - lastEmitAt
                            // Emits once at least 64 KiB has arrived since the last report or 120
                            // ms has passed. With a 64 KiB buffer, a full read can trigger a
                            // report by itself.
                            if (bytesDelta >= PROGRESS_EMIT_MIN_BYTES || timeDelta >= PROGRESS_EMIT_MIN_MS) {
                                lastReportedBytes = bytesWritten
                                lastEmitAt = now
                                val done = (completedBeforeFile + bytesWritten).coerceAtMost(totalPackBytes)
                                onProgress(done, totalPackBytes, entry.name)
                            }
                        }
                    }
                }
                // A final emit runs regardless of the throttle, so the last chunk is always
                // reported.
                val done = (completedBeforeFile + bytesWritten).coerceAtMost(totalPackBytes)
                onProgress(done, totalPackBytes, entry.name)
                return
            } finally {
                handle.attachConnection(null)
                conn.disconnect()
            }
        }
        throw CancelledTransferException()
    }

    /**
     * Parse `bytes 12345-...` from a `Content-Range` and compare to the
     * resume offset. Unparseable headers are treated as mismatch (fail closed).
     */
    private fun isExpectedRangeStart(contentRange: String, expectedStart: Long): Boolean {
        // Accepts forms like "bytes 1000-4999/5000", where the start is 1000. A start too large
        // for Long gives null and counts as a mismatch.
        val match = CONTENT_RANGE_REGEX.matchEntire(contentRange.trim()) ?: return false
        val rangeStart = match.groupValues[1].toLongOrNull() ?: return false
        return rangeStart == expectedStart
    }

    /**
     * Open a GET with pinned host/redirect policy. Follows at most
     * [MAX_REDIRECTS] hops, each re-validated against the allow-list.
     */
    @Throws(IOException::class)
    private fun openPinnedGet(url: URL, rangeStart: Long?, handle: DownloadHandle): HttpURLConnection {
        var current = url
        var redirects = 0
        while (true) {
            if (handle.isCancelled) throw CancelledTransferException()
            assertAllowedUrl(current)

            val conn = (current.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = false // we follow manually so every hop is host-pinned
                useCaches = false
                doInput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", PLAIN_USER_AGENT)
                // Opaque octet stream; avoid transparent gzip.
                setRequestProperty("Accept-Encoding", "identity")
                if (rangeStart != null && rangeStart > 0L) {
                    setRequestProperty("Range", "bytes=$rangeStart-")
                }
            }
            // Attached before responseCode so a cancel during connect or the header wait closes
            // this socket.
            handle.attachConnection(conn)

            // If the request fails, it is detached and closed before rethrowing so no connection
            // stays registered on the handle.
            val code = try {
                conn.responseCode
            } catch (e: Throwable) {
                handle.attachConnection(null)
                conn.disconnect()
                throw e
            }

            // Only 301, 302, 303, 307 and 308 are followed.
            if (code != 307 && code != 308 && code !in 301..303) {
                return conn
            }

            // Location is read before disconnect, because the headers are unavailable afterwards.
            val location = conn.getHeaderField("Location")
            handle.attachConnection(null)
            conn.disconnect()
            if (location.isNullOrBlank()) {
                throw HostRefusedException("Redirect with empty Location header")
            }
            // A relative Location is resolved against the current URL, then re-checked against the
            // allowed host, scheme and port.
            val next = URL(current, location)
            assertAllowedUrl(next)
            // Host is validated before counting, so an off-host hop reports the host and not the
            // count. With MAX_REDIRECTS = 3, the fourth redirect fails.
            redirects++
            if (redirects > MAX_REDIRECTS) {
                throw HostRefusedException("Too many redirects on $ALLOWED_HOST")
            }
            current = next
        }
    }

    /** Read at most [max] bytes as UTF-8, aborting on cancel or overflow. */
    @Throws(IOException::class)
    private fun readBoundedUtf8(input: InputStream, max: Long, handle: DownloadHandle): String {
        // The bytes are decoded once at the end, so a multi-byte UTF-8 sequence split across reads
        // still decodes correctly.
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0L
        while (!handle.isCancelled) {
            val read = input.read(buf)
            if (read == -1) return String(out.toByteArray(), Charsets.UTF_8)
            if (read <= 0) continue
            total += read
            // The size is checked before buffering. Exactly 1,048,576 bytes is accepted and one
            // more byte is rejected.
            if (total > max) {
                throw ManifestException("Manifest exceeds $max bytes")
            }
            out.write(buf, 0, read)
        }
        throw CancelledTransferException()
    }

    /**
     * renameTo can fail when the target exists. The target is deleted and the rename tried once
     * more; if either step fails, this throws.
     */
    private fun renamePartToFinal(part: File, final: File) {
        if (!part.renameTo(final)) {
            if (final.exists() && final.delete() && part.renameTo(final)) return
            throw IOException("Could not move verified file into ${final.name}")
        }
    }

    companion object {
        private const val TAG = "SottoPackDownloader"

        /** Only host the downloader will ever contact. */
        const val ALLOWED_HOST = "dl.langpacks.example"

        /** Versioned pack path segment (`/packs/<id>/v1/...`). */
        const val VERSION_SEGMENT = "v1"

        /** Manifest file name. */
        const val MANIFEST_NAME = "manifest.json"

        /** In-progress manifest copy (renamed to [MANIFEST_NAME] on success). */
        const val MANIFEST_PART_NAME = "manifest.json.part"

        /** Partial-download suffix. */
        const val PART_SUFFIX = ".part"

        /** One bad-hash retry per file, then fail closed. */
        const val MAX_HASH_ATTEMPTS = 2

        /**
         * Extra free space (beyond pack bytes) required before starting:
         * 200 MB headroom.
         */
        const val DISK_HEADROOM_BYTES: Long = 200L * 1024L * 1024L

        const val BYTES_PER_MB: Long = 1024L * 1024L

        /**
         * `.part` files older than this (24 hours) are considered abandoned
         * and swept on [sweepStalePartsAsync] / the start of [downloadBlocking].
         */
        const val STALE_PART_MAX_AGE_MS: Long = 24L * 60L * 60L * 1000L

        /** Redirect hops allowed per request (each re-validated). */
        private const val MAX_REDIRECTS = 3

        /** Max manifest body size (defensive). */
        private const val MAX_MANIFEST_BYTES = 1L * 1024L * 1024L

        /** Streaming copy buffer. */
        private const val STREAM_BUFFER_BYTES = 64 * 1024

        /** Emit progress at most every N new bytes (plus once at end). */
        private const val PROGRESS_EMIT_MIN_BYTES = 64L * 1024L

        /** Emit progress at most every N ms while idle-ish (UI smoothness). */
        private const val PROGRESS_EMIT_MIN_MS = 120L

        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * Applies to each blocking read, so a stalled stream fails after 30 s with
         * SocketTimeoutException, which is reported as NO_NETWORK.
         */
        private const val READ_TIMEOUT_MS = 30_000
        private const val PLAIN_USER_AGENT = "RaldaRel"

        private val SAFE_ID_REGEX = Regex("^[a-z0-9_-]+$")
        private val CONTENT_RANGE_REGEX = Regex(
            """^bytes\s+(\d+)-(\d+)/(\d+|\*)$""",
            RegexOption.IGNORE_CASE,
        )

        private const val EXPECTED_SCHEMA = 1
        private const val SHA256_HEX_LEN = 64

        /** Root for all downloaded packs: `<filesDir>/models`. */
        fun modelsRoot(filesDir: File): File = File(filesDir, "models")

        /** `<filesDir>/models/<packId>/`. */
        fun packDir(filesDir: File, packId: String): File {
            requireSafePackId(packId)
            return File(modelsRoot(filesDir), packId)
        }

        /** Returns [packId] trimmed, or throws when it is not a safe pack id. */
        fun requireSafePackId(packId: String): String {
            val id = packId.trim()
            if (!SAFE_ID_REGEX.matches(id)) {
                throw IllegalArgumentException("Invalid pack id: $packId")
            }
            return id
        }

        /** Pinned HTTPS URL for one file inside a pack. */
        fun buildPackFileUrl(packId: String, fileName: String): URL {
            // A bad id throws IllegalArgumentException, while a bad file name throws
            // ManifestException and is reported as BAD_MANIFEST.
            val id = requireSafePackId(packId)
            if (isNestedOrUnsafeName(fileName)) {
                throw ManifestException("Unsafe file name: $fileName")
            }
            // URLEncoder form-encodes spaces as "+", which is replaced so a path segment keeps
            // %20. For example, "a b.bin" becomes "a%20b.bin".
            val encodedId = encodePathSegment(id)
            val encodedFile = encodePathSegment(fileName)
            val url = URL("https://$ALLOWED_HOST/packs/$encodedId/$VERSION_SEGMENT/$encodedFile")
            assertAllowedUrl(url)
            return url
        }

        /**
         * Verifies scheme, host, port, and absence of userinfo.
         */
        fun assertAllowedUrl(url: URL) {
            if (!url.protocol.equals("https", ignoreCase = true)) {
                throw HostRefusedException("Non-HTTPS protocol refused: ${url.protocol}")
            }
            if (!url.host.equals(ALLOWED_HOST, ignoreCase = true)) {
                throw HostRefusedException("Host refused: ${url.host}")
            }
            val port = url.port
            // A port of -1 means the URL has no explicit port and HTTPS uses 443. An explicit 443
            // is also allowed.
            if (port != -1 && port != 443) {
                throw HostRefusedException("Port refused: $port")
            }
            if (url.userInfo != null) {
                throw HostRefusedException("URL user info refused")
            }
        }

        /** Names with path separators or `..` are never accepted. */
        private fun isNestedOrUnsafeName(name: String): Boolean = name.isBlank() ||
            name.contains('/') || name.contains('\\') ||
            name == "." || name == ".." || name.contains("..")

        private fun encodePathSegment(segment: String): String =
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

        /**
         * Parse and validate a v1 manifest.
         *
         * @throws ManifestException when any required field is missing,
         *   malformed, duplicated, unsafe, or the totals do not add up.
         */
        fun parseManifestJson(jsonText: String, expectedPackId: String): PackManifest {
            val root = try {
                JSONObject(jsonText)
            } catch (e: JSONException) {
                throw ManifestException("Manifest is not valid JSON: ${e.message}")
            }

            // schema is optional. When present it must be the JSON integer 1, so "1" or 1.0 is
            // rejected.
            if (root.has("schema") && !root.isNull("schema")) {
                val schema = exactLong(root.opt("schema"))
                if (schema == null || schema != EXPECTED_SCHEMA.toLong()) {
                    throw ManifestException("Unsupported manifest schema: ${root.opt("schema")}")
                }
            }

            // pack_id is optional. When present it must match the requested id, ignoring case.
            // When absent, the requested id is used.
            val manifestPackId = (root.opt("pack_id") as? String)?.trim()
            if (!manifestPackId.isNullOrEmpty()) {
                if (isNestedOrUnsafeName(manifestPackId)) {
                    throw ManifestException("Unsafe pack_id: $manifestPackId")
                }
                if (!manifestPackId.equals(expectedPackId, ignoreCase = true)) {
                    throw ManifestException(
                        "Manifest pack_id '$manifestPackId' does not match '$expectedPackId'",
                    )
                }
            }

            val filesArray = root.opt("files") as? JSONArray
                ?: throw ManifestException("Manifest lists no files")
            if (filesArray.length() == 0) {
                throw ManifestException("Manifest lists no files")
            }

            val files = ArrayList<ManifestFile>(filesArray.length())
            val seen = HashSet<String>(filesArray.length())
            var summed = 0L
            for (i in 0 until filesArray.length()) {
                val row = filesArray.opt(i) as? JSONObject
                    ?: throw ManifestException("Row $i is not a JSON object")
                // path takes precedence over name when both are present.
                val path = (row.opt("path") as? String)?.trim()
                val name = (row.opt("name") as? String)?.trim()
                val nameText = when {
                    !path.isNullOrEmpty() -> path
                    !name.isNullOrEmpty() -> name
                    else -> throw ManifestException("Row $i has no file name")
                }
                // These names are refused so a manifest entry cannot overwrite manifest.json or
                // collide with a .part staging file.
                if (isNestedOrUnsafeName(nameText) || nameText == MANIFEST_NAME ||
                    nameText.endsWith(PART_SUFFIX)
                ) {
                    throw ManifestException("Row $i has unsafe file name '$nameText'")
                }
                // Duplicates are detected by exact, case-sensitive string match on the trimmed
                // name.
                if (!seen.add(nameText)) {
                    throw ManifestException("Row $i duplicates file '$nameText'")
                }
                // Only a JSON integer above 0 is accepted. A fractional or string size yields null
                // and fails.
                val bytes = exactLong(row.opt("bytes"))
                if (bytes == null || bytes <= 0L) {
                    throw ManifestException("Row $i has invalid byte size '${row.opt("bytes")}'")
                }
                val sha = (row.opt("sha256") as? String)?.trim()
                if (sha == null || !isHex64(sha)) {
                    throw ManifestException("Row $i is missing a $SHA256_HEX_LEN-hex sha256")
                }
                // Checked before adding so the running sum cannot wrap past Long.MAX_VALUE.
                if (bytes > Long.MAX_VALUE - summed) {
                    throw ManifestException("Manifest byte total overflow")
                }
                summed += bytes
                // Lowercased so it compares exactly with sha256Hex output, which is always
                // lowercase.
                files.add(ManifestFile(nameText, bytes, sha.lowercase(Locale.US)))
            }

            val totalBytes = exactLong(root.opt("total_bytes"))
                ?: throw ManifestException("Manifest is missing total_bytes")
            // The declared total must equal the sum of the rows. For example, rows of 300 and 700
            // bytes require total_bytes 1000.
            if (totalBytes <= 0L || totalBytes != summed) {
                throw ManifestException(
                    "Manifest total_bytes $totalBytes != sum of files $summed",
                )
            }

            return PackManifest(
                packId = if (manifestPackId.isNullOrEmpty()) expectedPackId else manifestPackId,
                totalBytes = totalBytes,
                files = files,
            )
        }

        private fun isHex64(s: String): Boolean =
            s.length == SHA256_HEX_LEN && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

        /** Reads a JSON integer; any other type (including doubles) yields null. */
        private fun exactLong(value: Any?): Long? = when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

        /** Streaming SHA-256 of a file (never loads the whole model into RAM). */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            file.inputStream().use { input ->
                while (true) {
                    val read = input.read(buf)
                    if (read == -1) break
                    if (read <= 0) continue
                    digest.update(buf, 0, read)
                }
            }
            // %02x on a Byte formats it as unsigned, so 0xAB gives "ab" and not a negative value.
            // The result is always 64 characters.
            return digest.digest().joinToString("", transform = Sha256HexByteFormatter)
        }

        /**
         * True when `tokens.txt` and a non-empty model file for [langCode] exist on disk and no
         * download of the pack is unfinished.
         */
        fun isPackReady(filesDir: File, langCode: String): Boolean {
            // Readiness is judged from tokens.txt plus a non-empty model file, not from
            // manifest.json; a staged manifest.json.part marks a download that has not finished.
            // For "nl" the named model is model.nl.int8.onnx.
            if (!SAFE_ID_REGEX.matches(langCode)) return false
            val dir = File(modelsRoot(filesDir), langCode)
            if (!dir.isDirectory || File(dir, MANIFEST_PART_NAME).exists()) return false
            val tokens = File(dir, "tokens.txt")
            if (!tokens.isFile || tokens.length() <= 0L) return false
            val namedModel = File(dir, "model.$langCode.int8.onnx")
            val genericModel = File(dir, "model.int8.onnx")
            return (namedModel.isFile && namedModel.length() > 0L) ||
                (genericModel.isFile && genericModel.length() > 0L)
        }

        /**
         * Deletes `<filesDir>/models/<lang>/`. Never deletes the bundled
         * English pack (`en`). Safe no-op when missing. Only deletes paths
         * provably under [modelsRoot].
         */
        fun removePack(filesDir: File, langCode: String): Boolean {
            // The bundled en pack is never removed. An invalid id returns false, while an absent
            // pack returns true.
            if (!SAFE_ID_REGEX.matches(langCode) || langCode == "en") return false
            val root = modelsRoot(filesDir)
            val target = File(root, langCode)
            if (!target.exists()) return true
            try {
                val canonicalRoot = root.canonicalFile
                val canonicalTarget = target.canonicalFile
                // Canonical paths resolve symlinks, so a pack directory whose real location is
                // outside the models root is refused.
                if (canonicalTarget.parentFile != canonicalRoot) {
                    Log.w(TAG, "PACK_REMOVE_REFUSED: path escaped models root ($canonicalTarget)")
                    return false
                }
                val ok = canonicalTarget.deleteRecursively()
                Log.i(TAG, "PACK_REMOVED: lang=$langCode deleted=$ok")
                return ok
            } catch (e: Throwable) {
                Log.w(TAG, "PACK_REMOVE_FAILED: lang=$langCode err=${e.message}")
                return false
            }
        }

        /**
         * Walk the pack directories under `<filesDir>/models/` and delete
         * `*.part` files older than [STALE_PART_MAX_AGE_MS]. Best-effort.
         *
         * @return number of stale .part files deleted.
         */
        fun sweepStaleParts(filesDir: File, nowMs: Long = System.currentTimeMillis()): Int {
            val root = modelsRoot(filesDir)
            if (!root.isDirectory) return 0
            var deleted = 0
            try {
                root.listFiles()?.forEach { packDir ->
                    if (!packDir.isDirectory) return@forEach
                    packDir.listFiles()?.forEach { child ->
                        if (!child.isFile || !child.name.endsWith(PART_SUFFIX)) return@forEach
                        val age = nowMs - child.lastModified()
                        // A lastModified of 0 means the time is unknown, so the file is kept. A
                        // part exactly 24 hours old is also kept; only strictly older parts go.
                        if (child.lastModified() <= 0L || age <= STALE_PART_MAX_AGE_MS) return@forEach
                        if (child.delete()) {
                            deleted++
                            Log.i(
                                TAG,
                                "PACK_PART_SWEPT: file=${packDir.name}/${child.name} ageHours=${age / (60L * 60L * 1000L)}",
                            )
                        }
                    }
                    // Drop empty pack dirs that only held stale parts.
                    packDir.listFiles()?.let { rest ->
                        if (rest.isEmpty()) packDir.delete()
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "PACK_PART_SWEEP_ERROR: ${e.message}")
            }
            return deleted
        }

        /**
         * Inspect on-disk `.part` files to estimate resume progress before
         * the user retries. Returns null when there is nothing meaningful
         * to resume (or the pack is already ready / manifest incomplete).
         *
         * Files older than [STALE_PART_MAX_AGE_MS] are ignored.
         */
        fun inspectPartialProgress(
            filesDir: File,
            packId: String,
            nowMs: Long = System.currentTimeMillis(),
        ): PartialDownloadInfo? {
            if (!SAFE_ID_REGEX.matches(packId)) return null
            if (isPackReady(filesDir, packId)) return null
            val packDir = File(modelsRoot(filesDir), packId)
            if (!packDir.isDirectory) return null

            val manifestPart = File(packDir, MANIFEST_PART_NAME)
            // After a successful download the staged manifest has been renamed, so this returns
            // null for completed packs.
            if (!manifestPart.isFile || manifestPart.length() <= 0L ||
                manifestPart.length() > MAX_MANIFEST_BYTES
            ) {
                return null
            }
            if (manifestPart.lastModified() > 0L &&
                nowMs - manifestPart.lastModified() > STALE_PART_MAX_AGE_MS
            ) {
                return null
            }

            val manifest = try {
                parseManifestJson(manifestPart.readText(Charsets.UTF_8), packId)
            } catch (e: Throwable) {
                return null
            }

            var bytesDone = 0L
            var sawAnyPart = false
            for (file in manifest.files) {
                val final = File(packDir, file.name)
                val part = File(packDir, file.name + PART_SUFFIX)
                when {
                    // Final files are counted by length only, without hashing.
                    final.isFile && final.length() == file.bytes -> bytesDone += file.bytes
                    part.isFile && part.length() > 0L -> {
                        val age = nowMs - part.lastModified()
                        if (part.lastModified() <= 0L || age <= STALE_PART_MAX_AGE_MS) {
                            sawAnyPart = true
                            // Clamped so an oversized part never counts more than its entry.
                            bytesDone += part.length().coerceAtMost(file.bytes)
                        }
                    }
                }
            }
            if (!sawAnyPart && bytesDone <= 0L) return null

            // For example, 450 of 1000 bytes gives 45. A full 1000 of 1000 would give 100 and is
            // clamped to 99.
            val percent = if (manifest.totalBytes > 0L) {
                ((bytesDone * 100L) / manifest.totalBytes).toInt().coerceIn(0, 99)
            } else {
                0
            }
            return PartialDownloadInfo(bytesDone, manifest.totalBytes, percent)
        }
    }

    /** Thrown when a URL or redirect leaves the allowed host, scheme or port. */
    class HostRefusedException(message: String) : IOException(message)

    /** Thrown when manifest.json cannot be parsed or fails validation. */
    class ManifestException(message: String) : IOException(message)

    /** HTTP status other than the expected 200/206. */
    private class HttpStatusException(val code: Int, message: String) : IOException(message)

    /** Thrown when a stream exceeds the manifest byte count for one file. */
    private class OversizedStreamException(message: String) : IOException(message)

    /** Thrown when free space is below pack bytes + headroom. */
    private class DiskFullException(
        val requiredBytes: Long,
        val availableBytes: Long,
        val userMessage: String,
    ) : IOException(userMessage)

    /** SHA-256 or size verification failed after allowed retries. */
    private class HashMismatchException(message: String) : IOException(message)

    /**
     * Lightweight resume hint from on-disk `.part` files. [percent] is
     * `floor(100 * bytesDone / bytesTotal)` clamped to 0..99 (never 100).
     */
    data class PartialDownloadInfo(
        val bytesDone: Long,
        val bytesTotal: Long,
        val percent: Int,
    )
}

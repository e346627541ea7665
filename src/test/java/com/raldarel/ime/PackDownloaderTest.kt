package com.raldarel.ime

import com.raldarel.ime.PackDownloader.DownloadResult
import com.raldarel.ime.PackDownloader.ErrorKind
import java.io.File
import java.net.InetAddress
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** The real downloader against a local HTTPS server playing the pinned pack host. */
@RunWith(RobolectricTestRunner::class)
class PackDownloaderTest {
    private val filesDir: File = RuntimeEnvironment.getApplication().filesDir
    private val server = MockWebServer()
    private val files = listOf("model.kn.int8.onnx", "tokens.txt").associateWith { STUBS.resolve("models/kn/$it").readBytes() }
    private val manifest = """{"schema":1,"pack_id":"kn","total_bytes":${files.values.sumOf { it.size }},"files":[""" +
        files.entries.joinToString(",") { (name, bytes) -> """{"name":"$name","bytes":${bytes.size},"sha256":"${sha256(bytes)}"}""" } + "]}"

    /** Path below /packs/kn/v1/ -> response; unlisted paths answer 404. */
    private val routes = HashMap<String, (RecordedRequest) -> MockResponse>()

    @Before
    fun startPackHost() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(PackDownloader.ALLOWED_HOST).build()
        val trusting = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.sslSocketFactory())
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes[request.url.encodedPath.removePrefix("/packs/kn/v1/")]?.invoke(request) ?: MockResponse.Builder().code(404).build()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        routes["manifest.json"] = { ok(manifest.toByteArray()) }
        files.forEach { (name, bytes) -> routes[name] = { ok(bytes) } }
        freeSpace(1L shl 40)
    }

    @After
    fun stopPackHost() = server.close()

    private fun ok(bytes: ByteArray) = MockResponse.Builder().body(Buffer().write(bytes)).build()

    private fun freeSpace(bytes: Long) {
        val blocks = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(PackDownloader.modelsRoot(filesDir), blocks, blocks, blocks)
    }

    private fun download(handle: PackDownloader.DownloadHandle = PackDownloader.DownloadHandle(), onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }): DownloadResult {
        PackDownloader.modelsRoot(filesDir).mkdirs()
        return Executors.newSingleThreadExecutor().submit<DownloadResult> {
            PackDownloader(filesDir).downloadBlocking("kn", "Kannada", handle, onProgress)
        }.get()
    }

    private fun sha256(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun theKeyboardDownloadsAMissingPackAndTheNextTapDictatesInKannada() {
        placeDictationModels(filesDir, kannada = false)
        val host = KeyboardHost(SottoImeService.DictationLanguage.KANNADA)
        val seen = ArrayList<String>()
        host.tapPill()
        waitUntil {
            seen.add(host.words)
            File(filesDir, "models/kn/manifest.json").exists() && host.words == host.service.wordsAtRest(SottoImeService.LanguagePair.ENGLISH_KANNADA)
        }
        assertTrue(seen.toString(), seen.any { it.startsWith("Downloading Kannada") && it.endsWith("%") })
        assertTrue(PackDownloader.isPackReady(filesDir, "kn"))
        assertEquals(listOf("manifest.json", "model.kn.int8.onnx", "tokens.txt"), File(filesDir, "models/kn").list()!!.sorted())
        host.dictate(Mic(tone(300, 400)))
        assertEquals("ನಮಸ್ಕಾರ", host.editor.text.toString())
    }

    @Test
    fun aPartResumesFromItsEndWith206() {
        val tokens = files.getValue("tokens.txt")
        File(filesDir, "models/kn").mkdirs()
        File(filesDir, "models/kn/tokens.txt.part").writeBytes(tokens.copyOf(1000))
        routes["tokens.txt"] = { request ->
            assertEquals("bytes=1000-", request.headers["Range"])
            MockResponse.Builder().code(206).addHeader("Content-Range", "bytes 1000-${tokens.size - 1}/${tokens.size}")
                .body(Buffer().write(tokens.copyOfRange(1000, tokens.size))).build()
        }
        assertTrue(download() is DownloadResult.Success)
        assertTrue(File(filesDir, "models/kn/tokens.txt").readBytes().contentEquals(tokens))
    }

    @Test
    fun aHashMismatchIsRetriedOnceThenFailsWithThePartGone() {
        var served = 0
        routes["tokens.txt"] = { served++; ok(ByteArray(files.getValue("tokens.txt").size)) }
        val result = download() as DownloadResult.Failure
        assertEquals(ErrorKind.HASH_MISMATCH, result.kind)
        assertEquals(2, served)
        assertFalse(File(filesDir, "models/kn/tokens.txt.part").exists())
    }

    @Test
    fun failuresNameTheirKind() {
        routes["manifest.json"] = { MockResponse.Builder().code(302).addHeader("Location", "https://elsewhere.example/kn.json").build() }
        assertEquals(ErrorKind.HOST_REFUSED, (download() as DownloadResult.Failure).kind)
        routes.remove("manifest.json")
        assertEquals(ErrorKind.BAD_MANIFEST, (download() as DownloadResult.Failure).kind)
    }

    @Test
    fun tooLittleSpaceIsDiskFull() {
        freeSpace(100L * 1024 * 1024)
        val result = download() as DownloadResult.Failure
        assertEquals(ErrorKind.DISK_FULL, result.kind)
        assertEquals("Needs 201 MB free. You have 100 MB.", result.userMessage)
    }

    @Test
    fun aCancelKeepsThePart() {
        val big = ByteArray(512 * 1024) { it.toByte() }
        val bigManifest = """{"total_bytes":${big.size},"files":[{"name":"big.bin","bytes":${big.size},"sha256":"${sha256(big)}"}]}"""
        routes["manifest.json"] = { ok(bigManifest.toByteArray()) }
        routes["big.bin"] = { MockResponse.Builder().body(Buffer().write(big)).throttleBody(64 * 1024, 100, java.util.concurrent.TimeUnit.MILLISECONDS).build() }
        val handle = PackDownloader.DownloadHandle()
        val result = download(handle) { done, _, name -> if (name == "big.bin" && done > 0) handle.cancel() }
        assertTrue(result.toString(), result is DownloadResult.Cancelled)
        assertTrue(File(filesDir, "models/kn/big.bin.part").length() > 0)
    }
}

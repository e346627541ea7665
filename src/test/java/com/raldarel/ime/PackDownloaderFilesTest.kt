package com.raldarel.ime

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The downloader's on-disk rules: manifests, readiness, removal, stale parts and resume hints. */
@RunWith(RobolectricTestRunner::class)
class PackDownloaderFilesTest {
    private val filesDir: File = RuntimeEnvironment.getApplication().filesDir
    private val packDir = File(filesDir, "models/nl").apply { mkdirs() }
    private val sha = "ab".repeat(32)

    private fun manifest(total: Any = 1000, bytes: Any = 300) =
        """{"schema":1,"pack_id":"NL","total_bytes":$total,"files":[{"name":"a.bin","bytes":$bytes,"sha256":"${sha.uppercase()}"},{"path":"b.bin","bytes":700,"sha256":"$sha"}]}"""

    private fun refused(json: String) = runCatching { PackDownloader.parseManifestJson(json, "nl") }.exceptionOrNull() is PackDownloader.ManifestException

    @Test
    fun parsesAValidManifestAndRefusesBrokenOnes() {
        val parsed = PackDownloader.parseManifestJson(manifest(), "nl")
        assertEquals(listOf("a.bin", "b.bin"), parsed.files.map { it.name })
        assertEquals(sha, parsed.files[0].sha256)
        assertTrue(refused(manifest(total = 999)))
        assertTrue(refused(manifest(bytes = "\"300\"")))
        assertTrue(refused(manifest().replace("\"a.bin\"", "\"../a.bin\"")))
        assertTrue(refused(manifest().replace("\"b.bin\"", "\"a.bin\"")))
        assertTrue(refused(manifest().replace("\"schema\":1", "\"schema\":2")))
        assertTrue(refused(manifest().replace("NL", "kn")))
    }

    @Test
    fun readinessNeedsTokensAndANonEmptyModelAndEnglishIsNeverRemoved() {
        File(packDir, "tokens.txt").writeText("a 0")
        File(packDir, "model.nl.int8.onnx").writeText("")
        assertFalse(PackDownloader.isPackReady(filesDir, "nl"))
        File(packDir, "model.int8.onnx").writeText("m")
        assertTrue(PackDownloader.isPackReady(filesDir, "nl"))
        assertTrue(PackDownloader.removePack(filesDir, "nl"))
        assertFalse(packDir.exists())
        File(filesDir, "models/en").mkdirs()
        assertFalse(PackDownloader.removePack(filesDir, "en"))
        assertFalse(PackDownloader.removePack(filesDir, "../x"))
    }

    @Test
    fun staleMeansOlderThanADayForSweepsAndResumeHints() {
        val now = System.currentTimeMillis()
        File(packDir, "manifest.json.part").writeText(manifest())
        File(packDir, "a.bin").writeBytes(ByteArray(300))
        File(packDir, "b.bin.part").apply { writeBytes(ByteArray(150)); setLastModified(now - 1000) }
        assertEquals(45, PackDownloader.inspectPartialProgress(filesDir, "nl", now)!!.percent)
        assertEquals(0, PackDownloader.sweepStaleParts(filesDir, now))
        val dayLater = now + PackDownloader.STALE_PART_MAX_AGE_MS + 1000
        assertNull(PackDownloader.inspectPartialProgress(filesDir, "nl", dayLater))
        assertEquals(2, PackDownloader.sweepStaleParts(filesDir, dayLater))
        assertEquals(listOf("a.bin"), packDir.list()!!.toList())
    }
}

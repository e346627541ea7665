package com.raldarel.ime

import android.net.Uri
import com.raldarel.ime.PackImporter.ImportResult
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class PackImporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val modelsDir = File(app.filesDir, "models").apply { mkdirs() }
    private val tokens = "<blk> 0\n▁ನಮಸ್ಕಾರ 1\n".toByteArray()
    private val model = ByteArray(300) { it.toByte() }

    init {
        ShadowStatFs.registerStats(modelsDir, 1 shl 20, 1 shl 20, 1 shl 20)
    }

    private fun manifest(rows: List<Triple<String, Int, ByteArray>>, total: Int = rows.sumOf { it.second }) = JSONObject()
        .put("schema", 1).put("pack_id", "kn").put("language", "kn").put("engine", "nemo-ctc").put("target", "cpu")
        .put("total_bytes", total)
        .put("files", JSONArray(rows.map { (path, bytes, content) -> JSONObject().put("path", path).put("bytes", bytes).put("sha256", PackDownloader.sha256Hex(File.createTempFile("content", null).apply { writeBytes(content) })) }))
        .toString()

    private fun packDir(manifest: String = manifest(listOf(Triple("tokens.txt", tokens.size, tokens), Triple("model.int8.onnx", model.size, model)))): File {
        val dir = File(app.cacheDir, "pack-" + System.nanoTime()).apply { mkdirs() }
        File(dir, "tokens.txt").writeBytes(tokens)
        File(dir, "model.int8.onnx").writeBytes(model)
        File(dir, "manifest.json").writeText(manifest)
        return dir
    }

    private fun refusal(result: ImportResult) = (result as ImportResult.Failure).reason

    @Test
    fun importsFromADirectoryAZipAndAFileUri() {
        val dir = packDir()
        val installed = (PackImporter.importPack(dir, modelsDir) as ImportResult.Success).installedDir
        assertEquals(File(modelsDir, "kn"), installed)
        assertTrue(PackDownloader.isPackReady(app.filesDir, "kn"))
        assertEquals(2, PackImporter.verify(installed).size)

        val zip = File(app.cacheDir, "kn.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            dir.listFiles()!!.forEach { out.putNextEntry(ZipEntry(it.name)); out.write(it.readBytes()); out.closeEntry() }
        }
        assertTrue(PackImporter.importPack(zip, modelsDir) is ImportResult.Success)
        assertTrue(PackImporter.importPack(app, Uri.fromFile(zip), modelsDir) is ImportResult.Success)
        assertEquals("kn", PackImporter.readManifest(installed).packId)
    }

    @Test
    fun refusesPacksThatDoNotMatchTheirManifest() {
        val noManifest = packDir().apply { File(this, "manifest.json").delete() }
        assertTrue(refusal(PackImporter.importPack(noManifest, modelsDir)).contains("no manifest.json"))
        val wrongHash = packDir(manifest(listOf(Triple("tokens.txt", tokens.size, model), Triple("model.int8.onnx", model.size, model))))
        assertTrue(refusal(PackImporter.importPack(wrongHash, modelsDir)).contains("tokens.txt"))
        val undeclared = packDir(manifest(listOf(Triple("tokens.txt", tokens.size, tokens))))
        assertTrue(refusal(PackImporter.importPack(undeclared, modelsDir)).contains("model.int8.onnx"))
        val nested = packDir(manifest(listOf(Triple("sub/tokens.txt", tokens.size, tokens))))
        assertTrue(refusal(PackImporter.importPack(nested, modelsDir)).contains("sub/tokens.txt"))
        val wrongTotal = packDir(manifest(listOf(Triple("tokens.txt", tokens.size, tokens), Triple("model.int8.onnx", model.size, model)), total = 1))
        assertTrue(refusal(PackImporter.importPack(wrongTotal, modelsDir)).contains("total_bytes"))
        assertTrue(!File(modelsDir, "kn").exists())
    }
}

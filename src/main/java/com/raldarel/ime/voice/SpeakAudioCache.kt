package com.raldarel.ime.voice

/**
 * LRU en memoria de audio PCM para Speak Keyboard.
 *
 * Concurrencia:
 * - [LinkedHashMap] en `accessOrder = true` + lock gordo. No busca ser una LRU
 *   exquisita; la prioridad es no corromperse con accesos concurrentes.
 * - Los eviction son O(n); con pocas entries el costo es nimio y la
 *   simplicidad gana.
 *
 * Limites:
 * - [maxEntries]: cantidad maxima de entries (3 por defecto).
 * - [maxBytes]: tope silencioso. Si una entry sola supera el tope, no se
 *   guarda.
 */
class SpeakAudioCache(
    val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    val maxBytes: Long = DEFAULT_MAX_BYTES
) {
    private val lock = Any()
    private val map = LinkedHashMap<Key, Entry>(maxEntries + 1, 0.75f, true)
    private var currentBytes = 0L

    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
        require(maxBytes > 0) { "maxBytes must be positive" }
    }

    /** Llave del pipeline. Cualquier cambio (voz, texto, idioma) invalida. */
    data class Key(
        val voice: String,
        val text: String,
        val language: String
    )

    /** Audio en PCM repartido en chunks, con su sample rate y su tamaño total en bytes. */
    class Entry(
        val sampleRate: Int,
        val chunks: List<CachedChunk>,
        val byteSize: Long
    )

    /**
     * - [pcm]: muestras PCM del chunk.
     * - [chars]: caracteres del texto original que cubre el chunk.
     * - [pauseAfterMs]: pausa tras el chunk.
     */
    class CachedChunk(
        val chars: Int,
        val pauseAfterMs: Int,
        val pcm: ShortArray
    )

    data class PutResult(
        val stored: Boolean,
        val evicted: Int,
        val entries: Int,
        val totalBytes: Long
    )

    /**
     * With access order, a read moves the key to the most recent end, so get also mutates the map
     * and needs the lock.
     */
    fun get(key: Key): Entry? = synchronized(lock) { map[key] }

    fun put(key: Key, entry: Entry): PutResult {
        synchronized(lock) {
            // Zero, negative or oversized entries leave the cache untouched.
            if (entry.byteSize <= 0L || entry.byteSize > maxBytes) {
                return PutResult(false, 0, map.size, currentBytes)
            }
            // The old value for this key is dropped first so its bytes don't count against the
            // replacement.
            val old = map.remove(key)
            if (old != null) {
                currentBytes = (currentBytes - old.byteSize).coerceAtLeast(0L)
            }
            var evicted = 0
            val iterator = map.entries.iterator()
            // Iteration starts at the least recently accessed entry. Using >= frees a slot before
            // inserting: with 3 entries and maxEntries 3, one is evicted and the new one restores
            // 3. Since byteSize <= maxBytes, emptying the map always leaves room.
            while ((map.size >= maxEntries || currentBytes + entry.byteSize > maxBytes) && iterator.hasNext()) {
                val candidate = iterator.next()
                iterator.remove()
                currentBytes = (currentBytes - candidate.value.byteSize).coerceAtLeast(0L)
                evicted++
            }
            map[key] = entry
            currentBytes = (currentBytes + entry.byteSize).coerceAtLeast(0L)
            return PutResult(true, evicted, map.size, currentBytes)
        }
    }

    /**
     * Returns the bytes released.
     */
    fun clear(): Long {
        synchronized(lock) {
            val bytes = currentBytes
            map.clear()
            currentBytes = 0L
            return bytes
        }
    }

    fun size(): Int = synchronized(lock) { map.size }

    fun totalBytes(): Long = synchronized(lock) { currentBytes }

    companion object {
        const val DEFAULT_MAX_ENTRIES = 3

        // 6 MB.
        const val DEFAULT_MAX_BYTES = 6L * 1024 * 1024
    }
}

/*
 * The torrent side of the stub server, on tracker.example: the .torrent files and the swarm that
 * the libtorrent4j stand-in (stubs/torrent) fetches from. The torrents are outside data:
 * stubs/server/data/torrents.json lists each one's name, tracker, piece length and files, a file's
 * bytes being its "text" repeated up to its "size". From that the server builds the bencoded info
 * dictionary (with the SHA-1 of every piece), whose SHA-1 is the info hash.
 *   GET /torrents/{slug}.torrent       the .torrent file
 *   GET /swarm/{hash}/metadata         the info dictionary (what peers send for a magnet)
 *   GET /swarm/{hash}/files/{index}    a file's bytes; "Range: bytes=N-" answers 206 from byte N
 */
package app.renvatia.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class TorrentStub(api: StubApi) : StubArea(api) {
  private class Torrent(val slug: String, val torrent: ByteArray, val info: ByteArray, val hash: String, val files: List<ByteArray>)

  private val torrents: List<Torrent> by lazy {
    val data = File(System.getProperty("stub.data", "stubs/server/data"), "torrents.json").takeIf { it.isFile }
      ?.let { JSONObject(it.readText()) } ?: JSONObject()
    items(data.optJSONArray("torrents") ?: JSONArray()).map(::build)
  }

  override fun open(c: StubCall): StubAnswer? {
    if (c.host != "tracker.example" || c.method != "GET") return null
    val p = c.path.trim('/').split('/')
    if (p.size == 2 && p[0] == "torrents") {
      val t = torrents.firstOrNull { "${it.slug}.torrent" == p[1] } ?: refuse(404, "not_found", "no such torrent")
      return StubAnswer(200, JSONObject(), t.torrent, "application/x-bittorrent")
    }
    if (p.size < 3 || p[0] != "swarm") return null
    val t = torrents.firstOrNull { it.hash == p[1] } ?: refuse(404, "not_found", "no such torrent")
    if (p[2] == "metadata") return StubAnswer(200, JSONObject(), t.info, "application/octet-stream")
    val bytes = p.getOrNull(3)?.toIntOrNull()?.let { t.files.getOrNull(it) }
    if (p[2] != "files" || bytes == null) refuse(404, "not_found", "no such file")
    val from = c.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
    if (from >= bytes.size && from > 0) refuse(416, "range", "past the end")
    if (from == 0) return StubAnswer(200, JSONObject(), bytes, "application/octet-stream")
    return StubAnswer(206, JSONObject(), bytes.copyOfRange(from, bytes.size), "application/octet-stream",
      mapOf("Content-Range" to "bytes $from-${bytes.size - 1}/${bytes.size}"))
  }

  private fun build(o: JSONObject): Torrent {
    val pieceLength = o.optInt("pieceLength", 16384)
    val specs = items(o.getJSONArray("files"))
    val files = specs.map { f ->
      val text = f.getString("text").toByteArray()
      ByteArray(f.getInt("size")) { text[it % text.size] }
    }
    val all = files.fold(ByteArray(0)) { acc, b -> acc + b }
    val pieces = ByteArrayOutputStream()
    for (at in all.indices step pieceLength) pieces.write(sha1(all.copyOfRange(at, minOf(all.size, at + pieceLength))))
    val info = mapOf(
      "name" to o.getString("name"),
      "piece length" to pieceLength.toLong(),
      "pieces" to pieces.toByteArray(),
      "files" to specs.mapIndexed { i, f -> mapOf("length" to files[i].size.toLong(), "path" to f.getString("path").split('/')) },
    )
    val infoBytes = bencode(info)
    val torrent = bencode(mapOf("announce" to o.getString("announce"), "info" to RawBencode(infoBytes)))
    return Torrent(o.getString("slug"), torrent, infoBytes, sha1(infoBytes).joinToString("") { "%02x".format(it) }, files)
  }

  private class RawBencode(val bytes: ByteArray)

  private fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b)

  private fun bencode(v: Any): ByteArray = ByteArrayOutputStream().also { write(it, v) }.toByteArray()

  private fun write(out: ByteArrayOutputStream, v: Any) {
    when (v) {
      is RawBencode -> out.write(v.bytes)
      is Long -> out.write("i${v}e".toByteArray())
      is String -> write(out, v.toByteArray())
      is ByteArray -> { out.write("${v.size}:".toByteArray()); out.write(v) }
      is List<*> -> { out.write('l'.code); v.forEach { write(out, it!!) }; out.write('e'.code) }
      is Map<*, *> -> {
        out.write('d'.code)
        v.entries.sortedBy { it.key as String }.forEach { (k, value) -> write(out, k as String); write(out, value!!) }
        out.write('e'.code)
      }
      else -> error("bencode: ${v::class}")
    }
  }
}

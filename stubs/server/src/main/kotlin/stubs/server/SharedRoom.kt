// Part of the server stand-in: what the real server asks of the LiveKit media server's API, done on
// the LiveKit stand-in's shared rooms (stubs/livekit/livekit_ffi_stub.c, whose children read them a
// few times a second). A room is the folder $TMPDIR (else /tmp)/livekit-stand-in/<room name>: one
// file per participant, "p.<identity>" (identity, name and pid on a line each, then key=value
// attribute lines), and "metadata". Writes hold the fcntl lock on its "lock" file (FileChannel.lock
// on Linux) and replace a file through a temp file and rename, as the C side does.
package stubs.server

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

object SharedRoom {
    private fun dir(room: String) = File(System.getenv("TMPDIR")?.takeIf { it.isNotEmpty() } ?: "/tmp", "livekit-stand-in/$room")

    private fun locked(dir: File, block: () -> Unit) {
        if (!dir.isDirectory) return
        FileChannel.open(File(dir, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { ch ->
            ch.lock().use { block() }
        }
    }

    private fun replace(dir: File, name: String, text: String) {
        val tmp = File(dir, "tmp.${ProcessHandle.current().pid()}")
        tmp.writeText(text)
        Files.move(tmp.toPath(), File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    /** Sets [key] to [value] for those of [identities] in the room; an empty value removes it. */
    fun setAttribute(room: String, identities: Collection<String>, key: String, value: String) {
        val dir = dir(room)
        locked(dir) {
            for (id in identities) {
                val lines = File(dir, "p.$id").takeIf { it.isFile }?.readLines()?.takeIf { it.size >= 3 } ?: continue
                val attrs = lines.drop(3).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }.toMutableMap()
                if (value.isEmpty()) attrs -= key else attrs[key] = value
                replace(dir, "p.$id", (lines.take(3) + attrs.map { "${it.key}=${it.value}" }).joinToString("") { "$it\n" })
            }
        }
    }

    fun setMetadata(room: String, metadata: String) {
        val dir = dir(room).apply { mkdirs() }
        locked(dir) { replace(dir, "metadata", metadata) }
    }

    fun delete(room: String) {
        dir(room).deleteRecursively()
    }
}

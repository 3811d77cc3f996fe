package com.cyvofen.govchat.desktop.call.group.ipc

import com.google.gson.Gson
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.Writer
import kotlin.text.Charsets

/**
 * Wire helpers for the group call IPC between the parent process and the
 * group call child process.
 *
 * Two channels:
 *   - Control (port from env OMNIIA_GC_IPC_PORT):
 *     single-line JSON messages, '\n' is the message separator.
 *   - Frame stream (port from env OMNIIA_GC_FRAME_PORT):
 *     binary-framed `[idLen | id | width | height | rotation | format | rgbaLen | rgba...]`.
 *     Identity is sent as a length-prefixed UTF-8 string before the dims.
 */
object GroupCallIpc {

    const val ENV_PORT  = "OMNIIA_GC_IPC_PORT"
    const val ENV_FRAME_PORT  = "OMNIIA_GC_FRAME_PORT"
    const val CHILD_ARG = "--group-call-child"

    /** Pixel format flag for frame writes. */
    const val FMT_RGBA = 0
    const val FMT_BGRA = 1

    /**
     * Shared by writeLine and the inline readLine, so it must stay public.
     */
    val gson = Gson()

    fun writeLine(w: Writer, msg: Any) {
        // The trailing newline ends the message; flushing sends each line at once instead of
        // buffering it.
        w.write(gson.toJson(msg)); w.write("\n"); w.flush()
    }

    inline fun <reified T> readLine(r: BufferedReader): T? {
        // A read error or end of stream gives null, so callers cannot tell a closed channel from a
        // bad line.
        val line = runCatching { r.readLine() }.getOrNull() ?: return null
        // Malformed JSON also gives null rather than throwing.
        return runCatching { gson.fromJson(line, T::class.java) }.getOrNull()
    }

    fun writeFrame(out: DataOutputStream, identity: String, width: Int, height: Int,
                   rotation: Int, format: Int, rgba: ByteArray) {
        val id = identity.toByteArray(Charsets.UTF_8)
        // The length is the UTF-8 byte count, not the character count; for example, "é" writes 2.
        out.writeInt(id.size); out.write(id)
        out.writeInt(width); out.writeInt(height); out.writeInt(rotation); out.writeInt(format)
        out.writeInt(rgba.size); out.write(rgba)
        out.flush()
    }

    fun readFrame(inp: DataInputStream): FrameMsg? {
        return runCatching {
            val idLen = inp.readInt()
            // A negative or huge length throws and the frame becomes null.
            val id = ByteArray(idLen); inp.readFully(id)
            val w = inp.readInt(); val h = inp.readInt(); val rot = inp.readInt(); val fmt = inp.readInt()
            // Any failure here, including a stream that ends mid-frame, makes the whole frame
            // null.
            val pix = ByteArray(inp.readInt())
            inp.readFully(pix)
            FrameMsg(String(id, Charsets.UTF_8), w, h, rot, fmt, pix)
        }.getOrNull()
    }
}

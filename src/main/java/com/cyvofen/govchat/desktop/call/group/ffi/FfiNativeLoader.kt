package com.cyvofen.govchat.desktop.call.group.ffi

import com.sun.jna.Native
import java.io.File
import java.io.FileOutputStream

/**
 * Charge `liblivekit_ffi` (embarqué par `downloadFfiNative`) via JNA.
 *
 * Si `LIVEKIT_LIB_PATH` est défini, ce chemin est utilisé tel quel ; sinon la
 * lib embarquée dans les ressources `native/` est extraite dans un fichier
 * temporaire puis chargée par chemin absolu.
 */
internal object FfiNativeLoader {
    /**
     * Matched on os.name: any name containing "win" picks the .dll, "mac" or "darwin" the .dylib,
     * everything else the .so.
     */
    private val libFileName: String = run {
        val os = System.getProperty("os.name").lowercase()
        when {
            os.contains("win") -> "livekit_ffi.dll"
            os.contains("mac") || os.contains("darwin") -> "liblivekit_ffi.dylib"
            else -> "liblivekit_ffi.so"
        }
    }

    /**
     * Loaded once per process; a failure in resolveLibPath or Native.load is rethrown on each
     * access because lazy caches only successes.
     */
    val lib: FfiLib by lazy {
        Native.load(resolveLibPath(), FfiLib::class.java)
    }

    /**
     * Renvoie le chemin explicite `LIVEKIT_LIB_PATH` s'il est renseigné, sinon
     * extrait la lib native embarquée (`native/<fichier>`) dans un fichier
     * temporaire. Lève une exception si la ressource est absente.
     */
    private fun resolveLibPath(): String {
        // A blank LIVEKIT_LIB_PATH is treated as unset and falls through to the embedded resource.
        System.getenv("LIVEKIT_LIB_PATH")?.takeIf { it.isNotBlank() }?.let { return it }
        val resource = "native/${libFileName}"
        val stream = javaClass.classLoader.getResourceAsStream(resource)
            ?: throw IllegalStateException(
                "liblivekit_ffi introuvable (" + resource +
                    ") \u2014 la tache Gradle downloadFfiNative n'a pas place le natif dans les resources (ou definir LIVEKIT_LIB_PATH)."
            )
        // A fresh temp file each launch, keeping the platform suffix, e.g.
        // livekit_ffi-123-liblivekit_ffi.so.
        val tmp = File.createTempFile("livekit_ffi-", "-${libFileName}")
        // Deletion at JVM exit may fail on Windows while the DLL is still mapped, leaving the file
        // behind.
        tmp.deleteOnExit()
        stream.use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output) }
        }
        return tmp.absolutePath
    }
}

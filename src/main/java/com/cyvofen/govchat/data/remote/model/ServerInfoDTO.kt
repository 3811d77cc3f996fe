package com.cyvofen.govchat.data.remote.model

/**
 * Update information returned by the server. Every field is nullable and
 * defaults to null.
 *
 * [latestVersion]        — server-advertised current release ("1.4.0")
 * [minVersion]           — minimum acceptable version
 * [downloadUrl]          — direct APK download URL
 * [versionCode]          — numeric build number
 * [sha256]               — integrity hash of the APK
 * [apkPath]              — server-relative APK path (alternative to downloadUrl)
 * [sizeBytes]            — APK size
 * [rolloutPercent]       — staged-rollout percentage
 * [notes]                — release notes
 */
data class ServerInfoDTO(
    val latestVersion: String? = null,
    val minVersion: String? = null,
    val downloadUrl: String? = null,
    val versionCode: Long? = null,
    val sha256: String? = null,
    val apkPath: String? = null,
    val sizeBytes: Long? = null,
    val rolloutPercent: Int? = null,
    val notes: String? = null
) {
    /** True if [currentVersion] is older than [latestVersion]. */
    fun updateAvailable(currentVersion: String): Boolean =
        compareVersions(currentVersion, latestVersion) < 0

    /** True if [currentVersion] is older than [minVersion] (force update). */
    fun updateRequired(currentVersion: String): Boolean =
        compareVersions(currentVersion, minVersion) < 0

    companion object {
        /**
         * Compares two dotted numeric versions ("1.10.2" vs "1.9.0").
         * Tolerant of a leading "v" and ignores any pre-release suffix after '-',
         * e.g. "1.3.0-beta" compares as 1.3.0. Missing parts are treated as 0;
         * if either version is null, blank or has a non-numeric part the result
         * is 0. Returns negative / zero / positive like compareTo.
         */
        fun compareVersions(a: String?, b: String?): Int {
            // A null or unparseable side makes the versions compare equal, so updateAvailable and
            // updateRequired both return false when the server omits a field.
            val pa = parse(a) ?: return 0
            val pb = parse(b) ?: return 0
            val len = maxOf(pa.size, pb.size)
            for (i in 0 until len) {
                // A missing part counts as 0, so "1.2" equals "1.2.0" and is older than "1.2.1".
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                // Parts compare as integers, so 1.10 is newer than 1.9, unlike a string
                // comparison.
                if (x != y) return x.compareTo(y)
            }
            return 0
        }

        private fun parse(v: String?): List<Int>? {
            if (v == null) return null
            // The trim comes first so that " v1.2-rc" still loses its "v" prefix and "-rc" suffix.
            val cleaned = v.trim().removePrefix("v").substringBefore('-')
            if (cleaned.isBlank()) return null
            // Any non-numeric part, such as "1.x" or an empty part from "1..2", makes the whole
            // version unparseable.
            return cleaned.split('.').map { it.toIntOrNull() ?: return null }.takeIf { it.isNotEmpty() }
        }
    }
}

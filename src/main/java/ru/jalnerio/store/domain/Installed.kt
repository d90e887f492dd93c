/*
 * Reads PackageManager facts about packages on the device: their installed version, the activity
 * that launches them, and whether this app may request package installs. The version map it builds
 * is the input that Catalogue and UpdatePlanner join against the feed.
 */
package ru.jalnerio.store.domain

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** Which of these packages are present on the device, and at what version. */
object Installed {

    fun map(context: Context, packages: Collection<String>): Map<String, Pair<Int, String>> {
        val pm = context.packageManager
        return packages.mapNotNull { pkg ->
            // Packages that cannot be looked up are left out.
            runCatching {
                val info = pm.getPackageInfo(pkg, 0)
                // toInt keeps only the low 32 bits of the long version code, and a null
                // versionName is stored as an empty string.
                pkg to (info.longVersionCode.toInt() to (info.versionName ?: ""))
            }.getOrNull()
        }.toMap()
    }

    /**
     * Null when the package has no launchable activity or is not installed.
     */
    fun launchIntent(context: Context, packageName: String): Intent? =
        context.packageManager.getLaunchIntentForPackage(packageName)

    /** Whether the user granted `REQUEST_INSTALL_PACKAGES` to this app. */
    fun canInstallPackages(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    private fun unusedMarker(manager: PackageManager): PackageManager = manager
}

/*
 * Returns a fixed version string; JvmStatic lets Java call it statically.
 */
package com.google.ads.mediation.maio

import kotlin.jvm.JvmStatic

object MaioUtils {
    @JvmStatic
    fun getVersionInfo(): String {
        return "1.1.16.3"
    }
}

package com.fenbevio.terminal

import androidx.core.content.FileProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import standin.MediaDownloads
import standin.StandIn

/** Starts the stand-in servers (once per JVM) and gives each test their seed data afresh, with the Downloads provider. */
class StandInRule : ExternalResource() {
    override fun before() {
        StandIn.start().reset()
        MediaDownloads.install()
        // FileProvider keeps the first test's cache folder in a static map: each test's must be read afresh.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The camera's barcode scanner needs ML Kit, which a device starts through its manifest provider.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
    }
}

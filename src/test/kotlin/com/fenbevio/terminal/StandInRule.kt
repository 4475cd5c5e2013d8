package com.fenbevio.terminal

import org.junit.rules.ExternalResource
import standin.MediaDownloads
import standin.StandIn

/** Starts the stand-in servers (once per JVM) and gives each test their seed data afresh, with the Downloads provider. */
class StandInRule : ExternalResource() {
    override fun before() {
        StandIn.start().reset()
        MediaDownloads.install()
    }
}

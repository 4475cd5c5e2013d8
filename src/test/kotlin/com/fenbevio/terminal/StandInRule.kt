package com.fenbevio.terminal

import org.junit.rules.ExternalResource
import standin.StandIn

/** Starts the stand-in servers (once per JVM) and gives each test their seed data afresh. */
class StandInRule : ExternalResource() {
    override fun before() {
        StandIn.start().reset()
    }
}

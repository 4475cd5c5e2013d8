package com.fenbevio.terminal

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() for one screen: the host activity is ComponentActivity, which a Gradle build
 * merges in from ui-test-manifest; here it is registered with the package manager instead.
 */
class ScreenRule private constructor(private val rule: ComposeContentTestRule) : ComposeContentTestRule by rule {
    constructor() : this(createComposeRule())

    override fun apply(base: Statement, description: Description): Statement {
        val inner = rule.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                inner.evaluate()
            }
        }
    }

    /**
     * Runs [action], then lets only the main looper run until [done]. A view model that writes its
     * state from an IO thread resumes the screen's collector on that thread, and a frame that the
     * test clock ran at that moment could lay out views there; with the clock held, frames wait
     * for the main thread.
     */
    fun holdingClock(done: () -> Boolean, action: () -> Unit) {
        mainClock.autoAdvance = false
        try {
            action()
            waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
        } finally {
            mainClock.autoAdvance = true
        }
    }
}

/*
 * Copies each emitted AppSettings value into the view model's UI state and leaves the other fields
 * unchanged.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReportSettingsCollector(private val model: ReportViewModel) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        model._ui.update { ui ->
            ui.copy(settings = value)
        }
    }
}

package com.fenbevio.terminal.ui

import android.app.Application
import android.net.Network
import com.fenbevio.terminal.net.awaitCellular

/** Uygulama bağlamıyla hücresel ağı bekler. */
internal suspend fun ReportViewModel.cellularNetwork(): Network? = awaitCellular(getApplication<Application>())

package com.fenbevio.terminal.ui

import android.app.Application

import com.fenbevio.terminal.net.EtiketAyirResult
import com.fenbevio.terminal.net.EtiketAyiriciApi

/** Küçük etiket PDF'ini ayırıcı API ile çözer. */
internal fun EtiketViewModel.parseEtiketPdf(pdf: ByteArray): EtiketAyirResult =
    EtiketAyiriciApi().parse(
        pdf,
        "etiket-kucuk.pdf",
        getApplication<Application>(),
    )

package com.fenbevio.terminal.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenbevio.terminal.net.SktGroup
import com.fenbevio.terminal.net.SktRow
import kotlinx.coroutines.flow.StateFlow

class SktFiyatViewModel(application: Application) : AndroidViewModel(application) {

    // Store identity.
    private var storeName: String

    /**
     * StateFlow skips a value equal to its current one, and Ui is a data class, so pushing an
     * unchanged Ui notifies no collectors.
     */
    val ui: StateFlow<Ui>

    /**
     * Two SentLines are equal only when both key and text match.
     */
    data class SentLine(
        val key: String,
        val text: String,
    )

    /**
     * Every field has a default, so Ui() is the starting state: logged out, no rows, filter
     * "tumu", scanning group HAKET, and no panel or dialog open.
     */
    data class Ui(
        val rows: List<SktRow> = emptyList(),
        val scanGroup: String = SktGroup.HAKET.id,   // group filter used while scanning
        val filter: String = "tumu",
        val pending: Pending? = null,
        val chooser: SendChooser? = null,
        val note: Note? = null,
        val printing: Boolean = false,
        val printImages: Boolean = false,
        val manualOpen: Boolean = false,          // manual-search panel visible?
        val manual: ManualSearch = ManualSearch(),   // the manual search being edited
        // Store-gate
        val loggedIn: Boolean = false,
        val storeName: String = "",
        val gateError: String? = null,
        val gateUnknown: Boolean = false,
        val gateLoading: Boolean = false,
        // Settings
        val settingsOpen: Boolean = false,
        // Password change
        val passwordBusy: Boolean = false,
        val passwordError: String? = null,
        val passwordSaved: Boolean = false,
        val clearBusy: Boolean = false,
        val clearError: String? = null,
        val listCleared: Boolean = false,
        val printStatus: String? = null,
        val syncError: String? = null,
    )
}

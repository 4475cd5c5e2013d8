package com.fenbevio.terminal.ui

/** Mağaza ekleme ekranındaki Encore e-postasını ViewModel'e işler. */
internal class AddStoreEmailSetter(private val viewModel: ReportViewModel) :
    (String) -> Unit {
    /**
     * Forwards each string exactly as received, with no trimming or checks here.
     */
    override fun invoke(email: String) {
        viewModel.setEncoreEmail(email)
    }
}

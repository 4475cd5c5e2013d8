package com.fenbevio.terminal.ui

/** Mağaza ekleme ekranındaki Encore parolasını ViewModel'e işler. */
internal class AddStorePasswordSetter(private val viewModel: ReportViewModel) :
    (String) -> Unit {
    /**
     * Forwards each string exactly as received, with no trimming or checks here.
     */
    override fun invoke(password: String) {
        viewModel.setEncorePassword(password)
    }
}

/*
 * Checks an uploaded PDF's size and header, then tries the in-memory byte extractor, and the
 * PDFBox extractor only if that finds no visible text and a context is given. The first page list
 * with any non-blank item goes to EtiketLabelParser.separate with a normalized file name;
 * otherwise an IllegalStateException is thrown.
 */
package com.fenbevio.terminal.net

import android.content.Context

/**
 * PDF ayrıştırma girişi. Katmanlı çıkarım: önce ham byte çıkarıcı, metin
 * bulunamazsa ve context verilmişse PDFBox.
 */
class EtiketAyiriciApi {
    /**
     * @param pdf       PDF byte'ları
     * @param fileName  görünen dosya adı
     * @param context   optional (null ise PDFBox atlanır, sadece local extract dener)
     */
    fun parse(
        pdf: ByteArray,
        fileName: String,
        context: Context? = null,
    ): EtiketAyirResult {
        if (pdf.isEmpty()) throw IllegalStateException("Boş dosya yüklendi.")
        if (pdf.size > MAX_BYTES) throw IllegalStateException("Dosya 10MB sınırını aşıyor.")
        // Input shorter than five bytes gives an empty head, so it fails the signature check.
        val head = if (pdf.size >= 5) String(pdf, 0, 5, Charsets.US_ASCII) else ""
        if (head != "%PDF-") throw IllegalStateException("Geçerli bir PDF dosyası değil.")

        // Blank names become etiket.pdf, and names without a case-insensitive .pdf ending get one,
        // so "Fis" becomes "Fis.pdf".
        val safeName = fileName.trim().ifBlank { "etiket.pdf" }.let { name ->
            if (!name.lowercase().endsWith(".pdf")) "$name.pdf" else name
        }

        // 1) Ham byte extract.
        val preRaw = runCatching { EtiketPdfExtractor(pdf).extractPages() }.getOrNull()
        if (preRaw != null && hasText(preRaw)) {
            return EtiketLabelParser().separate(preRaw, safeName)
        }

        // 2) PDFBox.
        if (context != null) {
            val pdfBoxPages = runCatching {
                EtiketPdfBoxExtractor.extract(context, pdf)
            }.getOrNull()
            if (pdfBoxPages != null && hasText(pdfBoxPages)) {
                return EtiketLabelParser().separate(pdfBoxPages, safeName)
            }
            // The analysis-failed message is used only when every extractor that was tried threw;
            // if any returned pages, the no-text message is used.
            if (preRaw == null && pdfBoxPages == null) {
                throw IllegalStateException("PDF analiz edilemedi.")
            }
            throw IllegalStateException("PDF içinde okunabilir metin yok.")
        }

        if (preRaw == null) throw IllegalStateException("PDF analiz edilemedi.")
        throw IllegalStateException("PDF içinde okunabilir metin yok.")
    }

    private fun hasText(pages: List<List<PdfTextItem>>): Boolean =
        pages.any { page -> page.any { it.text.isNotBlank() } }

    companion object {
        const val MAX_BYTES: Int = 10 * 1024 * 1024
    }
}

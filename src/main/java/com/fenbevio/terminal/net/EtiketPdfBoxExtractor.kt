package com.fenbevio.terminal.net

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

/**
 * PDFBox-Android tabanlı PDF metin çıkarıcı.
 *
 * Her sayfa için metin parçalarını konum bilgisiyle (x, y, fontSize) toplar.
 * Sonuçlar sayfa başına `PdfTextItem` listesi olarak döner.
 */
object EtiketPdfBoxExtractor {
    fun extract(context: Context, pdf: ByteArray): List<List<PdfTextItem>> {
        // PDFBox-Android needs its resource loader initialised before loading. The application
        // context avoids holding on to an Activity.
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(context.applicationContext)
        }
        val doc = PDDocument.load(pdf)
        // use closes the document even when stripping a page throws, and the exception then
        // reaches the caller.
        return doc.use { d ->
            val pages = ArrayList<List<PdfTextItem>>(d.numberOfPages)
            for (i in 1..d.numberOfPages) {
                // A fresh stripper per page keeps each page's items apart. Start and end pages are
                // 1-based and inclusive, so each call reads only page i.
                val stripper = ItemStripper()
                stripper.startPage = i
                stripper.endPage = i
                stripper.getText(d)
                pages.add(stripper.items)
            }
            pages
        }
    }

    private class ItemStripper : PDFTextStripper() {
        val items: ArrayList<PdfTextItem> = ArrayList()

        init {
            sortByPosition = true
            // Overlapping duplicate glyphs are kept, so text drawn twice is not removed.
            setSuppressDuplicateOverlappingText(false)
        }

        /**
         * Her boş olmayan metin parçasını ilk harfin konumu ve parçadaki en büyük
         * font boyutuyla tek item olarak ekler.
         */
        override fun writeString(text: String, textPositions: List<TextPosition>) {
            if (text.isBlank() || textPositions.isEmpty()) return
            val first = textPositions.first()
            // fontSizeInPt yoksa ham fontSize'a düş.
            var maxFs = 0f
            for (p in textPositions) {
                val fs = if (p.fontSizeInPt > 0f) p.fontSizeInPt else p.fontSize
                if (fs > maxFs) maxFs = fs
            }
            items.add(
                PdfTextItem(
                    x = first.x,
                    y = first.y,
                    size = maxFs,
                    text = text,
                )
            )
        }
    }
}

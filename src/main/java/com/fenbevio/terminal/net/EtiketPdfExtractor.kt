/*
 * Extracts positioned text from a PDF held in memory, using regexes and a small tokenizer rather
 * than a full object parser. extractPages drives the flow. parseObjects indexes every "n g obj"
 * body by its number, and findPages puts the page objects in order. contentIds and decodeStream
 * then join each page's content streams into one string, and parseContent turns its BT..ET blocks
 * into PdfTextItem values using the byte-to-text table from buildEncodingMap. The only shared
 * state is the read-only raw text, so each extractPages call rebuilds everything from scratch.
 */
package com.fenbevio.terminal.net

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/** PDF boşluk karakteri mi: boşluk, tab, LF, CR, VT, FF. */
internal fun Char.isPdfSpace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || this == '\r' || this == '\u000b' || this == '\u000c'

/**
 * Etiket PDF'lerindeki metin parçalarını konumları ve yazı boyutlarıyla,
 * sayfa sayfa çıkarır (metin durumu, Tm/Td/Tj/TJ işleçleri, \ kaçışları).
 * Karakter eşlemesi: /Differences içindeki isimler Adobe glif isimlerinden
 * çözülür; geri kalan baytlar WinAnsiEncoding'e (Türkçe harf düzeltmeleriyle)
 * düşer, tablosu Charset üzerinden kurulur.
 *
 * Satır içi görseller (BI..EI) taramadan önce atlanır.
 */
class EtiketPdfExtractor(pdfBytes: ByteArray) {
    /**
     * ISO-8859-1 maps every byte 0..255 to the char with the same code. Regexes can therefore run
     * over the file, and slices of it can be turned back into the exact original bytes, as
     * parseObjects does for stream data.
     */
    private val raw = String(pdfBytes, Charsets.ISO_8859_1)

    /**
     * Returns one list per page, in page order, and an empty list when no objects are found. A
     * page whose content is split across several streams gets them joined with newlines, so no
     * token can run across the join.
     */
    fun extractPages(): List<List<PdfTextItem>> {
        val objs = parseObjects()
        if (objs.isEmpty()) return emptyList()
        val encoding = buildEncodingMap()
        val out = ArrayList<List<PdfTextItem>>()
        for (pageNum in findPages(objs)) {
            val body = StringBuilder()
            // A page number with no object gives an empty dict, so contentIds finds nothing. The
            // page still adds an empty list, which keeps page indices aligned with the page order.
            val pageDict = objs[pageNum]?.dict.orEmpty()
            for (cnum in contentIds(pageDict)) {
                val obj = objs[cnum] ?: continue
                body.append(decodeStream(obj)).append('\n')
            }
            out.add(parseContent(body.toString(), encoding))
        }
        return out
    }

    /**
     * dict is the text before the stream keyword (or the whole body when there is no stream),
     * stream is the raw bytes between stream and endstream, and filter is the name after the first
     * "/Filter /Name" found in dict.
     */
    private data class PdfObj(val dict: String, val stream: ByteArray?, val filter: String?)

    // ----- nesne sözlüğü --------------------------------------------------

    private fun parseObjects(): MutableMap<Int, PdfObj> {
        /**
         * If a number appears twice, the later body replaces the earlier one, but LinkedHashMap
         * keeps the first insertion position. That order decides which catalog findPages sees
         * first.
         */
        val map = LinkedHashMap<Int, PdfObj>()
        /**
         * OBJ matches lazily, so each body ends at the first endobj after its header. The
         * generation number is matched but not kept.
         */
        for (m in OBJ.findAll(raw)) {
            val num = m.groupValues[1].toIntOrNull() ?: continue
            val body = m.groupValues[2]
            var dict: String
            var data: ByteArray? = null
            val sm = STREAM.find(body)
            if (sm != null) {
                dict = sm.groupValues[1]
                data = sm.groupValues[2].toByteArray(Charsets.ISO_8859_1)
            } else {
                dict = body
            }
            // Only the form "/Filter /Name" is captured. Any other form leaves filter null, and
            // decodeStream then returns the stream bytes unchanged.
            val filter = FILTER.find(dict)?.groupValues?.get(1)
            map[num] = PdfObj(dict, data, filter)
        }
        return map
    }

    /**
     * Only the first catalog in map order is used. If its /Pages tree yields pages, they come back
     * in tree (document) order. Otherwise every object typed as a single page is returned, sorted
     * by object number.
     */
    private fun findPages(objs: Map<Int, PdfObj>): List<Int> {
        for ((_, obj) in objs) {
            if (TYPE_CATALOG.containsMatchIn(obj.dict)) {
                val rootRef = PAGES_REF.find(obj.dict)?.groupValues?.get(1)?.toIntOrNull()
                if (rootRef != null) {
                    val out = ArrayList<Int>()
                    walkPages(objs, rootRef, out, HashSet())
                    if (out.isNotEmpty()) return out
                }
                break
            }
        }
        // Geri düşüş: /Type /Page(?!s) içeren her nesne, sıralı.
        return objs.filterValues { TYPE_PAGE.containsMatchIn(it.dict) }.keys.sorted()
    }

    /**
     * Walks depth-first, so output order follows the order of the /Kids arrays. The seen set stops
     * cycles and repeated references, and a node typed as a page is treated as a leaf.
     */
    private fun walkPages(objs: Map<Int, PdfObj>, num: Int, out: MutableList<Int>, seen: MutableSet<Int>) {
        if (!seen.add(num)) return
        val obj = objs[num] ?: return
        val dict = obj.dict
        if (TYPE_PAGE.containsMatchIn(dict)) {
            out.add(num)
            return
        }
        val kids = KIDS.find(dict)?.groupValues?.get(1) ?: return
        for (r in REF.findAll(kids)) {
            walkPages(objs, r.groupValues[1].toIntOrNull() ?: continue, out, seen)
        }
    }

    /**
     * The array form is tried first. For example, "/Contents [4 0 R 7 0 R]" gives [4, 7] and
     * "/Contents 4 0 R" gives [4]; a page with neither gives an empty list.
     */
    private fun contentIds(pageDict: String): List<Int> {
        val arr = CONTENTS_ARRAY.find(pageDict)?.groupValues?.get(1)
        if (arr != null) {
            return REF.findAll(arr).mapNotNull { it.groupValues[1].toIntOrNull() }.toList()
        }
        return CONTENTS_ONE.find(pageDict)?.groupValues?.get(1)?.toIntOrNull()
            ?.let { listOf(it) } ?: emptyList()
    }

    /**
     * A stream with no filter is returned as raw text. A stream with any filter other than
     * FlateDecode, or one that fails to inflate, gives an empty string, so that stream adds no
     * text to the page.
     */
    private fun decodeStream(obj: PdfObj): String {
        val data = obj.stream ?: return ""
        val filter = obj.filter ?: return String(data, Charsets.ISO_8859_1)
        if (filter != "FlateDecode") return ""
        return inflateFlate(data)?.let { String(it, Charsets.ISO_8859_1) } ?: ""
    }

    /**
     * Flate akışını önce zlib sarmalı olarak açmayı dener; olmazsa
     * çıplak deflate (nowrap) olarak dener.
     */
    private fun inflateFlate(data: ByteArray): ByteArray? =
        inflate(data, nowrap = false) ?: inflate(data, nowrap = true)

    /**
     * Returns the inflated bytes only if the deflate stream reaches its end. Empty input, a
     * DataFormatException, truncated data, or output above 48 * 1024 * 1024 bytes all give null.
     * The guard counter caps loop passes, and end() in finally releases the Inflater on every
     * path, including the early return.
     */
    private fun inflate(data: ByteArray, nowrap: Boolean): ByteArray? {
        if (data.isEmpty()) return null
        val inf = Inflater(nowrap)
        return try {
            inf.setInput(data)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var guard = 0
            while (!inf.finished() && guard++ < 100_000) {
                val n = inf.inflate(buf)
                if (n == 0) {
                    // Zero output with needsInput means the data ran out before the stream's end,
                    // so finished() stays false and null is returned.
                    if (inf.needsInput() || inf.needsDictionary()) break
                } else {
                    out.write(buf, 0, n)
                    if (out.size() > 48 * 1024 * 1024) return null
                }
            }
            if (inf.finished()) out.toByteArray() else null
        } catch (e: DataFormatException) {
            null
        } finally {
            inf.end()
        }
    }

    // ----- kodlama haritası ----------------------------------------------

    private fun buildEncodingMap(): Array<String> {
        // Every /Differences array in the whole file is applied to one shared table, whatever font
        // it belongs to. Later arrays overwrite earlier ones where their codes overlap.
        val map = winAnsi()
        for (d in DIFFERENCES.findAll(raw)) {
            var code: Int? = null
            for (tok in d.groupValues[1].trim().split(WHITESPACE)) {
                if (tok.isEmpty()) continue
                // A number sets the next code, and each following name fills that code and moves
                // on by one. For example, "[65 /Aacute /Idot]" maps 65 to Á and 66 to İ. A name
                // missing from the glyph table still advances the code, and codes outside 0..255
                // are ignored.
                if (tok.all { it in '0'..'9' }) {
                    code = tok.toIntOrNull()
                } else if (tok[0] == '/') {
                    val c = code
                    if (c != null) {
                        adobeGlyphs()[tok.substring(1)]?.let { u ->
                            if (c in map.indices) map[c] = u
                        }
                        code = c + 1
                    }
                }
            }
        }
        return map
    }

    // ----- içerik işleci taraması ----------------------------------------

    private fun parseContent(stream: String, map: Array<String>): List<PdfTextItem> {
        // Inline görseller veri içlerinde BT/ET gibi dizileri taşıyabilir
        // (sıkıştırılmış görsel baytları) — sahte metin üretmesin diye
        // BI..EI aralıklarını her bloğa yaymadan önce sil.
        val cleaned = INLINE_IMAGE.replace(stream, " ")
        // Each BT match stops at the first ET after it, so every block is parsed on its own.
        val items = ArrayList<PdfTextItem>()
        for (bt in BT.findAll(cleaned)) {
            parseBlock(bt.groupValues[1], map, items)
        }
        return items
    }

    /**
     * Position and size start at 0 in every block. Operands build up on the stack, and any
     * operator replaces the stack with a new empty one, so operands never carry past an operator.
     * Text items take the position as it is when they are shown, and showing text does not move
     * it.
     */
    private fun parseBlock(block: String, map: Array<String>, items: MutableList<PdfTextItem>) {
        var x = 0f; var y = 0f; var fontSize = 0f
        var stack = ArrayList<Tok>()

        for (tok in tokenize(block)) {
            when (tok) {
                is Tok.Op -> {
                    // For Tj, ' and ", only the last operand is used as the string. For ", the two
                    // spacing numbers before the string are discarded.
                    when (tok.v) {
                        "Td", "TD" -> {
                            if (stack.size >= 2) {
                                // Operands are pushed as "tx ty", so ty is popped first. The
                                // offset is added straight to the position: starting from (10,
                                // 20), "5 -3 Td" gives (15, 17).
                                val ty = asFloat(stack.removeAt(stack.size - 1))
                                val tx = asFloat(stack.removeAt(stack.size - 1))
                                x += tx; y += ty
                            }
                        }
                        "Tm" -> {
                            if (stack.size >= 6) {
                                // Only e and f become the position; the four matrix numbers before
                                // them are dropped. For example, "1 0 0 1 100 200 Tm" sets (100,
                                // 200).
                                val f = asFloat(stack.removeAt(stack.size - 1))
                                val e = asFloat(stack.removeAt(stack.size - 1))
                                repeat(4) { stack.removeAt(stack.size - 1) }
                                x = e; y = f
                            }
                        }
                        "Tf" -> {
                            if (stack.size >= 2) {
                                // For "/F1 12 Tf", the size is popped and then the font name is
                                // dropped. A size that does not parse as a number keeps the
                                // previous fontSize.
                                val size = stack.removeAt(stack.size - 1)
                                stack.removeAt(stack.size - 1)
                                asFloatOrNull(size)?.let { fontSize = it }
                            }
                        }
                        "Tj", "'", "\"" -> {
                            (stack.removeLastOrNull() as? Tok.Str)?.let { emit(it.v, map, x, y, fontSize, items) }
                        }
                        "TJ" -> {
                            (stack.removeLastOrNull() as? Tok.Arr)?.let { arr ->
                                val sb = StringBuilder()
                                // readArray has already dropped the numeric spacing entries.
                                // "[(Ab) -120 (c)] TJ" therefore becomes one item "Abc" at the
                                // current position.
                                for (s in arr.values) sb.append(decode(s, map))
                                if (sb.isNotEmpty()) items.add(PdfTextItem(x, y, fontSize, sb.toString()))
                            }
                        }
                    }
                    stack = ArrayList()
                }
                else -> stack.add(tok)
            }
        }
    }

    private fun emit(
        bytes: String, map: Array<String>, x: Float, y: Float, size: Float,
        items: MutableList<PdfTextItem>,
    ) {
        val text = decode(bytes, map)
        if (text.isNotEmpty()) items.add(PdfTextItem(x, y, size, text))
    }

    /**
     * Each char is a single byte from ISO-8859-1, hex or escapes. Codes 256 and up (for example
     * octal \777 = 511) are skipped, and CP1252 slots left empty add nothing.
     */
    private fun decode(bytes: String, map: Array<String>): String {
        val sb = StringBuilder()
        for (ch in bytes) {
            val b = ch.code
            if (b in map.indices) sb.append(map[b])
        }
        return sb.toString()
    }

    /**
     * A missing or non-numeric operand counts as 0, so a bad Td or Tm operand shifts the position
     * by zero or sets it to zero.
     */
    private fun asFloat(tok: Tok): Float = asFloatOrNull(tok) ?: 0f

    /**
     * String operands are accepted too if their text parses as a number.
     */
    private fun asFloatOrNull(tok: Tok): Float? = when (tok) {
        is Tok.Num -> tok.v.toFloatOrNull()
        is Tok.Str -> tok.v.toFloatOrNull()
        else -> null
    }

    // ----- sözcük çözücü -------------------------------------------------

    private sealed interface Tok {
        /**
         * Arr holds only the decoded strings of an array; its numbers and other items are not
         * kept.
         */
        data class Num(val v: String) : Tok
        data class Name(val v: String) : Tok
        data class Str(val v: String) : Tok
        data class Arr(val values: List<String>) : Tok
        data class Op(val v: String) : Tok
    }

    /**
     * The input is scanned once, left to right. Comments run to the end of the line, "<<" is
     * skipped, and names become Name tokens that sit on the stack until the next operator.
     */
    private fun tokenize(s: String): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        val n = s.length
        while (i < n) {
            val c = s[i]
            if (c.isPdfSpace()) { i++; continue }
            if (c == '%') {
                while (i < n && s[i] != '\n' && s[i] != '\r') i++
                continue
            }
            if (c == '(') {
                val (str, ni) = readLiteral(s, i + 1)
                out.add(Tok.Str(str)); i = ni; continue
            }
            if (c == '<') {
                // `<<` sözlük açılışıdır ve yalnızca atlanır;
                // aksi halde `<...>` onaltılık bir dizedir.
                if (i + 1 < n && s[i + 1] == '<') { i += 2; continue }
                val close = s.indexOf('>', i)
                if (close < 0) break
                out.add(Tok.Str(hexBytes(s.substring(i + 1, close)))); i = close + 1; continue
            }
            if (c == '[') {
                val (vals, ni) = readArray(s, i + 1)
                out.add(Tok.Arr(vals)); i = ni; continue
            }
            if (c == '/') {
                val start = i + 1
                i = scanToken(s, start)
                out.add(Tok.Name(s.substring(start, i))); continue
            }
            val start = i
            i = scanToken(s, i)
            // A lone delimiter such as ">", ")" or "]" yields a zero-length token, so one char is
            // skipped to keep the scan moving.
            if (i == start) { i++; continue }
            val txt = s.substring(start, i)
            // NUMBER accepts forms like "-3", ".5" and "12.0"; any other bare word is treated as
            // an operator.
            out.add(if (NUMBER.matches(txt)) Tok.Num(txt) else Tok.Op(txt))
        }
        return out
    }

    private fun scanToken(s: String, start: Int): Int {
        var j = start
        while (j < s.length && !s[j].isPdfSpace() && s[j] !in DELIMS) j++
        return j
    }

    /**
     * Starts just after "(" and returns the text plus the index after the matching ")". Nested
     * balanced parentheses are kept as literal text, and an unclosed string runs to the end of the
     * input.
     */
    private fun readLiteral(s: String, start: Int): Pair<String, Int> {
        var i = start
        val n = s.length
        var depth = 1
        val sb = StringBuilder()
        loop@ while (i < n) {
            val c = s[i]
            if (c == '\\' && i + 1 < n) {
                val nx = s[i + 1]
                val mapped = when (nx) {
                    'n' -> "\n"; 'r' -> "\r"; 't' -> "\t"
                    'b' -> "\b"; 'f' -> "\u000C"; '(' -> "("; ')' -> ")"; '\\' -> "\\"
                    else -> null
                }
                when {
                    mapped != null -> { sb.append(mapped); i += 2 }
                    // Up to three digits are read as an octal byte, so "\101" gives 'A'.
                    nx in '0'..'9' -> {
                        i++
                        val oct = StringBuilder()
                        var k = 0
                        while (k < 3 && i < n && s[i] in '0'..'9') {
                            oct.append(s[i]); i++; k++
                        }
                        sb.append(oct.toString().toInt(8).toChar())
                    }
                    else -> i += 2
                }
                continue
            }
            when {
                c == '(' -> { depth++; sb.append(c); i++ }
                c == ')' -> {
                    depth--
                    if (depth == 0) return sb.toString() to (i + 1)
                    sb.append(c); i++
                }
                else -> { sb.append(c); i++ }
            }
        }
        return sb.toString() to i
    }

    /**
     * Collects only literal and hex strings, returning at "]" with the index just after it.
     * Numbers and any other content are stepped over, and an unclosed hex string ends the array at
     * the end of the input.
     */
    private fun readArray(s: String, start: Int): Pair<List<String>, Int> {
        var i = start
        val n = s.length
        val out = ArrayList<String>()
        while (i < n) {
            val c = s[i]
            when {
                c.isPdfSpace() -> i++
                c == ']' -> return out to (i + 1)
                c == '(' -> {
                    val (str, ni) = readLiteral(s, i + 1)
                    out.add(str); i = ni
                }
                c == '<' -> {
                    val close = s.indexOf('>', i)
                    if (close < 0) return out to n
                    out.add(hexBytes(s.substring(i + 1, close))); i = close + 1
                }
                else -> {
                    var j = i
                    while (j < n && !s[j].isPdfSpace() && s[j] != ']') j++
                    i = j
                }
            }
        }
        return out to i
    }

    /**
     * Whitespace is removed, and an odd count of hex digits is padded with a trailing 0. For
     * example, "<414>" becomes 0x41 0x40, which is "A@". Any non-hex char makes the whole string
     * empty.
     */
    private fun hexBytes(hex: String): String {
        val clean = WHITESPACE.replace(hex, "")
        if (clean.isEmpty()) return ""
        val padded = if (clean.length % 2 == 1) clean + "0" else clean
        if (!padded.all { it in HEX }) return ""
        val sb = StringBuilder()
        for (i in padded.indices step 2) {
            sb.append(padded.substring(i, i + 2).toInt(16).toChar())
        }
        return sb.toString()
    }

    companion object {
        private const val DELIMS = "()<>[]/%"
        private const val HEX = "0123456789abcdefABCDEF"

        private val OBJ = Regex("(?s)(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj")
        private val STREAM = Regex("(?s)^(.*?)\\bstream\\r?\\n(.*?)\\r?\\nendstream")
        private val FILTER = Regex("/Filter\\s*/(\\w+)")
        private val TYPE_CATALOG = Regex("/Type\\s*/Catalog")
        /**
         * The lookahead keeps "/Type /Pages" tree nodes from matching as pages.
         */
        private val TYPE_PAGE = Regex("/Type\\s*/Page(?!s)\\b")
        private val PAGES_REF = Regex("/Pages\\s+(\\d+)\\s+\\d+\\s*R")
        private val KIDS = Regex("(?s)/Kids\\s*\\[([^\\]]+)\\]")
        private val REF = Regex("(\\d+)\\s+\\d+\\s+R")
        private val CONTENTS_ARRAY = Regex("(?s)/Contents\\s*\\[([^\\]]+)\\]")
        private val CONTENTS_ONE = Regex("/Contents\\s+(\\d+)\\s+\\d+\\s*R")
        private val DIFFERENCES = Regex("(?s)/Differences\\s*\\[([^\\]]+)\\]")
        /**
         * The match is lazy and needs word boundaries, so it ends at the first standalone EI after
         * BI.
         */
        private val INLINE_IMAGE = Regex("(?s)\\bBI\\b.*?\\bEI\\b")
        private val BT = Regex("(?s)\\bBT\\b(.*?)\\bET\\b")
        private val NUMBER = Regex("^-?\\d*\\.?\\d+$")
        private val WHITESPACE = Regex("\\s+")

        /** WinAnsiEncoding tablosu, Charset üzerinden kurulur. */
        private fun winAnsi(): Array<String> {
            // Codes 0..127 map to the same ASCII char.
            val map = Array(256) { "" }
            for (i in 0 until 128) map[i] = i.toChar().toString()
            val cs = Charset.forName("windows-1252")
            // CP1252'de tanımsız (\uFFFD veren) yuvalar boş kalır.
            for (i in 128..255) {
                // Each high byte is decoded on its own through the CP1252 charset.
                val s = String(byteArrayOf(i.toByte()), cs)
                if (s.isNotEmpty() && s[0] != '\uFFFD') map[i] = s
            }
            // Türkçe harfler: bu yuvalar Latin-5 (ISO-8859-9) değerleriyle değiştirilir.
            map[0xD0] = "\u011E"  // Ğ
            map[0xDD] = "\u0130"  // İ
            map[0xDE] = "\u015E"  // Ş
            map[0xF0] = "\u011F"  // ğ
            map[0xFD] = "\u0131"  // ı
            map[0xFE] = "\u015F"  // ş
            return map
        }

        /** /Differences glif isimleri için Adobe glif-isim tablosunun geniş alt kümesi. */
        private fun adobeGlyphs(): Map<String, String> = mapOf(
            "space" to " ", "no_break_space" to "\u00A0", "sfthyphen" to "\u00AD",
            "currency" to "\u00A4", "periodcentered" to "\u00B7", "acute" to "\u00B4",
            "macron" to "\u00AF",
            "dieresis" to "\u00A8", "ring" to "\u00B0", "cedilla" to "\u00B8",
            "AE" to "\u00C6", "ordfeminine" to "\u00AA", "Oslash" to "\u00D8",
            "ordmasculine" to "\u00BA", "ae" to "\u00E6", "oslash" to "\u00F8",
            "germandbls" to "\u00DF",
            "Aacute" to "\u00C1", "Acircumflex" to "\u00C2", "Adieresis" to "\u00C4",
            "Agrave" to "\u00C0", "Aring" to "\u00C5", "Atilde" to "\u00C3",
            "Ccedilla" to "\u00C7", "Eacute" to "\u00C9", "Ecircumflex" to "\u00CA",
            "Edieresis" to "\u00CB", "Egrave" to "\u00C8", "Iacute" to "\u00CD",
            "Icircumflex" to "\u00CE", "Idieresis" to "\u00CF", "Igrave" to "\u00CC",
            "Ntilde" to "\u00D1", "Oacute" to "\u00D3", "Ocircumflex" to "\u00D4",
            "Odieresis" to "\u00D6", "Ograve" to "\u00D2", "Otilde" to "\u00D5",
            "Scedilla" to "\u015E", "Uacute" to "\u00DA", "Ucircumflex" to "\u00DB",
            "Udieresis" to "\u00DC", "Ugrave" to "\u00D9",
            "aacute" to "\u00E1", "acircumflex" to "\u00E2", "adieresis" to "\u00E4",
            "agrave" to "\u00E0", "aring" to "\u00E5", "atilde" to "\u00E3",
            "brokenbar" to "\u00A6", "ccedilla" to "\u00E7", "copyright" to "\u00A9",
            "divide" to "\u00F7", "eacute" to "\u00E9", "ecircumflex" to "\u00EA",
            "edieresis" to "\u00EB", "egrave" to "\u00E8", "iacute" to "\u00ED",
            "icircumflex" to "\u00EE", "idieresis" to "\u00EF", "igrave" to "\u00EC",
            "logicalnot" to "\u00AC", "mu" to "\u00B5", "multiply" to "\u00D7",
            "ntilde" to "\u00F1", "oacute" to "\u00F3", "ocircumflex" to "\u00F4",
            "odieresis" to "\u00F6", "ograve" to "\u00F2", "onehalf" to "\u00BD",
            "onequarter" to "\u00BC", "onesuperior" to "\u00B9", "otilde" to "\u00F5",
            "plusminus" to "\u00B1", "registered" to "\u00AE", "scedilla" to "\u015F",
            "threequarters" to "\u00BE", "threesuperior" to "\u00B3",
            "twosuperior" to "\u00B2", "uacute" to "\u00FA", "ucircumflex" to "\u00FB",
            "udieresis" to "\u00FC", "ugrave" to "\u00F9", "ydieresis" to "\u00FF",
            "Gbreve" to "\u011E", "gbreve" to "\u011F",
            "dotlessi" to "\u0131", "Idot" to "\u0130",
            "Euro" to "\u20AC",
        )
    }
}

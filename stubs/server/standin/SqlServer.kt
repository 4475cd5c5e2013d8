// Stand-in for the SQL Server behind the portal (jdbc:jtds:sqlserver://203.0.113.10:1433/PIRI_REIS) that the
// Etiket list push writes to: just enough TDS 8.0 for jTDS's login (user PORTAL_USER, password
// PORTAL_PASSWORD, database PIRI_REIS), its session SQL, prepared statements (sp_prepare / sp_execute /
// sp_prepexec / sp_executesql / sp_unprepare) and transactions, running DELETE and INSERT on the table
// ETIKET (WERKS, EAN11). The rows live in the portal stand-in, which reads them as the terminal's scans.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SqlServer(private val table: MutableList<Pair<String, String>>) {
    private var work: MutableList<Pair<String, String>>? = null
    private val prepared = HashMap<Int, String>()

    fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        while (true) {
            val (type, payload) = read(input) ?: return
            val reply = Reply()
            when (type) {
                0x10 -> if (!login(payload, reply)) { send(out, reply); return }
                0x01 -> batch(String(payload, Charsets.UTF_16LE), reply)
                0x03 -> rpc(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN), reply)
                else -> reply.error("Desteklenmeyen TDS paketi $type").done(0x02, 0)
            }
            send(out, reply)
        }
    }

    private fun login(p: ByteArray, reply: Reply): Boolean {
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        fun text(at: Int) = String(p, b.getShort(at).toInt() and 0xffff, (b.getShort(at + 2).toInt() and 0xffff) * 2, Charsets.UTF_16LE)
        val user = text(40)
        // Each password byte is sent with its nibbles swapped and XORed with 0xA5.
        val password = text(44).toByteArray(Charsets.UTF_16LE).map { (it.toInt() and 0xff) xor 0xA5 }
            .map { (((it and 0x0f) shl 4) or (it shr 4)).toByte() }.toByteArray().toString(Charsets.UTF_16LE)
        // Only the one fixed user, password and database named in the companion object are
        // accepted here, whereas SQL Server checks the login against its own logins and their
        // rights.
        if (user != USER || password != PASSWORD || !text(68).equals("PIRI_REIS", true)) {
            reply.error("Login failed for user '$user'.", 18456).done(0x02, 0)
            return false
        }
        // The reply always names a Turkish_CI_AS collation and a switch from master to PIRI_REIS,
        // whereas SQL Server reports the collation and database it is actually set up with.
        reply.envChange(1, "PIRI_REIS", "master").collation().loginAck().done(0, 0)
        return true
    }

    /** Session and transaction SQL; its SELECT of @@MAX_PRECISION answers 38. */
    private fun batch(sql: String, reply: Reply) {
        val s = sql.uppercase()
        when {
            "@@MAX_PRECISION" in s -> reply.tinyintRow("", 38).done(0x10, 1)
            // With implicit transactions on, every statement works on a copy until COMMIT or ROLLBACK.
            "ROLLBACK" in s -> { work = work?.let { ArrayList(table) }; reply.done(0, 0) }
            "COMMIT" in s -> { work?.let { table.clear(); table.addAll(it); work = ArrayList(table) }; reply.done(0, 0) }
            "IMPLICIT_TRANSACTIONS ON" in s -> { work = ArrayList(table); reply.done(0, 0) }
            "IMPLICIT_TRANSACTIONS OFF" in s -> { work = null; reply.done(0, 0) }
            // SET statements get an empty DONE but change nothing, unlike SQL Server, which
            // applies the session option.
            s.trimStart().startsWith("SET") || s.isBlank() -> reply.done(0, 0)
            else -> run(sql, emptyList(), reply, 0x10)
        }
    }

    private fun rpc(b: ByteBuffer, reply: Reply) {
        val nameLen = b.short.toInt() and 0xffff
        val proc = if (nameLen == 0xffff) PROCS[b.short.toInt()] ?: "?" else ByteArray(nameLen * 2).also(b::get).toString(Charsets.UTF_16LE)
        b.short // option flags
        val params = ArrayList<Any?>()
        while (b.hasRemaining()) params += param(b)
        // Only these five system procedures are carried out; any other name gets error 2812 here,
        // whereas SQL Server would run any procedure that exists.
        when (proc) {
            "sp_prepare" -> {
                val handle = prepared.size + 1
                prepared[handle] = params[2] as String
                reply.returnValue(handle).done(0, 0, proc = true)
            }
            "sp_prepexec" -> {
                val handle = prepared.size + 1
                prepared[handle] = params[2] as String
                reply.returnValue(handle)
                run(params[2] as String, params.drop(3), reply, 0x11)
                reply.done(0, 0, proc = true)
            }
            "sp_execute" -> { run(prepared.getValue(params[0] as Int), params.drop(1), reply, 0x11); reply.done(0, 0, proc = true) }
            "sp_executesql" -> { run(params[0] as String, params.drop(2), reply, 0x11); reply.done(0, 0, proc = true) }
            "sp_unprepare" -> { prepared.remove(params[0] as Int); reply.done(0, 0, proc = true) }
            else -> reply.error("Could not find stored procedure '$proc'.", 2812).done(0x02, 0, proc = true)
        }
    }

    /** Runs the two statements the push sends: DELETE FROM ETIKET WHERE WERKS = @P0 and a multi-row INSERT. */
    private fun run(sql: String, args: List<Any?>, reply: Reply, status: Int) {
        fun value(token: String): String = token.trim().let { t ->
            if (t.startsWith("@P")) args[t.removePrefix("@P").toInt()].toString() else t.trim('\'', 'N')
        }
        val rows = work ?: table
        val delete = Regex("(?is)^\\s*DELETE\\s+FROM\\s+ETIKET\\s+WHERE\\s+WERKS\\s*=\\s*(\\S+)\\s*$").find(sql)
        val insert = Regex("(?is)^\\s*INSERT\\s+INTO\\s+ETIKET\\s*\\(\\s*WERKS\\s*,\\s*EAN11\\s*\\)\\s*VALUES\\s*(.+)$").find(sql)
        // Only DELETE and INSERT on ETIKET in these exact shapes are run; any other statement gets
        // error 102 here, whereas SQL Server would run any valid SQL.
        when {
            delete != null -> {
                val werks = value(delete.groupValues[1])
                val before = rows.size
                rows.removeAll { it.first == werks }
                reply.done(status, before - rows.size, inProc = status and 0x01 != 0, command = 0xC4)
            }
            insert != null -> {
                val added = Regex("\\(([^,()]+),([^,()]+)\\)").findAll(insert.groupValues[1]).map { value(it.groupValues[1]) to value(it.groupValues[2]) }.toList()
                rows.addAll(added)
                reply.done(status, added.size, inProc = status and 0x01 != 0, command = 0xC3)
            }
            else -> reply.error("Incorrect syntax: $sql", 102).done(0x02, 0)
        }
    }

    /** One RPC parameter's value: the types jTDS sends (int, nvarchar, ntext, varchar, text). */
    private fun param(b: ByteBuffer): Any? {
        b.position(b.position() + 1 + 2 * (b.get(b.position()).toInt() and 0xff)) // name
        b.get() // status
        return when (val type = b.get().toInt() and 0xff) {
            0x26 -> { b.get(); when (b.get().toInt()) { 0 -> null; 1 -> b.get().toInt(); 2 -> b.short.toInt(); 4 -> b.int; else -> b.long } }
            0x38 -> b.int
            0xE7, 0xA7 -> {
                b.short; b.position(b.position() + 5)
                val len = b.short.toInt() and 0xffff
                if (len == 0xffff) null else ByteArray(len).also(b::get).toString(if (type == 0xE7) Charsets.UTF_16LE else Charsets.ISO_8859_1)
            }
            0x63, 0x23 -> {
                b.int; b.position(b.position() + 5)
                val len = b.int
                if (len < 0) null else ByteArray(len).also(b::get).toString(if (type == 0x63) Charsets.UTF_16LE else Charsets.ISO_8859_1)
            }
            else -> error("TDS parameter type $type")
        }
    }

    /** The tokens of one reply, in TDS 8.0 shapes. */
    private inner class Reply {
        val body = ByteArrayOutputStream()
        private fun u8(v: Int) = apply { body.write(v) }
        private fun u16(v: Int) = apply { body.write(v); body.write(v shr 8) }
        private fun u32(v: Int) = apply { u16(v); u16(v shr 16) }
        private fun bText(s: String) = apply { u8(s.length); body.write(s.toByteArray(Charsets.UTF_16LE)) }

        fun envChange(type: Int, new: String, old: String) = apply {
            u8(0xE3); u16(3 + 2 * (new.length + old.length)); u8(type); bText(new); bText(old)
        }
        /** The server's collation, Turkish_CI_AS (LCID 0x041F: code page 1254). */
        fun collation() = apply { u8(0xE3); u16(8); u8(7); u8(5); body.write(byteArrayOf(0x1f, 0x04, 0xd0.toByte(), 0, 0)); u8(0) }
        fun loginAck() = apply {
            val name = "Microsoft SQL Server"
            u8(0xAD); u16(10 + 2 * name.length); u8(1)
            body.write(byteArrayOf(7, 1, 0, 0)) // TDS 8.0, as SQL Server 2000 answers
            bText(name); u8(8); u8(0); u8(0); u8(194)
        }
        fun error(message: String, number: Int = 50000) = apply {
            u8(0xAA); u16(4 + 1 + 1 + 2 + 2 * message.length + 1 + 1 + 2); u32(number); u8(1); u8(16)
            u16(message.length); body.write(message.toByteArray(Charsets.UTF_16LE)); bText(""); bText(""); u16(1)
        }
        fun tinyintRow(column: String, value: Int) = apply {
            u8(0x81); u16(1); u16(0); u16(0); u8(0x30); bText(column)
            u8(0xD1); u8(value)
        }
        fun returnValue(handle: Int) = apply {
            u8(0x79); u32(0)
            u8(0xAC); u16(1); bText("@handle"); u8(1); u16(0); u16(0); u8(0x26); u8(4); u8(4); u32(handle)
        }
        /** DONE, DONEINPROC or DONEPROC; [command] is the statement's kind (0xC1 select, 0xC3 insert, 0xC4 delete, 0xE0 execute). */
        fun done(status: Int, count: Int, proc: Boolean = false, inProc: Boolean = false, command: Int = if (proc) 0xE0 else 0xC1) = apply {
            u8(if (proc) 0xFE else if (inProc) 0xFF else 0xFD); u16(status); u16(command); u32(count)
        }
    }

    private fun read(input: DataInputStream): Pair<Int, ByteArray>? {
        val body = ByteArrayOutputStream()
        var type: Int
        do {
            type = input.read().takeIf { it >= 0 } ?: return null
            val status = input.readUnsignedByte()
            val length = input.readUnsignedShort()
            input.skipNBytes(4)
            body.write(ByteArray(length - 8).also(input::readFully))
        } while (status and 0x01 == 0)
        return type to body.toByteArray()
    }

    private fun send(out: OutputStream, reply: Reply) {
        val bytes = reply.body.toByteArray()
        val chunks = bytes.toList().chunked(4088).ifEmpty { listOf(emptyList()) }
        chunks.forEachIndexed { i, chunk ->
            val length = chunk.size + 8
            out.write(byteArrayOf(0x04, if (i == chunks.lastIndex) 1 else 0, (length shr 8).toByte(), length.toByte(), 0, 0, (i + 1).toByte(), 0))
            out.write(chunk.toByteArray())
        }
        out.flush()
    }

    companion object {
        const val USER = "PORTAL_USER"
        const val PASSWORD = "PORTAL_PASSWORD"
        /** The stored procedures TDS 8 names by number. */
        private val PROCS = mapOf(10 to "sp_executesql", 11 to "sp_prepare", 12 to "sp_execute", 13 to "sp_prepexec", 15 to "sp_unprepare")
    }
}

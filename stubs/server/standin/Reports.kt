// Stand-in for SQL Server Reporting Services (http://172.23.21.28/ReportServer): renders the active
// promotions report (/RAPOR/AKTIFPROMOSYONLAR, rs:Format=CSV) behind Windows (NTLM) authentication. The
// handshake is real: each Type 1 message gets a fresh Type 2 challenge, and the Type 3 message's NTLMv2
// response must prove the report user's password for one of the challenges given out. The report lists
// the promotions of stubs/data/promotions.json that run today (Istanbul); with none the body is empty.
package standin

import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import jcifs.ntlmssp.Type1Message
import jcifs.ntlmssp.Type2Message
import jcifs.ntlmssp.Type3Message
import jcifs.smb.NtlmPasswordAuthentication
import org.json.JSONArray
import org.json.JSONObject

class Reports : Server {
    var user = "rapor"
    var password = "REPORT_PASSWORD"
    var promotions: List<JSONObject> = JSONArray(seed("promotions.json")).let { a -> (0 until a.length()).map(a::getJSONObject) }
    private val challenges = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()

    override fun handle(req: Req): Resp {
        val auth = req.header("Authorization").orEmpty()
        if (!auth.startsWith("NTLM ", ignoreCase = true)) return unauthorized("NTLM")
        val message = runCatching { Base64.getDecoder().decode(auth.substring(5).trim()) }.getOrNull() ?: return unauthorized("NTLM")
        return when (message.getOrNull(8)?.toInt()) {
            1 -> {
                val challenge = ByteArray(8).also(random::nextBytes)
                challenges += hex(challenge)
                val type2 = Type2Message(Type1Message(message), challenge, "RAPOR")
                unauthorized("NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()))
            }
            3 -> if (proves(Type3Message(message))) report(req) else unauthorized("NTLM")
            else -> unauthorized("NTLM")
        }
    }

    /** NTLMv2: HMAC-MD5 over the challenge and the client's blob, keyed by the user's NTOWFv2, is the proof sent. */
    private fun proves(type3: Type3Message): Boolean {
        val nt = type3.ntResponse ?: return false
        if (!type3.user.equals(user, ignoreCase = true) || nt.size <= 24) return false
        val key = NtlmPasswordAuthentication.nTOWFv2(type3.domain.orEmpty(), type3.user, password)
        val mac = Mac.getInstance("HmacMD5").apply { init(SecretKeySpec(key, "HmacMD5")) }
        val blob = nt.copyOfRange(16, nt.size)
        val used = challenges.firstOrNull { c -> mac.doFinal(unhex(c) + blob).contentEquals(nt.copyOfRange(0, 16)) } ?: return false
        return challenges.remove(used)
    }

    private fun report(req: Req): Resp {
        if (req.path != "/ReportServer" || "/RAPOR/AKTIFPROMOSYONLAR" !in req.query) return Resp.text("The item cannot be found.", 404)
        if (req.param("rs:Format") != "CSV") return Resp.text("Unsupported rendering format.", 400)
        val today = LocalDate.now(ZoneId.of("Europe/Istanbul")).toString()
        val running = promotions.filter { it.getString("Baslangic") <= today && today <= it.getString("Bitis") }
        val columns = promotions.firstOrNull()?.keys()?.asSequence()?.toList().orEmpty()
        val csv = if (running.isEmpty()) "" else (listOf(columns) + running.map { p -> columns.map(p::getString) })
            .joinToString("\r\n", postfix = "\r\n") { row -> row.joinToString(",", transform = ::field) }
        return Resp(200, csv.toByteArray(), "text/csv; charset=utf-8")
    }

    private fun field(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    private fun unauthorized(challenge: String) = Resp.text("Unauthorized", 401).header("WWW-Authenticate", challenge)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

// Stand-in for the SKT (expiry-date list) API (https://api.terminal.example, net/SktApi.kt): login by store
// code and password (the store code until it is changed), the list's state with its revision, adding,
// deleting and clearing rows, and changing the password, which ends the store's other sessions.
// Rows are kept per store (stores from accounts.json).
package standin

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Skt : Server {
    class Store(val account: Account, var password: String) {
        var revision = 0L
        val rows = mutableListOf<JSONObject>()
    }

    val stores = Accounts.all.associate { it.code to Store(it, it.code) }
    private val tokens = HashMap<String, Store>()
    private var nextId = 0

    override fun handle(req: Req): Resp = synchronized(this) {
        val body = if (req.method == "POST") JSONObject(req.text.ifBlank { "{}" }) else JSONObject()
        if (req.method == "POST" && req.path == "/api/v1/skt/login") return login(body)
        val token = req.header("Authorization").orEmpty().removePrefix("Bearer ")
        val store = tokens[token] ?: return fail(401, "Oturum kapandı. Tekrar girin.", session = true)
        when ("${req.method} ${req.path}") {
            "GET /api/v1/skt/state" ->
                if (req.param("revision")?.toLongOrNull() == store.revision) Resp.json(JSONObject().put("revision", store.revision).put("unchanged", true).toString())
                else rows(store)
            "POST /api/v1/skt/rows" -> add(store, body)
            "POST /api/v1/skt/rows/sil" -> {
                if (!store.rows.removeIf { it.getString("id") == body.optString("id") }) return fail(404, "Satır bulunamadı.")
                changed(store)
            }
            "POST /api/v1/skt/rows/temizle" -> {
                val grup = body.optString("grup")
                if (grup != "tumu" && grup !in GROUPS) return fail(400, "Liste seçilemedi.")
                store.rows.removeIf { grup == "tumu" || it.getString("group") == grup }
                changed(store)
            }
            "POST /api/v1/skt/password" -> password(store, body)
            else -> fail(404, "Bulunamadı")
        }
    }

    private fun login(body: JSONObject): Resp {
        val store = stores[body.optString("code").trim()] ?: return fail(404, "Bu mağaza kodu kayıtlı değil.", unknown = true)
        if (body.optString("password") != store.password) return fail(401, "Şifre hatalı.")
        val token = UUID.randomUUID().toString().also { tokens[it] = store }
        return Resp.json(list(store).put("token", token).put("store", identity(store)).toString())
    }

    private fun add(store: Store, body: JSONObject): Resp {
        val group = body.optString("group")
        val code = body.optString("code").trim()
        val date = body.optString("date")
        val day = runCatching { LocalDate.parse(date.replace('/', '-')) }.getOrNull()
        if (group !in GROUPS || code.isEmpty() || day == null) return fail(400, "Grup, ürün kodu ve tarih gerekli.")
        if (day.isBefore(LocalDate.now(ZoneId.of("Europe/Istanbul")))) return fail(400, "Geçmiş bir tarih eklenemez.")
        if (store.rows.any { it.getString("group") == group && it.getString("code").trimStart('0') == code.trimStart('0') && it.getString("date") == date }) {
            return fail(409, "Bu ürün bu tarihle listede zaten var.")
        }
        store.rows += JSONObject().put("id", "r${++nextId}").put("group", group).put("code", code)
            .put("name", body.optString("name")).put("imageUrl", body.optString("imageUrl")).put("date", date)
        return changed(store)
    }

    private fun password(store: Store, body: JSONObject): Resp {
        if (body.optString("current") != store.password) return fail(400, "Mevcut şifre hatalı.")
        val next = body.optString("next")
        if (next.trim().length < 4 || next.length > 64) return fail(400, "Yeni şifre 4–64 karakter olmalı.")
        store.password = next
        tokens.values.removeIf { it == store }
        val token = UUID.randomUUID().toString().also { tokens[it] = store }
        return Resp.json(JSONObject().put("token", token).put("store", identity(store)).toString())
    }

    private fun changed(store: Store): Resp {
        store.revision++
        return rows(store)
    }

    private fun rows(store: Store) = Resp.json(list(store).toString())

    private fun list(store: Store) = JSONObject().put("revision", store.revision).put("rows", JSONArray(store.rows))

    private fun identity(store: Store) = JSONObject().put("code", store.account.code).put("name", store.account.name)

    private fun fail(status: Int, error: String, unknown: Boolean = false, session: Boolean = false) =
        Resp.json(JSONObject().put("error", error).put("unknown", unknown).put("session", session).toString(), status)

    private companion object {
        val GROUPS = setOf("haket", "unkar", "sutluk", "genel")
    }
}

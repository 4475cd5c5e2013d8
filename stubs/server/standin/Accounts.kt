// Stand-in seed: the stores and their logins on Encore and the portal, which SAP shares (stubs/data/accounts.json).
package standin

import org.json.JSONArray

data class Account(
    val code: String,
    val name: String,
    val encoreStoreId: String,
    val email: String,
    val encorePassword: String,
    val portalPassword: String,
)

object Accounts {
    val all: List<Account> by lazy {
        val a = JSONArray(seed("accounts.json"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Account(o.getString("code"), o.getString("name"), o.getString("encoreStoreId"), o.getString("email"),
                o.getString("encorePassword"), o.getString("portalPassword"))
        }
    }

    fun byCode(code: String): Account? = all.firstOrNull { it.code == code.trim() }
}

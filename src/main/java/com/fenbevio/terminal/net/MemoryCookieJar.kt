package com.fenbevio.terminal.net

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Basit bir bellek-içi CookieJar — gelen çerezleri saklar, süresi geçenleri atar.
 */
class MemoryCookieJar : CookieJar {

    private val cookies = mutableListOf<Cookie>()

    fun clear() = cookies.clear()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        for (c in cookies) {
            // Aynı ad+domain'deki eskiyi değiştir.
            this.cookies.removeAll { it.name == c.name && it.domain == c.domain }
            // Bir Antiforgery çerezi gelirse önceki tüm Antiforgery çerezlerini at.
            if (c.name.startsWith(".AspNetCore.Antiforgery"))
                // Only one antiforgery cookie is kept, even when the name suffixes differ.
                this.cookies.removeAll { it.name.startsWith(".AspNetCore.Antiforgery") }
            // An already expired cookie is not stored, and its same-name predecessor was removed
            // above, so it acts as a deletion.
            if (c.expiresAt > now) this.cookies.add(c)
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt <= now }
        return cookies.filter { it.matches(url) }
    }
}

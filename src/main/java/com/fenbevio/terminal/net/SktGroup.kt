/*
 * Row groups keyed by server id, each with a title and a color Int. fromId returns null for
 * unknown ids.
 */
package com.fenbevio.terminal.net

enum class SktGroup(val id: String, val title: String, val color: Int) {
    HAKET("haket", "Haket", 0xDC2626),
    UNKAR("unkar", "Unkar", 0x8B5E3C),
    SUTLUK("sutluk", "Sütlük", 0x2563EB),
    GENEL("genel", "Genel", 0x157C36);

    companion object {
        fun fromId(id: String): SktGroup? = values().firstOrNull { it.id == id }
    }
}

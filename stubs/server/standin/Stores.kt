// Stand-in for the store address files (https://stores.example): the store list (stores.json), the
// verified map pins (verified-maps.json) and the two map-app icons of the address finder. It serves
// its files as they are; a test may take one away (files) to see the app without it.
package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class Stores : Server {
    /** path → (content type, body). */
    val files: MutableMap<String, Pair<String, ByteArray>> = mutableMapOf(
        "/stores.json" to ("application/json; charset=utf-8" to seed("stores.json").toByteArray()),
        "/verified-maps.json" to ("application/json; charset=utf-8" to seed("verified-maps.json").toByteArray()),
        "/assets/maps/apple.jpg" to ("image/jpeg" to icon(Color(0x8E8E93), "jpg")),
        "/assets/maps/google.webp" to ("image/png" to icon(Color(0x1A73E8), "png")),
    )

    override fun handle(req: Req): Resp =
        files[req.path]?.let { (type, body) -> Resp.bytes(body, type) } ?: Resp.text("not found", 404)

    /** A plain solid square in the map app's colour (ImageIO writes no webp; the app decodes by content). */
    private fun icon(color: Color, format: String): ByteArray {
        val img = BufferedImage(76, 76, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { this.color = color; fillRect(0, 0, 76, 76); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }
}

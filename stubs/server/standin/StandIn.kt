// Stand-in for every outside server the app reaches (see README "Stand-ins"). One program, in-process:
// - a SOCKS5 listener on 127.0.0.1 that maps each (host, port) the app dials to a local listener here
//   and refuses every other target (the app's JVM runs with -DsocksProxyHost/-DsocksProxyPort);
// - one plain HTTP and one HTTPS listener that hand each request to the server of its Host header;
// - raw TCP listeners for servers that don't speak HTTP.
// The HTTPS certificate is made with keytool on first start for every https host below, and a trust
// store holding it is written beside it (the JVM's javax.net.ssl.trustStore).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One server of the stand-in: answers the requests of the hosts it is registered under. */
fun interface Server {
    fun handle(req: Req): Resp
}

object StandIn {
    private const val PASS = "changeit"
    private val loopback: InetAddress = InetAddress.getLoopbackAddress()

    /** Each (host, port) the app dials → the local port that plays it. */
    private val routes = HashMap<String, Int>()
    private val servers = HashMap<String, () -> Server>()
    private val live = HashMap<String, Server>()
    private val tcpPorts = HashMap<String, Int>()

    /** Targets the SOCKS listener refused, as "host:port". */
    val refused: MutableList<String> = CopyOnWriteArrayList()
    var socksPort = 0
        private set
    private var started = false
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }

    /** The https hosts the app names, with the server that plays each one. */
    private fun httpsHosts(): Map<String, () -> Server> = mapOf(
        "portal.retail.example" to { Portal() },
        "api.shopterminal.example" to { ProductServer() },
        "api.store-terminal.example" to { UploadServer() },
        "api.marketfiyati.org.tr" to { MarketPrices() },
        "stores.example" to { Stores() },
        "portal.example" to { Arif() },
        "api.terminal.example" to { Skt() },
        "api.shop.example" to { ProductServer() },
    )

    /** The plain-http (host, port) pairs the app names, with their servers. */
    private fun httpHosts(): Map<Pair<String, Int>, () -> Server> = mapOf(
        ("encore.terminal.example" to 9999) to { Encore() },
        ("203.0.113.38" to 8000) to { Sap() },
        ("172.23.21.28" to 80) to { Reports() },
    )

    /** Raw TCP servers: (host, port) → a handler of one accepted connection. */
    private fun tcpHosts(): Map<Pair<String, Int>, (Socket) -> Unit> = mapOf(
        ("203.0.113.10" to 1433) to { s -> SqlServer(server<Portal>("portal.retail.example").etiket).serve(s) },
    )

    /** Starts the listeners once and points this JVM's sockets at the SOCKS listener. */
    @Synchronized
    fun start(): StandIn {
        if (started) return this
        val dir = File(System.getProperty("standin.dir", "target/standin")).apply { mkdirs() }
        val https = httpsHosts()
        val keyStore = certificate(dir, https.keys.sorted())

        val plain = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        plain.createContext("/") { dispatch(it) }
        plain.executor = pool
        plain.start()
        val secure = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASS.toCharArray()) }.keyManagers, null, null)
        secure.httpsConfigurator = HttpsConfigurator(ssl)
        secure.createContext("/") { dispatch(it) }
        secure.executor = pool
        secure.start()

        https.forEach { (host, make) -> servers[host] = make; routes["$host:443"] = secure.address.port }
        httpHosts().forEach { (target, make) -> servers[target.first] = make; routes["${target.first}:${target.second}"] = plain.address.port }
        tcpHosts().forEach { (target, handle) ->
            val listener = ServerSocket(0, 50, loopback)
            pool.execute { while (true) { val s = listener.accept(); pool.execute { s.use(handle) } } }
            routes["${target.first}:${target.second}"] = listener.localPort
            tcpPorts["${target.first}:${target.second}"] = listener.localPort
        }

        val socks = ServerSocket(0, 50, loopback)
        socksPort = socks.localPort
        // A client that closes before it names its target is no error.
        pool.execute { while (true) { val s = socks.accept(); pool.execute { runCatching { socks(s) } } } }
        // An http(s) proxy of the machine's would win over SOCKS for the app's web requests.
        listOf("http.proxyHost", "https.proxyHost").forEach(System::clearProperty)
        System.setProperty("socksProxyHost", loopback.hostAddress)
        System.setProperty("socksProxyPort", socksPort.toString())
        System.setProperty("javax.net.ssl.trustStore", File(dir, "truststore.p12").absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        started = true
        return this
    }

    /** Fresh servers with their seed data (tests call this so that each starts from the same state). */
    @Synchronized
    fun reset() {
        live.clear()
        refused.clear()
    }

    /** The live server of a host, made from its seed data on first use. */
    @Synchronized
    fun <T : Server> server(host: String): T {
        @Suppress("UNCHECKED_CAST")
        return live.getOrPut(host) { servers.getValue(host)() } as T
    }

    private fun dispatch(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val resp = if (host in servers) server<Server>(host).handle(Req.of(ex, host)) else Resp.text("no stand-in for $host", 404)
            resp.send(ex)
        } catch (e: Throwable) {
            e.printStackTrace()
            Resp.text("stand-in error: $e", 500).send(ex)
        } finally {
            ex.close()
        }
    }

    private fun socks(client: Socket) {
        client.use {
            val input = DataInputStream(client.getInputStream())
            val out = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            repeat(input.readUnsignedByte()) { input.readUnsignedByte() }
            out.write(byteArrayOf(5, 0)); out.flush()
            input.readUnsignedByte(); val cmd = input.readUnsignedByte(); input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                1 -> ByteArray(4).also(input::readFully).joinToString(".") { (it.toInt() and 0xff).toString() }
                3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
                4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
                else -> return
            }.lowercase()
            val port = input.readUnsignedShort()
            val local = routes["$host:$port"]
            if (cmd != 1 || local == null) {
                refused += "$host:$port"
                System.err.println("stand-in: refused $host:$port (not a stand-in target; nothing leaves this machine)")
                out.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
                return
            }
            Socket(loopback, local).use { upstream ->
                out.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, (local shr 8).toByte(), local.toByte())); out.flush()
                val back = pool.submit { pipe(upstream.getInputStream(), out) }
                pipe(input, upstream.getOutputStream())
                back.get()
            }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        try {
            from.copyTo(to, 8192)
        } catch (_: Exception) {
        } finally {
            runCatching { to.flush() }
        }
    }

    /** The key store for the https hosts, made with keytool when missing or when the hosts changed. */
    private fun certificate(dir: File, hosts: List<String>): KeyStore {
        val keyFile = File(dir, "keystore.p12")
        val trustFile = File(dir, "truststore.p12")
        val sanFile = File(dir, "hosts.txt")
        val san = hosts.joinToString(",") { "dns:$it" }
        if (!keyFile.exists() || !trustFile.exists() || !sanFile.exists() || sanFile.readText() != san) {
            keyFile.delete(); trustFile.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val cert = File(dir, "standin.cer")
            fun run(vararg args: String) {
                val p = ProcessBuilder(keytool, *args).redirectErrorStream(true).start()
                val log = p.inputStream.readBytes().decodeToString()
                check(p.waitFor() == 0) { "keytool ${args.first()}: $log" }
            }
            run("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "SAN=$san", "-keystore", keyFile.path, "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS)
            run("-exportcert", "-alias", "standin", "-keystore", keyFile.path, "-storepass", PASS, "-file", cert.path)
            run("-importcert", "-noprompt", "-alias", "standin", "-file", cert.path, "-keystore", trustFile.path,
                "-storetype", "PKCS12", "-storepass", PASS)
            sanFile.writeText(san)
        }
        return KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, PASS.toCharArray()) } }
    }
}

package org.pelmevex.app.sync

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.pelmevex.app.R
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.data.runIoCatching
import org.pelmevex.app.kdbx.KdbxMerge

/**
 * Backup export/import, and sync between paired devices on the local network. Each exchange is one connection:
 * client -> server: kind ('P' pair / 'S' sync), device id, the client's own server port, nonce; server -> client:
 * nonce; then client and server in turn: payload + HMAC-SHA256(key, "C"/"S" | both nonces | payload).
 * Pairing: key = the code's one-time secret, payloads = device names; both keep HMAC(secret, "K" | nonces) as
 * shared key, its hash being the device id/fingerprint. Sync: key = the shared key, payloads = vault files; the
 * server merges first and answers with its merged file, which the client merges.
 */
class SyncManager(
    private val context: Context,
    private val repo: VaultRepository,
    private val store: File = File(context.filesDir, "sync_devices"),
) {
    /** A paired device; [key] is the shared key in hex, [port] its server's last port (0 = unknown). */
    data class Device(val fingerprint: String, val key: String, val host: String, val port: Int, val lastSync: Long, val name: String)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val random = SecureRandom()
    /** This device's server's last port, tried again so paired devices find it after a restart. */
    private var ownPort = 0
    private val _devices = MutableStateFlow(load())
    val devices: StateFlow<List<Device>> = _devices
    private val _code = MutableStateFlow<String?>(null)
    /** The pairing code while this device's server runs, else null. */
    val code: StateFlow<String?> = _code
    private val _progress = MutableStateFlow<Int?>(null)
    /** The current step as a string resource (sync_waiting, sync_state_*), null when idle. */
    val progress: StateFlow<Int?> = _progress
    @Volatile private var server: ServerSocket? = null
    private var address = ByteArray(4)
    private var secret = ByteArray(SECRET)

    /** Writes the vault file to [uri] (from the CreateDocument picker). */
    suspend fun export(uri: Uri): Result<Unit> = runIoCatching {
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(repo.fileBytes()) }
    }

    /** Merges the backup at [uri] into the vault; a file that won't open or merge fails with a VaultException. */
    suspend fun import(uri: Uri): Result<KdbxMerge.MergeResult> = runIoCatching {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        repo.mergeFrom(bytes).getOrThrow()
    }

    /** Starts the server on all interfaces; the code names [host], by default this device's IPv4. False when there is none. */
    suspend fun startServer(host: String? = null): Boolean = withContext(Dispatchers.IO) {
        if (server != null) return@withContext true
        address = InetAddress.getByName(host ?: localAddress() ?: return@withContext false).address
        val socket = runCatching { ServerSocket(ownPort) }.getOrElse { ServerSocket(0) }
        server = socket
        if (socket.localPort != ownPort) {
            ownPort = socket.localPort
            save(_devices.value)
        }
        newCode()
        _progress.value = R.string.sync_waiting
        scope.launch {
            while (true) {
                val client = runCatching { socket.accept() }.getOrElse { break }
                runCatching { client.use { serve(it) } }.onFailure { _progress.value = R.string.sync_state_failed }
            }
        }
        true
    }

    fun stopServer() {
        server?.close()
        server = null
        _code.value = null
        _progress.value = null
    }

    /** Pairs with the device whose server shows [code]. */
    suspend fun pair(code: String): Result<Device> = track {
        val b = ByteBuffer.wrap(Base64.getUrlDecoder().decode(code.trim()))
        val host = InetAddress.getByAddress(ByteArray(4).also { b.get(it) }).hostAddress!!
        val port = b.short.toInt() and 0xffff
        val secret = ByteArray(SECRET).also { b.get(it) }
        val (name, nonces) = call(host, port, 'P', "", secret, ownName())
        device(mac(secret, "K".toByteArray(), nonces), host, port, name).also(::put)
    }

    /** Sends this vault to [device], merges the one it answers with and returns what that merge changed here. */
    suspend fun sync(device: Device): Result<KdbxMerge.MergeResult> = track {
        val theirs = call(device.host, device.port, 'S', device.fingerprint, device.key.hexToByteArray(), repo.fileBytes()).first
        _progress.value = R.string.sync_state_merging
        repo.mergeFrom(theirs).getOrThrow().also { put(device.copy(lastSync = System.currentTimeMillis())) }
    }

    fun forget(device: Device) = save(_devices.value.filter { it.fingerprint != device.fingerprint })

    private suspend fun <T> track(block: suspend () -> T): Result<T> =
        runIoCatching(block).also { _progress.value = if (it.isSuccess) R.string.sync_state_done else R.string.sync_state_failed }

    /** The client's side: returns the server's payload and the nonces. */
    private fun call(host: String, port: Int, kind: Char, id: String, key: ByteArray, payload: ByteArray): Pair<ByteArray, ByteArray> {
        _progress.value = R.string.sync_state_connecting
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), TIMEOUT)
            val (input, out) = streams(s)
            _progress.value = R.string.sync_state_handshaking
            val nc = nonce()
            out.writeByte(kind.code)
            out.writeUTF(id)
            out.writeInt(ownPort)
            out.write(nc)
            out.flush()
            val nonces = nc + ByteArray(NONCE).also { input.readFully(it) }
            _progress.value = R.string.sync_state_transferring
            send(out, key, "C", nonces, payload)
            return receive(input, key, "S", nonces) to nonces
        }
    }

    private suspend fun serve(s: Socket) {
        val (input, out) = streams(s)
        _progress.value = R.string.sync_state_handshaking
        val pairing = input.readByte().toInt() == 'P'.code
        val known = input.readUTF().let { id -> _devices.value.find { it.fingerprint == id } }
        val peerPort = input.readInt()
        val nc = ByteArray(NONCE).also { input.readFully(it) }
        val key = if (pairing) secret else known?.key?.hexToByteArray() ?: error("unknown device")
        val nonces = nc + nonce()
        out.write(nonces, NONCE, NONCE)
        out.flush()
        _progress.value = R.string.sync_state_transferring
        val payload = receive(input, key, "C", nonces)
        val peer = s.inetAddress.hostAddress!!
        val answer = if (pairing) {
            put(device(mac(key, "K".toByteArray(), nonces), peer, peerPort, payload))
            newCode() // the secret is good for one pairing only
            ownName()
        } else {
            _progress.value = R.string.sync_state_merging
            repo.mergeFrom(payload).getOrThrow()
            put(known!!.copy(host = peer, port = peerPort, lastSync = System.currentTimeMillis()))
            repo.fileBytes()
        }
        send(out, key, "S", nonces, answer)
        _progress.value = R.string.sync_state_done
    }

    private fun streams(s: Socket): Pair<DataInputStream, DataOutputStream> {
        s.soTimeout = TIMEOUT
        return DataInputStream(s.getInputStream().buffered()) to DataOutputStream(s.getOutputStream().buffered())
    }

    private fun send(out: DataOutputStream, key: ByteArray, role: String, nonces: ByteArray, payload: ByteArray) {
        out.writeInt(payload.size)
        out.write(payload)
        out.write(mac(key, role.toByteArray(), nonces, payload))
        out.flush()
    }

    private fun receive(input: DataInputStream, key: ByteArray, role: String, nonces: ByteArray): ByteArray {
        val payload = ByteArray(input.readInt()).also { input.readFully(it) }
        val tag = ByteArray(32).also { input.readFully(it) }
        check(MessageDigest.isEqual(tag, mac(key, role.toByteArray(), nonces, payload))) { "not authentic" }
        return payload
    }

    private fun mac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            parts.forEach(::update)
            doFinal()
        }

    private fun nonce() = ByteArray(NONCE).also(random::nextBytes)

    private fun device(key: ByteArray, host: String, port: Int, name: ByteArray) = Device(
        MessageDigest.getInstance("SHA-256").digest(key).copyOf(4).toHexString(), key.toHexString(), host, port, 0,
        String(name).replace(Regex("\\s+"), " "),
    )

    private fun newCode() {
        secret = ByteArray(SECRET).also(random::nextBytes)
        val bytes = ByteBuffer.allocate(4 + 2 + SECRET).put(address).putShort(ownPort.toShort()).put(secret).array()
        _code.value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private suspend fun ownName() =
        Prefs.settings(context).first().deviceName.ifBlank { Build.MODEL }.toByteArray()

    private fun put(d: Device) = save(_devices.value.filter { it.fingerprint != d.fingerprint } + d)

    /** The store: the own server port on the first line, then one tab-separated device per line. */
    @Synchronized
    private fun save(list: List<Device>) {
        _devices.value = list
        val lines = list.map { listOf(it.fingerprint, it.key, it.host, it.port, it.lastSync, it.name).joinToString("\t") }
        store.writeText((listOf(ownPort.toString()) + lines).joinToString("\n"))
    }

    private fun load(): List<Device> {
        val lines = if (store.exists()) store.readLines() else return emptyList()
        ownPort = lines.first().toInt()
        return lines.drop(1).map { l ->
            val f = l.split('\t', limit = 6)
            Device(f[0], f[1], f[2], f[3].toInt(), f[4].toLong(), f[5])
        }
    }

    companion object {
        private const val NONCE = 16
        private const val SECRET = 16
        private const val TIMEOUT = 30_000

        /** This device's first non-loopback IPv4 address (its Wi-Fi address), or null. */
        fun localAddress(): String? = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }
}

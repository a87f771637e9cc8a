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
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.pelmevex.app.R
import org.pelmevex.app.data.Prefs
import org.pelmevex.app.data.VaultRepository
import org.pelmevex.app.data.runIoCatching
import org.pelmevex.app.kdbx.KdbxMerge

private const val PORT = 47_613
private const val NONCE = 16
private const val TIMEOUT = 30_000

/**
 * Backups, and sync with paired devices on the local network. Per connection the client sends its id ("" to pair)
 * and a nonce, the server its nonce; then each in turn sends a payload (device name / vault file) with
 * HMAC-SHA256(key, "C"/"S" | both nonces | payload), against replays. Pairing's key is the code's one-time secret.
 */
class SyncManager(
    private val context: Context,
    private val repo: VaultRepository,
    private val store: File = File(context.filesDir, "sync_devices"),
) {
    /** [key] is the shared key in hex. */
    data class Device(val key: String, val host: String, val port: Int, val lastSync: Long, val name: String) {
        val fingerprint: String get() = MessageDigest.getInstance("SHA-256").digest(key.hexToByteArray()).copyOf(4).toHexString()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val random = SecureRandom()
    private val _devices = MutableStateFlow(load())
    val devices: StateFlow<List<Device>> = _devices
    private val _code = MutableStateFlow<String?>(null)
    /** host:port:secret while this device's server runs. */
    val code: StateFlow<String?> = _code
    private val _progress = MutableStateFlow<Int?>(null)
    /** The current step's string resource. */
    val progress: StateFlow<Int?> = _progress
    @Volatile private var server: ServerSocket? = null
    private var secret = ByteArray(0)

    suspend fun export(uri: Uri): Result<Unit> = runIoCatching {
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(repo.fileBytes()) }
    }

    /** A file that won't open or merge fails with a VaultException. */
    suspend fun import(uri: Uri): Result<KdbxMerge.MergeResult> = runIoCatching {
        repo.mergeFrom(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).getOrThrow()
    }

    /** Serves on [address], else the first non-loopback IPv4 one (Wi-Fi); false if none. Binding doesn't block. */
    fun startServer(address: InetAddress? = null): Boolean {
        if (server != null) return true
        val host = address ?: NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address } ?: return false
        // A fixed port while free, so paired devices find this one again.
        val socket = runCatching { ServerSocket(PORT, 0, host) }.getOrElse { ServerSocket(0, 0, host) }
        server = socket
        newCode()
        _progress.value = R.string.sync_waiting
        scope.launch {
            while (true) {
                val client = runCatching { socket.accept() }.getOrElse { break }
                client.use { track { serve(it) } }
            }
        }
        return true
    }

    fun stopServer() {
        server?.close()
        server = null
        _code.value = null
        _progress.value = null
    }

    suspend fun pair(code: String): Result<Device> = track {
        val (host, port, secret) = code.trim().split(':')
        val (name, nonces) = call(Device(secret, host, port.toInt(), 0, ""), "", deviceName())
        paired(secret.hexToByteArray(), nonces, host, port.toInt(), name)
    }

    suspend fun sync(device: Device): Result<KdbxMerge.MergeResult> = track {
        merge(device, call(device, device.fingerprint, repo.fileBytes()).first)
    }

    fun forget(device: Device) = save(_devices.value.filter { it.key != device.key })

    private suspend fun <T> track(block: suspend () -> T): Result<T> =
        runIoCatching(block).also { _progress.value = if (it.isSuccess) R.string.sync_state_done else R.string.sync_state_failed }

    private fun call(peer: Device, id: String, payload: ByteArray): Pair<ByteArray, ByteArray> {
        _progress.value = R.string.sync_state_connecting
        Socket().use { s ->
            s.connect(InetSocketAddress(peer.host, peer.port), TIMEOUT)
            val (input, out) = streams(s)
            val nc = nonce()
            out.writeUTF(id)
            out.write(nc)
            val nonces = nc + input.readExactly(NONCE)
            _progress.value = R.string.sync_state_transferring
            val key = peer.key.hexToByteArray()
            out.send(key, "C", nonces, payload)
            return input.receive(key, "S", nonces) to nonces
        }
    }

    private suspend fun serve(s: Socket) {
        val (input, out) = streams(s)
        val id = input.readUTF()
        val nonces = input.readExactly(NONCE) + nonce()
        val known = _devices.value.find { it.fingerprint == id }
        val key = if (id.isEmpty()) secret else known?.key?.hexToByteArray() ?: error("unknown device")
        out.write(nonces, NONCE, NONCE)
        _progress.value = R.string.sync_state_transferring
        val payload = input.receive(key, "C", nonces)
        val answer = if (known == null) {
            paired(key, nonces, s.inetAddress.hostAddress!!, PORT, payload) // its server's usual port
            newCode() // the secret is good for one pairing only
            deviceName()
        } else {
            merge(known, payload)
            repo.fileBytes()
        }
        out.send(key, "S", nonces, answer)
    }

    private fun streams(s: Socket): Pair<DataInputStream, DataOutputStream> {
        s.soTimeout = TIMEOUT
        _progress.value = R.string.sync_state_handshaking
        return DataInputStream(s.getInputStream()) to DataOutputStream(s.getOutputStream())
    }

    private fun DataOutputStream.send(key: ByteArray, role: String, nonces: ByteArray, payload: ByteArray) {
        writeInt(payload.size)
        write(payload)
        write(mac(key, role.toByteArray(), nonces, payload))
    }

    private fun DataInputStream.receive(key: ByteArray, role: String, nonces: ByteArray): ByteArray {
        val payload = readExactly(readInt())
        check(MessageDigest.isEqual(readExactly(32), mac(key, role.toByteArray(), nonces, payload))) { "not authentic" }
        return payload
    }

    private fun DataInputStream.readExactly(size: Int) = ByteArray(size).also { readFully(it) }

    private fun mac(key: ByteArray, vararg parts: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, algorithm))
        parts.forEach(::update)
        doFinal()
    }

    private suspend fun deviceName() = Prefs.settings(context).first().deviceName.ifBlank { Build.MODEL }.toByteArray()

    private fun nonce() = ByteArray(NONCE).also(random::nextBytes)

    /** Both keep HMAC(secret, "K" | nonces); line breaks in the name would break the store. */
    private fun paired(secret: ByteArray, nonces: ByteArray, host: String, port: Int, name: ByteArray): Device {
        val key = mac(secret, "K".toByteArray(), nonces).toHexString()
        return Device(key, host, port, 0, String(name).replace(Regex("\\s+"), " ")).also(::put)
    }

    private suspend fun merge(device: Device, vault: ByteArray): KdbxMerge.MergeResult {
        _progress.value = R.string.sync_state_merging
        return repo.mergeFrom(vault).getOrThrow().also {
            save(_devices.value.map { d -> if (d.key == device.key) d.copy(lastSync = System.currentTimeMillis()) else d })
        }
    }

    private fun newCode() {
        val socket = server ?: return
        secret = nonce()
        _code.value = "${socket.inetAddress.hostAddress}:${socket.localPort}:${secret.toHexString()}"
    }

    private fun put(device: Device) = save(_devices.value.filter { it.key != device.key } + device)

    @Synchronized
    private fun save(list: List<Device>) {
        _devices.value = list
        store.writeText(list.joinToString("\n") { listOf(it.key, it.host, it.port, it.lastSync, it.name).joinToString("\t") })
    }

    private fun load(): List<Device> = if (!store.exists()) emptyList() else store.readLines().map { line ->
        val f = line.split('\t', limit = 5)
        Device(f[0], f[1], f[2].toInt(), f[3].toLong(), f[4])
    }
}

/*
 * Opens a tunnel to a metering relay through the local authenticated HTTP proxy with CONNECT, then
 * sends a 32-byte ticket. Each 16-byte nonce from the relay is answered with a proof byte and the
 * nonce echoed back. Only after the first proof does the relay's reply have to be a grant byte and
 * a UUID, which goes to onGranted once. run() blocks until the relay closes the stream. finish()
 * can be called from another thread to send a stop byte, and both lock the socket so their frames
 * never interleave.
 */
package info.melromex.app.vpn

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import okhttp3.Credentials

object MeteredControl {
    /**
     * Letters, digits, dots and hyphens only, so the CONNECT line cannot carry spaces, colons or
     * line breaks.
     */
    private val hostPattern = Regex("[a-zA-Z0-9.-]{1,253}")
    private const val CLIENT_PROOF = 1
    private const val CLIENT_STOP = 2
    private const val ACCESS_GRANTED = 1
    private const val NONCE_BYTES = 16

    fun run(
        proxyPort: Int,
        proxyUser: String,
        proxyPassword: String,
        relayHost: String,
        relayPort: Int,
        ticket: ByteArray,
        socket: Socket,
        onGranted: (UUID) -> Unit,
    ) {
        require(hostPattern.matches(relayHost) && relayPort in 1..65_535)
        require(proxyPort in 1..65_535 && ticket.size == 32)
        socket.use {
            // The 12-second timeout applies to every read, including the wait for the next nonce,
            // so a silent relay ends run() with an exception.
            it.soTimeout = 12_000
            it.connect(InetSocketAddress("127.0.0.1", proxyPort), 4_000)
            val target = "$relayHost:$relayPort"
            val output = it.getOutputStream()
            val input = DataInputStream(BufferedInputStream(it.getInputStream()))
            output.write(
                (
                    "CONNECT $target HTTP/1.1\r\nHost: $target\r\nProxy-Authorization: " +
                        Credentials.basic(proxyUser, proxyPassword) + "\r\n\r\n"
                    ).toByteArray(Charsets.US_ASCII),
            )
            output.flush()
            // Headers are read through the same buffered stream, so bytes that arrive after them
            // stay available for the nonce reads.
            val response = readConnectHeaders(input)
            // Accepts status lines such as "HTTP/1.1 200 Connection established" or "HTTP/1.0
            // 200"; any other code aborts.
            if (!response.substringBefore("\r\n").matches(Regex("HTTP/1\\.[01] 200(?: .*|)"))) {
                throw IOException("Metering relay could not be reached through VPN")
            }
            output.write(ticket)
            output.flush()
            val nonce = ByteArray(NONCE_BYTES)
            var grantedSeen = false
            while (true) {
                try {
                    // End of stream, even part-way through a nonce, ends the loop normally and
                    // use() closes the socket.
                    input.readFully(nonce)
                } catch (_: EOFException) {
                    break
                }
                synchronized(it) {
                    output.write(CLIENT_PROOF)
                    output.write(nonce)
                    output.flush()
                }
                // The grant is read only after the first proof; later rounds expect no reply
                // between nonces.
                if (!grantedSeen) {
                    if (input.readUnsignedByte() != ACCESS_GRANTED) throw IOException("Metering access was not granted")
                    // The UUID is built from two big-endian longs, 16 bytes in total.
                    onGranted(UUID(input.readLong(), input.readLong()))
                    grantedSeen = true
                }
            }
        }
    }

    /**
     * Locks the same socket monitor as the proof write in run(), so a stop byte never splits a
     * proof frame.
     */
    fun finish(socket: Socket) = synchronized(socket) {
        socket.getOutputStream().apply {
            write(CLIENT_STOP)
            flush()
        }
    }

    /**
     * Maps each byte to one char and stops at the first blank line. More than 8192 bytes without
     * one is rejected, and an early end of stream throws EOFException.
     */
    private fun readConnectHeaders(input: DataInputStream): String {
        val bytes = StringBuilder()
        repeat(8 * 1024) {
            bytes.append(input.readUnsignedByte().toChar())
            if (bytes.endsWith("\r\n\r\n")) return bytes.toString()
        }
        throw IOException("Oversized metering relay response")
    }
}

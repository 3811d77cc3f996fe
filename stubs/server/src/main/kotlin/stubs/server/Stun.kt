// Stand-in for the real server's STUN service (the real one cannot be had): answers STUN Binding
// requests (RFC 5389) on 127.0.0.1 only, so the ICE server that /v1/webrtc/credentials hands out
// is real and on this machine, and no call ever reaches a public STUN server.
package stubs.server

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

class Stun(port: Int) : Thread("stub-stun") {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort

    init { isDaemon = true }

    override fun run() {
        val buf = ByteArray(1500)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { socket.receive(p) }.onFailure { return }
            val b = ByteBuffer.wrap(p.data, 0, p.length)
            // Binding request: type 0x0001, then length, the magic cookie and a 12-byte transaction id.
            if (p.length < 20 || b.getShort(0).toInt() != 0x0001 || b.getInt(4) != COOKIE) continue
            val ip = p.address.address
            // Only an IPv4 sender gets an answer in this stub, whereas an RFC 5389 server also
            // answers IPv6 clients, with address family 0x02 in XOR-MAPPED-ADDRESS.
            if (ip.size != 4) continue
            val out = ByteBuffer.allocate(32)
            out.putShort(0x0101).putShort(12).putInt(COOKIE).put(p.data, 8, 12)
            // XOR-MAPPED-ADDRESS: family IPv4, port and address XOR-ed with the cookie.
            out.putShort(0x0020).putShort(8).put(0).put(1).putShort((p.port xor (COOKIE ushr 16)).toShort())
            out.putInt(ByteBuffer.wrap(ip).int xor COOKIE)
            runCatching { socket.send(DatagramPacket(out.array(), 32, p.socketAddress)) }
        }
    }

    fun close() = socket.close()

    private companion object { const val COOKIE = 0x2112A442 }
}

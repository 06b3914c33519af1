/*
 * Stand-in for a ZVT card terminal (a device that is not here), a program of its own that listens
 * on 127.0.0.1 and the port it is given. It speaks the part of the protocol that demo.ZvtService
 * uses: every command gets the acknowledge 80 00 00; a payment (06 01) or refund (06 31) has its
 * BCD amount read out of the command, reported back in a status message (04 0F) after a short
 * pause, then answered by a voucher line, a completion and a closing line (each 06 ..), each sent
 * only after the cash register's confirm 80 00 00. An amount of zero is refused with 06 1E.
 * Start: java -cp target/acme-printer-0.1.jar -Dloader.main=zvt.TerminalStandIn
 *        org.springframework.boot.loader.launch.PropertiesLauncher <port>
 */
package zvt

class TerminalStandIn {
    static final byte[] ACK = [0x80, 0x00, 0x00] as byte[]

    static void main(String[] args) {
        ServerSocket server = listen(args[0] as int)
        println "ZVT terminal stand-in listening on 127.0.0.1:${server.localPort}"
        Thread.currentThread().join()
    }

    static ServerSocket listen(int port) {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.loopbackAddress)
        Thread.startDaemon {
            while (!server.closed) {
                Socket socket = server.accept()
                Thread.startDaemon { socket.withCloseable { serve(it.inputStream, it.outputStream) } }
            }
        }
        server
    }

    static void serve(InputStream input, OutputStream output) {
        byte[] command = read(input)
        if (command.length > 8 && command[0] == 0x06 as byte && command[1] in [0x01 as byte, 0x31 as byte]) {
            byte[] amount = command[-6..-1] as byte[]
            if (amount.every { it == 0 }) {
                send(output, [0x06, 0x1E, 0x01, 0x6C] as byte[])
                return
            }
            send(output, ACK)
            sleep(300)
            send(output, ([0x04, 0x0F, 0x09, 0x27, 0x00, 0x04] + amount.toList()) as byte[])
            long cents = amount.encodeHex().toString().toLong()
            String euros = String.format('%d,%02d EUR', cents.intdiv(100), cents % 100)
            for (byte[] message in [line(euros), [0x06, 0x0F, 0x00] as byte[], line('END')]) {
                if (read(input) != ACK) {
                    return
                }
                send(output, message)
            }
            read(input)
        } else if (command.length > 0) {
            send(output, ACK)
        }
    }

    private static byte[] line(String text) {
        ([0x06, 0xD1, text.length() + 1, 0x00] + text.bytes.toList()) as byte[]
    }

    private static byte[] read(InputStream input) {
        byte[] buffer = new byte[1024]
        int count = input.read(buffer)
        count > 0 ? buffer[0..<count] as byte[] : new byte[0]
    }

    private static void send(OutputStream output, byte[] message) {
        output.write(message)
        output.flush()
        sleep(50)
    }
}

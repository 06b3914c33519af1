/*
 * Drives a payment terminal over a TCP socket. pay hands the request to performPayment, which
 * connects, sends an amount command, then reads the terminal's replies and answers them with
 * confirm messages step by step, storing each message as hex in the result map. abort uses the
 * same connect, send, wait and disconnect order with a fixed command. The socket and its streams
 * are instance fields shared by connect, sendCommand, waitForCompletion and disconnect, so connect
 * must run first and one instance can serve only one exchange at a time. Failures come back as
 * success false with a message, and for payments also a code string.
 */
package demo

import java.nio.ByteBuffer

class ZvtService {

    /**
     * Logger for info, debug and error messages, called without a null check on every path, so it
     * must be set before pay or abort runs.
     */
    def reybexPrinterLoggerService

    private static final String TERMINAL_IP = "192.168.0.118" // Replace with your terminal's IP
    private static final int TERMINAL_PORT = 20007           // Replace with your terminal's port

    Map pay(Map parameters) {
        Map resp = [success: true]

        try {
            reybexPrinterLoggerService.info("Pay parameters: ${parameters}")

            // performPayment catches its own exceptions and returns a complete map, which replaces
            // resp, so the catch below only covers failures outside it, such as the logging call
            // above.
            resp = performPayment(parameters.ip, parameters.port, parameters.amountInCents)

        } catch (Exception e) {
            resp.success = false
            resp.message = e.message
        }

        // Every failing map from performPayment carries a message, so each failed payment is
        // logged here once more in full.
        if (resp.message) {
            reybexPrinterLoggerService.error("ERROR on sendPayment: ${resp}")
        }

        return resp
    }

    // Sends the abort command to the terminal
    Map abort(Map parameters) {
        // The abort flow mirrors performPayment but waits for a single reply and then stops, with
        // no confirm exchange.
        Map resp = [success: true]

        try {
            // Step 1: Establish connection with Terminal
            connect(parameters.ip, parameters.port)

            // Step 2: Build abort command
            byte[] command = [0x06, 0xB0, 0x00] as byte[]
            // The hex form of the sent bytes is returned so the caller can see exactly what went
            // to the terminal.
            resp.command = command.encodeHex().toString()

            // Step 3: Send command to terminal
            sendCommand(command)

            // Step 4: Wait for the terminal's response
            byte[] response = waitForCompletion(30000) // Wait for 30 seconds
            resp.payment = response.encodeHex().toString()

        } catch (Exception e) {
            resp.success = false
            resp.message = e.message
        } finally {
            // Step 5: Disconnect from terminal
            disconnect()
        }

        return resp
    }

    /**
     * Connection state shared by all protocol methods; each connect overwrites it and disconnect
     * closes it.
     */
    private Socket socket
    private InputStream inputStream
    private OutputStream outputStream

    /**
     * Groovy truth makes a null or empty ip, and a null or zero port, fall back to the class
     * constants.
     */
    def connect(String ip, Integer port) {
        if (!ip) {
            ip = TERMINAL_IP
        }

        if (!port) {
            port = TERMINAL_PORT
        }

        socket = new Socket(ip, port)
        // This read timeout applies to each single read and is longer than any waitForCompletion
        // budget, so a silent terminal blocks one read for up to 180 s before a
        // SocketTimeoutException ends the wait.
        socket.setSoTimeout(180000)
        outputStream = socket.getOutputStream()
        inputStream = socket.getInputStream()
        reybexPrinterLoggerService.debug("Connected to ZVT terminal at ${ip}:${port}")
    }

    /**
     * Disconnect from the Terminal
     */
    def disconnect() {
        // The streams close before the socket; an IOException is logged rather than thrown, so the
        // finally blocks that call this never replace the caller's result with an exception.
        try {
            inputStream?.close()
            outputStream?.close()
            socket?.close()
            reybexPrinterLoggerService.debug("Disconnected from ZVT terminal")
        } catch (IOException e) {
            reybexPrinterLoggerService.error("Error disconnecting from terminal: ${e.message}")
        }
    }

    // Sends a command to the terminal.
    def sendCommand(byte... command) {
        // Write failures are printed and rethrown so the caller's catch turns them into a failed
        // result map.
        try {
            outputStream.write(command)
            outputStream.flush()
            reybexPrinterLoggerService.debug("Reybex send command hex: ${command.encodeHex()}")
        } catch (IOException e) {
            println("Error sending command: ${e.message}")
            throw e
        }
    }

    // Waits for the payment to complete, polling the terminal status.
    def waitForCompletion(long timeoutMillis) {
        // The time budget is checked only between reads, so the real wait can exceed timeoutMillis
        // by up to one socket read timeout. For example, with 30000 ms, chunks starting 84, 84,
        // then 80 return the third chunk, after two 200 ms pauses.
        long startTime = System.currentTimeMillis()
        while (System.currentTimeMillis() - startTime < timeoutMillis) {
            try {
                byte[] buffer = new byte[1024] // A generous buffer size
                int bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    // The range subscript copies just the bytes read into a new, exactly sized
                    // array.
                    byte[] response = buffer[0..<bytesRead]
                    println("Received response: ${response.encodeHex()}")

                    // Checking the status byte (first byte)
                    byte statusByte = response[0]

                    // Handle status messages
                    if (statusByte == 0x84 as byte) { // Intermediate status
                        println("Status: Intermediate (84). Waiting...")
                        Thread.sleep(200) // Small delay before polling again
                    } else {
                        // Any other status code
                        return response // Return the response and exit the loop
                    }
                }
            } catch (SocketTimeoutException e) {
                println("Polling... (read timeout)")
                // A read timeout is rethrown, so polling stops rather than continuing to the end
                // of the budget.
                throw e
            } catch (IOException e) {
                println("Error reading response: ${e.message}")
                throw e
            } catch (Exception e) {
                println("Exception response: ${e.message}")
                throw e
            }
        }
        // Reached only when the budget runs out between reads, including when reads keep returning
        // end of stream.
        return null // Timeout reached
    }

    /**
     * Expects, in order: a reply starting 0x80 within 30 s, then one starting 0x04 within 150 s,
     * then three replies starting 0x06 within 90 s each, each preceded by a confirm. A final
     * confirm closes the exchange. Each missing or mismatched step sets its own code, and
     * disconnect always runs in finally.
     */
    Map performPayment(String ip, Integer port, Integer amountInCents) {

        Map resp = [success: true]

        try {

            connect(ip, port)
            byte[] command = buildCommand(amountInCents)
            resp.command = command.encodeHex().toString()
            sendCommand(command)
            byte[] payment = waitForCompletion(30000)
            resp.payment = payment?.encodeHex()?.toString()

            reybexPrinterLoggerService.debug("Terminal payment hex: ${resp.payment}")

            if (payment != null) {
                byte statusByte = payment[0]
                // Anything other than 0x80 here fails with code 502; a null reply fails with 503.
                if (statusByte == 0x80 as byte) {
                    byte[] paid = waitForCompletion(150000)
                    resp.paid = paid?.encodeHex()?.toString()

                    reybexPrinterLoggerService.debug("Terminal paid hex: ${resp.paid}")

                    if (paid != null) {
                        statusByte = paid[0]
                        // A null second reply yields 501 and any other first byte yields 500.
                        if (statusByte == 0x04 as byte) {
                            byte[] confirmCommand = buildConfirm()
                            sendCommand(confirmCommand)
                            byte[] voucher = waitForCompletion(90000)
                            resp.voucher = voucher?.encodeHex()?.toString()

                            reybexPrinterLoggerService.debug("Terminal voucher hex: ${resp.voucher}")

                            // Voucher, confirm and final confirm each need a leading 0x06, failing
                            // with 504, 506 and 507 respectively.
                            if (voucher && (voucher[0] == 0x06 as byte)) {
                                confirmCommand = buildConfirm()
                                sendCommand(confirmCommand)
                                byte[] confirm = waitForCompletion(90000)
                                resp.confirm = confirm?.encodeHex()?.toString()

                                reybexPrinterLoggerService.debug("Terminal confirm hex: ${resp.confirm}")

                                if (confirm && (confirm[0] == 0x06 as byte)) {
                                    confirmCommand = buildConfirm()
                                    sendCommand(confirmCommand)
                                    byte[] finalConfirm = waitForCompletion(90000)
                                    resp.finalConfirm = finalConfirm?.encodeHex()?.toString()

                                    reybexPrinterLoggerService.debug("Terminal finalConfirm hex: ${resp.finalConfirm}")

                                    if (finalConfirm && (finalConfirm[0] == 0x06 as byte)) {
                                        confirmCommand = buildConfirm()
                                        sendCommand(confirmCommand)
                                        // The fourth confirm is sent without waiting for a reply;
                                        // success is set by the default value of resp plus code
                                        // 200.
                                        resp.code = "200"
                                    } else {
                                        resp.success = false
                                        resp.code = "507"
                                        resp.message = "Final Confirm response is not successfully. response: ${resp.finalConfirm}"
                                    }
                                } else {
                                    resp.success = false
                                    resp.code = "506"
                                    resp.message = "Confirm response is not successfully. response: ${resp.confirm}"
                                }
                            } else {
                                resp.success = false
                                resp.code = "504"
                                resp.message = "Voucher response is not successfully. response: ${resp.voucher}"
                            }
                        } else {
                            resp.success = false
                            resp.code = "500"
                            resp.message = "Paid response is not successfully. response: ${resp.paid}"
                        }
                    } else {
                        resp.success = false
                        resp.code = "501"
                        resp.message = "Did not receive a paid response."
                    }
                } else {
                    resp.success = false
                    resp.code = "502"
                    resp.message = "Payment response is not successfully."
                }
            } else {
                resp.success = false
                resp.code = "503"
                resp.message = "Did not receive a payment response."
            }
        } catch (Exception e) {
            resp.success = false
            // Every exception, including read timeouts, maps to 505 with a generic message, and
            // the fields set up to that point remain in resp.
            resp.code = "505"
            resp.message = "Reybex internal error"
            e.printStackTrace()
            reybexPrinterLoggerService.error("Reybex error: ${e}")
        } finally {
            disconnect()
        }

        return resp
    }

    /**
     * Builds the ZVT transaction command for the given amount.
     * @param amountInCents Amount to charge in cents (e.g., 500 for 5.00 EUR).
     * @return Byte array representing the ZVT command.
     */
    private byte[] buildCommand(int amountInCents) {
        // The sign of the amount chooses a seven-byte prefix for zero or negative amounts and a
        // four-byte prefix for positive ones, followed by six BCD bytes. For example, 500 gives
        // the four-byte prefix plus 00 00 00 00 05 00, 10 bytes in all, while -250 gives the
        // seven-byte prefix plus 00 00 00 00 02 50, 13 bytes.
        byte[] command = null

        // ZVT APDU command, chosen by the sign of the amount (amount in cents)
        if (amountInCents <= 0) {
            command = [0x06, 0x31, 0x0A, 0x00, 0x00, 0x00, 0x04] as byte[]
        } else {
            command = [0x06, 0x01, 0x07, 0x04] as byte[]
        }

        // Taking the absolute value leaves the sign expressed only through the chosen prefix,
        // never in the digits.
        amountInCents = amountInCents.abs()

        // Convert amount to BCD (Binary Coded Decimal)
        byte[] amountBcd = toBcd(amountInCents, 6) // Adjust length as needed

        // Combine the command and amount
        ByteBuffer buffer = ByteBuffer.allocate(command.length + amountBcd.length)
        buffer.put(command)
        buffer.put(amountBcd)
        return buffer.array()
    }

    /**
     * Builds the ZVT 'Confirm' command for acknowledge.
     * @return Byte array representing the ZVT command.
     */
    private byte[] buildConfirm() {
        // ZVT APDU command for Confirm
        byte[] command = [0x80, 0x00, 0x00] as byte[]

        // Combine the command
        ByteBuffer buffer = ByteBuffer.allocate(command.length)
        // Each call returns a new three-byte array, so a caller may reuse or change it freely.
        buffer.put(command)
        return buffer.array()
    }

    /**
     * Converts a long value to a BCD (Binary Coded Decimal) byte array.
     * @param value The long value to convert.
     * @param numBytes The desired length of the BCD byte array.
     * @return The BCD byte array.
     */
    private byte[] toBcd(long value, int numBytes) {
        // The buffer is exactly numBytes long; put fills it front to back, and array returns the
        // backing array.
        ByteBuffer bcd = ByteBuffer.allocate(numBytes)
        // The format pads with zeros to numBytes * 2 digits, so 500 with six bytes becomes
        // "000000000500". A value with more digits gives a longer string, and only its first
        // numBytes * 2 digits are packed.
        // Convert the value to a zero-padded decimal string of numBytes * 2 digits
        String s = String.format("%0${numBytes * 2}d", value)

        // Iterate through the string, two digits at a time
        for (int i = 0; i < numBytes * 2; i += 2) {
            // Extract two digits
            byte b = (byte) ((Character.digit(s.charAt(i), 10) << 4) | Character.digit(s.charAt(i + 1), 10))
            // Each pair of digits becomes one byte, the first digit in the high nibble, so "05"
            // packs to 0x05 and "25" to 0x25.
            bcd.put(b)
        }

        return bcd.array()

    }

}

/*
 * Runs payment, refund, failure and abort through the controller over HTTP against a
 * TerminalStandIn server that is started once for the class on a loopback port. The assertions
 * check the hex strings that the service reports for each message exchanged. One case builds
 * ZvtService directly and overrides its wait so that it receives replies cut short.
 */
package demo

import groovy.json.JsonSlurper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import zvt.TerminalStandIn

/**
 * Pays and aborts over HTTP against the running application and the terminal stand-in in stubs/,
 * which listens on 127.0.0.1.
 */
@SpringBootTest(classes = Application, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ZvtControllerTest {

    @LocalServerPort
    int port

    static ServerSocket terminal

    @BeforeAll
    static void startTerminal() {
        // Port 0 lets the OS choose the port, which the requests read from terminal.localPort.
        terminal = TerminalStandIn.listen(0)
    }

    @AfterAll
    static void stopTerminal() {
        terminal.close()
    }

    @Test
    void paymentsReportTheAmountBackAndASecondOneWorksToo() {
        2.times {
            Map paid = answer("/pay?ip=127.0.0.1&port=${terminal.localPort}&amountInCents=1250")
            assert paid.success && paid.code == '200'
            // 1250 cents goes out as the BCD bytes 00 00 00 00 12 50 after the header 06 01 07 04.
            assert paid.command == '06010704000000001250'
            // payment is the terminal's acknowledge, and paid is its status message, which repeats
            // the same BCD amount.
            assert paid.payment == '800000' && paid.paid.startsWith('04') && paid.paid.endsWith('000000001250')
            assert [paid.voucher, paid.confirm, paid.finalConfirm].every { it.startsWith('06') }
        }
    }

    @Test
    void refund() {
        Map refunded = answer("/pay?ip=127.0.0.1&port=${terminal.localPort}&amountInCents=-500")
        assert refunded.success && refunded.code == '200'
        // A negative amount becomes the refund command 06 31 carrying the positive amount 500.
        assert refunded.command == '06310a00000004000000000500' && refunded.paid.endsWith('000000000500')
    }

    @Test
    void failedPaymentsCarryTheirCode() {
        // A zero amount is refused by the terminal with 06 1E 01 6C, which the service reports as
        // code 502.
        assert answer("/pay?ip=127.0.0.1&port=${terminal.localPort}&amountInCents=0").subMap('success', 'code', 'payment') ==
                [success: false, code: '502', payment: '061e016c']
        int closed = new ServerSocket(0).withCloseable { it.localPort }
        assert answer("/pay?ip=127.0.0.1&port=$closed&amountInCents=100").subMap('success', 'code') == [success: false, code: '505']
    }

    @Test
    void repliesCutShortByTheTerminalCarryTheirCode() {
        // This server accepts connections but never replies, so only the scripted waits below
        // decide the outcome: null at once gives 503, and an acknowledge followed by null gives
        // 501.
        new ServerSocket(0, 50, InetAddress.loopbackAddress).withCloseable { silent ->
            // The replies the terminal gives in turn, null where its stream ended during the wait.
            ['503': [null], '501': [[0x80, 0x00, 0x00] as byte[], null]].each { String code, List<byte[]> replies ->
                Iterator<byte[]> next = replies.iterator()
                ZvtService service = new ZvtService() {
                    // Each wait returns the next scripted reply instead of reading from the
                    // terminal.
                    def waitForCompletion(long timeoutMillis) { next.next() }
                }
                // Built outside Spring, the service gets its logger service by hand.
                service.reybexPrinterLoggerService = new ReybexPrinterLoggerService()
                assert service.performPayment('127.0.0.1', silent.localPort, 100).subMap('success', 'code') == [success: false, code: code]
            }
        }
    }

    @Test
    void abort() {
        // Abort sends 06 B0 00 and reports the acknowledge 80 00 00 as payment.
        assert answer("/abort?ip=127.0.0.1&port=${terminal.localPort}") == [success: true, command: '06b000', payment: '800000']
    }

    private Map answer(String path) {
        new JsonSlurper().parseText(new URL("http://localhost:$port$path").text) as Map
    }
}

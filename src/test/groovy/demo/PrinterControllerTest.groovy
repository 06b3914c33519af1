/*
 * Runs the print, printer list, log level and routing endpoints end to end on the application
 * started on a random port. Each print case sends a request, expects the JSON answer success true,
 * then waits until the queue's output file stops growing and compares its bytes or the PostScript
 * page size. Refusals are checked against the JSON message the controller returns, and unrouted or
 * failing requests against the HTML views packaged with the application.
 */
package demo

import groovy.json.JsonSlurper
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort

/**
 * Drives the running application over HTTP and reads what lands in the CUPS queues that
 * .ci/printers adds: receipt (the default) and label, each written to /tmp/acme-printer/<queue>.
 */
@SpringBootTest(classes = Application, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PrinterControllerTest {

    @LocalServerPort
    int port

    /**
     * The test PDF is built once and sent as its byte list written as text, such as [37, 80, ...],
     * URL-encoded, which is the form the bytes parameter takes in these requests.
     */
    static final String PDF = encode(pdf())

    @Test
    void receiptToTheDefaultPrinterGoesOutAsWindows1252() {
        // 'Hä' in UTF-8 is 48 C3 A4; the queue receives 48 E4, so the two-byte ä is written as the
        // single windows-1252 byte E4.
        assert printed('receipt', 'type=TXT&format=B&bytes=' + encode('Hä'.getBytes('UTF-8'))) == [0x48, 0xE4] as byte[]
    }

    @Test
    void receiptToANamedPrinterFromRepeatedBytes() {
        // A repeated parameter reaches the action as an array, here 72 and 105, the bytes of 'Hi'.
        assert new String(printed('label', 'type=TXT&printerName=label&bytes[]=72&bytes[]=105')) == 'Hi'
    }

    @Test
    void zplLabel() {
        assert new String(printed('receipt', 'type=TXT&format=ZPL&bytes=' + encode('^XA^XZ'.bytes))) == '^XA^XZ'
    }

    @Test
    void cashDrawerOpensWithTheCodeOfItsMaker() {
        // The same CASHDR request gives a different byte sequence depending on the maker named in
        // bytes.
        assert printed('receipt', 'type=TXT&format=CASHDR&bytes=STAR') == [0x07] as byte[]
        assert printed('receipt', 'type=TXT&format=CASHDR&bytes=EPSON') == [0x1B, 0x70, 0x30, 0x37, 0x79] as byte[]
    }

    @Test
    void pdfA4FromBytes() {
        // With no format the page is printed at this A4 size.
        assert pageSize(printed('receipt', 'type=PDF&bytes=' + PDF)) == '595.44 841.68'
    }

    @Test
    void pdfInOtherSizes() {
        assert pageSize(printed('receipt', 'type=PDF&format=A5&bytes=' + PDF)) == '419.53 595.27'
        assert pageSize(printed('receipt', 'type=PDF&format=A6&orientation=landscape&bytes=' + PDF)) == '297.64 419.53'
        // A format of 100x150 is read as millimetres: 100 / 25.4 * 72 gives 283.46 points and 150
        // gives 425.2.
        assert pageSize(printed('receipt', 'type=PDF&format=100x150&bytes=' + PDF)) == '283.46 425.2'
    }

    @Test
    void pdfByLink() {
        File file = File.createTempFile('link', '.pdf')
        file.bytes = pdf()
        // The PDF comes from a file: URI that the service reads itself instead of from bytes.
        assert pageSize(printed('label', "type=PDF&printerName=label&link=${file.toURI()}")) == '595.44 841.68'
        file.delete()
    }

    @Test
    void theServiceRefusesWhatItCannotPrint() {
        assert answer('/print?type=DOC&bytes=[1]') == [success: false, message: 'Type DOC is not supported']
        assert answer('/print?type=PDF&format=Z9&bytes=[1]') == [success: false, message: 'The format Z9 is not supported.']
        // The literal text null in bytes counts as no content.
        assert answer('/print?type=TXT&bytes=null') == [success: false, message: 'No content to print']
        assert answer('/print?type=TXT&bytes=[65]&printerName=nowhere') == [success: false, message: 'Printer: nowhere not found']
    }

    @Test
    void listsThePrintersWithTheDefaultMarked() {
        List printers = answer('/getAllPrinters')
        // Both queues report type 2; only the default queue has isDefault true.
        assert printers.find { it.name == 'receipt' } == [name: 'receipt', type: 2, isDefault: true]
        assert printers.find { it.name == 'label' } == [name: 'label', type: 2, isDefault: false]
    }

    @Test
    void setsAndReadsTheLogLevel() {
        // The level arrives as a path segment, and readLogLevel answers it as plain text, not
        // JSON.
        assert answer('/setLogLevel/debug') == [success: true]
        assert request('GET', '/readLogLevel').body == 'debug'
        assert answer('/isApplicationAlive') == [success: true]
    }

    @Test
    void routesByUrlMappings() {
        assert request('GET', '/zvt/5') == [status: 404, body: view('notFound')]
        assert request('DELETE', '/printer/1') == [status: 404, body: view('notFound')]
        assert request('GET', '/print/nothing/here/at/all') == [status: 404, body: view('notFound')]
        // This GET on /printer makes the action throw, so the answer is the error view with status
        // 500 instead of a JSON refusal.
        assert request('GET', '/printer?type=PDF&format=A5&bytes=[1,2,3]') == [status: 500, body: view('error')]
        // A POST to /printer reaches the same printing as /print.
        assert new String(printed('receipt', 'type=TXT&bytes=[79,75]', 'POST', '/printer')) == 'OK'
    }

    /**
     * The old queue file is deleted first so a file from an earlier test cannot pass the wait
     * below.
     */
    private byte[] printed(String queue, String query, String method = 'GET', String path = '/print') {
        File file = new File("/tmp/acme-printer/$queue")
        file.delete()
        assert new JsonSlurper().parseText(request(method, "$path?$query").body) == [success: true]
        long size = -1
        // Polls every 200 ms, at most 100 times, until two readings in a row find the same length:
        // readings of -1, 120 and 120 end the loop on the third check.
        for (int i = 0; i < 100 && !(file.exists() && file.length() == size); i++) {
            size = file.exists() ? file.length() : -1
            sleep(200)
        }
        file.bytes
    }

    private Object answer(String path) {
        new JsonSlurper().parseText(request('GET', path).body)
    }

    private Map request(String method, String path) {
        // Square brackets in queries such as bytes=[1] are percent-encoded before the URL is
        // built.
        HttpURLConnection connection = new URL("http://localhost:$port${path.replace('[', '%5B').replace(']', '%5D')}").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // HttpURLConnection throws from getInputStream for status 400 and above, so their body is
        // read from the error stream.
        InputStream body = connection.responseCode < 400 ? connection.inputStream : connection.errorStream
        [status: connection.responseCode, body: body.getText('UTF-8')]
    }

    private static String view(String name) {
        PrinterControllerTest.getResource("/views/${name}.html").text
    }

    /**
     * Reads the output as ISO-8859-1 so each byte becomes one character, then takes the numbers of
     * the first PageSize [w h] entry.
     */
    private static String pageSize(byte[] postScript) {
        (new String(postScript, 'ISO-8859-1') =~ /PageSize \[([\d. ]+)\]/)[0][1]
    }

    /**
     * A PDPage made with no size is US Letter, so the page sizes asserted above come from the
     * format sent, not from the source document.
     */
    private static byte[] pdf() {
        PDDocument document = new PDDocument()
        PDPage page = new PDPage()
        document.addPage(page)
        new PDPageContentStream(document, page).withCloseable { it.addRect(20, 20, 60, 60); it.fill() }
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        document.save(out)
        document.close()
        out.toByteArray()
    }

    private static String encode(byte[] bytes) {
        // The list's toString gives text such as [72, 105], with spaces, which is then
        // URL-encoded.
        URLEncoder.encode(bytes.toList().toString(), 'UTF-8')
    }
}

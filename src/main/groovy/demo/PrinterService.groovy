/*
 * Validates a print request map and routes its content to a named or default Java print service.
 * print() checks type and format, picks byte content over a link, resolves the printer, then hands
 * off to one of the PDF, ticket, ZPL or cash-drawer senders. Byte content arrives as text such as
 * "[37, 80, -1]" and is turned into bytes by getByteArrayFromString before any sender uses it.
 * PDFs with a non-A4 page size go through PDFBox; A4 or unset ones go through a raw stream on Mac
 * and through PDFRenderer elsewhere. The lowercased OS name, read once, picks the raw path and the
 * text encoding.
 */
package demo

import com.sun.pdfview.PDFFile
import com.sun.pdfview.PDFPrintPage

import java.awt.print.Book
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterJob
import java.nio.ByteBuffer
import java.nio.charset.Charset

import javax.print.Doc
import javax.print.DocFlavor
import javax.print.DocPrintJob
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.PrintRequestAttributeSet

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.printing.PDFPrintable
import org.apache.pdfbox.printing.Scaling
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PrinterService {
    /**
     * Read once when the class loads; isWindows and isMac search this lowercased value for a
     * substring.
     */
    private static String OS = System.getProperty("os.name").toLowerCase()
    
    // Types
    private static String PDF = 'PDF'
    private static String TXT = 'TXT'
    /**
     * print() uppercases the requested type before checking it against this list, so 'pdf' and
     * 'Pdf' are both accepted.
     */
    private static List TYPES = [PDF, TXT]
    
    // Format
    private static def CUSTOM_FORMAT_REGEX = /\d+(\.\d+)?x\d+(\.\d+)?/
    // Formats 
    private static String A4 = 'A4'
    private static String A5 = 'A5'
    private static String A6 = 'A6'
    private static String ZPL = 'ZPL'
    private static String CASHDR = 'CASHDR'
    private static String B = 'B'
    /**
     * Unlike the type, the format is not uppercased, so 'a4' is rejected unless it matches the
     * custom size pattern.
     */
    private static List FORMATS = [A4, A5, A6, CASHDR, B, ZPL]
    
    /**
     * Every public entry logs through this, so it must be set before print or
     * listInstalledPrinters is called.
     */
    def reybexPrinterLoggerService
    
    private static final transient Logger log = LoggerFactory.getLogger('demo.PrinterService')
    
    def print(Map parameters) {
        reybexPrinterLoggerService.info('printerService -> print started with: ' +
                "parameters type: ${parameters.type} format: ${parameters.format} printerName: ${parameters.printerName}. ")
        
        // check the type
        String type = parameters.type ? parameters.type.toUpperCase() : PDF
        // A missing or empty type has already become PDF here, so only an unknown non-empty type
        // fails.
        if (!(type in TYPES)) {
            reybexPrinterLoggerService.error("On print: Type ${type} is not supported")
            throw new RuntimeException("Type ${type} is not supported")
        }
        
        // check the format
        String format = parameters.format ?: A4
        // The ==~ operator needs the whole string to match, so '10x15' and '10.5x14.8' pass while
        // '10x15mm' or '10 x 15' throw.
        if (!(format in FORMATS) && !(format ==~ CUSTOM_FORMAT_REGEX)) {
            reybexPrinterLoggerService.error("On print: The format ${format} is not supported.")
            throw new RuntimeException("The format ${format} is not supported.")
        }
        
        // Bytes => String || Byte[]
        String bytes = parameters.'bytes[]' && parameters.'bytes[]' != '' && parameters.'bytes[]' != 'null' ? parameters.'bytes[]'.toString() : null
        if (!bytes) {
            bytes = parameters.bytes && parameters.bytes != '' && parameters.bytes != 'null' ? parameters.bytes : null
        }
        // Link => String
        String link = parameters.link && parameters.link != '' && parameters.link != 'null' ? parameters.link : null
        // A request must carry bytes or a link; when both are present the PDF branch prints the
        // bytes and ignores the link.
        if (!bytes && !link) {
            reybexPrinterLoggerService.error('On print: No content to print')
            throw new RuntimeException('No content to print')
        }
        
        // Printer name => String
        String printerName = parameters.printerName && parameters.printerName != '' && parameters.printerName != 'null' ? parameters.printerName : null
        PrintService printService = null
        // With no printer name the system default is used; if there is none, the name lookup below
        // runs with null and finds nothing, so the request fails.
        if (!printerName) {
            printService = PrintServiceLookup.lookupDefaultPrintService()
        }
        
        if (!printService) {
            printService = findPrintService(printerName)
        }
        
        if (!printService) {
            reybexPrinterLoggerService.error("Printer: ${printerName} not found")
            throw new RuntimeException("Printer: ${printerName} not found")
        }
        // printing to selected printer
        switch (type) {
            case PDF:
                if (bytes) {
                    printPdfFromStream(bytes, printService, format, parameters.orientation)
                } else {
                    printPdfFromUrl(link, printService)
                }
                break
            case TXT:
                // For TXT the format chooses the sender; for CASHDR the content text itself
                // selects the drawer command.
                if (format == CASHDR) {
                    openCashDrawer(bytes, printService)
                } else if (format == ZPL) {
                    printZPLDocument(bytes, printService, format)
                } else {
                    // Ticket
                    printBonWithPrinter(bytes, printService)
                }
                break
        }
        reybexPrinterLoggerService.info('printerService -> print finished.')
    }
    
    private static PrintService findPrintService(String printerName) {
        // Passing null flavor and attributes lists all installed services.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null )
        for (PrintService printService: printServices) {
            // Only the installed name is trimmed; the requested name must match it exactly and
            // with the same case, and the first match wins.
            if (printService.getName().trim().equals(printerName)) {
                return printService
            }
        }
        return null
    }
    
    def listInstalledPrinters(){
        reybexPrinterLoggerService.info('printerService -> listInstalledPrinters started.')
        
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null )
        
        def printersJson = []
        // Each entry asks again for the default service and compares it by equality to flag the
        // default printer.
        printServices?.each { PrintService printer ->
            printersJson << [ name: printer?.getName(),
                              type: 2,
                              isDefault: printer ==
                                      PrintServiceLookup.lookupDefaultPrintService() ]
        }
        if (isWindows()) {
            Application.displayNotification('Contoso Printer','Printers are sent to the Contoso!')
        }
        reybexPrinterLoggerService.info('printerService -> listInstalledPrinters finished.')
        printersJson
    }
    
    boolean isWindows() {
        (OS.indexOf("win") >= 0)
    }
    
    static boolean isMac() {
        (OS.indexOf("mac") >= 0)
    }
    
    InputStream getInputStreamFromString(String byteString) {
        byte[] bytes = getByteArrayFromString(byteString)
        
        // convert string to stream
        InputStream fis = new ByteArrayInputStream(bytes)
        fis
    }
    
    byte[] getByteArrayFromString (String byteString) {
        // Brackets and all whitespace are removed before splitting on commas: "[37, 80, -1]"
        // becomes "37,80,-1" and gives the bytes 37, 80 and -1. An empty string leaves one empty
        // token, and values outside -128..127 such as "200" make parseByte throw
        // NumberFormatException.
        String[] bytesString = byteString.replaceAll("\\[", "").replaceAll("]", "").replaceAll("\\s+","").split(",")
        byte[] bytes = new byte[bytesString.length]
        for (int i = 0; i < bytesString.length; i++) {
            bytes[i] = Byte.parseByte(bytesString[i])
        }
        bytes
    }
    
    byte[] streamToByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        int nRead
        byte[] data = new byte[16384]
        // Copies in 16 KB chunks until read returns -1; the caller keeps ownership of the stream,
        // which is not closed here.
        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead)
        }
        buffer.flush()
        buffer.toByteArray()
    }
    
    /**
     * Printing pdf from stream
     * @param byteString: String
     * @param printService: printer service
     */
    void printPdfFromStream(String byteString, PrintService printService, String format, String orientation) {
        reybexPrinterLoggerService.info('printerService -> printPdfFromStream started.')
        InputStream fis = getInputStreamFromString(byteString)
        
        // A null or A4 format takes the default path; any other format, including ZPL, CASHDR or
        // B, is printed with PDFBox.
        if (format && format != A4) {
            PDDocument doc = PDDocument.load(fis)
            PrinterJob job = PrinterJob.getPrinterJob()
            Paper paper = new Paper()
            // A6
            if (format == A6) {
                // Paper sizes are in points, 1/72 inch; formats matching none of these branches
                // keep the size of a new Paper.
                paper.setSize(297.64, 419.53)
                // A5
            } else if (format == A5) {
                paper.setSize(419.53, 595.27)
                // Custom
            } else if (format ==~ CUSTOM_FORMAT_REGEX) {
                String formatIn72Inch = PrinterUtil.to72Inch(format)
                // String => number
                String[] widthAndHeight = formatIn72Inch.split('x')
                // Assumes to72Inch returns width and height joined by 'x', as the split here
                // expects.
                paper.setSize(widthAndHeight[0].toBigDecimal(), widthAndHeight[1].toBigDecimal())
            }
            // The printable area spans the whole sheet, so no margin is left around the content.
            paper.setImageableArea(0,0, paper.getWidth(), paper.getHeight())
            PageFormat pageFormat = new PageFormat()
            pageFormat.setPaper(paper)
            if ("landscape".equalsIgnoreCase(orientation)){
                pageFormat.orientation = PageFormat.LANDSCAPE
            }
            Book book = new Book()
            // One PDFPrintable with the same page format is registered for every page;
            // SHRINK_TO_FIT scales larger pages down to the sheet.
            book.append(new PDFPrintable(doc, Scaling.SHRINK_TO_FIT), pageFormat, doc.getNumberOfPages())
            job.setPageable(book)
            job.setPrintService(printService)
            // The document is closed in finally, so it is released even when the print job throws.
            try {
                job.print()
            } finally {
                doc.close()
            }
        } else {
            printDefaultPdfInputStream(fis, printService, orientation)
        }
        reybexPrinterLoggerService.info('printerService -> printPdfFromStream finished.')
    }
    
    void printDefaultPdfInputStream (InputStream fis, PrintService printService, String orientation) {
        reybexPrinterLoggerService.info('printerService -> printDefaultPdfInputStream started.')
        // The Mac branch sends the raw PDF stream to the service with an autosensed flavor and
        // does not apply orientation.
        if (isMac()) {
            HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet()
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE
            Doc pdfDoc = new SimpleDoc(fis, flavor, null)
            DocPrintJob printJob = printService.createPrintJob()
            printJob.print(pdfDoc, pras)
            fis.close()
        } else {
            // PDFFile needs the whole document in one buffer, so the stream is read fully first.
            byte[] result = streamToByteArray(fis)
    
            ByteBuffer buffer = ByteBuffer.wrap(result)
            PDFFile pdfFile = new PDFFile(buffer)
            PDFPrintPage pages = new PDFPrintPage(pdfFile)
    
            PrinterJob pjob = PrinterJob.getPrinterJob()
            pjob.setPrintService(printService)
            
            PageFormat pf = new PageFormat()
            Paper paper = new Paper()
            // A4 size in points.
            paper.setSize(595.44,841.68)
    
            if ("landscape".equalsIgnoreCase(orientation)){
                pf.orientation = PageFormat.LANDSCAPE
                paper.setImageableArea(0,0, paper.getWidth(), paper.getHeight())
            } else {
                // In portrait the page format is replaced by the default page of a fresh job
                // before the paper is attached.
                pf = PrinterJob.getPrinterJob().defaultPage()
                paper.setImageableArea(0,0, paper.getWidth() * 2, paper.getHeight())
            }
    
            pf.setPaper(paper)
            pjob.setJobName("contoso_pdf")
    
            Book book = new Book()
            book.append(pages, pf, pdfFile.getNumPages())
            pjob.setPageable(book)
            pjob.print()
        }
        reybexPrinterLoggerService.info('printerService -> printDefaultPdfInputStream finished.')
    }
    
    /**
     * @deprecated
     * print a pdf with link
     * @param urlString
     * @param printService
     */
    @Deprecated
    void printPdfFromUrl (String urlString, PrintService printService) {
        reybexPrinterLoggerService.info('printerService -> printPdfFromUrl started.')
        // Only spaces are escaped; other characters in the link go into the URL unchanged.
        URL url = new URL(urlString.replace(' ', '%20'))
        // withCloseable closes the URL stream after printing, even if printing throws; a null
        // orientation selects the portrait setup.
        url.openStream().withCloseable { InputStream fis -> printDefaultPdfInputStream(fis, printService, null) }
        reybexPrinterLoggerService.info('printerService -> printPdfFromUrl finished.')
    }
    
    /**
     * @param bytes: String that contains raw data to print
     */
    void printBonWithPrinter(String bytes, PrintService printService) {
        reybexPrinterLoggerService.info('printerService -> printBonWithPrinter started.')
        InputStream fis = getInputStreamFromString(bytes)
        
        // The \A delimiter makes the whole input a single token, so the full text is read at once
        // as UTF-8; empty input yields an empty string.
        Scanner scanner = new Scanner (fis, "UTF-8").useDelimiter("\\A")
        String result = scanner.hasNext() ? scanner.next() : ""
        
        InputStream stream = null
        
        if (isMac()) {
            // The text is re-encoded for the printer: Cp850 on Mac and windows-1252 elsewhere, so
            // characters those charsets lack are replaced when encoded.
            stream = new ByteArrayInputStream(result.getBytes(Charset.forName('Cp850')))
        } else {
            stream = new ByteArrayInputStream(result.getBytes(Charset.forName('windows-1252')))
        }

        HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet()
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE
        Doc doc = new SimpleDoc(stream, flavor, null)
        DocPrintJob printJob = printService.createPrintJob()
        printJob.print(doc, pras)
        reybexPrinterLoggerService.info('printerService -> printBonWithPrinter finished.')
    }
    
    void openCashDrawer(String code, PrintService printService) {
        reybexPrinterLoggerService.info('printerService -> openCashDrawer started.')
        byte[] open = null
        // 'STAR' gets a one-byte command; 'EPSON' and any other value, null included, get the same
        // five-byte command.
        switch (code) {
            case 'STAR':
                open = [0x07] as byte[]
                break
            case 'EPSON':
                open = [0x1B, 0x70, 0x30, 0x37, 0x79] as byte[]
                break
            default:
                // Default
                open = [0x1B, 0x70, 0x30, 0x37, 0x79] as byte[]
                break
        }
        DocPrintJob job = printService.createPrintJob()
        // The command bytes go straight to the printer as a byte-array document, with no file or
        // stream around them.
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE
        Doc doc = new SimpleDoc(open, flavor, null)
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet()
        job.print(doc, aset)
        reybexPrinterLoggerService.info('printerService -> openCashDrawer finished.')
    }
    
    void printZPLDocument(String code, PrintService printService, String format) {
        // The ZPL text is parsed from its byte-list form and sent unchanged as an autosensed
        // stream; the stream is closed once the job has been submitted.
        InputStream fis = getInputStreamFromString(code)
    
        HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet()
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE
        Doc doc = new SimpleDoc(fis, flavor, null)
        DocPrintJob printJob = printService.createPrintJob()
        printJob.print(doc, pras)
        
        fis.close()
    }

}

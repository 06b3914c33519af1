/*
 * Appends leveled messages to a per-day text file on a Windows drive, with the active level kept
 * in a config file that is re-read on every call. error, debug and info each fetch that level
 * through readLogLevel and hand matching messages to writeMessageToFile. setLogLevel rewrites the
 * same config, so a change applies on the next call without a restart.
 */
package demo

import org.apache.log4j.Logger

class ReybexPrinterLoggerService {

    /**
     * Read once when the class loads, so isWindows gives the same answer for the whole run.
     */
    private static String OS = System.getProperty("os.name").toLowerCase()
    private static final transient Logger log = Logger.getLogger('demo.ReybexPrinterLoggerService')

    boolean isWindows() {
        return (OS.indexOf("win") >= 0)
    }

    void error(String message) {
        // Levels match exactly, not by severity: with 'debug' configured, error messages are
        // dropped, and only 'all' passes every kind. The prefix written is the configured level,
        // not this method's kind.
        String logLevel = isWindows() ? readLogLevel() : 'off'
        if(logLevel == 'error' || logLevel == 'all') {
            writeMessageToFile(logLevel, message)
        }
    }

    void debug(String message) {
        String logLevel = isWindows() ? readLogLevel() : 'off'
        if(logLevel == 'debug' || logLevel == 'all') {
            writeMessageToFile(logLevel, message)
        }
    }

    void info(String message) {
        String logLevel = isWindows() ? readLogLevel() : 'off'
        if(logLevel == 'info' || logLevel == 'all') {
            writeMessageToFile(logLevel, message)
        }
    }

    void writeMessageToFile(String logLevel, String message) {
        Date currDate = new Date()
        // One file per calendar day, named by the yyyy-MM-dd date of the call.
        File logFile = new File('C://acmePrinterLogFile/acmePrinterLog_' + currDate.format("yyyy-MM-dd") + '.txt')
        if(!logFile.exists()) {
            File logFolder = new File('C://acmePrinterLogFile')
            if(!logFolder.exists()) {
                logFolder.mkdirs()
            }
            logFile.createNewFile()
        }
        String msg = logLevel + ' ' + currDate.format("yyyy-MM-dd HH:mm:ss.SSS") + ': ' + message
        println('LOG: ' + msg)
        logFile.append(msg + System.properties['line.separator'])
    }

    String readLogLevel() {
        String logLevel = 'off'
        File configFile = new File('C://acmePrinterLogFile/config/logConfig.txt')
        if(configFile.exists()) {
            // Return inside the closure ends only that line's pass, so the last matching line
            // decides the level. A missing file or no match gives 'off'.
            configFile.eachLine { String line ->
            if(line.contains('logLevel: ')) {
                // the value follows the 10-character "logLevel: " prefix
                logLevel = line.substring(10)
                return logLevel
            }
            }
        }
        return logLevel
    }

    void setLogLevel(Map params) {
        String folderPath = 'C://acmePrinterLogFile/config/'
        File configFile = new File(folderPath + 'logConfig.txt')
        if(!configFile.exists()) {
            File configFolder = new File(folderPath)
            if(!configFolder.exists()) {
                configFolder.mkdirs()
            }
            configFile.createNewFile()
            configFile.write('logLevel: ' + params.logLevel)
        } else {
            // If no line holds the marker, the lines are written back unchanged and no level is
            // added.
            List configLines = configFile.readLines()
            configLines.eachWithIndex { String line, int index ->
            if(line.contains('logLevel: ')) {
                configLines.set(index, 'logLevel: ' + params.logLevel)
                return
            }
            }
            configFile.text = configLines.join(System.properties['line.separator'])
        }
    }
}

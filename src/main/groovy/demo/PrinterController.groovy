/*
 * Answers the local web page's print, printer list, liveness and log level requests. Print errors
 * that the service raises as RuntimeExceptions come back as success false with their message.
 */
package demo

import groovy.json.JsonOutput

class PrinterController {

    def printerService
    def reybexPrinterLoggerService

    def print() {
        Map resp = [success: true]
        try {
            printerService.print(params)
        } catch (RuntimeException e) {
            resp.success = false
            resp.message = e.message
        }
        render(contentType: 'application/json', text: JsonOutput.toJson(resp))
    }

    def doPrint() {
        print()
    }

    def getAllPrinters() {
        render(contentType: 'application/json', text: JsonOutput.toJson(printerService.listInstalledPrinters()))
    }

    def isApplicationAlive() {
        render(contentType: 'application/json', text: JsonOutput.toJson([success: true]))
    }

    def setLogLevel() {
        reybexPrinterLoggerService.setLogLevel(params)
        render(contentType: 'application/json', text: JsonOutput.toJson([success: true]))
    }

    def readLogLevel() {
        render(text: reybexPrinterLoggerService.readLogLevel())
    }
}

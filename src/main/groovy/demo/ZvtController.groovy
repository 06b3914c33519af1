/*
 * Hands the local web page's payment and abort requests to the card terminal service and answers
 * its result map.
 */
package demo

import groovy.json.JsonOutput

class ZvtController {

    def zvtService

    def pay() {
        render(contentType: 'application/json', text: JsonOutput.toJson(zvtService.pay(terminalParams())))
    }

    def abort() {
        render(contentType: 'application/json', text: JsonOutput.toJson(zvtService.abort(terminalParams())))
    }

    private Map terminalParams() {
        [ip: params.ip, port: params.port as Integer, amountInCents: params.amountInCents as Integer]
    }
}

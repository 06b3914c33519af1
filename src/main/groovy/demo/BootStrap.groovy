/*
 * Startup and shutdown hooks are empty, so nothing runs at start or stop.
 */
package demo

import groovy.util.logging.Slf4j

@Slf4j
class BootStrap {
    def init = { servletContext ->

    }
    def destroy = {
    }
}

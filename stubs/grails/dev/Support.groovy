/*
 * Stand-in for Grails (not served here): there is no reloading agent, so there is nothing to enable.
 */
package grails.dev

class Support {
    static void enableAgentIfNotPresent(Class mainClass) {
    }
}

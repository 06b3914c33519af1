/*
 * Stand-in for Grails (not served here): the system property that names the main class.
 */
package grails.util

class BuildSettings {
    static final String MAIN_CLASS_NAME = 'grails.main.class.name'
}

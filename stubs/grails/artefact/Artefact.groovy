/*
 * Stand-in for Grails (not served here): marks a class as an artefact of the named kind.
 */
package grails.artefact

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Artefact {
    String value()
}

/*
 * Stand-in for Grails (not served here): lets a servlet container start the application through
 * Spring Boot's servlet initializer.
 */
package org.grails.boot.context.web

import org.springframework.boot.web.servlet.support.SpringBootServletInitializer

abstract class GrailsAppServletInitializer extends SpringBootServletInitializer {
}

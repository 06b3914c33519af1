/*
 * Lets a servlet container start the application from a deployed archive, with the Application
 * class as the Spring Boot configuration source.
 */
package demo

import org.grails.boot.context.web.GrailsAppServletInitializer
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.web.WebApplicationInitializer

class ApplicationLoader extends GrailsAppServletInitializer implements WebApplicationInitializer {
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        application.sources(Application)
    }
}

/*
 * Stand-in for Grails (not served here): does the framework's part at run time for the packages
 * that packageNames() names. Every class named *Service, *Controller or *BootStrap becomes a
 * singleton bean named as Grails names it (PrinterService: printerService) and wired by name; the
 * UrlMappings class routes requests to the controllers' actions; each BootStrap's init runs once
 * the application has started, with the servlet context, and its destroy at shutdown.
 */
package grails.boot.config

import java.beans.Introspector

import org.grails.web.mapping.UrlMappingsHandlerMapping
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.beans.factory.support.AbstractBeanDefinition
import org.springframework.beans.factory.support.BeanDefinitionRegistry
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor
import org.springframework.beans.factory.support.RootBeanDefinition
import org.springframework.context.ApplicationListener
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.context.event.ApplicationContextEvent
import org.springframework.context.event.ContextClosedEvent
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.core.type.filter.RegexPatternTypeFilter
import org.springframework.web.context.WebApplicationContext

class GrailsAutoConfiguration implements BeanDefinitionRegistryPostProcessor, ApplicationListener<ApplicationContextEvent> {
    protected final List<String> bootStraps = []

    Collection<String> packageNames() { [getClass().package.name] }

    @Override
    void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false)
        scanner.addIncludeFilter(new RegexPatternTypeFilter(~/.*(Service|Controller|BootStrap|UrlMappings)/))
        packageNames().each { String packageName ->
            scanner.findCandidateComponents(packageName).each { BeanDefinition candidate ->
                Class type = Class.forName(candidate.beanClassName, true, getClass().classLoader)
                if (type.simpleName.endsWith('UrlMappings')) {
                    RootBeanDefinition mapping = new RootBeanDefinition(UrlMappingsHandlerMapping)
                    mapping.constructorArgumentValues.addGenericArgumentValue(type)
                    registry.registerBeanDefinition('grailsUrlMappings', mapping)
                    return
                }
                if (type.simpleName.endsWith('Controller')) {
                    UrlMappingsHandlerMapping.addControllerMethods(type)
                }
                String name = Introspector.decapitalize(type.simpleName)
                if (type.simpleName.endsWith('BootStrap')) {
                    bootStraps << name
                }
                RootBeanDefinition bean = new RootBeanDefinition(type)
                bean.autowireMode = AbstractBeanDefinition.AUTOWIRE_BY_NAME
                registry.registerBeanDefinition(name, bean)
            }
        }
    }

    @Override
    void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    @Override
    void onApplicationEvent(ApplicationContextEvent event) {
        String hook = event instanceof ContextRefreshedEvent ? 'init' : event instanceof ContextClosedEvent ? 'destroy' : null
        if (hook) {
            def servletContext = (event.applicationContext as WebApplicationContext).servletContext
            bootStraps.each { String name -> (event.applicationContext.getBean(name)."$hook" as Closure).call(servletContext) }
        }
    }
}

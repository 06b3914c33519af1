/*
 * Stand-in for Grails' URL mapping (Grails is not served here). Reads the static mappings closure of
 * the application's UrlMappings class: fixed paths, $name path segments, the optional (.$format)?,
 * the verbs get, post, put, patch and delete, and status codes with their views. A request goes to
 * the first mapping with the fewest variables whose path, verb, controller and action all fit; the
 * action is the controller's method of that name, which reads params and calls render. No fitting
 * mapping answers 404 and an exception out of an action 500, each with the view UrlMappings names
 * for it (src/main/resources/views).
 */
package org.grails.web.mapping

import java.util.regex.Matcher
import java.util.regex.Pattern

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.core.Ordered
import org.springframework.web.HttpRequestHandler
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes
import org.springframework.web.servlet.HandlerExecutionChain
import org.springframework.web.servlet.HandlerMapping
import org.springframework.web.util.UrlPathHelper

class UrlMappingsHandlerMapping implements HandlerMapping, Ordered, ApplicationContextAware {
    private static final String PARAMS = 'org.grails.web.mapping.params'

    ApplicationContext applicationContext
    final int order = Ordered.HIGHEST_PRECEDENCE
    private final MappingsReader reader = new MappingsReader()

    UrlMappingsHandlerMapping(Class urlMappings) {
        Closure definitions = (urlMappings.mappings as Closure).clone() as Closure
        definitions.resolveStrategy = Closure.DELEGATE_FIRST
        definitions.delegate = reader
        definitions.call()
        reader.mappings.sort { it.variables.size() }
    }

    /**
     * Gives a controller class the params and render that its actions use.
     */
    static void addControllerMethods(Class controller) {
        controller.metaClass.getParams = { -> RequestContextHolder.currentRequestAttributes().getAttribute(PARAMS, 0) }
        controller.metaClass.render = { Map attributes ->
            HttpServletResponse response = (RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes).response
            response.status = attributes.status ?: 200
            response.contentType = attributes.contentType ?: 'text/html'
            response.characterEncoding = 'UTF-8'
            response.writer.write(attributes.text.toString())
        }
    }

    @Override
    HandlerExecutionChain getHandler(HttpServletRequest request) {
        String path = new UrlPathHelper().getPathWithinApplication(request)
        for (Map mapping in reader.mappings) {
            Matcher matcher = mapping.pattern.matcher(path)
            if ((mapping.method ?: request.method) != request.method || !matcher.matches()) {
                continue
            }
            Map params = request.parameterMap.collectEntries { String key, String[] values -> [key, values.length == 1 ? values[0] : values] }
            mapping.variables.eachWithIndex { String variable, int index ->
                if (matcher.group(index + 1) != null) {
                    params[variable] = matcher.group(index + 1)
                }
            }
            String controllerName = (mapping.target.controller ?: params.controller) + 'Controller'
            String action = mapping.target.action ?: params.action
            Object controller = applicationContext.containsBean(controllerName) ? applicationContext.getBean(controllerName) : null
            if (controller && controller.class.declaredMethods.any { it.name == action && it.parameterCount == 0 }) {
                return new HandlerExecutionChain({ HttpServletRequest req, HttpServletResponse response ->
                    req.setAttribute(PARAMS, params)
                    try {
                        controller."$action"()
                    } catch (Exception e) {
                        LoggerFactory.getLogger(UrlMappingsHandlerMapping).error("Action ${controllerName}.${action} failed", e)
                        renderView(response, '500')
                    }
                } as HttpRequestHandler)
            }
        }
        new HandlerExecutionChain({ HttpServletRequest req, HttpServletResponse response -> renderView(response, '404') } as HttpRequestHandler)
    }

    private void renderView(HttpServletResponse response, String status) {
        response.reset()
        response.status = status.toInteger()
        response.contentType = 'text/html'
        response.characterEncoding = 'UTF-8'
        response.writer.write(getClass().getResource("/views${reader.statusViews[status]}.html").text)
    }
}

/**
 * Receives the mappings closure's calls: a path with its target, a verb around one, or a status code.
 */
class MappingsReader {
    private static final List<String> VERBS = ['get', 'post', 'put', 'patch', 'delete']

    final List<Map> mappings = []
    final Map<String, String> statusViews = [:]

    def propertyMissing(String name) { '$' + name }

    def methodMissing(String name, Object args) {
        Map attributes = args[0] as Map
        if (name in VERBS) {
            attributes.method = name.toUpperCase()
        } else if (name ==~ /\d+/) {
            statusViews[name] = attributes.view
        } else {
            List<String> variables = name.findAll(/\$(\w+)/) { all, variable -> variable }
            String regex = name.replace('(.', '(?:\\.').replaceAll(/\$\w+/, '([^/]+?)')
            attributes = [pattern: Pattern.compile(regex), variables: variables, target: attributes]
            mappings << attributes
        }
        attributes
    }
}

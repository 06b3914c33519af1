/*
 * Stand-in for Grails (not served here): the current environment is the system property
 * grails.env, development by default.
 */
package grails.util

class Environment {
    /**
     * Runs the block named after the current environment, such as development { ... }, and no other.
     */
    static void executeForCurrentEnvironment(Closure blocks) {
        String current = System.getProperty('grails.env', 'development')
        Closure body = blocks.clone() as Closure
        body.resolveStrategy = Closure.DELEGATE_FIRST
        body.delegate = new EnvironmentBlocks(current: current)
        body.call()
    }
}

/**
 * Receives the environment blocks, such as production { ... }, and runs the current one.
 */
class EnvironmentBlocks {
    String current

    def methodMissing(String name, Object args) {
        if (name == current) {
            ((Closure) args[0]).call()
        }
    }
}

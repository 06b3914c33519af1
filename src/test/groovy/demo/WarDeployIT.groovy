/*
 * Builds a separate Tomcat base in a temporary folder from the system tomcat10 configuration,
 * copies in the built WAR and runs catalina.sh on a free port. The test polls until the alive
 * action answers under the /acme-printer context path, then checks the printer list, and it stops
 * the Tomcat process whatever the outcome.
 */
package demo

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// Deploys target/acme-printer-war.war into Debian's tomcat10 (its own CATALINA_BASE on a free port)
class WarDeployIT {

    @TempDir
    File base

    @Test
    void tomcat10StartsTheWarAndItsActionsAnswerUnderTheContextPath() {
        // Binding port 0 gets a free port from the OS, which is released again for Tomcat to use.
        int port = new ServerSocket(0).withCloseable { it.localPort }
        ['conf', 'webapps', 'logs', 'temp', 'work'].each { new File(base, it).mkdirs() }
        new File('/etc/tomcat10').eachFile { if (it.file) new File(base, "conf/$it.name").bytes = it.bytes }
        File serverXml = new File(base, 'conf/server.xml')
        // Only a connector written exactly as port="8080" is moved to the chosen port.
        serverXml.text = serverXml.text.replace('port="8080"', "port=\"$port\"")
        // The file name acme-printer.war gives the context path /acme-printer used below.
        new File(base, 'webapps/acme-printer.war').bytes = new File('target/acme-printer-war.war').bytes

        File log = new File(base, 'logs/out.log')
        ProcessBuilder builder = new ProcessBuilder('/usr/share/tomcat10/bin/catalina.sh', 'run')
        builder.environment() << [CATALINA_HOME: '/usr/share/tomcat10', CATALINA_BASE: base.path]
        Process tomcat = builder.redirectErrorStream(true).redirectOutput(log).start()
        try {
            String alive = null
            // Up to 120 tries one second apart, since connections fail with IOException until
            // Tomcat has deployed the WAR.
            for (int i = 0; i < 120 && alive == null; i++) {
                try {
                    alive = new URL("http://localhost:$port/acme-printer/isApplicationAlive").text
                } catch (IOException ignored) {
                    Thread.sleep(1000)
                }
            }
            // On failure the Tomcat output is shown as the assertion message.
            assert alive?.contains('"success":true') : log.text
            assert new URL("http://localhost:$port/acme-printer/getAllPrinters").text.contains('receipt')
        } finally {
            tomcat.destroy()
            // Waiting for the process ensures Tomcat has exited before the temporary base is
            // removed.
            tomcat.waitFor()
        }
    }
}

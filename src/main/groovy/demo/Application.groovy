/*
 * Starts the web application as a standalone Grails/Spring Boot process, then adds a desktop tray
 * icon whose only menu item quits the JVM. Before the tray setup, main makes sure the output
 * folder under the user's home exists and deletes files in it that were last modified more than
 * seven days ago. The static dir path is shared by the folder and cleanup methods. The static
 * trayIcon set in main is the icon that displayNotification writes to, so notifications depend on
 * main having reached the tray setup.
 */
package demo

import grails.artefact.Artefact
import grails.boot.GrailsApp
import grails.boot.config.GrailsAutoConfiguration
import grails.dev.Support
import grails.util.BuildSettings
import grails.util.Environment

import java.awt.AWTException
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration
import org.springframework.boot.autoconfigure.reactor.ReactorAutoConfiguration
import org.springframework.web.servlet.config.annotation.EnableWebMvc

@Artefact('Application')
@EnableWebMvc
@EnableAutoConfiguration(exclude=[DataSourceAutoConfiguration.class, MessageSourceAutoConfiguration.class, ReactorAutoConfiguration.class,
HibernateJpaAutoConfiguration.class])
class Application extends GrailsAutoConfiguration {
	/**
	 * Assigned only when the system tray is supported and the image resource was found.
	 */
	public static TrayIcon trayIcon
    private static Image image
	private String RESOURCE
	static String userHome = System.getProperty("user.home")
	/**
	 * Resolves to the home directory, then Documents, then one subfolder, and ends with a
	 * separator.
	 */
	static String dir = userHome + File.separator+"Documents" + File.separator + "ReybexPrinterPDF" + File.separator
    private static String OS = System.getProperty("os.name").toLowerCase()

    private static final transient Logger log = LoggerFactory.getLogger('demo.Application')

    static {
        System.setProperty(BuildSettings.MAIN_CLASS_NAME, 'demo.Application')
        Support.enableAgentIfNotPresent Application
    }

    static void main(String... args) {
		System.setProperty("grails.env.standalone", "true")
		GrailsApp.run(Application, args)
		// Set after the boot and before the AWT tray calls below.
		System.setProperty("java.awt.headless", "false")
		Application myApp = new Application()
		// In production, Windows uses the resource at the root of the classes and other systems
		// the one under images. Environments other than production and development leave RESOURCE
		// null.
		Environment.executeForCurrentEnvironment {
			production {
				if (myApp.isWindows()) {
					myApp.RESOURCE = "/BOOT-INF/classes/reybex.png"
				} else {
					myApp.RESOURCE = "/BOOT-INF/classes/images/reybex.png"
				}
			}
			
			development {
				myApp.RESOURCE = "/images/reybex.png"
			}

		}
		createFolder()
		removeFilesOlderThanSevenDays()
		// Main returns here after the folder work, while the application started above keeps
		// running.
		if (!SystemTray.isSupported()) {
			System.out.println("System tray is not supported !!! ")
			return
		}

		SystemTray systemTray = SystemTray.getSystemTray()
		// Resource check
		URL url = Application.getResource(myApp.RESOURCE)
		// Stops startup with the missing path named in the message.
		if (url == null) {
			throw new Exception("ERR cannot find resource: " + myApp.RESOURCE)
		}

		// Get Image
		image = Toolkit.getDefaultToolkit().getImage(Application.getResource(myApp.RESOURCE))

		// Create popup menu components
		PopupMenu trayPopupMenu = new PopupMenu()

		MenuItem close = new MenuItem("Quit")
		close.addActionListener(new ActionListener() {
			@Override
			void actionPerformed(ActionEvent e) {
				// Ends the whole JVM, including the web server.
				System.exit(0)
			}
		})
		trayPopupMenu.add(close)

		try {
			trayIcon = new TrayIcon(image, "Acme Printer", trayPopupMenu)
			trayIcon.setImageAutoSize(true)
			systemTray.add(trayIcon)
			trayIcon.displayMessage("Acme Printer", "Acme Printer started.", TrayIcon.MessageType.NONE)
		} catch (AWTException awtException) {
			awtException.printStackTrace()
		}
	}
	/**
	 * Shows a balloon message on the icon that main added, and nothing when there is none.
	 */
	static def displayNotification(String caption, String  text ) {
		trayIcon?.displayMessage(caption,text,TrayIcon.MessageType.NONE)
	}


	static def createFolder() {
		File file = new File(dir)
		if (!file.exists()) {
			// mkdirs also creates Documents when it is missing.
			if (file.mkdirs()) {
				System.out.println("Directory is created!")
			} else {
				System.out.println("Failed to create directory!")
			}
		}
	}
	static def removeFilesOlderThanSevenDays() {

		File folder = new File(dir)
		File[] files = folder.listFiles()
	
		// listFiles gives null when the folder is missing or can't be read.
		if (files == null || files.length == 0) {
			println("Folder is empty or does not exist: ${dir}")
			return null
		}
	
		// Sort files by last modified date in ascending order
		Arrays.sort(files, new Comparator<File>() {
			@Override
			int compare(File f1, File f2) {
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified())
			}
		})
	
		for (File file in files) {
			long diff = new Date().getTime() - file.lastModified()
	
			// Check if the file is older than 7 days (7 days * 24 hours * 60 minutes * 60 seconds * 1000 milliseconds)
			if (diff > 7 * 24 * 60 * 60 * 1000) {
				file.delete()
			}
		}
		return null
	}
	boolean isWindows() {

		// For example, "windows 10" lowercased contains "win".
		return (OS.indexOf("win") >= 0)

	}

 
	/**
	 * Names the package Grails scans for artefacts.
	 */
	Collection<String> packageNames() { return ['demo'] }
}

/*
 * Checks that Application creates its PDF folder and that the cleanup deletes a file eight days
 * old but keeps one six days old, with Application.dir pointed into a temporary folder for the
 * test.
 */
package demo

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ApplicationTest {

    @TempDir
    File home

    @Test
    void startCreatesTheFolderAndDeletesOnlyFilesOlderThanSevenDays() {
        // Application.dir is static and shared with every other test in the JVM, so it is saved
        // here and restored in finally.
        String saved = Application.dir
        Application.dir = new File(home, 'ReybexPrinterPDF').path + File.separator
        try {
            Application.createFolder()
            File old = new File(Application.dir, 'old.pdf')
            File recent = new File(Application.dir, 'recent.pdf')
            old.text = recent.text = 'x'
            // Eight days is 691,200,000 ms and six days is 518,400,000 ms, one on each side of the
            // seven-day limit of 604,800,000 ms.
            old.lastModified = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
            recent.lastModified = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000

            Application.removeFilesOlderThanSevenDays()

            assert !old.exists()
            assert recent.exists()
        } finally {
            Application.dir = saved
        }
    }
}

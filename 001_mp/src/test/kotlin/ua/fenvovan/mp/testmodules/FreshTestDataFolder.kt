package ua.fenvovan.mp.testmodules

import java.io.File
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Registered as a surefire listener in 001_mp/pom.xml. Each desktop test class runs in a JVM of its
 * own (reuseForks=false), and this empties the data folder (XDG_DATA_HOME, with the cache inside it)
 * before the class runs: every class starts from a folder of its own, whatever ran before it.
 */
class FreshTestDataFolder : RunListener() {
    override fun testRunStarted(description: Description?) {
        val dataHome = File(System.getenv("XDG_DATA_HOME") ?: return)
        // Only the folder the pom points the tests at, never a user's own data folder.
        if (dataHome.name == "test-data") dataHome.deleteRecursively()
    }
}

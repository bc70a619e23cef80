/*
 * When the test run starts, installs a JVM-wide default handler that only prints the dying
 * thread's name and exception to stderr, so the run carries on.
 */
package com.ralvenix

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Set before any test (surefire's `listener`): an exception that ends an SDK's background thread
 * under Robolectric (AppsFlyer's, Firebase's) is printed. Without a default handler, Crashlytics'
 * handler ends the whole test JVM instead.
 */
class UncaughtExceptionPrinter : RunListener() {
    override fun testRunStarted(description: Description?) {
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("Uncaught in ${thread.name}: $e")
        }
    }
}

/*
 * Starts one stub server per test JVM, before the first test, and points the JVM's proxy properties at
 * it. Registered with surefire (the `listener` property in pom.xml), so it runs for `mvn test` and
 * `mvn -Prun test` alike, outside Robolectric's sandbox, on free ports. With -Dstub.server=external it
 * does nothing: the tests then use the server tools/stub_server.sh started.
 */
package app.renvatia.stub

import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

class StubServerListener : RunListener() {
  override fun testRunStarted(description: Description?) {
    if (System.getProperty("stub.server", "jvm") != "jvm" || server != null) return
    server = StubServer.fromProperties(0, 0).also {
      it.exportProxyProperties()
      it.log("stub server in the test JVM: https proxy 127.0.0.1:${it.httpsPort}, http proxy 127.0.0.1:${it.httpPort}")
    }
  }

  override fun testRunFinished(result: Result?) {
    server?.close()
    server = null
  }

  companion object {
    /** The running server; test code inside Robolectric's sandbox sees null here (another class loader). */
    @Volatile var server: StubServer? = null
      private set
  }
}

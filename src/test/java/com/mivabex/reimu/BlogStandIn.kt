package com.mivabex.reimu

import org.junit.rules.ExternalResource
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Runs the blog stand-in (stubs/blog/server.py) on 127.0.0.1:443 around a test class; the app
 * reaches it once the test sets AppConfig.reimuIp to 127.0.0.1.
 */
class BlogStandIn : ExternalResource() {
    private var process: Process? = null

    /** What the stand-in printed: one line a request, one a comment taken. */
    val log: MutableList<String> = CopyOnWriteArrayList()

    public override fun before() {
        val cert = File("target/blog")
        val process = ProcessBuilder(
            "python3", "stubs/blog/server.py", "--host", "127.0.0.1", "--port", "443",
            "--cert", File(cert, "blog-cert.pem").path, "--key", File(cert, "blog-key.pem").path
        ).redirectErrorStream(true).start()
        this.process = process
        val output = process.inputStream.bufferedReader()
        while (true) {
            val line = output.readLine() ?: error("the blog stand-in did not start")
            if (line.contains("serving")) break
        }
        // Later output goes into log on a daemon thread, so the pending read can't keep the JVM
        // alive. The error when the stream closes is swallowed.
        thread(isDaemon = true) { runCatching { output.forEachLine { log.add(it) } } }
    }

    public override fun after() {
        process?.destroy()
        // Waits for the exit, so port 443 is free again before the next class starts.
        process?.waitFor()
    }
}

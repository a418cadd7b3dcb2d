package com.renvino.app

import java.io.File
import java.net.Socket
import java.net.URI

/** Starts stubs/server once per JVM on the port of renvino.baseUrl (set by the build) and stops it at exit. */
object StandInServer {
    val baseUrl: String = System.getProperty("renvino.baseUrl", "http://127.0.0.1:3187/")
        .also { System.setProperty("renvino.baseUrl", it) }

    private val started: Unit by lazy {
        val port = URI(baseUrl).port
        val dir = File(System.getProperty("renvino.serverDir", "stubs/server"))
        val process = ProcessBuilder("node", "server.js").directory(dir).inheritIO()
            .apply { environment()["PORT"] = "$port" }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls up to 100 times, 100 ms apart, for about ten seconds. It fails at once if the
        // process has died.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy
            check(process.isAlive) { "stand-in server exited" }
            Thread.sleep(100)
        }
        error("stand-in server did not start on $port")
    }

    fun start() = started
}

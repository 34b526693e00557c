/*
 * Stand-in for FFmpegKit (retired, served by no registry): a session hands the same arguments to
 * Debian's ffmpeg or ffprobe, keeps its exit code and output, reports the statistics in ffmpeg's
 * progress lines and can be cancelled.
 */
package com.arthenica.ffmpegkit

import java.io.File
import java.util.Scanner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** 255 marks a cancelled session. */
class ReturnCode(val value: Int) {
    val isValueSuccess get() = value == 0
    val isValueCancel get() = value == 255
}

/** time is in milliseconds, size in bytes. */
class Statistics(val time: Double, val size: Long)

fun interface FFmpegSessionCompleteCallback { fun apply(session: Session) }
fun interface LogCallback { fun apply(line: String) }
fun interface StatisticsCallback { fun apply(statistics: Statistics) }

class Session(private val command: List<String>) {
    val sessionId = ids.incrementAndGet()
    lateinit var returnCode: ReturnCode
    var output = ""
    @Volatile private var cancelled = false
    @Volatile private var process: Process? = null

    init {
        running[sessionId] = this
    }

    fun run(logCallback: LogCallback? = null, statisticsCallback: StatisticsCallback? = null) = apply {
        // Runs the ffmpeg or ffprobe installed on the machine as a child process, unlike
        // FFmpegKit, which runs its own bundled library inside the app's process.
        val started = ProcessBuilder(command).redirectErrorStream(true)
            .redirectInput(File("/dev/null")).start().also { process = it }
        if (cancelled) started.destroy()
        val lines = StringBuilder()
        // ffmpeg ends its progress lines with \r and its log lines with \n.
        Scanner(started.inputStream).useDelimiter("[\r\n]+").forEach { line ->
            lines.appendLine(line)
            logCallback?.apply(line)
            val progress = PROGRESS.find(line) ?: return@forEach
            val (size, unit, hours, minutes, seconds) = progress.destructured
            statisticsCallback?.apply(Statistics(
                ((hours.toInt() * 60 + minutes.toInt()) * 60 + seconds.toDouble()) * 1000,
                size.toLong() * if (unit.startsWith("k", true)) 1024 else 1))
        }
        val exit = started.waitFor()
        output = lines.toString()
        returnCode = ReturnCode(if (cancelled) 255 else exit)
        running.remove(sessionId)
    }

    fun cancel() {
        cancelled = true
        process?.destroy()
    }

    companion object {
        private val ids = AtomicLong()
        val running = ConcurrentHashMap<Long, Session>()
        private val PROGRESS = Regex("""size=\s*(\d+)(\w*)B time=(\d+):(\d+):(\d+(?:\.\d+)?)""")
    }
}

object FFmpegKit {
    private fun session(arguments: Array<String>) = Session(listOf("ffmpeg", *arguments))

    fun executeWithArguments(arguments: Array<String>) = session(arguments).run()

    /**
     * Each call starts a new thread, unlike FFmpegKit, which runs async sessions on a shared
     * executor.
     */
    fun executeWithArgumentsAsync(
        arguments: Array<String>,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?,
    ) = session(arguments).also { thread { completeCallback.apply(it.run(logCallback, statisticsCallback)) } }

    fun cancel(sessionId: Long) {
        Session.running[sessionId]?.cancel()
    }
}

object FFprobeKit {
    fun executeWithArguments(arguments: Array<String>) = Session(listOf("ffprobe", *arguments)).run()
}

/*
 * Runs EdgeAnalyzer.release as a task that can be submitted to an executor.
 */
package de.zenvozo.pdf.scan

internal class ReleaseAnalyzerTask(
    private val analyzer: EdgeAnalyzer
) : Runnable {
    override fun run() {
        analyzer.release()
    }
}

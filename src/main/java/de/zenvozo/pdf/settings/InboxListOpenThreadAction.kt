/*
 * A click action that passes the captured thread summary's id to onOpenThread.
 */
package de.zenvozo.pdf.settings

import de.zenvozo.pdf.net.ThreadSummary

internal class InboxListOpenThreadAction(
    private val onOpenThread: (String) -> Unit,
    private val thread: ThreadSummary,
) : () -> Unit {

    override fun invoke() {
        onOpenThread(thread.id)
    }
}

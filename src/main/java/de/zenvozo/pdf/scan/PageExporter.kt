/*
 * Returns a suspend lambda that exports pages[i] through vm.exportPage at quality q.
 */
package de.zenvozo.pdf.scan

internal fun pageExporter(vm: ScanViewModel, pages: List<ScanPage>, q: Int): suspend (Int) -> JpegPage =
    { i -> vm.exportPage(pages[i], q) }

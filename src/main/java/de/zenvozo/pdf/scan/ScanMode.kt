package de.zenvozo.pdf.scan

/** Der Scanner-Schritt als sealed type. */
sealed interface ScanMode {
    /** [replaceIndex] null → neue Seite anhängen, sonst diese Seite ersetzen. */
    data class Camera(val replaceIndex: Int? = null) : ScanMode

    /** Zuschneiden einer Aufnahme; [editIndex] und [replaceIndex] sind optional. */
    data class Crop(
        val capture: Capture,
        val editIndex: Int? = null,
        val replaceIndex: Int? = null,
    ) : ScanMode

    /**
     * Review holds no data, so one shared instance serves every switch to it.
     */
    data object Review : ScanMode
}

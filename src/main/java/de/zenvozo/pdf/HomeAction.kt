package de.zenvozo.pdf

/**
 * Everything the user can do from the home screen.
 */
enum class HomeAction {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    Open,
    Scan,
    Images,
    Template,
    Merge,
    Split,
    Pages,
    Sign,
    Stamp,
    AddText,
    Lock,
    Unlock,
    ToImages,
    ShareLink,
    Settings,
}

package de.zenvozo.pdf.viewer

/** Document tools the viewer can hand off to the Tools screen. */
enum class DocTool { Pages, Split, Lock, Unlock, ToImages, ShareLink, FlattenForms, Properties, Attach }

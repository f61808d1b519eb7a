package de.zenvozo.pdf.pages

/** Source of [Entry.key]s: grid keys must stay unique for the life of the process, across screens. */
internal var keySeq = 0L

package de.zenvozo.pdf.viewer

/**
 * As a data class, equals, hashCode and toString cover every field, passwords included;
 * ownerPassword may be null.
 */
data class Protection(
    val userPassword: String,     // open the document
    val ownerPassword: String?,   // change permissions

    val canModify: Boolean,      // modify contents of the document
    val canAnnotate: Boolean,    // add or modify text annotations, fill in interactive form fields, and, if canModify is also true, create or modify interactive form fields (including signature fields)
    val canPrint: Boolean,       // print the document
    val canCopy: Boolean,        // extract text and graphics from the document, including via accessibility utilities

    val keyLength: Int,
    val permissionBits: Int
)

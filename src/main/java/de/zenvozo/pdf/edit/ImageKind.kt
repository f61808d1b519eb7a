/*
 * Enumerates what an ImageItem shows, from signatures to company blocks.
 */
package de.zenvozo.pdf.edit

enum class ImageKind { Signature, Stamp, Logo, Picture, CompanyBlock }

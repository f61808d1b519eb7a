/*
 * Holds one Compose icon lambda for each pages-screen action. Each lambda draws a Material icon
 * and reads its content description from string resources through stringResource when it composes,
 * so the text follows the current locale. They are vals on an object, so every access returns the
 * same lambda instance, and each one fits anywhere a @Composable () -> Unit slot is taken.
 */
package de.zenvozo.pdf.pages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.RotateLeft
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R

// Icon lambdas for the pages screen actions.
internal object PagesScreenIcons {
    /**
     * Outlined icons with no tint, like this one, take the default icon colour of wherever they
     * are placed.
     */
    val selectAll: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.SelectAll,
            contentDescription = stringResource(R.string.pg_select_all),
        )
    }

    /**
     * This is the only icon here that uses a Filled glyph and sets a tint, the theme's primary
     * colour, so it stands out from the other actions.
     */
    val apply: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Check,
            contentDescription = stringResource(R.string.apply),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    val rotateLeft: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.RotateLeft,
            contentDescription = stringResource(R.string.pg_rotate_left),
        )
    }

    val rotateRight: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.RotateRight,
            contentDescription = stringResource(R.string.pg_rotate_right),
        )
    }

    val duplicate: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.ContentCopy,
            contentDescription = stringResource(R.string.pg_duplicate),
        )
    }

    /**
     * Its description uses the shared R.string.delete rather than a pg_-prefixed string, so
     * changing that text also changes it outside this screen.
     */
    val delete: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.delete),
        )
    }

    /**
     * Extract is drawn with the IosShare glyph, not a dedicated extract icon.
     */
    val extract: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.IosShare,
            contentDescription = stringResource(R.string.pg_extract),
        )
    }

    /**
     * The three insert actions (blank page, PDF, images) each use their own outlined glyph and
     * their own pg_insert_* description.
     */
    val insertBlank: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.NoteAdd,
            contentDescription = stringResource(R.string.pg_insert_blank),
        )
    }

    val insertPdf: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.FileOpen,
            contentDescription = stringResource(R.string.pg_insert_pdf),
        )
    }

    val insertImages: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.AddPhotoAlternate,
            contentDescription = stringResource(R.string.pg_insert_images),
        )
    }
}

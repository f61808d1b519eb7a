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
import de.zenvozo.pdf.R

// Icon lambdas for the pages screen actions.
internal object PagesScreenSingletons {
    /**
     * Each val is built once when the object initializes, so callers get the same lambda instance
     * on every recomposition. The label is looked up through stringResource inside the lambda, so
     * it follows the current locale each time the icon composes.
     */
    val lambda1: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.SelectAll,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_select_all),
        )
    }

    /**
     * This is the only icon here that sets a tint. It reads the primary color from the theme
     * during composition, so a theme change recolors it. The other icons take the surrounding
     * content color.
     */
    val lambda2: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.Check,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.apply),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    val lambda3: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.RotateLeft,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_rotate_left),
        )
    }

    val lambda4: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.RotateRight,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_rotate_right),
        )
    }

    val lambda5: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.ContentCopy,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_duplicate),
        )
    }

    val lambda6: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.delete),
        )
    }

    val lambda7: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.IosShare,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_extract),
        )
    }

    val lambda8: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.NoteAdd,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_insert_blank),
        )
    }

    val lambda9: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.FileOpen,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_insert_pdf),
        )
    }

    val lambda10: @Composable (() -> Unit) = {
        Icon(
            Icons.Outlined.AddPhotoAlternate,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.pg_insert_images),
        )
    }
}

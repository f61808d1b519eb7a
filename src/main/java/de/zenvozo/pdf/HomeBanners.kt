package de.zenvozo.pdf

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.zenvozo.pdf.net.CompanyNoticeBanner
import de.zenvozo.pdf.net.ServerBanner
import de.zenvozo.pdf.net.UpdateBanner

/** Banner stack shown on the home screen. */
@Composable
internal fun HomeBanners() {
    Column(Modifier) {
        UpdateBanner(Modifier)
        ServerBanner(Modifier)
        CompanyNoticeBanner(Modifier)
    }
}

package de.zenvozo.pdf.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import de.zenvozo.pdf.R
import de.zenvozo.pdf.company.CompanyData
import de.zenvozo.pdf.ui.NoticeBox

/** List notice telling whether the documents belong to the company or are personal. */
@Composable
internal fun LazyItemScope.CompanyNotice(company: State<CompanyData?>) {
    // A null value means the list holds personal documents.
    val co = company.value
    NoticeBox(
        if (co != null) stringResource(R.string.tpl_list_company, co.company.name)
        else stringResource(R.string.tpl_list_personal),
    )
}

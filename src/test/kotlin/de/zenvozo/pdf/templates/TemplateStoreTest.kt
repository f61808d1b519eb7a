/*
 * Checks that TemplateStore persists drafts per TemplateKind and a customer list, by saving,
 * reading back and inspecting the raw file. Files are written under the Robolectric application
 * context's filesDir.
 */
package de.zenvozo.pdf.templates

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drafts and customers as stored through core.Secure (needs the AndroidKeyStore stand-in). */
@RunWith(RobolectricTestRunner::class)
class TemplateStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun draftRoundTripPerKind() {
        // Starts from TemplatesEngineTest's sample invoice and changes a null, a date and an enum
        // field, so each of these must survive the round trip.
        val doc = TemplatesEngineTest().invoice().copy(serviceEnd = null, yourRefDate = LocalDate.of(2026, 1, 2), vatMode = VatMode.REVERSE_CHARGE)
        TemplateStore.saveDraft(ctx, doc)
        assertEquals(doc, TemplateStore.loadDraft(ctx, TemplateKind.INVOICE))
        // A draft saved for one kind is not returned for another.
        assertNull(TemplateStore.loadDraft(ctx, TemplateKind.OFFER))
        // The file on disk is not readable JSON.
        val raw = java.io.File(ctx.filesDir, "templates").listFiles()!!.single().readBytes()
        // Latin-1 maps every byte to a character, so a word from the sample invoice would show up
        // if it were stored as plain text.
        assert(!String(raw, Charsets.ISO_8859_1).contains("Beratung"))
    }

    @Test fun customersNewestFirstDeduplicatedAndCapped() {
        repeat(32) { TemplateStore.rememberCustomer(ctx, Party(name = "K$it", city = "Ulm")) }
        // A variant of K5 that differs only in case, spacing and city case replaces the old entry
        // and goes to the front, while 33 saves leave 30 entries.
        TemplateStore.rememberCustomer(ctx, Party(name = " k5 ", city = "ULM", email = "new@x.de"))
        val list = TemplateStore.customers(ctx)
        assertEquals(30, list.size)
        assertEquals("new@x.de", list.first().email)
        assertEquals(1, list.count { it.name.trim().lowercase() == "k5" })
        TemplateStore.forgetCustomer(ctx, list.first())
        // Forgetting removes exactly one entry.
        assertEquals(29, TemplateStore.customers(ctx).size)
    }
}

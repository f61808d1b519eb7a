/*
 * Robolectric Compose tests drive MainActivity through the templates route: the home tile, the
 * list of kinds, the editor, its dialogs and the exports. TemplateStore is read and seeded
 * directly to check drafts, the stored sender, saved customers and the number registry behind the
 * screens. Exports answer the ACTION_CREATE_DOCUMENT picker with a file in the cache dir. They
 * then parse the result with PDFBox or a DOM parser. Screens are saved as PNGs along the way, and
 * invoice() from TemplatesEngineTest supplies a complete invoice.
 */
package de.zenvozo.pdf.templates

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.text.PDFTextStripper
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.R
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.saveScreen
import java.io.File
import java.time.LocalDate
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The templates route as the app joins it: home tile, list, editor, dialogs, exports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TemplatesRouteTest {
    /**
     * Launches MainActivity for each test.
     */
    @get:Rule val rule = composeRule<MainActivity>()
    /**
     * Reads texts from resources, so the tests follow whatever locale the app runs in.
     */
    private fun s(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun text(t: String, substring: Boolean = false) = rule.onNodeWithText(t, substring)
    /**
     * Only nodes that take text, matched by label. The index picks among fields with the same
     * label, such as the sender's name (0) and the recipient's (1).
     */
    private fun field(label: String, i: Int = 0) = rule.onAllNodes(hasText(label) and hasSetTextAction())[i]
    /**
     * Scrolls first, because the form is longer than the screen, and replaces the whole text
     * rather than appending.
     */
    private fun SemanticsNodeInteraction.type(v: String) = apply { performScrollTo(); performTextReplacement(v) }
    private fun shows(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 20 s for the text to appear anywhere, as a substring.
     */
    private fun waitFor(t: String) = rule.waitUntil(20_000) { shows(t) }
    private fun screen(name: String) = saveScreen(rule.activity.window.decorView, name)

    /**
     * The editor counts as open once any text field exists.
     */
    private fun open(kind: Int) {
        text(s(R.string.home_template)).performClick()
        text(s(kind)).performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun back() {
        // The dispatcher is called on the UI thread, then the test waits until the screen is idle.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test fun listOfKindsAndBackFromEditor() {
        text(s(R.string.home_template)).performClick()
        listOf(R.string.tpl_kind_invoice, R.string.tpl_kind_offer, R.string.tpl_kind_delivery, R.string.tpl_kind_order,
            R.string.tpl_kind_letter, R.string.tpl_kind_receipt).forEach { text(s(it)).assertExists() }
        text(s(R.string.tpl_list_personal)).assertExists()
        screen("templates_list.png")
        text(s(R.string.tpl_kind_letter)).performClick()
        // The letter editor is recognised by its body field.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(s(R.string.tpl_f_body)) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        back()
        // Back from the editor returns to the list of kinds.
        text(s(R.string.tpl_kind_receipt)).assertExists()
    }

    @Test fun formTotalsAndPreview() {
        open(R.string.tpl_kind_invoice)
        // Reads the expected number straight from the registry.
        val number = TemplateStore.numbers.sequence(TemplateKind.INVOICE).peek()
        text(number).assertExists() // the next number is peeked, not used
        field(s(R.string.tpl_f_item_description)).type("Consulting")
        field(s(R.string.tpl_f_item_price)).type("100")
        // With the price 100 and the quantity left as it is, the line net shows €100.00, and the
        // total of €119.00 shows a 19 % rate.
        text(s(R.string.tpl_item_net, DocFormat.money(100.toBigDecimal(), "en"))).assertExists()
        text(DocFormat.money(119.toBigDecimal(), "en")).performScrollTo().assertExists()
        screen("templates_form.png")
        text(s(R.string.tpl_tab_preview)).performClick()
        // The preview is ready once a node carries the preview tab's content description.
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription(s(R.string.tpl_tab_preview))).fetchSemanticsNodes().isNotEmpty() }
        screen("templates_preview.png")
        // Opening the preview must not use up the number either.
        assertEquals(number, TemplateStore.numbers.sequence(TemplateKind.INVOICE).peek())
    }

    @Test fun draftComesBackAndNewDocumentKeepsSender() {
        open(R.string.tpl_kind_offer)
        field(s(R.string.tpl_f_name), 0).type("Muster GmbH")
        field(s(R.string.tpl_f_name), 1).type("Kunde AG")
        // No save button is pressed: the draft is written from the edits themselves.
        rule.waitForIdle()
        assertEquals("Kunde AG", TemplateStore.loadDraft(rule.activity, TemplateKind.OFFER)?.recipient?.name)
        back()
        // Leaving the editor keeps the draft.
        assertEquals("Kunde AG", TemplateStore.loadDraft(rule.activity, TemplateKind.OFFER)?.recipient?.name)
        text(s(R.string.tpl_kind_offer)).performClick()
        // The screen is saved in finally, so it exists even when the wait fails.
        try { waitFor("Kunde AG") } finally { screen("templates_draft.png") }
        rule.onNodeWithContentDescription(s(R.string.tpl_new_document)).performClick()
        text(s(R.string.tpl_new_document_confirm)).assertExists()
        // The label appears on both the button and the confirmation.
        rule.onAllNodesWithText(s(R.string.tpl_new_document)).fetchSemanticsNodes().size.let { assertTrue(it >= 2) }
        // The first clickable node with that text is taken.
        rule.onAllNodes(hasText(s(R.string.tpl_new_document)) and androidx.compose.ui.test.hasClickAction())[0].performClick()
        rule.waitForIdle()
        // A new document keeps the sender but clears the recipient and resets the items to one
        // empty line.
        assertTrue(shows("Muster GmbH"))
        assertTrue(!shows("Kunde AG"))
        val draft = TemplateStore.loadDraft(rule.activity, TemplateKind.OFFER)!!
        assertEquals(listOf(ItemInput()), draft.items)
    }

    @Test fun savedCustomerIsPickedAndForgotten() {
        // The customer is stored before the editor opens.
        TemplateStore.rememberCustomer(rule.activity, Party(name = "Kunde AG", street = "Weg 2", city = "Ulm"))
        open(R.string.tpl_kind_invoice)
        text(s(R.string.tpl_pick_customer)).performScrollTo().performClick()
        // The picker shows street and city joined by a comma.
        text("Weg 2, Ulm").assertExists()
        text("Kunde AG").performClick()
        // Picking fills the recipient's name, the second name field.
        field(s(R.string.tpl_f_name), 1).assert(hasText("Kunde AG"))
        text(s(R.string.tpl_pick_customer)).performScrollTo().performClick()
        rule.onAllNodes(hasContentDescription(s(R.string.remove))).onLast().performClick() // the dialog's row
        rule.waitUntil(5_000) { shows(s(R.string.tpl_no_customers)) }
        // Removal also deletes the customer from the store.
        assertEquals(emptyList<Party>(), TemplateStore.customers(rule.activity))
    }

    /**
     * Only used for its invoice() builder.
     */
    private val engine = TemplatesEngineTest()

    /** Presses [button], answers the create-document picker with a file and waits for the done dialog. */
    private fun export(button: Int, name: String): File {
        // The file the picker will be answered with, in the app's cache dir.
        val out = File(rule.activity.cacheDir, name)
        text(s(button)).performScrollTo().performClick()
        // Waits until an activity for result has been started, saving the screen whether or not it
        // appears.
        try { rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null } } finally { screen("templates_export_$name.png") }
        rule.waitForIdle() // the screen takes in the number issued just before the picker opened
        // This takes the request off the queue, unlike the peek above.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        // Answers the picker with a file Uri, as a document picker would.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        waitFor(s(R.string.tpl_exported_title))
        // The done dialog names the written file.
        text(name).assertExists()
        saveScreen(ShadowDialog.getLatestDialog().window!!.decorView, "templates_done_$name.png")
        androidx.test.espresso.Espresso.pressBack() // dismisses the done dialog, the document stays
        rule.waitForIdle()
        return out
    }

    @Test fun validationBlocksThenPdfZugferdAndCiiExport() {
        open(R.string.tpl_kind_invoice)
        // The editor is still empty, so export must be blocked.
        text(s(R.string.tpl_export_pdf)).performScrollTo().performClick()
        text(s(R.string.tpl_missing_title)).assertExists()
        text(s(R.string.tpl_p_sender_name)).assertExists()
        saveScreen(ShadowDialog.getLatestDialog().window!!.decorView, "templates_problems.png")
        text(s(R.string.close)).performClick()
        // The problems dialog came up instead of a picker, and nothing was started.
        assertEquals(null, shadowOf(rule.activity).peekNextStartedActivityForResult())
        back()
        // A complete invoice without a number, as a saved draft.
        TemplateStore.saveDraft(rule.activity, engine.invoice().copy(number = "", language = "en"))
        TemplateStore.saveSender(rule.activity, engine.invoice().sender) // the stored sender block wins over the draft's
        text(s(R.string.tpl_kind_invoice)).performClick()
        waitFor("Beratung")
        // The draft has no number, so the export issues the first number of the current year.
        val number = "RE-${LocalDate.now().year}-0001"

        val pdf = export(R.string.tpl_export_pdf, "a.pdf")
        assertEquals(number, TemplateStore.loadDraft(rule.activity, TemplateKind.INVOICE)!!.number) // issued and kept
        PDDocument.load(pdf).use { doc ->
            val txt = PDFTextStripper().getText(doc)
            // The total is in English format and matches the CII grand total of 286.80.
            assertTrue(txt, txt.contains(number) && txt.contains("€286.80"))
            // hr is the English unit name for HUR.
            assertTrue(txt, listOf("Invoice", "Total amount", "hr").all { it in txt }) // the document's language, English
            // Page 1 is rendered at 1.5 times scale and stored next to the other screens.
            val page = PDFRenderer(doc).renderImage(0, 1.5f)
            File(System.getProperty("screens.dir") ?: "target/screens", "templates_export_page.png").outputStream()
                .use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val zf = export(R.string.tpl_export_zugferd, "b.pdf")
        PDDocument.load(zf).use { doc ->
            val spec = doc.documentCatalog.names.embeddedFiles.names["factur-x.xml"]!!
            assertTrue(String(spec.embeddedFile.toByteArray()).contains(number))
            val xmp = String(doc.documentCatalog.metadata.toByteArray())
            // The XMP declares PDF/A-3 and the Factur-X attachment.
            assertTrue(xmp.contains("<pdfaid:part>3</pdfaid:part>") && xmp.contains("fx:DocumentFileName"))
            // Exactly one output intent, which PDF/A requires.
            assertEquals(1, doc.documentCatalog.outputIntents.size)
        }
        val cii = export(R.string.tpl_export_cii, "c.xml")
        // This parser is not namespace-aware, and the prefixed tag names still match.
        val dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cii)
        assertEquals("286.80", dom.getElementsByTagName("ram:GrandTotalAmount").item(0).textContent)
        // Only two line items: the blank third item is not exported.
        assertEquals(2, dom.getElementsByTagName("ram:IncludedSupplyChainTradeLineItem").length)
        assertEquals("HUR", dom.getElementsByTagName("ram:BilledQuantity").item(0).attributes.getNamedItem("unitCode").nodeValue)
        // The recipient is remembered as a customer after the export.
        assertEquals("Kunde AG", TemplateStore.customers(rule.activity).single().name)
    }

    @Test fun documentLanguageLabelsTheExportedPdf() {
        TemplateStore.saveSender(rule.activity, engine.invoice().sender)
        text(s(R.string.home_template)).performClick()
        // Title, total label and unit name in the document's language, whatever the app's is.
        mapOf("de" to listOf("Rechnung", "Gesamtbetrag", "Std."), "sq" to listOf("Faturë", "Shuma totale", "orë"))
            .forEach { (lang, labels) ->
                TemplateStore.saveDraft(rule.activity, engine.invoice().copy(number = "", language = lang))
                text(s(R.string.tpl_kind_invoice)).performClick()
                waitFor("Beratung")
                PDDocument.load(export(R.string.tpl_export_pdf, "$lang.pdf")).use { doc ->
                    val txt = PDFTextStripper().getText(doc)
                    // The English title must be absent, so no label comes from the app language.
                    assertTrue(txt, labels.all { it in txt } && "Invoice" !in txt)
                }
                // Back to the list, so the next round can click the invoice tile again.
                back()
            }
    }
}

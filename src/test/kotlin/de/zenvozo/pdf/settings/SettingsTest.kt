/*
 * Drives the settings screen inside MainActivity the way a user would. Each test then checks both
 * what Prefs stored and what the screen shows, often after recreating the activity, so the values
 * must come back from storage. The Before method taps the home gear, so every test starts on
 * settings. The folder test answers the tree picker through Robolectric's activity shadow, and the
 * delete test pumps the main looper until a toast reports the wipe. A second class checks isDarkUi
 * on its own, under a substituted configuration.
 */
package de.zenvozo.pdf.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import de.zenvozo.pdf.MainActivity
import de.zenvozo.pdf.composeRule
import de.zenvozo.pdf.core.Prefs
import de.zenvozo.pdf.core.Recents
import de.zenvozo.pdf.saveScreen
import de.zenvozo.pdf.ui.Uca
import de.zenvozo.pdf.ui.isDarkUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings hub, its dialogs, the folder, the licences and "delete all", reached from home's gear. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp-xhdpi")
class SettingsTest {
    /**
     * Gives compose semantics plus rule.activity and rule.activityRule on a MainActivity; the
     * tests below use these for shadows and recreation.
     */
    @get:Rule val rule = composeRule<MainActivity>()

    // Dialog rows have no scrolling parent, so scrolling is only tried.
    private fun click(text: String) = rule.onNodeWithText(text).run {
        // Waiting for idle after each click lets the next assertion see the written pref and the
        // recomposed screen.
        runCatching { performScrollTo() }; performClick(); rule.waitForIdle()
    }
    /**
     * sub set to true matches text inside longer strings. Because fetchSemanticsNodes returns an
     * empty list instead of failing, shows() works as a plain boolean.
     */
    private fun shows(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty()
    private fun shot(name: String) = saveScreen(rule.activity.window.decorView, name)
    /**
     * Dialogs draw in their own window, so the screenshot takes the latest dialog's decor view
     * instead of the activity's.
     */
    private fun shotDialog(name: String) = saveScreen(ShadowDialog.getLatestDialog().window!!.decorView, name)

    @Before fun openSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForIdle()
    }

    @Test fun choicesWritePrefsShowTheNewValueAndTheThemeApplies() {
        shot("settings.png")
        // Choosing Light must change both the stored pref and the live Uca.themeMode.
        click("Theme"); shotDialog("settings-theme.png"); click("Light")
        assertEquals("light", Prefs.theme)
        assertEquals("light", Uca.themeMode.value)
        click("Save edits as"); click("Merge into the page")
        click("Default filter"); click("Greyscale")
        click("Page size"); click("Original size")
        // Each label is stored as a code: Merge into the page as flatten, Greyscale as gray,
        // Original size as original.
        assertEquals(listOf("flatten", "gray", "original"), listOf(Prefs.annotationSaveMode, Prefs.scanFilter, Prefs.scanPageSize))
        click("Integrity seal")
        // The switch is off by default (the delete test expects false after the reset), so one
        // click turns it on.
        assertTrue(Prefs.integritySeal)
        // The slider snaps to the 5-steps between 50 and 100 and stores the snapped value.
        rule.onNodeWithText("JPEG quality: 85%").performScrollTo()
        // 72.4 lies between 70 and 75 and snaps to the nearer step, 70.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(72.4f) }
        rule.waitForIdle()
        assertEquals(70, Prefs.scanJpegQuality)
        // Recreation drops the composition, so the values checked afterwards can only come from
        // Prefs and Uca.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals("light", Uca.themeMode.value)
        for (t in listOf("Light", "Merge into the page", "Greyscale", "Original size", "JPEG quality: 70%")) assertTrue(t, shows(t))
        shot("settings-light.png")
    }

    @Test fun languageChoiceShowsTheAppInThatLanguage() {
        // The system applies the per-app locale that the app set and recreates the activity; here the test does.
        fun applyAppLocales() {
            // Prefixing the language tags with + adds them to Robolectric's current qualifiers, so
            // resources resolve in that locale.
            RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
            rule.activityRule.scenario.recreate()
            rule.waitForIdle()
        }
        click("Language"); click("Deutsch")
        assertEquals("de", Prefs.language)
        applyAppLocales()
        assertTrue(shows("Sprache") && shows("Design"))
        // Going back from settings lands on home, whose labels must also be in German.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(shows("PDF öffnen") && shows("Werkzeuge"))
        // The gear's content description is translated too, so it has to be found by its German
        // text.
        rule.onNodeWithContentDescription("Einstellungen").performClick()
        rule.waitForIdle()
        click("Sprache"); click("English")
        applyAppLocales()
        assertTrue(shows("Language") && shows("Theme"))
    }

    @Test fun defaultFolderIsPickedPersistedAndCleared() {
        click("Save folder")
        val shadow = shadowOf(rule.activity)
        val asked = shadow.nextStartedActivityForResult
        // Save folder starts the system tree picker; the test answers with a tree URI as if a
        // folder had been chosen.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AScans")
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
        rule.waitForIdle()
        assertEquals(tree.toString(), Prefs.defaultFolder)
        // The row shows the decoded tree path, not the raw URI.
        assertTrue(shows("primary:Scans"))
        click("Reset")
        assertNull(Prefs.defaultFolder)
        assertTrue(shows("Ask every time"))
    }

    @Test fun licencesListOpensTheFullText() {
        click("Open-source licences")
        assertTrue(shows("Bouncy Castle (bcprov, bcpkix)"))
        // The licence text loads asynchronously, hence waitUntil. Its heading is matched as a
        // substring because it sits inside a longer text node.
        rule.onAllNodesWithText("Show licence")[0].performClick()
        rule.waitUntil(10_000) { shows("TERMS AND CONDITIONS FOR USE, REPRODUCTION, AND DISTRIBUTION", true) }
        shot("licences.png")
    }

    @Test fun deleteAllWipesLocallyAndReportsTheUnreachableServer() {
        // A closed local port, whatever server an earlier test in this JVM pointed the app at.
        System.setProperty(de.zenvozo.pdf.net.Api.SERVER_PROPERTY, "http://127.0.0.1:9")
        val app = rule.activity.application
        // Non-default state is placed everywhere the delete has to reach: prefs, a recent entry
        // and a file under filesDir.
        click("Theme"); click("Light")
        Prefs.scanJpegQuality = 60
        // The id is kept so the test can check that it survives the wipe.
        val id = Prefs.getInstallId()
        // A content URI, as the app records one (others are never kept).
        Recents.add(app, Uri.parse("content://docs/a.pdf"), "a.pdf")
        assertEquals(1, Recents.items.value.size)
        File(app.filesDir, "signatures").apply { mkdirs() }.resolve("s.png").writeText("x")
        click("Delete my data")
        shotDialog("settings-delete.png")
        click("Delete")
        // Idling the main looper inside the wait lets the posted toast run.
        rule.waitUntil(60_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        // set_deleted_local is the message for a wipe whose server request did not get through.
        assertEquals(app.getString(de.zenvozo.pdf.R.string.set_deleted_local), ShadowToast.getTextOfLatestToast())
        // Defaults are back, the files and recents are gone; the id and the pending delete stay for the next check-in.
        assertEquals(listOf("dark", "", "enhance", "a4", "annotations"),
            listOf(Prefs.theme, Prefs.language, Prefs.scanFilter, Prefs.scanPageSize, Prefs.annotationSaveMode))
        assertEquals(85, Prefs.scanJpegQuality)
        assertFalse(Prefs.integritySeal)
        assertNull(Prefs.defaultFolder)
        assertEquals(id, Prefs.getInstallId())
        assertEquals("false", Prefs.getString("net.pendingDelete"))
        assertEquals("dark", Uca.themeMode.value)
        assertTrue(Recents.items.value.isEmpty())
        // listFiles may return null, so orEmpty treats a missing directory like an empty one.
        assertTrue(app.filesDir.listFiles().orEmpty().isEmpty())
        rule.waitForIdle()
        assertTrue(shows("Dark"))
    }
}

/** isDarkUi: "light" is light, "system" follows the device's night mode, any other mode is dark. */
@RunWith(RobolectricTestRunner::class)
class DarkUiRuleTest {
    /**
     * A bare ComponentActivity, so isDarkUi is composed alone, without the app's screens.
     */
    @get:Rule val rule = composeRule<ComponentActivity>()

    @Test fun lightIsLightSystemFollowsTheDeviceElseDark() {
        // Night mode is held in state, so changing it recomposes with a fresh configuration.
        val night = mutableStateOf(false)
        var dark: Boolean? = null
        rule.setContent {
            // A copy of the current configuration with only uiMode changed, passed to isDarkUi
            // through LocalConfiguration.
            val cfg = Configuration(LocalConfiguration.current).apply {
                uiMode = if (night.value) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            }
            CompositionLocalProvider(LocalConfiguration provides cfg) { dark = isDarkUi() }
        }
        // Sets the mode and the night flag, waits for recomposition and returns the value isDarkUi
        // produced.
        fun at(mode: String, n: Boolean): Boolean? { Uca.themeMode.value = mode; night.value = n; rule.waitForIdle(); return dark }
        // sepia is not a known mode, so it must come out dark.
        assertEquals(listOf(false, false, false, true, true, true),
            listOf(at("light", false), at("light", true), at("system", false), at("system", true), at("dark", false), at("sepia", false)))
        // Uca.themeMode is shared across tests, so it is put back to dark.
        Uca.themeMode.value = "dark"
    }
}

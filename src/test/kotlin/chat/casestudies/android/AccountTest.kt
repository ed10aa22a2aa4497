/*
 * Drives the account tab through its visible English strings, looked up with ui("en", key),
 * against the stub. tap either scrolls the tab's list to a button before clicking or searches only
 * inside dialogs. field indexes text inputs in tree order, and startedUrl reads the intents
 * Robolectric records when the activity starts another.
 */
package chat.casestudies.android

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 9 from the account tab: sign-in, account, profile dialogs and settings against the stub. */
class AccountTest : AppTestBase() {
    private fun en(key: String) = ui("en", key)
    private fun openAccount() { compose.runOnUiThread { model.tab = "account" }; waitFor(en("freeTitle")) }
    private fun tap(text: String, inDialog: Boolean = false) {
        var m = hasText(text) and hasClickAction()
        // A dialog's button isn't inside the tab's list, so it is matched among dialog descendants
        // without scrolling; any other button is scrolled into reach first.
        if (inDialog) m = m and hasAnyAncestor(isDialog()) else compose.onNode(hasScrollAction()).performScrollToNode(m)
        compose.onNode(m).performClick()
    }
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    /**
     * Index i counts nodes with a set-text action in tree order, so field(0) is the first text
     * input shown.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    private fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun startedUrl(): String {
        var started: Intent? = null
        // nextStartedActivity hands over and removes the next recorded intent, and it is null
        // until one is started, so it is polled.
        waitUntil { started = shadowOf(compose.activity).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        return started!!.dataString!!
    }

    @Test fun wrongPasswordShowsServerMessageAndRightOneSignsIn() {
        openAccount()
        tap(en("emailSignIn"))
        field(0).performTextInput("ada")
        field(1).performTextInput("wrong-password")
        tap(en("authSignin"))
        // The stub's message for a bad password is shown as sent.
        waitFor("Wrong name or password.")
        assertEquals(null, model.userId)
        field(1).performTextReplacement("correct-horse-42")
        tap(en("authSignin"))
        waitUntil { model.userId != null }
        waitFor("ada", substring = false)
        waitFor(en("acctPlanFree"))
        waitFor("5 / 5")
    }

    // A text field in a dialog never idles under Robolectric wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp-xxhdpi")
    @Test fun profileDialogsKeepTheirButtonsDisabledUntilTheirRulesHold() {
        signIn(); openAccount()
        tap(en("authName"))
        // The name dialog's done button stays off while the field is empty and for "ab", and turns
        // on for "ada_lovelace".
        dialogButton(en("done")).assertIsNotEnabled()
        field(0).performTextInput("ab")
        dialogButton(en("done")).assertIsNotEnabled()
        field(0).performTextReplacement("ada_lovelace")
        dialogButton(en("done")).assertIsEnabled().performClick()
        waitUntil { model.handle == "ada_lovelace" }

        tap(en("authEmail"))
        dialogButton(en("done")).assertIsNotEnabled()
        field(0).performTextInput("countess@example.com")
        dialogButton(en("done")).performClick()
        // Saving an email both changes it and sets emailNotice.
        waitUntil { model.email == "countess@example.com" && model.emailNotice }

        tap(en("authPassword"))
        // A new password alone, in the second field, isn't enough; done turns on only once the old
        // one is in the first field.
        field(1).performTextInput("analytical-engine")
        dialogButton(en("done")).assertIsNotEnabled()
        field(0).performTextInput("correct-horse-42")
        dialogButton(en("done")).assertIsEnabled().performClick()
        // The dialog counts as closed once its uppercase old-password label is gone.
        gone(en("oldPassword").uppercase())

        tap(en("deleteAccount"))
        field(0).performTextInput("analytical-engine")
        dialogButton(en("deleteAccount")).assertIsNotEnabled()
        // Deletion needs both the password and the toggle; onNode requires the toggle to be the
        // single toggleable node.
        compose.onNode(isToggleable()).performClick()
        dialogButton(en("deleteAccount")).assertIsEnabled().performClick()
        waitUntil { model.userId == null }
        // After deletion the join button is back in the list.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(en("authJoin")))
    }

    @Test fun resendMembershipAndSignOut() {
        signIn(); openAccount()
        tap(en("acctResend"))
        waitFor(en("acctResent"))
        tap(en("upgrade"))
        // Signed in, upgrade opens a web-session URL carrying a code; signed out, it opens the
        // membership page with a lang parameter.
        assertTrue(startedUrl().startsWith("https://login.reader-app.example/google/native/web-session?code="))
        tap(en("authSignOut"))
        dialogButton(en("authSignOut")).performClick()
        waitUntil { model.userId == null }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(en("authJoin")))
        tap(en("upgrade"))
        assertEquals("https://account.service.example/web/membership?lang=en", startedUrl())
    }

    @Test fun languageAppearanceAndUpdates() {
        waitUntil { model.homeCards.isNotEmpty() }
        openAccount()
        tap(en("language"))
        tap("Deutsch", inDialog = true)
        // Picking Deutsch switches the model locale and reloads the home cards in de.
        waitUntil { model.locale == "de" && model.homeCards.any { it.locale == "de" } }
        waitFor(ui("de", "settings").uppercase())
        // The choice is persisted as locale in the library prefs.
        assertEquals("de", compose.activity.getSharedPreferences("library", 0).getString("locale", null))

        val light = compose.activity.window.navigationBarColor
        tap(ui("de", "appearance"))
        tap(ui("de", "appearanceDark"), inDialog = true)
        // Dark appearance also changes the navigation bar, to a colour with luminance below 0.2.
        waitUntil { model.appearance == "dark" && compose.activity.window.navigationBarColor != light }
        assertTrue(android.graphics.Color.luminance(compose.activity.window.navigationBarColor) < 0.2f)

        tap(ui("de", "checkUpdate"))
        // The stub reports version 0.3.17, which goes into the {v} slot of the German update text.
        waitFor(ui("de", "updateAvailableNative").replace("{v}", "0.3.17"))
    }
}

/*
 * Checks the first-run screen with no saved servers: the onboarding texts show, the bot button
 * opens BOT_URL, and pasting from an empty clipboard gives a toast.
 */
package com.belvetec.ang

import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest : HomeTestBase() {

    @Test fun opensOnTheOnboarding() {
        launch()
        waitFor("Add a key")
        // assertIsDisplayed fails if a node exists but is not shown on screen.
        listOf("Add a key", "Get a key from the bot, or paste or scan the one you have", "Get a key", "Paste key", "Scan QR", "QR from gallery")
            .forEach { rule.onNode(androidx.compose.ui.test.hasText(it)).assertIsDisplayed() }
    }

    @Test fun getKeyOpensTheBot() {
        launch()
        click("Get a key")
        // Compares against the ACTION_VIEW start that Robolectric recorded.
        assertEquals(BOT_URL, openedUri())
    }

    @Test fun pastingAnEmptyClipboardFindsNoKey() {
        launch()
        click("Paste key")
        waitForToast("Key not found")
    }
}

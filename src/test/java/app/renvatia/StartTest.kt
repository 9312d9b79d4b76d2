/*
 * The program's start as a user makes it: the application (GpsApp) and then MainActivity, signed
 * out, end on the sign-in page.
 */
package app.renvatia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.renvatia.tablet.GpsApp
import app.renvatia.tablet.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutTheStartShowsTheSignInPage() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is GpsApp)
        compose.onNodeWithText("Email or handle").assertIsDisplayed()
        compose.onNodeWithText("Forgot password").assertIsDisplayed()
    }
}

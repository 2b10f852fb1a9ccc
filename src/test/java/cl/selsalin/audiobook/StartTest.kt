package cl.selsalin.audiobook

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val host = DeviceHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun appStartsToTheEmptyLibrary() {
        assertTrue(rule.activity.application is AudiobookApp)
        rule.onNodeWithText("Agregar tu primer libro").assertIsDisplayed()
    }
}

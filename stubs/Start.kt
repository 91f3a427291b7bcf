// The start: runs MainActivity in its host, Robolectric, with the stand-ins from stubs/ (README:
// mvn -q test -Dtest=Start). It prints the text the screen shows and writes target/screen.png.
// With -Dstart.signup="EMAIL PASSWORD" it first creates that account on the backend replacement,
// as a person would on the sign-in screen, and shows the home screen it leads to.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramelia.app.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        System.getProperty("start.signup")?.split(" ")?.let { (email, password) ->
            ui.onNodeWithText("New here? Create an account").performClick()
            ui.onNodeWithText("Email").performTextInput(email)
            ui.onNodeWithText("Password").performTextInput(password)
            ui.onNodeWithText("Create account").performClick()
            ui.waitUntil(10_000) { ui.onAllNodes(hasText("SERVER LOCATION")).fetchSemanticsNodes().isNotEmpty() }
        }
        ui.waitForIdle()
        val texts = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        println("== Labu VPN: the screen shows ==")
        texts.forEach { println(it.text) }
        val view = ui.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/screen.png (${view.width}x${view.height}) ==")
    }
}

// Stand-in for the phone: starts MainActivity on the Robolectric host as the launcher does, with the
// workstation stand-in up, follows the steps of -Dsteps (click:TEXT, type:LABEL=VALUE, where an empty
// LABEL is the screen's one unlabelled field, wait:TEXT; separated by ';'), then prints the texts on screen and writes a screenshot to target/app-start.png.
// Run it as the README says (mvn test -Dtest=AppStart); the normal test run leaves it out.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galmenex.faisuite.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Workstation stand-in pairing link: ${Workstation.running().pairingLink}")
        for (step in System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)) {
            val (verb, argument) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> $step")
            when (verb) {
                "click" -> compose.onNodeWithText(argument).performClick()
                "type" -> argument.split('=', limit = 2).let { (label, value) ->
                    (if (label.isEmpty()) compose.onNode(hasSetTextAction()) else compose.onNodeWithText(label)).performTextReplacement(value)
                }
                "wait" -> compose.waitUntil(30_000) { texts().any { argument in it } }
                else -> error("Unknown step: $step")
            }
            compose.waitForIdle()
        }
        println("Screen texts:")
        texts().forEach { println("  $it") }
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnIdle { root.draw(Canvas(bitmap)) }
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("has text") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            if (SemanticsProperties.EditableText in node.config) listOf("[${node.config[SemanticsProperties.EditableText].text}]")
            else node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
        }
}

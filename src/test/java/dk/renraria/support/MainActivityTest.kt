package dk.renraria.support

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensWithRunButtonAndVersionFooter() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertEquals("Kør diagnose", activity.findViewById<Button>(R.id.runButton).text.toString())
            assertEquals(View.GONE, activity.findViewById<TextView>(R.id.report).visibility)
            assertEquals(View.GONE, activity.findViewById<Button>(R.id.copyButton).visibility)
            assertEquals("Tryk på knappen for at starte diagnosen",
                activity.findViewById<TextView>(R.id.status).text.toString())
            assertEquals("NK Support · v1.0 (build 1)",
                activity.findViewById<TextView>(R.id.versionFooter).text.toString())
        }
    }
}

/*
 * Uses the same helpers as MainActivityTest, in order: launch, then awaitUpload, then one click
 * per enabled button. Each printed URL is therefore the one that button opens after the upload
 * ended.
 */
package torsaria.com.searchbyimage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.upload.UploadServer

/**
 * The start command (see README): runs MainActivity in its host, Robolectric, with the upload
 * stand-in, the two permissions granted and, given -Dimage, that picture shared into the app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        UploadServer().use { server ->
            System.setProperty("upload.url", server.url)
            val image = System.getProperty("image")
            // The file URI goes in EXTRA_STREAM, as the tests pass shared pictures; without
            // -Dimage the activity is built with a null intent.
            val share = if (image == null) null else
                Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(image)))
            val activity = launch(share)
            awaitUpload(activity)
            for (button in buttons(activity)) {
                println(button.text.toString() + (if (button.isEnabled) " (enabled): " + opened(activity, button) else " (disabled)"))
            }
            val screen = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
            // class makes draw render real pixels.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The target folder under the working directory must already exist, or outputStream
            // throws.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png")
        }
    }
}

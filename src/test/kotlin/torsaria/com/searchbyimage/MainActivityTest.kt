/*
 * Drives MainActivity through Robolectric against an in-process UploadServer, whose address
 * reaches the app through the upload.url system property. Top-level helpers seed MediaStore
 * entries with their files, launch with or without the storage and camera grants, and pump the
 * main looper until the progress dialog is gone. They also drain the intents the activity started.
 * Each test then follows one path: permission order, menu, gallery pick, camera capture across
 * recreation, shared pictures, failed or cancelled uploads, and interstitial counting.
 */
package torsaria.com.searchbyimage

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.upload.UploadServer

/** The file behind a MediaStore entry, as the host's media provider answers it. */
fun dataFile(uri: Uri): File = RuntimeEnvironment.getApplication().contentResolver
        .query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }

/** Writes the picture behind a MediaStore entry, as a camera or a gallery app would. */
fun store(uri: Uri, bytes: ByteArray): Uri {
    // Folders on the entry's DATA path are made first so writeBytes does not fail on a missing
    // directory.
    dataFile(uri).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    return uri
}

/**
 * Inserts a row with no values; the tests rely on the provider still giving it a DATA path, which
 * dataFile reads.
 */
fun newEntry(): Uri = RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!

fun launch(intent: Intent? = null, grant: Boolean = true): MainActivity {
    // Granting must come before buildActivity, because setup runs create, start and resume in one
    // call; with grant false the activity starts with neither permission.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun awaitUpload(activity: MainActivity) {
    // Polls for at most 20 seconds. Each round sleeps 10 ms for the upload thread, then runs
    // queued main-looper work so the end of the upload can clear mProgressDialog. It returns at
    // once when no dialog is open and never fails on timeout, so callers assert afterwards.
    val end = System.currentTimeMillis() + 20000
    while (activity.mProgressDialog != null && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** What the activity started for a result, the permission requests among them. */
fun startedActions(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()

fun buttons(activity: MainActivity) = listOf(activity.mBtnGoogle, activity.mBtnBing, activity.mBtnYandex, activity.mBtnBaidu)

/** Clicks a search button and returns the URL that it opens. */
fun opened(activity: MainActivity, button: Button): String {
    button.performClick()
    // nextStartedActivity also removes its intent, so each click is paired with exactly one read.
    return shadowOf(activity).nextStartedActivity.dataString!!
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = UploadServer()
    /**
     * The 3000 bytes count up from 0 and wrap, so every byte value, CR and LF among them, appears;
     * any text mangling of the multipart body shows in the byte comparison.
     */
    private val picture = File.createTempFile("picture", ".jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }

    init {
        // Set in init so the property is in place before any test launches an activity.
        System.setProperty("upload.url", server.url)
    }

    @After
    fun stop() = server.close()

    /**
     * This share puts the file URI in the data field, while others use EXTRA_STREAM, so both
     * places get exercised.
     */
    private fun shareIntent() = Intent(Intent.ACTION_SEND).setData(Uri.fromFile(picture))

    /** Waits for the upload and checks that the searched URL serves the picture; returns that URL. */
    private fun assertUploaded(activity: MainActivity): String {
        awaitUpload(activity)
        assertTrue(buttons(activity).all { it.isEnabled })
        // The Google URL ends with image_url= and the remote address, so the text after that
        // marker is the server's URL for the stored copy.
        val remote = opened(activity, activity.mBtnGoogle).substringAfter("image_url=")
        // Fetching that URL checks the whole round trip: multipart encoding, server storage and
        // the URL sent back.
        assertArrayEquals(picture.readBytes(), URL(remote).readBytes())
        return remote
    }

    private fun pickFromGallery(activity: MainActivity, result: Int) {
        activity.findViewById<View>(R.id.fabGallery).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // The result carries a fresh MediaStore entry whose file already holds the picture, so
        // getPath resolves it through the DATA column.
        shadowOf(activity).receiveResult(request.intent, result, Intent().setData(store(newEntry(), picture.readBytes())))
    }

    @Test
    fun startShowsTheScreenAndAsksForStorage() {
        val activity = launch(grant = false)
        assertEquals(listOf("Google", "Bing", "Yandex", "Baidu"), buttons(activity).map { it.text.toString() })
        assertTrue(buttons(activity).none { it.isEnabled })
        assertNotNull(activity.supportActionBar)
        assertTrue(listOf(R.id.toolbar, R.id.adView, R.id.fabCamera, R.id.fabGallery).all { activity.findViewById<View>(it).isShown })
        // Only storage is asked for at start; camera comes after storage is granted, as the next
        // test checks.
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun permissionsAreAskedOneAtATime() {
        val activity = launch(grant = false)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        activity.findViewById<View>(R.id.fabGallery).performClick()
        assertTrue(Intent.ACTION_PICK !in startedActions(activity))

        val asked = shadowOf(activity).lastRequestedPermission
        // A denial leaves lastRequestedPermission the same object, so nothing new is requested.
        activity.onRequestPermissionsResult(100, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSame(asked, shadowOf(activity).lastRequestedPermission)

        app.grantPermissions(WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(100, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.findViewById<View>(R.id.fabCamera).performClick()
        // Camera is still not granted, so the capture intent must not have started.
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE !in startedActions(activity))

        app.grantPermissions(CAMERA)
        activity.findViewById<View>(R.id.fabGallery).performClick()
        assertTrue(Intent.ACTION_PICK in startedActions(activity))
    }

    @Test
    fun menuOpensThePrivacyPolicy() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals("https://www.app-maker.example/privacy", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun galleryPictureIsUploadedAndSearched() {
        val activity = launch()
        pickFromGallery(activity, Activity.RESULT_CANCELED)
        // A cancelled pick starts no upload, so no progress dialog appears.
        assertNull(activity.mProgressDialog)

        pickFromGallery(activity, Activity.RESULT_OK)
        val remote = assertUploaded(activity)
        assertEquals("https://www.google.com/searchbyimage?site=search&sa=X&image_url=" + remote, opened(activity, activity.mBtnGoogle))
        assertEquals("https://www.bing.com/images/searchbyimage?FORM=IRSBIQ&cbir=sbi&imgurl=" + remote, opened(activity, activity.mBtnBing))
        assertEquals("https://www.yandex.com/images/search?rpt=imageview&text=&img_url=" + remote, opened(activity, activity.mBtnYandex))
        assertEquals("http://image.baidu.com/pcdutu?queryImageUrl=" + remote, opened(activity, activity.mBtnBaidu))
    }

    @Test
    fun cameraPhotoIsUploadedAfterTheScreenIsRecreated() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.fabCamera).performClick()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The capture intent names its output URI in EXTRA_OUTPUT, and the photo is written there
        // before the result arrives, as a camera app would.
        store(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, picture.readBytes())
        // The screen is recreated from its saved state while the camera is open.
        val activity = controller.recreate().get()
        // The result has no data intent, so the recreated activity can find the photo only through
        // state kept across recreation.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertUploaded(activity)
    }

    @Test
    fun sharedPictureIsUploadedOnResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, shareIntent())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        controller.create()
        // After create alone no upload has begun; it starts only once start and resume run.
        assertNull(controller.get().mProgressDialog)
        controller.start().resume()
        assertUploaded(controller.get())

        // The second share kind puts a MediaStore URI in EXTRA_STREAM instead of a file URI in
        // data.
        val stream = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, store(newEntry(), picture.readBytes()))
        assertUploaded(launch(stream))

        // A share with neither data nor stream starts no upload.
        assertNull(launch(Intent(Intent.ACTION_SEND)).mProgressDialog)
    }

    @Test
    fun failedOrCancelledUploadsKeepTheButtonsDisabled() {
        val unreachable = launch(shareIntent())
        assertUploaded(unreachable)
        server.close()
        pickFromGallery(unreachable, Activity.RESULT_OK)
        // With the server stopped the next upload fails on connect, and the buttons end up
        // disabled even though the earlier upload had enabled them.
        awaitUpload(unreachable)
        assertTrue(buttons(unreachable).none { it.isEnabled })

        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // This server answers 200 with a two-byte ok body, so the upload succeeds over HTTP but
        // the reply holds no url.
        plain.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("ok".toByteArray()) } }
        plain.start()
        System.setProperty("upload.url", "http://127.0.0.1:" + plain.address.port + "/")
        val notJson = launch(shareIntent())
        awaitUpload(notJson)
        assertTrue(buttons(notJson).none { it.isEnabled })
        plain.stop(0)

        val held = mutableListOf<Runnable>()
        // Upload tasks wait in held instead of running, so the dialog is cancelled while its task
        // is still pending; running them afterwards checks that the late result enables nothing.
        ShadowPausedAsyncTask.overrideExecutor(Executor { held.add(it) })
        val cancelled = launch(shareIntent())
        cancelled.mProgressDialog!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        held.forEach { it.run() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(buttons(cancelled).none { it.isEnabled })
    }

    @Test
    fun interstitialShowsOnTheFirstUploadThenEveryThird() {
        val activity = launch()
        val shown = (1..4).map {
            pickFromGallery(activity, Activity.RESULT_OK)
            awaitUpload(activity)
            ShadowLog.getLogsForTag("Ads").count { it.msg == "interstitial shown" }
        }
        // The counts are running totals over four uploads: 1, 1, 1, 2 means an interstitial after
        // the first upload and again after the fourth.
        assertEquals(listOf(1, 1, 1, 2), shown)
    }

    @Test
    fun getPathResolvesEachKindOfUri() {
        val context = RuntimeEnvironment.getApplication()
        val entry = newEntry()
        val data = dataFile(entry).path
        // Covers each branch of getPath in turn: a file URI, a plain content URI, a media document
        // image:<id>, a primary external-storage document, and a non-primary volume that gives
        // null.
        assertEquals(picture.path, ActivityResultHelper.getPath(context, Uri.fromFile(picture)))
        assertEquals(data, ActivityResultHelper.getPath(context, entry))
        assertEquals(data, ActivityResultHelper.getPath(context,
                Uri.parse("content://com.android.providers.media.documents/document/image%3A" + entry.lastPathSegment)))
        assertEquals(Environment.getExternalStorageDirectory().toString() + "/DCIM/a.jpg", ActivityResultHelper.getPath(context,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.jpg")))
        assertNull(ActivityResultHelper.getPath(context, Uri.parse("content://com.android.externalstorage.documents/document/1234-5678%3Aa.jpg")))
    }
}

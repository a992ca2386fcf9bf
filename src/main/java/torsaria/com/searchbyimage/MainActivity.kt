/*
 * Lets the user take a photo, pick one from the gallery or share one into the app, then uploads it
 * and turns the upload into search links for four image search engines. Each route ends with a
 * local file path in mImageName. That path reaches processImageUrl either at once from
 * onActivityResult or later from onResume. processImageUrl disables the buttons, shows a
 * cancellable progress dialog and starts UploadTask. When the task finishes it reads the "url"
 * field of the JSON reply into mRemoteUrl and enables the buttons, which open the browser with
 * that URL appended.
 */
package torsaria.com.searchbyimage

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.util.HashMap

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Counts interstitial chances in processImageUrl, and only those where an ad was loaded: after
     * the first it cycles 1, 2, 3, 1, and so on.
     */
    private var mInterAdCounter = 0

    lateinit var mAdView : AdView

    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private val GALLERY = 1
    private val CAMERA = 2

    /**
     * Both permission requests share this code, so onRequestPermissionsResult cannot tell which
     * permission the answer is for.
     */
    private val PERMISSION_REQUEST_CODE = 100

    /**
     * Local path waiting to be uploaded. It is cleared before each processImageUrl call so the
     * same image is not uploaded twice.
     */
    private var mImageName : String = ""

    lateinit var mBtnGoogle: Button
    lateinit var mBtnBing: Button
    lateinit var mBtnYandex: Button
    lateinit var mBtnBaidu: Button

    /**
     * Set only by a successful UploadTask and appended unencoded to each search URL.
     */
    private var mRemoteUrl: String = ""

    /**
     * Non-null while an upload is running; processImageUrl replaces it and onPostExecute dismisses
     * it and sets it back to null.
     */
    var mProgressDialog: AlertDialog? = null

    private var mCameraImageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the URI lets a recreated activity still find the photo when the camera result
        // arrives.
        mCameraImageUri = savedInstanceState?.getParcelable("cameraImageUri")
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        mBtnGoogle = findViewById<View>(R.id.btnGoogle) as Button
        mBtnBing = findViewById<View>(R.id.btnBing) as Button
        mBtnYandex = findViewById<View>(R.id.btnYandex) as Button
        mBtnBaidu = findViewById<View>(R.id.btnBaidu) as Button

        // disable buttons initially
        mBtnGoogle.isEnabled = false
        mBtnBing.isEnabled = false
        mBtnYandex.isEnabled = false
        mBtnBaidu.isEnabled = false

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Interstitial ads
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        // Reloading after each close means a later processImageUrl call can find a loaded ad
        // again.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        mBtnGoogle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The buttons are enabled only after an upload succeeds, so mRemoteUrl here is the
                // URL of the latest uploaded image.
                this@MainActivity.openExternalBrowser("https://www.google.com/searchbyimage?site=search&sa=X&image_url=" + mRemoteUrl)
            }
        })

        mBtnBing.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@MainActivity.openExternalBrowser("https://www.bing.com/images/searchbyimage?FORM=IRSBIQ&cbir=sbi&imgurl=" + mRemoteUrl)
            }
        })

        mBtnYandex.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@MainActivity.openExternalBrowser("https://www.yandex.com/images/search?rpt=imageview&text=&img_url=" + mRemoteUrl)
            }
        })

        mBtnBaidu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@MainActivity.openExternalBrowser("http://image.baidu.com/pcdutu?queryImageUrl=" + mRemoteUrl)
            }
        })



        val fabCamera = findViewById<View>(R.id.fabCamera) as FloatingActionButton
        fabCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A false result means a permission request was just shown, so the user has to tap
                // again once it is granted.
                if (this@MainActivity.setupPermissions()) {

                    // An empty MediaStore entry is inserted first so the camera saves the
                    // full-size photo to a known URI. That URI is kept in a field, and in the
                    // saved state, because the camera result refers back to it.
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg")
                    values.put(MediaStore.Images.Media.DESCRIPTION, "")
                    mCameraImageUri = contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri as Uri)
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)

                    startActivityForResult(intent, CAMERA)
                }
            }
        })

        val fabGallery = findViewById<View>(R.id.fabGallery) as FloatingActionButton
        fabGallery.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (this@MainActivity.setupPermissions()) {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, GALLERY)
                }
            }
        })

        // A shared image is only read when both permissions are already held. The path is stored
        // here and uploaded by onResume, which runs after onCreate.
        if (setupPermissions()) {
            // Received Share intent
            try {
                val intent = getIntent()
                val action = intent.getAction()
                if (Intent.ACTION_SEND.equals(action)) {
                    // Some senders put the image URI in the data field and others in EXTRA_STREAM,
                    // so both are tried.
                    var uri = intent.getData()
                    if (uri == null) {
                        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                    }
                    if (uri != null) {
                        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        if (isKitKat) {
                            mImageName = ActivityResultHelper.getPath(this, uri) ?: ""
                        } else {
                            mImageName = getPath(uri)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("SBI", ">>> Error reading shared image")
            }

        }
    }

    override fun onResume() {
        super.onResume()

        // Picks up a path stored by the share handling in onCreate; clearing it first keeps a
        // later resume from uploading it again.
        if (!mImageName.isNullOrBlank()) {
            val fnTemp = mImageName
            mImageName = ""
            this.processImageUrl(fnTemp)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate under the same key.
        outState.putParcelable("cameraImageUri", mCameraImageUri)
    }

    // Checks the storage and camera permissions and requests the first one that is missing
    private fun setupPermissions() : Boolean {
        // Storage is checked before camera and at most one request is made per call. With neither
        // granted, the first call asks for storage and a later call asks for camera.
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_CODE)

            return false
        }
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_REQUEST_CODE)

            return false
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {

                // An empty grantResults array means the request was interrupted, which is handled
                // as a denial.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("SBI", "Permission has been denied by user")
                } else {
                    Log.i("SBI", "Permission has been granted by user")
                    // Running the check again asks for the camera permission if only storage has
                    // been granted so far.
                    this.setupPermissions()
                }
                return
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.getItemId()

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            this.openExternalBrowser("https://www.app-maker.example/privacy")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, normally a browser.
     */
    private fun openExternalBrowser(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.putExtras(Bundle())
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results leave mImageName as it was and start no upload.
        if (resultCode == Activity.RESULT_OK) {
            mImageName = ""
            if (requestCode == GALLERY) {
                val selectedImageUri = data!!.data
                val filePath = this.importPickedFile(selectedImageUri)
                if (filePath != null)
                    mImageName = filePath
            } else if (requestCode == CAMERA) {
                // The camera writes to the URI given as EXTRA_OUTPUT, so the stored URI is used
                // instead of the result intent.
                val filePath = this.importPickedFile(mCameraImageUri as Uri)
                if (filePath != null)
                    mImageName = filePath
            }

            // Uploads at once; clearing the field first stops onResume, which follows this
            // callback, from uploading the same path again.
            if (!mImageName.isNullOrBlank()) {
                val fnTemp = mImageName
                mImageName = ""
                this.processImageUrl(fnTemp)
            }
        }
    }

    private fun processImageUrl(filename: String) {
        // Dismisses the dialog of an upload that is still running before a new one is shown.
        mProgressDialog?.dismiss()
        mProgressDialog = setProgressDialog()

        // The search buttons stay disabled until an upload succeeds, so they never use a remote
        // URL left over from an earlier image.
        mBtnGoogle.isEnabled = false
        mBtnBing.isEnabled = false
        mBtnYandex.isEnabled = false
        mBtnBaidu.isEnabled = false


        val task = UploadTask(filename)
        // Cancelling the dialog cancels the task. AsyncTask then calls onCancelled rather than
        // onPostExecute, so the buttons stay disabled for that image.
        mProgressDialog!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                Log.i("SBI", ">>> CANCELED")
                task.cancel(true)
            }
        })

        Log.i("SBI", ">> Got path: " + filename)
        task.execute()

        // Interstitial Ad
        if (mInterstitialAd.isLoaded) {
            // only show on first start, after that every 3rd time
            if (mInterAdCounter == 0 || mInterAdCounter >= 3) {
                mInterstitialAd.show()
            }
            mInterAdCounter = (mInterAdCounter % 3) + 1
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
    }
    
    /**
     * Builds an indeterminate spinner with an "Uploading" label in code, shows it at once and
     * returns it. Back or an outside tap cancels it, which fires the listener set in
     * processImageUrl.
     */
    fun setProgressDialog(): AlertDialog {
        val llPadding = 30
        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.HORIZONTAL
        ll.setPadding(llPadding, llPadding, llPadding, llPadding)
        ll.gravity = Gravity.CENTER
        var llParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        llParam.gravity = Gravity.CENTER
        ll.layoutParams = llParam

        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, llPadding, 0)
        progressBar.layoutParams = llParam

        // A fresh params object is made for the text view because the first one is already used by
        // the layout and the progress bar.
        llParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(this)
        tvText.text = "Uploading ..."
        tvText.setTextColor(Color.parseColor("#000000"))
        tvText.textSize = 20f
        tvText.layoutParams = llParam

        ll.addView(progressBar)
        ll.addView(tvText)

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setView(ll)

        val dialog = builder.create()
        dialog.show()
        // The window only exists after show(), so the wrap-content size is applied after showing.
        val window = dialog.window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
        return dialog
    }

    /**
     * On KitKat and later the path is resolved by ActivityResultHelper. Older versions use the
     * MediaStore DATA query in getPath.
     */
    private fun importPickedFile(uri: Uri) : String? {
        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        if (isKitKat) {
            return ActivityResultHelper.getPath(this, uri)
        }
        return this.getPath(uri)
    }

    /**
     * Reads the DATA column of the first row for the URI. If the query gives no cursor or a null
     * value, it falls back to the URI's own path. It returns an empty string if both are missing.
     */
    private fun getPath(pickedUri: Uri) : String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = managedQuery(pickedUri, projection, null, null, null)
        var path: String? = ""
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            path = cursor.getString(column_index)
        }
        if (path == null) {
            path = pickedUri.path
        }
        return path ?: ""
    }

    /**
     * Runs the upload off the main thread; onPostExecute runs on the main thread, where it updates
     * the buttons and the dialog.
     */
    inner class UploadTask(filename: String) : AsyncTask<Void, Void, String>() {
        var mFilename : String = filename

        protected override fun doInBackground(vararg params: Void): String? {
            val formFields = HashMap<String, String>()

            // uploads image
            return CustomHttpUploader.multipartRequest(System.getProperty("upload.url", "https://srv05.app-maker.example/_searchbyimage.php?source=YOUR_SOURCE_KEY"),
                    formFields, mFilename, "file", "image/jpeg")
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * The buttons are enabled only when the answer gives the URL. If the upload or parsing
         * fails they stay disabled, so no search uses an earlier image's URL.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // A null or non-JSON result, or a reply with no "url" key, throws here and ends in
                // the catch block with the buttons still disabled.
                val json = JSONObject(result)
                mRemoteUrl = json.get("url").toString()
                Log.i("SIB", ">>> Remote url: " + mRemoteUrl)

                mBtnGoogle.isEnabled = true
                mBtnBing.isEnabled = true
                mBtnYandex.isEnabled = true
                mBtnBaidu.isEnabled = true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("SBI", ">>> Error parsing JSON")
            }

            (mProgressDialog as AlertDialog).dismiss()
            mProgressDialog = null
        }
    }

}

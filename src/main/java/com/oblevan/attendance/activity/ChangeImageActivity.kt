/*
 * Lets the user pick an image, crop it to a square, preview it and upload it as a multipart
 * request to a guardian or child endpoint. onCreate reads the extras, shows the current image
 * through Glide with the stored auth token, and wires the buttons. Picking an image starts a
 * chooser; onActivityResult hands the chosen Uri to the cropper, and when the crop returns it
 * stores the cropped file's path. The upload button needs that path and a network connection, then
 * builds the endpoint URL and runs the inner AsyncTask. On HTTP 200 the task opens the guardian
 * list or the profile screen and finishes this one.
 */
package com.oblevan.attendance.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.oblevan.attendance.R
import com.oblevan.attendance.model.helper.Constants
import com.oblevan.attendance.model.helper.DataHelper
import kotlinx.android.synthetic.main.activity_change_image.*
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class ChangeImageActivity : AppCompatActivity() {
    /**
     * All four start empty; path stays empty until a crop succeeds, and the upload button refuses
     * to send while it is empty.
     */
    var imageUrl = ""
    var path = ""
    var activityName = ""
    var guardianId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_image)
        // The extras are read only when all three are present, so if any one is missing every
        // field stays empty and the screen acts as the child case with no preview.
        if (intent.hasExtra("image_url") && intent.hasExtra("activity") && intent.hasExtra("guardian_id")) {
            imageUrl = intent.getStringExtra("image_url")
            activityName = intent.getStringExtra("activity")
            guardianId = intent.getStringExtra("guardian_id")
        }

        // Only the exact value "guardian" shows the name field; any other value, including empty,
        // hides and clears it, so the name sent later is empty.
        if (activityName == "guardian") {
            this.descChangeImage.text = "Change guardian's image here"
            this.guardianNameEdit.visibility = View.VISIBLE
        } else {
            this.descChangeImage.text = "Change child's image here"
            this.guardianNameEdit.visibility = View.GONE
            this.guardianNameEdit.setText("")
        }

        // The same stored token is sent as the Authorization header both for the preview image and
        // for the upload.
        val authToken = DataHelper.getDefaults(this@ChangeImageActivity, "authToken")

        if (imageUrl.isNotEmpty()) {
            val glideUrl = GlideUrl(
                imageUrl, LazyHeaders.Builder()
                    .addHeader("Authorization", authToken)
                    .build()
            )
            // The preview loads only when a guardian id was passed. The random UUID signature
            // gives every load a new cache key, and both caches are off, so an image just replaced
            // on the server is fetched again rather than shown stale.
            if (guardianId.isNotEmpty()) {
                Glide.with(this)
                    .load(glideUrl)
                    .placeholder(R.drawable.avatar)
                    .signature(Key { UUID.randomUUID().toString() })
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.avatar)
                    .into(changeAvatar)
            }
        }

        changeAvatar.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request code 1 is the value onActivityResult checks to start the crop step.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1)
        }

        btnBackImage.setOnClickListener {
            finish()
        }

        btnUpload.setOnClickListener {
            if (DataHelper.checkInternetConnection(this)) {
                val guardianName = guardianNameEdit.text.toString()
                if (path.isNotEmpty()) {
                    // Empty guardianId means no existing record: the image is PUT to the add
                    // endpoint, with the name URL-encoded as for an edit.
                    if (guardianId.isEmpty()) {
                        val url = Constants.URL_ADD_GUARDIAN + URLEncoder.encode(guardianName, "UTF-8")
                        uploadFile(path, url, "PUT").execute()
                    } else {
                        // With an id present, a non-guardian screen POSTs to the change-image URL
                        // with the id appended. A guardian screen POSTs to the edit URL with the
                        // name as a query parameter, so a name of "Ann Lee" is sent as
                        // "?name=Ann+Lee", because URLEncoder turns spaces into plus signs.
                        if (activityName != "guardian") {
                            val url = Constants.URL_CHANGE_IMAGE + guardianId
                            uploadFile(path, url, "POST").execute()
                        } else {
                            val url = Constants.URL_EDIT_GUARDIAN + guardianId + "?name=" +
                                    URLEncoder.encode(guardianName, "UTF-8")
                            uploadFile(path, url, "POST").execute()
                        }
                    }
                } else {
                    Toast.makeText(this@ChangeImageActivity, "Select an image.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var selectedImage: Uri
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Two passes arrive here: the picker result on code 1 starts the cropper with a fixed
            // 1:1 ratio and quality 50, and the cropper's own result arrives later under its
            // request code.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                // If the picker returns no data, the forced unwrap throws and the outer catch ends
                // the handler with no crop started.
                selectedImage = data?.data!!
                CropImage.activity(selectedImage)
                    .setAspectRatio(1, 1)
                    .setOutputCompressQuality(50)
                    .setFixAspectRatio(true)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this@ChangeImageActivity)
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                if (result != null && resultCode == Activity.RESULT_OK) {
                    selectedImage = result.uri
                    changeAvatar.setImageURI(selectedImage)
                    // The cropped Uri's path is used as a file path; setting this.path is what
                    // lets the upload button proceed.
                    val selectedFilePath = selectedImage.path
                    this.path = File(selectedFilePath).toString()
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result!!.error
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Its fields are set when it is constructed on the main thread, before execute runs. fileName
     * is the last non-empty path segment, so "/a/b/crop.jpg" gives "crop.jpg" and "/a/b/" gives
     * "b".
     */
    inner class uploadFile(val selectedFilePath: String, val url: String, val method: String) :
        AsyncTask<Void, Void, String>() {

        val selectedFile = File(selectedFilePath)
        var serverResponseCode: Int = 0
        var connection: HttpURLConnection? = null
        var dataOutputStream: DataOutputStream? = null
        var lineEnd = "\r\n"
        val twoHyphens = "--"
        val boundary = "*****"
        var bytesRead: Int = 0
        var bytesAvailable: Int = 0
        var bufferSize: Int = 0
        var buffer = ByteArray(0)
        /**
         * Caps each read and write chunk at 1 MiB (1,048,576 bytes).
         */
        val maxBufferSize = 1024 * 1024
        val authToken = DataHelper.getDefaults(this@ChangeImageActivity, "authToken")
        val parts = selectedFilePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val fileName = parts[parts.size - 1]

        override fun onPreExecute() {
            super.onPreExecute()
            // The progress layout is shown on the UI thread before the background work, and
            // onPostExecute hides it again whatever the outcome.
            lytProgressImage.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void): String {
            // A missing or non-regular file returns an empty string without opening any
            // connection.
            if (!selectedFile.isFile) {
                runOnUiThread {
                    Toast.makeText(this@ChangeImageActivity, "Select a valid file", Toast.LENGTH_LONG).show()
                }
                return ""
            } else {
                try {
                    val fileInputStream = FileInputStream(selectedFile)
                    val url = URL(url)
                    connection = url.openConnection() as HttpURLConnection
                    connection!!.setDoInput(true)
                    connection!!.setDoOutput(true)
                    connection!!.setUseCaches(false)
                    // The method comes from the caller: PUT for a new guardian, POST otherwise.
                    connection!!.setRequestMethod(this.method)
                    connection!!.setRequestProperty("Connection", "Keep-Alive")
                    connection!!.setRequestProperty("ENCTYPE", "multipart/form-data")
                    // The boundary named here must match the delimiter lines written into the body
                    // below, or the server cannot split the parts.
                    connection!!.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary)
                    connection!!.setRequestProperty("uploadfile", selectedFilePath)
                    connection!!.setRequestProperty("Authorization", authToken)

                    // Multipart body: opening boundary, part header, file bytes, closing boundary
                    dataOutputStream = DataOutputStream(connection!!.outputStream)
                    dataOutputStream!!.writeBytes(twoHyphens + boundary + lineEnd)
                    dataOutputStream!!.writeBytes(
                        "Content-Disposition: form-data; name=\"uploadfile\";filename=\""
                                + "test" + "\"" + lineEnd
                    )

                    dataOutputStream!!.writeBytes(lineEnd)

                    // available() gives the bytes readable without blocking, and each pass reads
                    // up to min(available, 1 MiB). For a 2.5 MiB file the passes read 1 MiB, 1 MiB
                    // and 0.5 MiB; then available is 0, a read of length 0 returns 0, and the loop
                    // ends.
                    bytesAvailable = fileInputStream.available()

                    bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    buffer = ByteArray(bufferSize)

                    bytesRead = fileInputStream.read(buffer, 0, bufferSize)

                    while (bytesRead > 0) {
                        try {
                            dataOutputStream!!.write(buffer, 0, bufferSize)
                        } catch (e: OutOfMemoryError) {
                            Toast.makeText(this@ChangeImageActivity, "Insufficient Memory!", Toast.LENGTH_SHORT).show()
                        }

                        bytesAvailable = fileInputStream.available()
                        bufferSize = Math.min(bytesAvailable, maxBufferSize)
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                    }

                    dataOutputStream!!.writeBytes(lineEnd)
                    // The closing delimiter adds a trailing "--" after the boundary, which marks
                    // the end of the multipart body.
                    dataOutputStream!!.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

                    try {
                        // Reading responseCode sends the request and waits for the status line; if
                        // it fails, serverResponseCode keeps its initial 0.
                        serverResponseCode = connection!!.responseCode
                    } catch (e: OutOfMemoryError) {
                        Toast.makeText(this@ChangeImageActivity, "Memory Insufficient!", Toast.LENGTH_SHORT).show()
                    }

                    val connectionResult = connection!!.responseMessage
                    // Only status 200 navigates away; any other code leaves the screen open with
                    // only the progress layout hidden. The guardian flow opens GuardiansActivity,
                    // and every other flow opens EditProfileActivity before finishing.
                    if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                        runOnUiThread {
                            if (activityName == "guardian") {
                                val intent = Intent(this@ChangeImageActivity, GuardiansActivity::class.java)
                                startActivity(intent)
                            } else {
                                val intent = Intent(this@ChangeImageActivity, EditProfileActivity::class.java)
                                startActivity(intent)
                            }
                            Toast.makeText(this@ChangeImageActivity, "Image Upload completed.", Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }

                    fileInputStream.close()
                    dataOutputStream!!.flush()
                    dataOutputStream!!.close()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@ChangeImageActivity, "File Not Found", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@ChangeImageActivity, "URL Error!", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@ChangeImageActivity, "Cannot Read/Write File", Toast.LENGTH_SHORT).show()
                    }
                }
                // The code is returned as a string; onPostExecute uses the result only as the
                // signal to hide the progress layout.
                return serverResponseCode.toString()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            lytProgressImage.visibility = View.GONE
        }
    }
}

/*
 * Opens either the camera or the gallery picker, and turns the result into a File paired with the
 * original request. createIntent must run on the same instance before parseResult, because it
 * stores the request in inputData and, for the camera, the target file in file, and parseResult
 * reads both. For the camera, the file is returned only if it exists afterwards. For the album,
 * the picked image's bytes are copied into a new file in the "upload_id_card" share directory.
 */
package com.telnolin.myutils.choicepic

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.utils.MyUtils
import java.io.File

class MyChoiceImageActivityResultContract<I> : ActivityResultContract<ChoiceImageInputData<I>,ChoiceImageOutputData<I>>() {

    /**
     * If createIntent has not set this on this instance, parseResult throws.
     */
    lateinit var inputData:ChoiceImageInputData<I>

    private val application: Application by lazy { MyUtils.application }

    /**
     * Target file for the camera. It is null for the album path.
     */
    var file: File? = null

    override fun createIntent(
        context: Context,
        input: ChoiceImageInputData<I>
    ): Intent {
        // Kept here because parseResult receives only the result code and the intent.
        inputData=input
        return when(input.way){
            ChoiceImageWay.takePic->{
                // Named by the current time in milliseconds, with no extension.
                val f = File(
                    MyUtilFileProvider.createOrGetShareDir("upload_id_card"),
                    "${System.currentTimeMillis()}"
                )
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            context,
                            MyUtilFileProvider.authorities,
                            f
                        )
                    )
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f))
                }
                // parseResult gives it only once the camera has written it.
                file=f
                intent
            }
            ChoiceImageWay.album->{
                // Cleared so that an earlier camera target does not stay on this instance.
                file=null
                Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
            }
        }
    }

    /**
     * resultCode is not checked. The outcome depends only on whether a file exists or the intent
     * carries data.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ChoiceImageOutputData<I> =
        ChoiceImageOutputData(
            inputData,
            when(inputData.way){
                ChoiceImageWay.takePic->{
                    // A cancelled capture leaves no file behind, so this gives null.
                    file?.takeIf { it.exists() }
                }
                ChoiceImageWay.album->{
                    // copy the picked image into the share directory
                    intent?.data?.let { uri ->
                        application.contentResolver.openInputStream(uri)?.let { stream ->
                            stream.use {
                                val f = File(
                                    MyUtilFileProvider.createOrGetShareDir("upload_id_card"),
                                    "${System.currentTimeMillis()}"
                                )
                                f.outputStream().use { out ->
                                    out.write(it.readBytes())
                                }
                                f
                            }
                        }
                    }
                }
            }
        )
}

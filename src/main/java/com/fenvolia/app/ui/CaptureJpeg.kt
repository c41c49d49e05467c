package com.fenvolia.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

/**
 * TakePicture variant that makes sure the camera app can write the output Uri:
 * read/write grant flags and clip data are set on the intent, and every
 * activity that resolves it gets an explicit read/write grant on the Uri.
 */
internal class CaptureJpeg : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // TakePicture passes the Uri as an output extra, which the grant flags don't cover;
            // clip data puts it where they apply.
            clipData = ClipData.newRawUri("capture", input)
            // Only activities that match with the default category get explicit grants; if none
            // resolve, nothing is granted.
            context.packageManager.queryIntentActivities(this, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
                .forEach { ri ->
                    context.grantUriPermission(
                        ri.activityInfo.packageName, input,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
        }
}

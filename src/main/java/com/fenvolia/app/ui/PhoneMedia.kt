/*
 * Lets a Compose screen take photos with the camera, pick several photos from the gallery, or pick
 * any single file, and hands the results back through callbacks. rememberPhoneMedia registers the
 * activity-result launchers and returns them as PhoneMediaActions, and PhoneMediaButtons renders
 * those actions as a row of buttons. For the camera, launchCamera checks the permission (asking
 * for it if needed), creates a target file with captureUri, and saves its URI in state so the
 * result callback can read it back. Every image, whatever its source, goes through readJpeg, which
 * compresses it off the main thread and passes the bytes to onJpeg or shows a snack message. Other
 * files are read as raw bytes and go to onFile.
 */
package com.fenvolia.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.compressGalleryImage
import com.fenvolia.app.data.isImageMime
import com.fenvolia.app.data.readUriBytes
import com.fenvolia.app.data.uriDisplayName
import com.fenvolia.app.data.uriMime
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Creates an empty JPEG file in the cache and returns its FileProvider URI for the camera to write into.
fun captureUri(context: Context): Uri {
    // The captures subdirectory of the cache is created if it is missing, so createNewFile below
    // has a parent directory.
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // The name comes from the current millisecond, so two captures started in the same millisecond
    // get the same name and the older file is deleted.
    val file = File(dir, "shot_" + System.currentTimeMillis() + ".jpg")
    if (file.exists()) {
        file.delete()
    }
    file.createNewFile()

    // FileProvider only hands out a URI if this authority matches a declared provider whose paths
    // cover the cache captures directory; otherwise getUriForFile throws.
    return FileProvider.getUriForFile(context, context.packageName + ".files", file)
}

@Composable
fun rememberPhoneMedia(
    imagesOnly: Boolean,
    onJpeg: (ByteArray) -> Unit,
    onFile: ((String, String, ByteArray) -> Unit)? = null,
): PhoneMediaActions {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the target URI across activity recreation while the camera app is in
    // front. An empty string means no capture is pending.
    val pendingCapture = rememberSaveable { mutableStateOf("") }

    // The pending URI is cleared before branching, so a later result cannot reuse it. The file is
    // read even when ok is false; ok only chooses which failure text readJpeg shows.
    val takePicture = rememberLauncherForActivityResult(CaptureJpeg(),
    ) { ok ->
        val uri = pendingCapture.value.takeIf { it.isNotBlank() }?.let(Uri::parse)
        pendingCapture.value = ""

        if (uri == null) {
            FenvoliaStore.setSnack("Камера не вернула снимок")
            return@rememberLauncherForActivityResult
        }

        readJpeg(
            scope,
            onJpeg,
            context,
            uri,
            failed = if (ok) "Не удалось прочитать снимок" else "Снимок не сохранился. Разрешите камере запись и попробуйте ещё раз.",
        )
    }

    // Once permission is granted, this runs the same create, store and launch steps as
    // launchCamera's granted branch.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            FenvoliaStore.setSnack("Нужно разрешение на камеру")
        } else {
            val uri = captureUri(context)
            pendingCapture.value = uri.toString()
            takePicture.launch(uri)
        }
    }

    // The selection limit is 8 when imagesOnly is true and 4 otherwise. Each URI is compressed in
    // its own coroutine, so onJpeg calls may arrive in any order. Cancelling gives an empty list,
    // so nothing is called.
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(if (imagesOnly) 8 else 4),
    ) { uris ->
        uris.forEach { uri ->
            readJpeg(scope, onJpeg, context, uri, "Не удалось прочитать фото")
        }
    }

    val files = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) {
            return@rememberLauncherForActivityResult
        }

        val mime = uriMime(context, uri)
        val name = uriDisplayName(context, uri)
        // Images are recognised by MIME type or, failing that, by file extension.
        val image = isImageMime(mime) || name.lowercase().matches(Regex(".*\\.(jpe?g|png|gif|webp|heic|bmp)$"))
        if (image) {
            readJpeg(scope, onJpeg, context, uri, "Не удалось прочитать фото")
        } else if (onFile == null) {
            FenvoliaStore.setSnack("Для объявления нужны фото")
        } else {
            scope.launch {
                val payload = withContext(Dispatchers.IO) {
                    // Any exception thrown while reading turns the payload into null, which leads
                    // to the failure snack below.
                    runCatching { Triple(name, mime, readUriBytes(context, uri)) }.getOrNull()
                }

                payload?.let { (fileName, contentType, bytes) ->
                    onFile(fileName, contentType, bytes)
                } ?: FenvoliaStore.setSnack("Не удалось прочитать файл")
            }
        }
    }

    return PhoneMediaActions(
        camera = { launchCamera(context, takePicture, cameraPermission, pendingCapture) },
        gallery = { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        files = { files.launch(if (imagesOnly) "image/*" else "*/*") },
    )
}

/**
 * Compresses on the IO dispatcher and then calls onJpeg from the launching scope. A thrown
 * exception, a null result or an empty array all produce the failed message instead.
 */
private fun readJpeg(
    scope: CoroutineScope,
    onJpeg: (ByteArray) -> Unit,
    context: Context,
    uri: Uri,
    failed: String,
) {
    scope.launch {
        val bytes = withContext(Dispatchers.IO) {
            runCatching { compressGalleryImage(context, uri) }.getOrNull()
        }

        if (bytes == null || bytes.isEmpty()) {
            FenvoliaStore.setSnack(failed)
        } else {
            onJpeg(bytes)
        }
    }
}

private fun launchCamera(
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    pendingCapture: MutableState<String>,
) {
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED

    if (granted) {
        val uri = captureUri(context)
        // The URI is stored before launching, because the result callback reads it back from this
        // state.
        pendingCapture.value = uri.toString()
        takePicture.launch(uri)
    } else {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}

/**
 * FlowRow moves buttons onto a new line when the width is too small. The enabled flag applies to
 * all buttons, and the file button appears only when showFiles is true.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhoneMediaButtons(
    actions: PhoneMediaActions,
    enabled: Boolean,
    showFiles: Boolean,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        TextButton(onClick = actions.camera, enabled = enabled) { Text("📷 Камера") }
        TextButton(onClick = actions.gallery, enabled = enabled) { Text("🖼 Галерея") }
        if (showFiles) {
            TextButton(onClick = actions.files, enabled = enabled) { Text("📎 Файл") }
        }
    }
}

package com.lo.couple

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Médias du serveur (adresses + cache disque) et aides pour les fichiers choisis sur le téléphone. */
object MediaCache {
    private const val THUMB_SIDE = 400
    private const val AVATAR_SIDE = 512

    fun fileUrl(id: Long): String = Session.serverUrl + "/media/file?id=$id"

    fun thumbUrl(id: Long): String = Session.serverUrl + "/media/thumb?id=$id"

    fun avatarUrl(userId: Long, at: Long): String = Session.serverUrl + "/avatar?user=$userId&at=$at"

    fun voiceUrl(userId: Long, at: Long): String = Session.serverUrl + "/widget/voice?user=$userId&at=$at"

    private fun dir(context: Context) = File(context.cacheDir, "media").apply { mkdirs() }

    private fun name(key: String) = URLEncoder.encode(key, "UTF-8")

    /** Bloquant : le fichier en cache sous [key], téléchargé depuis [url] s'il manque. */
    fun file(context: Context, url: String, key: String): File {
        val target = File(dir(context), name(key))
        if (target.exists()) return target
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("X-Session", Graph.session.secret)
        conn.setRequestProperty("User-Agent", Session.USER_AGENT)
        // Un fichier temporaire par téléchargement : deux lectures simultanées ne se gênent pas.
        val part = File.createTempFile("download", ".part", dir(context))
        try {
            if (conn.responseCode !in 200..299) throw IOException("http_${conn.responseCode}")
            // Écrit à côté puis renomme : un téléchargement coupé ne laisse pas de fichier partiel.
            conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(target) && !target.exists()) throw IOException("rename")
            return target
        } finally {
            part.delete()
            conn.disconnect()
        }
    }

    /** L'image sous [key], réduite pour que son plus grand côté reste proche de [maxSide]; null si illisible. */
    fun image(context: Context, url: String, key: String, maxSide: Int): Bitmap? = runCatching {
        val f = file(context, url, key)
        decode(maxSide) { opts -> BitmapFactory.decodeFile(f.path, opts) }
    }.getOrNull()

    /** Oublie toutes les entrées dont la clé commence par [key] (ex. « avatar-12 » pour tous ses avatars). */
    fun forget(context: Context, key: String) {
        val prefix = name(key)
        dir(context).listFiles()?.filter { it.name == prefix || it.name.startsWith("$prefix-") }?.forEach { it.delete() }
    }

    /** Supprime le dossier de cache des anciennes versions. */
    fun clearLegacy(context: Context) {
        File(context.cacheDir, "images").deleteRecursively()
    }

    fun sizeOf(context: Context, uri: Uri): Long? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
        } ?: context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { n -> n >= 0 } }
    }.getOrNull()

    fun imageThumbnail(context: Context, uri: Uri): ByteArray? = runCatching {
        decode(THUMB_SIDE) { opts ->
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }?.let { jpeg(scaled(it, THUMB_SIDE)) }
    }.getOrNull()

    fun videoThumbnail(context: Context, uri: Uri): ByteArray? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.frameAtTime?.let { jpeg(scaled(it, THUMB_SIDE)) }
        } finally {
            retriever.release()
        }
    }.getOrNull()

    /** Latitude to longitude from the photo's EXIF, null without GPS tags. */
    fun gpsOf(context: Context, uri: Uri): Pair<Double, Double>? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val latLong = FloatArray(2)
            if (ExifInterface(input).getLatLong(latLong)) latLong[0].toDouble() to latLong[1].toDouble() else null
        }
    }.getOrNull()

    /** Photo de profil : carré central, JPEG de AVATAR_SIDE px au plus. */
    fun prepareAvatar(context: Context, uri: Uri): ByteArray? = runCatching {
        val bitmap = decode(AVATAR_SIDE) { opts ->
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } ?: return null
        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        jpeg(scaled(square, AVATAR_SIDE))
    }.getOrNull()

    /** Copie [file] dans la galerie du téléphone (Pictures ou Movies) via MediaStore. */
    fun saveToPhone(context: Context, file: File, mime: String, displayName: String): Boolean {
        val video = mime.startsWith("video/")
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Ficelle")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: return false
        return try {
            val out = resolver.openOutputStream(uri) ?: throw IOException("no stream")
            out.use { o -> file.inputStream().use { it.copyTo(o) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            true
        } catch (e: IOException) {
            resolver.delete(uri, null, null)
            false
        }
    }

    /** Décode deux fois : d'abord les dimensions, puis l'image sous-échantillonnée (puissance de 2). */
    private fun decode(maxSide: Int, read: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        read(bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return read(BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun scaled(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val f = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt().coerceAtLeast(1),
            (bitmap.height * f).toInt().coerceAtLeast(1), true)
    }

    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

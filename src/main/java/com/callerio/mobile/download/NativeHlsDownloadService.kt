/*
 * Runs HLS downloads as an Android foreground service. Intents from the companion helpers or from
 * notification buttons reach onStartCommand, which records pause, cancel or resume requests in
 * HlsDownloadStore and queues task ids. One background thread takes each queued id through
 * processTask, which fetches the playlist (following a master playlist to its highest-bandwidth
 * variant), downloads every segment, key and map file into the task's directory, then writes a
 * playlist pointing at the local names. The worker polls HlsDownloadStore for requests between
 * reads and writes progress back, while foregroundDownloadId records which task's notification
 * holds the foreground.
 */
package com.callerio.mobile.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

class NativeHlsDownloadService : Service() {
  companion object {
    private const val TAG = "NativeHlsDownloadSvc"
    private const val CHANNEL_ID = "xgc_hls_downloads"
    private const val CHANNEL_NAME = "HLS Downloads"

    private const val ACTION_START = "com.callerio.mobile.download.HLS_START"
    private const val ACTION_CANCEL = "com.callerio.mobile.download.HLS_CANCEL"
    private const val ACTION_PAUSE = "com.callerio.mobile.download.HLS_PAUSE"
    private const val ACTION_RESUME = "com.callerio.mobile.download.HLS_RESUME"
    private const val EXTRA_DOWNLOAD_ID = "downloadId"

    /**
     * Start and resume go through startForegroundService on Android 8.0 and later, which obliges
     * the service to call startForeground shortly after; onStartCommand does that for both actions
     * before anything else.
     */
    fun startTask(context: Context, downloadId: String) {
      val intent =
          Intent(context, NativeHlsDownloadService::class.java).apply {
            action = ACTION_START
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
          }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    /**
     * Cancel and pause use plain startService, so they carry no obligation to enter the
     * foreground; they only record a request that a running download notices at its next check.
     */
    fun cancelTask(context: Context, downloadId: String) {
      val intent =
          Intent(context, NativeHlsDownloadService::class.java).apply {
            action = ACTION_CANCEL
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
          }
      context.startService(intent)
    }

    fun pauseTask(context: Context, downloadId: String) {
      val intent =
          Intent(context, NativeHlsDownloadService::class.java).apply {
            action = ACTION_PAUSE
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
          }
      context.startService(intent)
    }

    fun resumeTask(context: Context, downloadId: String) {
      val intent =
          Intent(context, NativeHlsDownloadService::class.java).apply {
            action = ACTION_RESUME
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
          }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }
  }

  /**
   * One worker thread, so queued downloads run strictly one after another in the order they were
   * queued; shutdownNow in onDestroy interrupts whichever is running.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Ids that are queued or running, in insertion order; the set is also the lock that guards its
   * own membership, and an id already present is not queued twice.
   */
  private val queuedIds = linkedSetOf<String>()
  /**
   * Id whose notification currently holds the foreground, or null; set by setForeground and
   * cleared only by clearForeground for the same id.
   */
  private var foregroundDownloadId: String? = null

  override fun onCreate() {
    super.onCreate()
    ensureNotificationChannel()
  }

  override fun onDestroy() {
    super.onDestroy()
    executor.shutdownNow()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * After the id check, every path through this method returns START_STICKY.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action ?: return START_NOT_STICKY
    // A missing or whitespace-only id ends the command without doing anything, and
    // START_NOT_STICKY keeps the system from restarting the service for it.
    val downloadId = intent.getStringExtra(EXTRA_DOWNLOAD_ID)?.trim().orEmpty()
    if (downloadId.isEmpty()) {
      return START_NOT_STICKY
    }

    // startForegroundService() requires startForeground() soon after, even when nothing then runs.
    if ((action == ACTION_START || action == ACTION_RESUME) && foregroundDownloadId == null) {
      // The generic preparing notification is only posted when no task holds the foreground, so an
      // already running download keeps its progress notification.
      setForeground(downloadId, buildProgressNotification(downloadId, "Đang tải HLS", "Đang chuẩn bị tải...", 0, true))
    }

    when (action) {
      ACTION_CANCEL -> {
        // Cancellation is cooperative: the store records the request and the worker throws
        // CancelledException at its next check. The notification is removed here at once, whether
        // or not the task is running.
        HlsDownloadStore.requestCancel(this, downloadId)
        dismissNotification(downloadId)
        return START_STICKY
      }
      ACTION_PAUSE -> {
        // When the store accepts the pause, the paused notification is shown immediately from the
        // stored byte counts; the worker shows it again with its own counts once it reaches a
        // check and throws PausedException.
        val paused = HlsDownloadStore.requestPause(this, downloadId)
        if (paused) {
          val task = HlsDownloadStore.getTask(this, downloadId)
          val title = task?.optString("title").orEmpty().ifBlank { "Đang tải HLS" }
          val downloadedBytes = task?.optLong("downloadedBytes", 0L) ?: 0L
          val totalBytes = task?.optLong("totalBytes", 0L) ?: 0L
          notifyPaused(downloadId, title, downloadedBytes, totalBytes)
        }
        return START_STICKY
      }
      ACTION_RESUME -> {
        // A resume the store refuses queues nothing, so the foreground entered above for this id
        // has to be released here, or the service would stay in the foreground showing only a
        // preparing notification.
        val canResume = HlsDownloadStore.requestResume(this, downloadId)
        if (canResume) {
          enqueueTask(downloadId)
        } else if (foregroundDownloadId == downloadId) {
          // The foreground entered above is left again, and a service with no other task stops.
          dismissNotification(downloadId)
          synchronized(queuedIds) {
            if (queuedIds.isEmpty()) {
              stopSelf()
            }
          }
        }
        return START_STICKY
      }
      // Start and any other action queue the task
      else -> {
        // The result of requestResume is ignored here, so a start queues the task whatever the
        // store answers.
        HlsDownloadStore.requestResume(this, downloadId)
        enqueueTask(downloadId)
      }
    }

    return START_STICKY
  }

  /**
   * Adding under the lock both detects a duplicate and reserves the id, so a start and a resume
   * for the same id arriving together run processTask once. When the last queued id finishes,
   * normally or by exception, the foreground held for that id is released and the service stops
   * itself.
   */
  private fun enqueueTask(downloadId: String) {
    synchronized(queuedIds) {
      if (!queuedIds.add(downloadId)) {
        return
      }
    }

    executor.execute {
      try {
        processTask(downloadId)
      } finally {
        synchronized(queuedIds) {
          queuedIds.remove(downloadId)
          if (queuedIds.isEmpty()) {
            clearForeground(downloadId)
            stopSelf()
          }
        }
      }
    }
  }

  /**
   * Checks run in a fixed order: a missing task, a missing URL, a pending pause, then a pending
   * cancel; only after these does the task become downloading. Every exit leaves the notification
   * terminal, paused or removed, and each of these releases the foreground for this id.
   */
  private fun processTask(downloadId: String) {
    val initial = HlsDownloadStore.getTask(this, downloadId)
    if (initial == null) {
      Log.w(TAG, "task missing id=$downloadId")
      dismissNotification(downloadId)
      return
    }

    val title = initial.optString("title").ifBlank { "Đang tải HLS" }
    val remoteUrl = initial.optString("url").trim()
    val localDir = initial.optString("localDir").trim()
    val localManifestUri = initial.optString("localUri").trim()
    // One tracker per run, so the speed average starts fresh each time the task is resumed.
    val speedTracker = SpeedTracker()

    if (remoteUrl.isEmpty()) {
      HlsDownloadStore.markFailed(
          context = this,
          downloadId = downloadId,
          reason = "missing_hls_url",
          downloadedBytes = 0L,
          totalBytes = 0L,
          downloadedSegments = 0,
          totalSegments = 0,
      )
      notifyTerminal(downloadId, title, "Tải thất bại: thiếu URL")
      return
    }

    // A task paused before its first byte reports paused and leaves the foreground.
    if (HlsDownloadStore.isPauseRequested(this, downloadId)) {
      notifyPaused(downloadId = downloadId, title = title, downloadedBytes = 0L, totalBytes = 0L)
      return
    }

    // From here on this task holds the foreground under its own title.
    setForeground(downloadId, buildProgressNotification(downloadId, title, "Đang chuẩn bị tải...", 0, true))

    if (HlsDownloadStore.isCancelRequested(this, downloadId)) {
      HlsDownloadStore.markCancelled(
          context = this,
          downloadId = downloadId,
          reason = "cancel_requested",
          downloadedBytes = 0L,
          totalBytes = 0L,
          downloadedSegments = 0,
          totalSegments = 0,
      )
      notifyTerminal(downloadId, title, "Đã hủy tải")
      return
    }

    HlsDownloadStore.markDownloading(this, downloadId)

    // These counters are read by the catch blocks below, so a pause, cancel or failure records how
    // far the run got.
    var downloadedBytes = 0L
    var totalBytesKnown = 0L
    var downloadedSegments = 0
    var totalSegments = 0

    try {
      // localDir is required and must parse to a path; a blank or unparsable local manifest URI
      // falls back to index.m3u8 inside that directory.
      val localDirFile = parseFileUriToDir(localDir) ?: throw IOException("invalid_local_dir")
      val localManifestFile = parseFileUriToFile(localManifestUri) ?: File(localDirFile, "index.m3u8")
      if (!localDirFile.exists() && !localDirFile.mkdirs()) {
        throw IOException("mkdir_failed")
      }

      val prepared = prepareManifest(remoteUrl)
      // Counts every prepared asset, key and map files included, not only media segments.
      totalSegments = prepared.assets.size
      if (totalSegments <= 0) {
        throw IOException("hls_no_segments")
      }

      // Starts at zero so the first buffer read of the run always reports progress.
      var lastProgressSampleAt = 0L

      for (asset in prepared.assets) {
        // Requests are polled before each asset and again after every buffer read, so a pause or
        // cancel takes effect within one read.
        if (HlsDownloadStore.isCancelRequested(this, downloadId)) {
          throw CancelledException("cancel_requested")
        }
        if (HlsDownloadStore.isPauseRequested(this, downloadId)) {
          throw PausedException("paused_by_user")
        }

        val assetFile = File(localDirFile, asset.localName)
        // Data is written to a ".part" file and moved into place once complete
        val assetPart = File(localDirFile, "${asset.localName}.part")
        assetFile.parentFile?.mkdirs()

        // An empty leftover file is discarded and downloaded again
        if (assetFile.exists() && assetFile.length() <= 0L) {
          assetFile.delete()
        }

        // A non-empty file from an earlier run counts as done, which is how a resumed task skips
        // finished assets. Its size goes into both byte counters and progress is reported at once.
        // Example: with 10 assets, the second leftover file gives progress 2 / 10 = 0.2.
        if (assetFile.exists() && assetFile.length() > 0L) {
          val existedBytes = assetFile.length().coerceAtLeast(0L)
          downloadedBytes += existedBytes
          totalBytesKnown += existedBytes
          downloadedSegments += 1
          val progress = downloadedSegments.toDouble() / totalSegments.toDouble()
          val estimatedTotal =
              estimateTotalBytes(
                  downloadedBytes = downloadedBytes,
                  totalBytesKnown = totalBytesKnown,
                  completedSegments = downloadedSegments,
                  totalSegments = totalSegments,
              )
          HlsDownloadStore.markProgress(
              context = this,
              downloadId = downloadId,
              downloadedBytes = downloadedBytes,
              totalBytes = estimatedTotal,
              progress = progress,
              downloadedSegments = downloadedSegments,
              totalSegments = totalSegments,
          )
          notifyProgress(
              downloadId = downloadId,
              title = title,
              downloadedBytes = downloadedBytes,
              totalBytes = estimatedTotal,
              progress = progress,
              downloadedSegments = downloadedSegments,
              totalSegments = totalSegments,
              speedTracker = speedTracker,
          )
          lastProgressSampleAt = System.currentTimeMillis()
          continue
        }

        // A partial file from an interrupted run is never continued; the asset is fetched again
        // from its first byte.
        if (assetPart.exists()) {
          assetPart.delete()
        }

        val connection = openConnection(asset.remoteUrl)
        try {
          connection.connect()
          val code = connection.responseCode
          if (code !in 200..299) {
            throw IOException("http_$code")
          }

          // A missing or non-positive Content-Length leaves the size unknown, so it adds nothing
          // to totalBytesKnown and the in-asset ratio below stays 0.
          val segmentTotal = connection.contentLengthLong.takeIf { it > 0 } ?: 0L
          if (segmentTotal > 0L) {
            totalBytesKnown += segmentTotal
          }
          var segmentDone = 0L

          connection.inputStream.use { input ->
            FileOutputStream(assetPart).use { output ->
              val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
              while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                  break
                }
                if (read > 0) {
                  output.write(buffer, 0, read)
                  downloadedBytes += read
                  segmentDone += read
                }

                if (HlsDownloadStore.isCancelRequested(this, downloadId)) {
                  throw CancelledException("cancel_requested")
                }
                if (HlsDownloadStore.isPauseRequested(this, downloadId)) {
                  throw PausedException("paused_by_user")
                }

                val now = System.currentTimeMillis()
                // Progress is written to the store and the notification at most once every 450 ms.
                if (now - lastProgressSampleAt >= 450L) {
                  val segRatio =
                      if (segmentTotal > 0L) {
                        segmentDone.toDouble() / segmentTotal.toDouble()
                      } else {
                        0.0
                      }
                  // Finished assets plus the fraction of the current one: with 3 of 10 done and
                  // the current one half fetched, progress is (3 + 0.5) / 10 = 0.35.
                  val progress = (downloadedSegments.toDouble() + segRatio) / totalSegments.toDouble()
                  val safeProgress = progress.coerceIn(0.0, 1.0)
                  val estimatedTotal =
                      estimateTotalBytes(
                          downloadedBytes = downloadedBytes,
                          totalBytesKnown = totalBytesKnown,
                          completedSegments = downloadedSegments.coerceAtLeast(1),
                          totalSegments = totalSegments,
                      )
                  HlsDownloadStore.markProgress(
                      context = this,
                      downloadId = downloadId,
                      downloadedBytes = downloadedBytes,
                      totalBytes = estimatedTotal,
                      progress = safeProgress,
                      downloadedSegments = downloadedSegments,
                      totalSegments = totalSegments,
                  )
                  notifyProgress(
                      downloadId = downloadId,
                      title = title,
                      downloadedBytes = downloadedBytes,
                      totalBytes = estimatedTotal,
                      progress = safeProgress,
                      downloadedSegments = downloadedSegments,
                      totalSegments = totalSegments,
                      speedTracker = speedTracker,
                  )
                  lastProgressSampleAt = now
                }
              }
            }
          }

          // An existing target is removed first since renameTo may not replace it; if the rename
          // still fails, the data is copied over and the part file deleted.
          if (assetFile.exists()) {
            assetFile.delete()
          }
          if (!assetPart.renameTo(assetFile)) {
            assetPart.copyTo(assetFile, overwrite = true)
            assetPart.delete()
          }

          downloadedSegments += 1
          val progress = downloadedSegments.toDouble() / totalSegments.toDouble()
          val estimatedTotal =
              estimateTotalBytes(
                  downloadedBytes = downloadedBytes,
                  totalBytesKnown = totalBytesKnown,
                  completedSegments = downloadedSegments,
                  totalSegments = totalSegments,
              )
          HlsDownloadStore.markProgress(
              context = this,
              downloadId = downloadId,
              downloadedBytes = downloadedBytes,
              totalBytes = estimatedTotal,
              progress = progress,
              downloadedSegments = downloadedSegments,
              totalSegments = totalSegments,
          )
          notifyProgress(
              downloadId = downloadId,
              title = title,
              downloadedBytes = downloadedBytes,
              totalBytes = estimatedTotal,
              progress = progress,
              downloadedSegments = downloadedSegments,
              totalSegments = totalSegments,
              speedTracker = speedTracker,
          )
        } finally {
          connection.disconnect()
        }
      }

      // The local playlist is written only after every asset is on disk, so its presence follows a
      // full download. The reported size adds the playlist's own length to the asset bytes.
      localManifestFile.writeText(prepared.rewrittenManifestText, Charsets.UTF_8)
      val finalTotalBytes = downloadedBytes + localManifestFile.length().coerceAtLeast(0L)
      val localUri = Uri.fromFile(localManifestFile).toString()
      val localDirUri = Uri.fromFile(localDirFile).toString()
      HlsDownloadStore.markCompleted(
          context = this,
          downloadId = downloadId,
          downloadedBytes = finalTotalBytes,
          totalBytes = finalTotalBytes,
          localUri = localUri,
          localDir = localDirUri,
          totalSegments = totalSegments,
      )
      notifyTerminal(downloadId, title, "Hoàn tất ${formatMb(finalTotalBytes)}")
    } catch (cancelled: CancelledException) {
      val estimatedTotal = maxOf(totalBytesKnown, downloadedBytes)
      HlsDownloadStore.markCancelled(
          context = this,
          downloadId = downloadId,
          reason = cancelled.message ?: "cancelled",
          downloadedBytes = downloadedBytes,
          totalBytes = estimatedTotal,
          downloadedSegments = downloadedSegments,
          totalSegments = totalSegments,
      )
      dismissNotification(downloadId)
    } catch (_: PausedException) {
      // A pause keeps the projected total, so the paused notification can show downloaded against
      // estimated bytes.
      val estimatedTotal =
          estimateTotalBytes(
              downloadedBytes = downloadedBytes,
              totalBytesKnown = totalBytesKnown,
              completedSegments = downloadedSegments.coerceAtLeast(1),
              totalSegments = totalSegments,
          )
      HlsDownloadStore.markPaused(
          context = this,
          downloadId = downloadId,
          downloadedBytes = downloadedBytes,
          totalBytes = estimatedTotal,
          downloadedSegments = downloadedSegments,
          totalSegments = totalSegments,
      )
      notifyPaused(downloadId = downloadId, title = title, downloadedBytes = downloadedBytes, totalBytes = estimatedTotal)
    } catch (error: Throwable) {
      Log.e(TAG, "hls download failed id=$downloadId", error)
      val estimatedTotal = maxOf(totalBytesKnown, downloadedBytes)
      HlsDownloadStore.markFailed(
          context = this,
          downloadId = downloadId,
          reason = error.message ?: "hls_download_failed",
          downloadedBytes = downloadedBytes,
          totalBytes = estimatedTotal,
          downloadedSegments = downloadedSegments,
          totalSegments = totalSegments,
      )
      notifyTerminal(downloadId, title, "Tải thất bại: ${sanitizeError(error.message)}")
    }
  }

  /**
   * A master playlist is recognised by its content, not its URL; the chosen variant is fetched and
   * becomes the base for resolving relative URIs, otherwise the original URL is. Only one level of
   * master playlist is followed.
   */
  private fun prepareManifest(url: String): PreparedManifest {
    val first = fetchTextWithTimeout(url)
    var selectedVariantUrl: String? = null
    val mediaManifestText =
        if (isMasterManifest(first)) {
          selectedVariantUrl =
              pickBestVariantUrl(manifestText = first, manifestUrl = url)
                  ?: throw IOException("hls_missing_variant")
          fetchTextWithTimeout(selectedVariantUrl)
        } else {
          first
        }

    return parseMediaPlaylist(
        playlistText = mediaManifestText,
        playlistUrl = selectedVariantUrl ?: url,
    )
  }

  /**
   * Any occurrence of the variant tag anywhere in the text marks a master playlist.
   */
  private fun isMasterManifest(text: String): Boolean =
      text.contains("#EXT-X-STREAM-INF")

  /**
   * Each variant tag is paired with the next line that is neither blank nor a tag, resolved
   * against the master's URL. A missing or non-numeric BANDWIDTH counts as 0; since bestBandwidth
   * starts at -1 the first variant always qualifies, and with >= a later equal one replaces it.
   * Example: 800000 then 2000000 picks the second; two of 800000 pick the later.
   */
  private fun pickBestVariantUrl(manifestText: String, manifestUrl: String): String? {
    val lines = manifestText.split(Regex("\\r?\\n")).map { it.trim() }
    var bestUrl: String? = null
    var bestBandwidth = -1L
    var firstVariant: String? = null

    var index = 0
    while (index < lines.size) {
      val line = lines[index]
      if (!line.startsWith("#EXT-X-STREAM-INF:")) {
        index += 1
        continue
      }

      val attrs = parseAttributes(line.removePrefix("#EXT-X-STREAM-INF:"))
      val bandwidth = attrs["BANDWIDTH"]?.toLongOrNull() ?: 0L
      // The variant URI is the next line that is neither blank nor a tag
      var cursor = index + 1
      while (cursor < lines.size && (lines[cursor].isBlank() || lines[cursor].startsWith("#"))) {
        cursor += 1
      }
      if (cursor < lines.size) {
        val uriLine = lines[cursor]
        if (uriLine.isNotBlank()) {
          val resolved = resolveUrl(manifestUrl, uriLine)
          if (firstVariant == null) {
            firstVariant = resolved
          }
          if (bandwidth >= bestBandwidth) {
            bestBandwidth = bandwidth
            bestUrl = resolved
          }
        }
      }
      index += 1
    }

    return bestUrl ?: firstVariant
  }

  private fun parseMediaPlaylist(playlistText: String, playlistUrl: String): PreparedManifest {
    val lines = playlistText.split(Regex("\\r?\\n"))
    val assets = mutableListOf<PlaylistAsset>()
    val rewritten = mutableListOf<String>()

    var segmentIndex = 0
    var keyIndex = 0
    var mapIndex = 0
    // Captures the quoted URI attribute; key or map lines without one are kept as they are and add
    // no asset.
    val keyUriRegex = Regex("URI=\"([^\"]+)\"", RegexOption.IGNORE_CASE)

    for (line in lines) {
      val trimmed = line.trim()
      if (trimmed.isEmpty()) {
        rewritten += line
        continue
      }

      if (trimmed.startsWith("#EXT-X-KEY:") || trimmed.startsWith("#EXT-X-MAP:")) {
        val uri = keyUriRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (uri.isEmpty()) {
          rewritten += line
          continue
        }

        val remote = resolveUrl(playlistUrl, uri)
        val isKey = trimmed.startsWith("#EXT-X-KEY:")
        val ext = extensionFromUrl(remote, fallback = if (isKey) "key" else "bin")
        val local =
            if (isKey) {
              keyIndex += 1
              "key-$keyIndex.$ext"
            } else {
              mapIndex += 1
              "map-$mapIndex.$ext"
            }

        assets += PlaylistAsset(remoteUrl = remote, localName = local)
        // replace swaps every occurrence of the URI text within the line.
        rewritten += line.replace(uri, local)
        continue
      }

      if (trimmed.startsWith("#")) {
        rewritten += line
        continue
      }

      val remote = resolveUrl(playlistUrl, trimmed)
      val ext = extensionFromUrl(remote, fallback = "ts")
      val local = String.format(Locale.US, "seg-%05d.%s", segmentIndex, ext)
      segmentIndex += 1
      assets += PlaylistAsset(remoteUrl = remote, localName = local)
      // The segment line is replaced entirely by the local name, without its original indentation.
      rewritten += local
    }

    return PreparedManifest(
        rewrittenManifestText = rewritten.joinToString("\n"),
        assets = assets,
    )
  }

  /**
   * Splits on every comma and keeps tokens with a non-empty key before '='; keys are upper-cased
   * and surrounding quotes stripped from values. A later duplicate key overwrites an earlier one,
   * and a quoted value containing commas is cut at its first comma.
   */
  private fun parseAttributes(raw: String): Map<String, String> {
    val out = mutableMapOf<String, String>()
    raw.split(',').forEach { token ->
      val idx = token.indexOf('=')
      if (idx <= 0) {
        return@forEach
      }
      val key = token.substring(0, idx).trim().uppercase(Locale.US)
      val value = token.substring(idx + 1).trim().trim('"')
      out[key] = value
    }
    return out
  }

  /**
   * Reads the whole body into memory as UTF-8; a status outside 2xx throws an IOException whose
   * message, such as http_404, processTask records as the failure reason.
   */
  private fun fetchTextWithTimeout(url: String): String {
    val connection = openConnection(url)
    try {
      connection.connect()
      val code = connection.responseCode
      if (code !in 200..299) {
        throw IOException("http_$code")
      }
      return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Connect and read both time out after 20 seconds, so a stalled server ends in an exception in
   * processTask instead of a blocked worker.
   */
  private fun openConnection(url: String): HttpURLConnection {
    return (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 20_000
      readTimeout = 20_000
      instanceFollowRedirects = true
      setRequestProperty("User-Agent", "CalleRioMobile/1.0")
    }
  }

  private fun resolveUrl(baseUrl: String, candidate: String): String {
    val value = candidate.trim()
    if (value.isEmpty()) {
      return value
    }
    return try {
      when {
        value.startsWith("http://", true) || value.startsWith("https://", true) -> value
        value.startsWith("//") -> {
          val scheme = if (baseUrl.startsWith("http://", true)) "http:" else "https:"
          scheme + value
        }
        else -> URI(baseUrl).resolve(value).toString()
      }
    } catch (_: Throwable) {
      value
    }
  }

  /**
   * Takes the text after the last dot of the URL path (the query is not part of it), lower-cased,
   * if it is 1 to 8 letters or digits. Examples: /a/seg1.TS?x=1 gives ts; /dir.v2/file gives the
   * fallback since v2/file fails the pattern; a path ending in a dot also gives the fallback.
   */
  private fun extensionFromUrl(url: String, fallback: String): String {
    return try {
      val path = URI(url).path.orEmpty()
      val dot = path.lastIndexOf('.')
      if (dot in 0 until path.lastIndex) {
        path.substring(dot + 1).lowercase(Locale.US).takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
            ?: fallback
      } else {
        fallback
      }
    } catch (_: Throwable) {
      fallback
    }
  }

  /**
   * Returns null for blank input, a URI with no path, or a parse error; the file's existence is
   * not checked here.
   */
  private fun parseFileUriToDir(uri: String): File? {
    val value = uri.trim()
    if (value.isEmpty()) {
      return null
    }
    return try {
      val path = Uri.parse(value).path ?: return null
      File(path)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Same handling as parseFileUriToDir, applied to the local playlist location.
   */
  private fun parseFileUriToFile(uri: String): File? {
    val value = uri.trim()
    if (value.isEmpty()) {
      return null
    }
    return try {
      val path = Uri.parse(value).path ?: return null
      File(path)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Starts from the larger of received bytes and bytes announced by Content-Length, then, while
   * assets remain, projects the average per completed asset over all assets. Example: 3 MB after 2
   * of 10 gives 1.5 MB average and 15 MB. If that does not exceed the downloaded bytes, 256 KB or
   * one average asset, whichever is larger, is added on top.
   */
  private fun estimateTotalBytes(
      downloadedBytes: Long,
      totalBytesKnown: Long,
      completedSegments: Int,
      totalSegments: Int,
  ): Long {
    var total = maxOf(downloadedBytes, totalBytesKnown)
    if (completedSegments > 0 && totalSegments > completedSegments) {
      val avg = downloadedBytes.toDouble() / completedSegments.toDouble()
      val estimated = (avg * totalSegments.toDouble()).toLong()
      total = maxOf(total, estimated)
      if (total <= downloadedBytes) {
        total = downloadedBytes + maxOf(256L * 1024L, avg.toLong())
      }
    }
    return total
  }

  /**
   * Percent is truncated and clamped to 0–100; downloaded / total is shown only when the total is
   * ahead, and an ETA is appended only when estimateEtaText returns one. Posting under the task's
   * id replaces its earlier notification in place.
   */
  private fun notifyProgress(
      downloadId: String,
      title: String,
      downloadedBytes: Long,
      totalBytes: Long,
      progress: Double,
      downloadedSegments: Int,
      totalSegments: Int,
      speedTracker: SpeedTracker,
  ) {
    val safeProgress = (progress * 100.0).toInt().coerceIn(0, 100)
    val progressText =
        if (totalBytes > downloadedBytes && totalBytes > 0L) {
          "${formatMb(downloadedBytes)} / ${formatMb(totalBytes)}"
        } else {
          formatMb(downloadedBytes)
        }
    val etaText = estimateEtaText(downloadedBytes, totalBytes, speedTracker)?.let { " • còn $it" } ?: ""
    val notification =
        buildProgressNotification(
            downloadId = downloadId,
            title = title,
            text = "$progressText • $safeProgress%$etaText",
            progressPct = safeProgress,
            indeterminate = false,
        )
    NotificationManagerCompat.from(this).notify(notificationId(downloadId), notification)
  }

  /**
   * Looks up a drawable named notification_icon in the app package at run time and falls back to
   * the system download icon when the lookup returns 0.
   */
  private fun getIconResId(): Int {
    val resId = resources.getIdentifier("notification_icon", "drawable", packageName)
    return if (resId != 0) resId else android.R.drawable.stat_sys_download
  }

  /**
   * The paused notification stays ongoing and offers resume and cancel buttons; after posting it
   * the foreground is released with DETACH, so it remains on screen while the service leaves the
   * foreground for this task.
   */
  private fun notifyPaused(
      downloadId: String,
      title: String,
      downloadedBytes: Long,
      totalBytes: Long,
  ) {
    val progressText =
        if (totalBytes > downloadedBytes && totalBytes > 0L) {
          "Đã tạm dừng • ${formatMb(downloadedBytes)} / ${formatMb(totalBytes)}"
        } else {
          "Đã tạm dừng • ${formatMb(downloadedBytes)}"
        }
    val notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getIconResId())
            .setContentTitle(title)
            .setContentText(progressText)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Tiếp tục", actionPendingIntent(ACTION_RESUME, downloadId))
            .addAction(0, "Hủy", actionPendingIntent(ACTION_CANCEL, downloadId))
            .build()
    NotificationManagerCompat.from(this).notify(notificationId(downloadId), notification)
    clearForeground(downloadId)
  }

  /**
   * Replaces the task's notification with one that can be swiped away and clears itself when
   * tapped, then releases the foreground for this id.
   */
  private fun notifyTerminal(downloadId: String, title: String, text: String) {
    val notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getIconResId())
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    NotificationManagerCompat.from(this).notify(notificationId(downloadId), notification)
    clearForeground(downloadId)
  }

  /**
   * Used for cancels and missing tasks: the notification is removed before the foreground is
   * released.
   */
  private fun dismissNotification(downloadId: String) {
    NotificationManagerCompat.from(this).cancel(notificationId(downloadId))
    clearForeground(downloadId)
  }

  /**
   * Ongoing progress notification with pause and cancel buttons; indeterminate mode is used for
   * the preparing state, otherwise the bar runs from 0 to 100.
   */
  private fun buildProgressNotification(
      downloadId: String,
      title: String,
      text: String,
      progressPct: Int,
      indeterminate: Boolean,
  ): Notification {
    val builder =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getIconResId())
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Tạm dừng", actionPendingIntent(ACTION_PAUSE, downloadId))
            .addAction(0, "Hủy", actionPendingIntent(ACTION_CANCEL, downloadId))

    if (indeterminate) {
      builder.setProgress(0, 0, true)
    } else {
      builder.setProgress(100, progressPct.coerceIn(0, 100), false)
    }

    return builder.build()
  }

  /**
   * The request code hashes id plus action, so each task's pause, resume and cancel buttons get
   * distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and a
   * mutability flag is required on Android 12 and later.
   */
  private fun actionPendingIntent(action: String, downloadId: String): PendingIntent {
    val intent =
        Intent(this, NativeHlsDownloadService::class.java).apply {
          this.action = action
          putExtra(EXTRA_DOWNLOAD_ID, downloadId)
        }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getService(this, (downloadId + action).hashCode(), intent, flags)
  }

  /**
   * Recording the id before startForeground lets clearForeground match it later; a call for
   * another id replaces both the foreground notification and the recorded owner.
   */
  private fun setForeground(downloadId: String, notification: Notification) {
    val id = notificationId(downloadId)
    foregroundDownloadId = downloadId
    startForeground(id, notification)
  }

  /**
   * Only the recorded owner can release the foreground, so a task finishing cannot take it from
   * another. DETACH leaves the last notification on screen.
   */
  private fun clearForeground(downloadId: String) {
    if (foregroundDownloadId != downloadId) {
      return
    }
    foregroundDownloadId = null
    stopForeground(STOP_FOREGROUND_DETACH)
  }

  /**
   * Channels exist only from Android 8.0; an existing channel is left untouched, and a missing
   * NotificationManager skips creation.
   */
  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager =
        getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }
    val channel =
        NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            )
            .apply {
              description = "Tiến trình tải xuống video HLS"
              setShowBadge(false)
            }
    manager.createNotificationChannel(channel)
  }

  /**
   * Masks the sign bit so the id is non-negative, then raises anything below 10001 to 10001.
   * Example: a hash of 42 becomes 10001, and -5 becomes 2147483643.
   */
  private fun notificationId(downloadId: String): Int {
    val hashed = downloadId.hashCode()
    val safe = hashed and Int.MAX_VALUE
    return safe.coerceAtLeast(10_001)
  }

  /**
   * Null or blank messages become unknown_error; others are cut to their first 60 characters.
   */
  private fun sanitizeError(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) {
      return "unknown_error"
    }
    return value.take(60)
  }

  /**
   * Below 1 MB shows whole KB, below 10 MB two decimals, below 100 MB one decimal, otherwise whole
   * MB; negative input counts as zero. Example: 5,242,880 bytes gives 5.00 MB and 512,000 bytes
   * gives 500 KB.
   */
  private fun formatMb(bytes: Long): String {
    val kb = bytes.coerceAtLeast(0L) / 1024.0
    if (kb < 1024.0) {
      return String.format(Locale.US, "%.0f KB", kb)
    }
    val mb = kb / 1024.0
    if (mb < 10.0) {
      return String.format(Locale.US, "%.2f MB", mb)
    }
    if (mb < 100.0) {
      return String.format(Locale.US, "%.1f MB", mb)
    }
    return String.format(Locale.US, "%.0f MB", mb)
  }

  /**
   * The first call only records a sample and returns null. Later calls fold in a new rate only
   * after at least 1.2 s and more than 16 KB since the last sample, keeping 78% of the old average
   * and adding 22% of the new rate: 100 KB/s before and 200 KB/s now give 122 KB/s. No ETA is
   * produced at 32 KB/s or below.
   */
  private fun estimateEtaText(
      downloadedBytes: Long,
      totalBytes: Long,
      speedTracker: SpeedTracker,
  ): String? {
    if (totalBytes <= downloadedBytes || totalBytes <= 0L) {
      return null
    }

    val now = System.currentTimeMillis()
    if (speedTracker.sampleAtMs <= 0L) {
      speedTracker.sampleAtMs = now
      speedTracker.sampleBytes = downloadedBytes
      return null
    }

    val elapsedMs = now - speedTracker.sampleAtMs
    val deltaBytes = downloadedBytes - speedTracker.sampleBytes
    if (elapsedMs >= 1_200L && deltaBytes > 16L * 1024L) {
      val instantSpeed = (deltaBytes.toDouble() * 1000.0) / elapsedMs.toDouble()
      // Exponential moving average of the download speed
      speedTracker.emaBytesPerSec =
          if (speedTracker.emaBytesPerSec <= 0.0) {
            instantSpeed
          } else {
            (speedTracker.emaBytesPerSec * 0.78) + (instantSpeed * 0.22)
          }
      speedTracker.sampleAtMs = now
      speedTracker.sampleBytes = downloadedBytes
    }

    if (speedTracker.emaBytesPerSec <= 32.0 * 1024.0) {
      return null
    }

    val remainingBytes = (totalBytes - downloadedBytes).coerceAtLeast(0L)
    if (remainingBytes <= 0L) {
      return null
    }
    val etaSeconds = (remainingBytes.toDouble() / speedTracker.emaBytesPerSec).toLong().coerceAtLeast(0L)
    return formatEta(etaSeconds)
  }

  /**
   * Rounds up to whole minutes: 3700 s becomes 62 minutes and is shown as 1h2p, and exactly 120
   * minutes as 2h; anything under 60 s is <1p.
   */
  private fun formatEta(seconds: Long): String {
    if (seconds < 60L) {
      return "<1p"
    }
    val rounded = ((seconds + 59L) / 60L).coerceAtLeast(1L)
    if (rounded < 60L) {
      return "${rounded}p"
    }
    val h = rounded / 60L
    val m = rounded % 60L
    return if (m <= 0L) {
      "${h}h"
    } else {
      "${h}h${m}p"
    }
  }

  /**
   * Mutable per-run state for estimateEtaText: the last sample point and the smoothed bytes per
   * second, where 0 means no sample or rate yet.
   */
  private data class SpeedTracker(
      var sampleBytes: Long = 0L,
      var sampleAtMs: Long = 0L,
      var emaBytesPerSec: Double = 0.0,
  )

  /**
   * One file to fetch: its resolved remote URL and its name inside the task's local directory.
   */
  private data class PlaylistAsset(
      val remoteUrl: String,
      val localName: String,
  )

  private data class PreparedManifest(
      val rewrittenManifestText: String,
      val assets: List<PlaylistAsset>,
  )

  /**
   * Thrown from the read loop to reach the matching catch in processTask; as IOExceptions they
   * pass through the use blocks, which close both streams on the way.
   */
  private class CancelledException(message: String) : IOException(message)
  private class PausedException(message: String) : IOException(message)
}

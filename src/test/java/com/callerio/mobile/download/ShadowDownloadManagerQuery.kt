/*
 * Builds a MatrixCursor with id, status, reason, byte-count and local URI columns. It adds one row
 * per id in the query, taken from the shadow's record of that enqueued request; tests turn it on
 * through @Config shadows.
 */
package com.callerio.mobile.download

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The host's part: Robolectric's own query cursor throws from isNull(), which a real
 * DownloadManager cursor does not, so queries are answered from the recorded requests.
 */
@Implements(DownloadManager::class)
class ShadowDownloadManagerQuery : ShadowDownloadManager() {
  @Implementation
  override fun query(query: DownloadManager.Query): Cursor {
    val cursor =
        MatrixCursor(
            arrayOf(
                DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_LOCAL_URI))
    for (id in Shadow.extract<ShadowQuery>(query).ids) {
      // An id with no recorded request, such as a removed one, gets no row at all.
      val request = Shadow.extract<ShadowRequest>(getRequest(id) ?: continue)
      cursor.addRow(
          arrayOf(id, request.status.takeIf { it != 0 } ?: DownloadManager.STATUS_PENDING, 0, request.bytesSoFar, request.totalSize, request.destination))
    }
    return cursor
  }
}

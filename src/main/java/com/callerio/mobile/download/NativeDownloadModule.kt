package com.callerio.mobile.download

import android.database.Cursor

/**
 * Closes the cursor even if block throws. Errors from close are swallowed so they cannot replace
 * the block's exception. block may receive null.
 */
private fun Cursor?.useSafe(block: (Cursor?) -> Unit) {
  try {
    block(this)
  } finally {
    if (this != null) {
      try { close() } catch (_: Throwable) {}
    }
  }
}

private fun Cursor.stringAt(columnName: String): String? {
  val index = getColumnIndex(columnName)
  // A missing column (index -1) or an SQL NULL yields null instead of throwing.
  if (index < 0 || isNull(index)) return null
  return try {
    getString(index)
  } catch (_: Throwable) {
    null
  }
}

private fun Cursor.longAt(columnName: String, fallback: Long = 0L): Long {
  val index = getColumnIndex(columnName)
  if (index < 0 || isNull(index)) return fallback
  return try {
    getLong(index)
  } catch (_: Throwable) {
    fallback
  }
}

private fun Cursor.intAt(columnName: String, fallback: Int = 0): Int {
  val index = getColumnIndex(columnName)
  if (index < 0 || isNull(index)) return fallback
  return try {
    getInt(index)
  } catch (_: Throwable) {
    fallback
  }
}

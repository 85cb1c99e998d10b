package org.apache.cordova.inappbrowser.vendor

import android.database.Cursor

/**
 * getColumnIndex returns -1 for an unknown column, and these helpers pass it on unchecked.
 */
internal fun Cursor.getString(colName: String) = getString(getColumnIndex(colName))

internal fun Cursor.getInt(colName: String) = getInt(getColumnIndex(colName))

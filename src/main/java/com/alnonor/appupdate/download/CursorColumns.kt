package com.alnonor.appupdate.download

import android.database.Cursor

// Read a named column of the cursor's current row; a missing column throws IllegalArgumentException.
internal fun int(rows: Cursor, column: String): Int = rows.getInt(rows.getColumnIndexOrThrow(column))

internal fun long(rows: Cursor, column: String): Long = rows.getLong(rows.getColumnIndexOrThrow(column))

internal fun string(rows: Cursor, column: String): String? = rows.getString(rows.getColumnIndexOrThrow(column))

package com.sollaren.customappbuilder.data

import net.sqlcipher.Cursor

/**
 * Kotlin form of Table.checkCursor(): returns null when there are no rows or no columns, after
 * closing the cursor; otherwise moves to the first row and returns the cursor, which the caller
 * closes.
 */
fun Cursor.checkCursor(): Cursor? {
    if (count == 0 || columnCount == 0) {
        close()
        return null
    }
    moveToFirst()
    return this
}

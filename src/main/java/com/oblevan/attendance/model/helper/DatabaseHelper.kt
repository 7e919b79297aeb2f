/*
 * Keeps one shared SQLiteDatabase handle to "neo.sqlite" in app-private storage and stores
 * location points in tables named by the caller's trackId, one row per ti timestamp. initDB must
 * run first: until it does, the add methods return false, readers find no table and report empty
 * results, and the other calls log or swallow the null-handle error. Return keys live in a
 * separate one-column table named by the caller, and getReturnKey reads its last row back.
 * addLocationDataToDb brackets a batch of inserts with startDBTransaction and endDBTransaction,
 * while clearTracks and the deleteTracks overloads prune rows by time or type. clearDatabase
 * closes the handle and deletes the file, so initDB must be called again after it.
 */
package com.oblevan.attendance.model.helper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.oblevan.attendance.model.Location
import com.oblevan.attendance.model.Type

object DatabaseHelper {
    /**
     * Column names for ContentValues and cursor lookups; they must match the names spelled out in
     * the CREATE TABLE text of createTableLocation, where LONG is stored as "lon".
     */
    object FeedEntry {
        const val TIME = "ti"
        const val LAT = "lat"
        const val LONG = "lon"
        const val DI = "di"
        const val SP = "sp"
        const val CO = "co"
        const val TYPE = "type"
        const val RETURN_KEY = "returnbackkey"
    }

    /**
     * Null until initDB succeeds and again after clearDatabase; every method reads this one
     * handle.
     */
    private var database: SQLiteDatabase? = null

    fun checkDb(): Boolean {
        return database != null
    }

    /**
     * Opens the file only when no handle is held, so repeated calls reuse it; any failure is
     * swallowed and leaves the handle null, which checkDb then reports as false.
     */
    fun initDB(context: Context) {

        try {

            if (database == null)

            // MODE_PRIVATE = Default mode, where the created file can only be
                // accessed by the calling application [or all applications sharing
                // the same user ID].
                database = context.openOrCreateDatabase(
                    "neo.sqlite",
                    Context.MODE_PRIVATE, null
                )
        } catch (exception: Exception) {
        }

    }

    /**
     * Without initDB, the !! throws, and the exception is only logged, so the following inserts
     * run without a transaction.
     */
    fun startDBTransaction() {
        try {
            database!!.beginTransaction()
        } catch (exception: Exception) {
            Log.d(
                Constants.databaseError,
                "startDBTransaction_exception:"
            )
        }

    }

    /**
     * Marks the transaction successful before ending it, so everything since startDBTransaction is
     * committed rather than rolled back; if marking fails, endTransaction is skipped and only a
     * log line remains.
     */
    fun endDBTransaction() {
        try {
            database!!.setTransactionSuccessful()
            database!!.endTransaction()
        } catch (exception: Exception) {
            Log.d(
                Constants.databaseError,
                "endDBTransaction_exception:"
            )
        }

    }


    /**
     * The table name is the trackId itself, joined into the SQL text. Because ti is the integer
     * primary key, each timestamp can appear only once in a track table.
     */
    fun createTableLocation(trackId: String) {
        val createLocationsTable = ("create table if not exists " + trackId
                + " (ti integer primary key,lat real,lon real,sp integer,di real,co integer,type integer,"
                + DatabaseHelper.FeedEntry.RETURN_KEY
                        + " integer)")
        try {
            database!!.execSQL(createLocationsTable)
        } catch (e: Exception) {
            Log.d(Constants.databaseError, e.toString())
        }

    }

    /**
     * The single column is the primary key, so inserting the same key again fails instead of
     * adding a second row.
     */
    fun createTableReturnBackKey(trackId: String) {
        val createReturnKeyTable = ("create table if not exists " + trackId
                + " ("
                + DatabaseHelper.FeedEntry.RETURN_KEY + " integer primary key)")
        try {
            database!!.execSQL(createReturnKeyTable)
        } catch (e: Exception) {
            Log.d(Constants.databaseError, e.toString())
        }

    }

    /**
     * The table is created on each call, and "if not exists" makes that a no-op after the first
     * time. The insert result is ignored, so true means only that no exception was thrown.
     */
    fun addReturnBackKeyToDb(returnKey: Long, trackId: String): Boolean {
        if (database == null) {
            Log.d(Constants.databaseError, "Unable to open database")
            return false
        }
        try {
            DataHelper.appendLog("Return back key added")
            createTableReturnBackKey(trackId)
            val values = ContentValues()
            values.put(FeedEntry.RETURN_KEY, returnKey)
            if (database != null) {
                database!!.insert(trackId, null, values)
            }
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * checkTrack runs before the insert, so a point whose ti is already stored is skipped but
     * still reported as true. A null type makes the !! throw, and this returns false.
     */
    fun addLocationToDb(location: Location, trackId: String): Boolean {
        if (database == null) {
            Log.d(Constants.databaseError, "Unable to open database")
            return false
        }
        try {
            createTableLocation(trackId)
            val values = ContentValues()
            values.put(FeedEntry.TIME, location.ti)
            values.put(FeedEntry.LAT, location.lat)
            values.put(FeedEntry.LONG, location.lon)
            values.put(FeedEntry.CO, location.co)
            values.put(FeedEntry.DI, location.di)
            values.put(FeedEntry.SP, location.sp)
            values.put(FeedEntry.TYPE, location.type!!.getValue())
            if (!checkTrack(trackId, location.ti.toString())) {
                database!!.insert(trackId, null, values)
            }
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * No ti is set, so SQLite gives the integer primary key the next rowid value; sp, di, co and
     * returnbackkey stay null.
     */
    fun addMarkerLocationToDb(location: Location, trackId: String): Boolean {
        if (database == null) {
            Log.d(Constants.databaseError, "Unable to open database")
            return false
        }
        try {
            createTableLocation(trackId)
            val values = ContentValues()
            values.put(FeedEntry.LAT, location.lat)
            values.put(FeedEntry.LONG, location.lon)
            values.put(FeedEntry.TYPE, location.type!!.getValue())
            database!!.insert(trackId, null, values)
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Returns the key from the last row the cursor yields, or -1 when the table is missing, empty
     * or the query fails. Example: rows 5 and 9 read in that order return 9.
     */
    fun getReturnKey(trackId: String): Long {
        try {
            val returnKeys = ArrayList<Long>()

            // Select All Query
            val selectQuery = "SELECT * FROM $trackId"

            if (tableExists(database, trackId)) {
                val cursor = database!!.rawQuery(selectQuery, null)

                // looping through all rows and adding to list
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val returnKey = cursorToReturnKey(cursor)
                    returnKeys.add(returnKey)
                    cursor.moveToNext()
                }
                // make sure to close the cursor
                cursor.close()
            }

            return if (returnKeys.size == 0) {
                -1L
            } else returnKeys[returnKeys.size - 1]
        } catch (e: Exception) {
            return -1L
        }

    }

    /**
     * Gives -1 when no cursor is passed; otherwise reads the returnbackkey column of the current
     * row.
     */
    private fun cursorToReturnKey(cursor: Cursor?): Long {
        var returnKey: Long = -1
        if (cursor != null) {
            val keyIndex = cursor.getColumnIndex(FeedEntry.RETURN_KEY)
            returnKey = cursor.getLong(keyIndex)
        }
        return returnKey
    }

    /**
     * Each location's type is overwritten with the given type, and for HISTORY no row is inserted
     * at all. A return key is stored only when it is above zero, and it goes into the
     * returnBackKeyName table, not trackId. The inner catch lets one bad point be skipped without
     * stopping the batch. endDBTransaction sits outside the try, so the transaction is ended even
     * if the loop fails.
     */
    fun addLocationDataToDb(
        arrLocation: Array<Location>,
        trackId: String,
        type: Type,
        returnBackKey: Long,
        returnBackKeyName: String
    ) {
        try {
            startDBTransaction()
            for (location in arrLocation) {
                try {
                    location.type = type
                    if (type != Type.HISTORY) {
                        addLocationToDb(location, trackId)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (returnBackKey > 0) {
                addReturnBackKeyToDb(returnBackKey, returnBackKeyName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        endDBTransaction()
    }

    /**
     * True when any row has this ti. With no handle, the !! on isAfterLast throws; addLocationToDb
     * catches that and returns false.
     */
    private fun checkTrack(trackId: String, ti: String): Boolean {
        var isAvail: String? = null
        // Select All Query
        val selectQuery = "SELECT * FROM $trackId WHERE ti=$ti"

        val cursor = database?.rawQuery(selectQuery, null)

        cursor?.moveToFirst()
        while (!cursor?.isAfterLast!!) {
            isAvail = cursor.getString(cursor.getColumnIndex(FeedEntry.TIME))
            cursor.moveToNext()
        }
        // make sure to close the cursor
        cursor.close()
        return isAvail != null
    }

    /**
     * ON_TRIP is read as type 1 and OFF_TRIP as type 2, while any other type uses its getValue().
     * The result is empty when the table does not exist.
     */
    fun getTracks(trackId: String, type: Type): ArrayList<Location> {
        val locations = ArrayList<Location>()
        val oldTracksSize = locations.size
        DataHelper.appendLog("Oldtracks size - $oldTracksSize")
        val listType = if (type == Type.OFF_TRIP) 2 else if (type == Type.ON_TRIP) 1 else type.getValue()
        val selectQuery =
            "SELECT * FROM $trackId where type=$listType"

        if (tableExists(database, trackId)) {
            val cursor = database!!.rawQuery(selectQuery, null)

            // looping through all rows and adding to list
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val location = cursorToTrack(cursor)
                locations.add(location)
                cursor.moveToNext()
            }
            // make sure to close the cursor
            cursor.close()

            return locations
        }
        return locations
    }

    /**
     * Selects the rows of one numeric type whose ti is at or after the timestamp, which is bound
     * as a query argument.
     */
    private fun getTracksAfter12(trackId: String, type: Int, timestamp: String): ArrayList<Location> {
        val locations = ArrayList<Location>()

        val selectQuery = "SELECT * FROM $trackId where type=$type AND ti>=?"

        if (tableExists(database, trackId)) {
            val cursor = database!!.rawQuery(selectQuery, arrayOf(timestamp))

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val location = cursorToTrack(cursor)
                locations.add(location)
                cursor.moveToNext()
            }

            cursor.close()

            return locations
        }
        return locations
    }

    /**
     * Counts sqlite_master entries of type 'table' with this name. Returns false for a null name
     * or handle, a closed database, or any query error, which is only logged.
     */
    private fun tableExists(db: SQLiteDatabase?, tableName: String?): Boolean {
        if (tableName == null || db == null) {
            return false
        }
        var recordCount = 0
        try {
            if (!db.isOpen) {
                return false
            }

            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                arrayOf("table", tableName)
            )

            if (!cursor.moveToFirst()) {
                cursor.close()
                return false
            }
            recordCount = cursor.getInt(0)
            cursor.close()
        } catch (ex: Exception) {
            Log.e(Constants.databaseError, ex.toString())
        }
        return recordCount > 0
    }

    /**
     * Columns are found by name; a stored type value that matches no Type makes first throw
     * NoSuchElementException.
     */
    private fun cursorToTrack(cursor: Cursor): Location {
        val location = Location()
        if (cursor != null) {
            val timeIndex = cursor.getColumnIndex(FeedEntry.TIME)
            location.ti = cursor.getLong(timeIndex)

            val latIndex = cursor.getColumnIndex(FeedEntry.LAT)
            location.lat = cursor.getDouble(latIndex)

            val lonIndex = cursor.getColumnIndex(FeedEntry.LONG)
            location.lon = cursor.getDouble(lonIndex)

            val coIndex = cursor.getColumnIndex(FeedEntry.CO)
            location.co = cursor.getInt(coIndex)

            val spIndex = cursor.getColumnIndex(FeedEntry.SP)
            location.sp = cursor.getInt(spIndex)

            val diIndex = cursor.getColumnIndex(FeedEntry.DI)
            location.di = cursor.getFloat(diIndex)

            val returnKeyIdx = cursor.getColumnIndex(FeedEntry.RETURN_KEY)
            location.returnBackKey = cursor.getLong(returnKeyIdx)

            val typeIdx = cursor.getColumnIndex(FeedEntry.TYPE)
            location.type = Type.values().first { it.value == cursor.getInt(typeIdx) }
        }
        return location
    }

    /**
     * Deletes only when some rows of this type are older than timeStamp. Example: rows ti 100, 200
     * and 300 with timestamp 250 give after12 = [300]. If Location equality matches those rows,
     * the list becomes [100, 200], and rows of every type with ti below 200 are deleted, while 200
     * itself is kept.
     */
    fun clearTracks(clientId: String, type: Type, timeStamp: String) {
        val locations = getTracks(clientId, type)
        val after12 = getTracksAfter12(clientId, type.getValue(), timeStamp)
        if (after12.size != locations.size) {
            locations.removeAll(after12)
            deleteTracks(clientId, locations.last().ti.toString())
        }

    }

    /**
     * Removes rows with ti strictly below timeStamp, whatever their type; the bound is passed as
     * an argument.
     */
    fun deleteTracks(trackId: String, timeStamp: String) {
        try {
            if (tableExists(database, trackId)) {
                if (database != null) {
                    database!!.delete(trackId, FeedEntry.TIME + " < ?", arrayOf(timeStamp))
                }
            }
        } catch (e: Exception) {
            Log.d(Constants.databaseError, "deleteTrackTimeStamp_exception")
        }

    }

    /**
     * Removes every row whose type equals the given value, which is written into the where clause
     * as a quoted literal.
     */
    fun deleteTracks(trackId: String, type: Int) {
        try {
            if (tableExists(database, trackId)) {
                if (database != null) {
                    database!!.delete(trackId, FeedEntry.TYPE + " = '" + type + "'", null)
                }
            }
        } catch (e: Exception) {
            Log.d(Constants.databaseError, "deleteTrackType_exception")
        }

    }

    /**
     * Drops the whole table for this trackId, including its rows and schema.
     */
    fun deleteData(trackId: String) {

        try {
            if (tableExists(database, trackId)) {
                if (database != null) {
                    database!!.execSQL("DROP TABLE IF EXISTS $trackId")
                }
            }
        } catch (e: Exception) {
            Log.d(Constants.databaseError, "deleteData_exception")
        }

    }


    /**
     * Nulling the handle after deleting the file makes the next initDB create a fresh, empty
     * database.
     */
    fun clearDatabase(context: Context) {

        try {

            database?.close()
            context.deleteDatabase("neo.sqlite")
            DatabaseHelper.database = null
        } catch (e: Exception) {
            Log.d(Constants.databaseError, "clearDatabase_exception")
        }
    }
}

/*
 * Holds process-wide mutable state, such as screen size, cached attendance, user meta and vehicle
 * data, handler references and the app context, next to stateless helpers for preferences,
 * connectivity, units, dates, logging, animations and version checks. Most preference helpers
 * share the private "NeoTrack" file, so a value written by setDefaults is what getDefaults and
 * appendLog's "initLog" check later read. appendLog needs appContext to be assigned first. The
 * fields are plain vars with no synchronization, so every thread that touches them sees one shared
 * copy.
 */
package com.oblevan.attendance.model.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import com.oblevan.attendance.model.Attendance
import com.oblevan.attendance.model.Timezone
import com.oblevan.attendance.model.UserMeta
import com.oblevan.attendance.model.Vehicle
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DataHelper {

    /**
     * Both sizes stay 0 until a caller assigns them; nothing in this object measures the screen.
     */
    var screenWidth = 0
    var screenHeight = 0
    var startBgCall = true
    var doCall = false
    var lastContactTime = 0L
    var showHelpBtn = false
    var appInFgMap = false
    var offTrip = false
    /**
     * The cached arrays and vehicleData are nullable and start as null, so readers must handle the
     * not-yet-loaded case.
     */
    var arrAttendance: Array<Attendance.Data>? = null
    var arrUserMeta: Array<UserMeta.UserMetaDetails>? = null
    var arrUserMetaCopy: Array<UserMeta.UserMetaDetails>? = null
    var vehicleData: Vehicle.VehicleData? = null
    /**
     * These only keep references; no method here posts or removes the runnable.
     */
    var runnableRef: Runnable? = null
    var dashboardHandlerRef: Handler? = null
    /**
     * appendLog adds ".txt" to this name, so the default produces a file called "log.txt.txt".
     */
    var logFileName = "log.txt"
    /**
     * appendLog reads preferences through this context; while it is null, getDefaults throws,
     * appendLog swallows the exception and nothing is written.
     */
    var appContext: Context? = null

    /**
     * Scales by display density and adds 0.5 but keeps the Float, so nothing is rounded: 10 dips
     * at density 2 gives 20.5.
     */
    fun toDip(context: Context, valueDips: Float): Float =
        valueDips * context.resources.displayMetrics.density + 0.5f


    fun checkInternetConnection(context: Context): Boolean {

        val connectivity_manager =
            context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A null activeNetworkInfo, meaning no default network, counts as offline, as does a
        // network that exists but is not connected.
        val nw: NetworkInfo? = connectivity_manager.activeNetworkInfo
        return if (nw != null && nw.isConnected) {
            true
        } else {

            false
        }

    }


    fun setDefaults(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        // apply queues an asynchronous write, and commit then writes synchronously on the calling
        // thread and returns its success flag, which is ignored here.
        editor.putString(key, value)
        editor.apply()
        editor.commit()
    }

    fun setDefaultsInt(context: Context, key: String, value: Int) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        editor.putInt(key, value)
        editor.apply()
        editor.commit()
    }

    fun setViewedHelpScreen(context: Context, helpList: MutableSet<String>) {
        // Help-screen state lives in a separate "NeoTrackHelp" file, so clearDefaults does not
        // reset which help screens were seen.
        val editor = context.getSharedPreferences("NeoTrackHelp", Context.MODE_PRIVATE).edit()
        editor.putStringSet("viewedHelpScreen", helpList)
        editor.apply()
        editor.commit()
    }

    fun clearDefaults(context: Context) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        // Removes every key in "NeoTrack", including "initLog", so logging stops until that key is
        // set again.
        editor.clear()
        editor.apply()
        editor.commit()
    }


    fun getDefaults(context: Context?, key: String): String {
        val prefs = context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        // Returns "" for a missing key. A null context makes prefs null, and the !! then throws
        // NullPointerException.
        return prefs?.getString(key, "")!!
    }

    fun getDefaultsInt(context: Context?, key: String): Int {
        val prefs = context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        // Returns 0 for a missing key, and throws for a null context just like getDefaults.
        return prefs?.getInt(key, 0)!!
    }

    fun getTimeStamp(): Long {
        // Whole seconds since the epoch; integer division drops the remainder, so 1500 ms becomes
        // 1.
        return System.currentTimeMillis() / 1000
    }

    fun dpToPx(dp: Float, context: Context): Int {
        return try {
            val r = context.resources
            // At density 1.5, 10 dp becomes 15.0 px; toInt truncates rather than rounds. On any
            // exception the unscaled dp value is returned.
            val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics
            )
            px.toInt()
        } catch (e: java.lang.Exception) {
            dp.toInt()
        }
    }

    fun hideKeyboard(v: View, context: Context) {
        try {
            val inputMethodManager: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Any failure, such as a detached view, is silently ignored.
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    /*
    Function to convert timestamp to date format
    @param timeStamp - Timestamp.
    @param format - Format of the converting.
    @return String date formatted.
    */
    fun convertTimeStampToDate(timeStamp: String, format: String): String {
        try {
            val date: Date = Date()
            // timeStamp must be epoch milliseconds. Non-numeric text or an invalid pattern is
            // caught and gives "". The result uses the device's default time zone.
            date.setTime(timeStamp.toLong())
            val sdf = SimpleDateFormat(format, Locale.ENGLISH)
            return sdf.format(date)
        } catch (e: Exception) {
            return ""
        }
    }

    /*
    Function to convert start date to GMT millisecond
    @param startDate - Start date in string format.
    @return Long date in GMT timezone.
    */
    @Throws(ParseException::class)
    fun convertDateToGMTmillis(startDate: String): Long {
        // Input must match day-month-year with 24-hour time; a mismatch throws ParseException to
        // the caller. The parsed Date treats the text as local time.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH)
        val date: Date? = dateFormat.parse(startDate)
        return cvtToGmt(date!!).time
    }

    fun cvtToGmt(date: Date): Date {
        val tz = TimeZone.getDefault()

        // Subtracting the raw offset moves the instant by the zone's standard offset; in a +05:30
        // zone without DST, 12:00 becomes 06:30.
        var ret = Date(date.getTime() - tz.rawOffset)

        // if we are now in DST, back off by the delta. Note that we are checking the GMT date, this is the KEY.
        if (tz.inDaylightTime(ret)) {
            // DST savings are removed only if the earlier instant is still in daylight time, so
            // dates near a transition keep just the raw-offset shift.
            val dstDate = Date(ret.getTime() - tz.dstSavings)

            // check to make sure we have not crossed back into standard time
            if (tz.inDaylightTime(dstDate)) {
                ret = dstDate
            }
        }
        return ret
    }


    public fun appendLog(text: String) {
        try {
            if (getDefaults(appContext, "initLog").equals("true")) {
                // Writes only when the "initLog" preference is exactly "true". The log directory
                // sits at the root of external storage and is created on first use.
                val extstore = Environment.getExternalStorageDirectory()
                val path = extstore.absolutePath + "/NeoTrackLog/"
                val dir = File(path)
                if (!dir.exists()) dir.mkdirs()

                val path1 = dir.path + "/" + logFileName + ".txt"
                val file1 = File(path1)

                if (!file1.exists()) {
                    try {
                        file1.createNewFile()
                    } catch (e: Exception) {
                    }
                }

                // The second argument opens the file in append mode. use closes the
                // BufferedWriter, and that also closes the FileWriter. Any I/O failure is
                // swallowed by the outer catch.
                val writer = FileWriter(file1, true)
                BufferedWriter(writer).use { buffer ->
                    buffer.append(text)
                    buffer.newLine()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only the two largest non-zero units are shown. For example, 90061000 ms (1 d 1 h 1 m 1 s)
     * gives "(1 d 1 h)".
     */
    fun millisToString(millis: Double): String {

        val MILLISECONDS_PER_SECOND: Long = 1000
        val SECONDS_PER_MINUTE = 60
        val MINUTES_PER_HOUR = 60
        val HOURS_PER_DAY = 24
        val DAYS_PER_WEEK = 7

        val MILLISECONDS_PER_MINUTE = SECONDS_PER_MINUTE * MILLISECONDS_PER_SECOND
        val MILLISECONDS_PER_HOUR = MINUTES_PER_HOUR * MILLISECONDS_PER_MINUTE
        val MILLISECONDS_PER_DAY = HOURS_PER_DAY * MILLISECONDS_PER_HOUR
        val MILLISECONDS_PER_WEEK = DAYS_PER_WEEK * MILLISECONDS_PER_DAY

        var rest: Double = millis

        // Each unit is taken with truncating division, and the modulo leaves the remainder for the
        // next smaller unit. Weeks have no upper cap, so 21 days gives "(3 w)".
        val weeks: Int = (rest / MILLISECONDS_PER_WEEK.toDouble()).toInt()
        rest %= MILLISECONDS_PER_WEEK.toDouble()
        val days: Int = (rest / MILLISECONDS_PER_DAY.toDouble()).toInt()
        rest %= MILLISECONDS_PER_DAY.toDouble()
        val hours: Int = (rest / MILLISECONDS_PER_HOUR.toDouble()).toInt()
        rest %= MILLISECONDS_PER_HOUR.toDouble()
        val minutes: Int = (rest / MILLISECONDS_PER_MINUTE.toDouble()).toInt()
        rest %= MILLISECONDS_PER_MINUTE.toDouble()
        val seconds: Int = (rest / MILLISECONDS_PER_SECOND.toDouble()).toInt()

        // A zero second unit is dropped: 3,600,500 ms gives hours 1 and minutes 0, so the result
        // is "(1 h)".
        if (weeks > 0) {
            if (days > 0) {
                return "(" + weeks + " w " + days + " d)"
            } else {
                return "(" + weeks + " w)"
            }
        } else if (days > 0) {
            if (hours > 0) {
                return "(" + days + " d " + hours + " h)"
            } else {
                return "(" + days + " d)"
            }
        } else if (hours > 0) {
            if (minutes > 0) {
                return "(" + hours + " h " + minutes + " m)"
            } else {
                return "(" + hours + " h)"
            }
        } else if (minutes > 0) {
            if (seconds > 0) {
                return "(" + minutes + " m " + seconds + " sec)"
            } else {
                return "(" + minutes + " m)"
            }
        } else {
            // Anything under a minute lands here, including 0, which gives "(0 sec)". Negative
            // input does too, because the counts are never above 0: -5000 gives "(-5 sec)".
            return "(" + seconds + " sec)"
        }

    }


    fun verticalAnimation(): Animation {

        // Offsets are in pixels. CycleInterpolator(10) runs ten sine cycles over 10 s, which moves
        // the view between -3 and +3 px about once a second, and it repeats forever.
        val animation: Animation = TranslateAnimation(0.0f, 0.0f, 0.0f, 3.0f)
        animation.setDuration(10000)
        animation.setInterpolator(CycleInterpolator(10f))
        animation.setRepeatCount(Animation.INFINITE)

        return animation
    }

    fun horizontalAnimation(): Animation {

        // Same shake as verticalAnimation, but along the x axis.
        val animation: Animation = TranslateAnimation(0.0f, 3f, 0.0f, 0f)
        animation.setDuration(10000)
        animation.setInterpolator(CycleInterpolator(10f))
        animation.setRepeatCount(Animation.INFINITE)

        return animation
    }

    fun alphaAnimation(): Animation {
        val anim: Animation = AlphaAnimation(0.0f, 1.0f)
        anim.setDuration(1000)
        anim.setStartOffset(20)
        // REVERSE with 10 repeats gives 11 one-second runs that alternate fade-in and fade-out, so
        // the view ends fully visible.
        anim.setRepeatMode(Animation.REVERSE)
        anim.setRepeatCount(10)

        return anim
    }

    fun alphaAnimationInfinite(): Animation {
        val anim: Animation = AlphaAnimation(0.0f, 1.0f)
        anim.setDuration(3000)
        anim.setStartOffset(10)
        anim.setRepeatMode(Animation.REVERSE)
        // Int.MAX_VALUE repeats at 3 s each makes the pulse run for as long as the view is shown.
        anim.setRepeatCount(Int.MAX_VALUE)

        return anim
    }

    fun kmphAndMphConversion(countryCode: String, speed: String): String {

        //For US people
        return if (countryCode == "US") {
            speed + " mph"
        } else {
            speed + " kmph"
        }

    }

    fun milesAndKmsConversion(countryCode: String, distance: String): String {

        //For US people
        return if (countryCode == "US") {
            // distance must be meters as numeric text; anything else throws NumberFormatException
            // to the caller. "1609" gives 0.99978 miles, which "#.#" shows as "1", or 1.609 km
            // shown as "1.6".
            DecimalFormat("#.#").format(distance.toDouble() * 0.00062137) + " miles"
        } else {
            DecimalFormat("#.#").format(distance.toDouble() / 1000) + " kms"
        }

    }

    fun greetings(): String {
        var greetingsStr = ""

        val myCal = Calendar.getInstance()
        val hour = myCal[Calendar.HOUR_OF_DAY]
        // Uses device local time. Hours 0 to 3 match no branch, so the method returns "".
        if (hour >= 4 && hour < 12) {
            greetingsStr = "Good Morning!"
        } else if (hour >= 12 && hour < 16) {
            greetingsStr = "Good Afternoon!"
        } else if (hour >= 16 && hour < 21) {
            greetingsStr = "Good Evening!"
        } else if (hour >= 21 && hour < 24) {
            greetingsStr = "Good Night!"
        }

        return greetingsStr
    }

    fun getLocalCountryCode(): String {

        return try {
            val timeZone: TimeZone? = TimeZone.getDefault()
            // Returns a time zone ID such as the device's own zone name, not a country code; the
            // fallbacks apply only when the ID is missing or lookup throws.
            timeZone?.id ?: "Asia/India"
        } catch (e: Exception) {
            Timezone.IN.zone
        }

    }

    /*
    Function to compare current version and provided version

    @param String currentVersion - Current version.
    @param String providedVersion - Version to compare with.
    */
    fun compareVersions(currentVersion: String?, providedVersion: String?): Int {

        // Validating false parameters
        if (currentVersion == null || providedVersion == null) {
            // Results are 0 for equal versions, -1 when currentVersion is higher, 1 when
            // providedVersion is higher, and -2 when the input cannot be compared.
            return -2
        }

        // Trying to avoid white spaces
        if (currentVersion.trim { it <= ' ' } == "") {
            return -2
        }

        if (providedVersion.trim { it <= ' ' } == "") {
            return -2
        }

        // Checking if the both versions are similar (no need in comparison: returns 0)
        if (currentVersion == providedVersion) {
            // Equal strings return 0 before the format check, so "1.2.3" against itself gives 0
            // even though that format is otherwise rejected.
            return 0
        }

        // matches needs the whole string to be digits, one dot, then digits, so "2.4.1", "v2.4" or
        // "2" give -2.
        val checkOne = Regex("\\d+\\.\\d+").matches(currentVersion)
        val checkTwo = Regex("\\d+\\.\\d+").matches(providedVersion)

        return if (checkOne && checkTwo) {
            // Converting strings to numbers separated by dot ex:"3.41" -> [3,41]
            val oldVersionValues: IntArray
            val newVersionValues: IntArray

            try {
                oldVersionValues = convertStringArrayToIntArray(
                    currentVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                )
                newVersionValues = convertStringArrayToIntArray(
                    providedVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray())

            } catch (exception: NumberFormatException) {
                // Reached when a part overflows Int, for example "99999999999.1".
                return -2
            }

            // Now we need to compare major numbers at first

            // ex: 2.41 != 2.44
            if (oldVersionValues.size == 2 && newVersionValues.size == 2) {
                // Parts are compared as integers, not as decimals: "2.5" against "2.41" compares 5
                // with 41 and returns 1, and "2.05" against "2.5" returns 0.
                if (oldVersionValues[0] >= newVersionValues[0]) {
                    if (oldVersionValues[0] > newVersionValues[0]) {
                        -1
                    } else {
                        // if they are equal, keep going:
                        // Getting minor version: 2.41 vs 2.44 => 41 vs 44

                        if (oldVersionValues[1] >= newVersionValues[1]) {
                            if (oldVersionValues[1] > newVersionValues[1]) {
                                -1
                            } else {
                                // final case, -> 6.1 vs 6.1
                                0
                            }
                        } else {
                            1
                        }
                    }
                } else {
                    1
                }
            } else {

                // Only versions with exactly two parts are compared
                -2
            }
        } else {
            -2
        }

    }

    /**
     * Each element goes through toInt, so a non-digit or out-of-range part throws
     * NumberFormatException, which compareVersions turns into -2.
     */
    private fun convertStringArrayToIntArray(stringArray: Array<String>): IntArray {
        val result = IntArray(stringArray.size)
        for (i in stringArray.indices) {
            result[i] = stringArray[i].toInt()
        }
        return result
    }


}

/*
 * Singleton Glide cache Key; each digest update call builds a fresh random UUID string.
 */
package com.oblevan.attendance.activity

import com.bumptech.glide.load.Key

import java.security.MessageDigest
import java.util.UUID

internal object ChildInfoKey : Key {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {

        UUID.randomUUID().toString()
    }
}

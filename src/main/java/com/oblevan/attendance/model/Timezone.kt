/*
 * Each constant holds a time zone ID string in a reassignable zone property.
 */
package com.oblevan.attendance.model

enum class Timezone(var zone: String) {
    IN(zone="Asia/Kolkata"), US(zone="US/Alaska"), SG(zone="Asia/Singapore"),
    QA(zone="Asia/Qatar"), MY(zone="Asia/Kuala_Lumpur"), DE(zone="Europe/Berlin"),
    PH(zone="Asia/Manila")
}

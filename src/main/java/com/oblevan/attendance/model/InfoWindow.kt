/*
 * Keeps two process-wide nullable strings, eta and etaTxt, and each getter returns null until its
 * setter is first called.
 */
package com.oblevan.attendance.model

object InfoWindow {
    internal var eta: String? = null
    internal var etaTxt: String? = null


    fun setEtaTxt(eta: String) {
        etaTxt = eta
    }

    fun getEtaTxt():String? {
        return etaTxt
    }

    fun setEta(eta: String) {
        this.eta = eta
    }

    fun getEta(): String? {
        return eta
    }
}

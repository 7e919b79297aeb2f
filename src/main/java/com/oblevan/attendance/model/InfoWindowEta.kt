/*
 * Has the same shape as InfoWindow but separate storage: two process-wide nullable strings, eta
 * and etaTxt, each null until set.
 */
package com.oblevan.attendance.model

object InfoWindowEta {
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

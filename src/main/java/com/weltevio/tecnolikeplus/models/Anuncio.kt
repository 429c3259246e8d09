/*
 * Mutable data holder for an announcement with a sponsor, contact channels, an image, a date and
 * an activation flag. The only constructor assigns every property, so the field initializers below
 * are always overwritten.
 */
package com.weltevio.tecnolikeplus.models

class Anuncio {
    constructor(
        id: Int,
        title: String?,
        patrocinador: String?,
        description: String?,
        author: String?,
        phoneNumber: String?,
        telegram: String?,
        email: String?,
        date: String?,
        image: String?,
        activado: Boolean?
    ) {
        this.id = id
        this.title = title
        this.patrocinador = patrocinador
        this.description = description
        this.author = author
        this.phoneNumber = phoneNumber
        this.telegram = telegram
        this.email = email
        this.image = image
        this.date = date
        // The argument is named activado but is stored in the property activated.
        this.activated = activado
    }

    var id: Int = 0
    var title: String? = ""
    var patrocinador: String? = ""
    var description: String? = ""
    var author: String? = ""
    var phoneNumber: String? = ""
    var telegram: String? = ""
    var email: String? = ""
    var image: String? = ""
    var date: String? = ""
    var activated: Boolean? = false
}

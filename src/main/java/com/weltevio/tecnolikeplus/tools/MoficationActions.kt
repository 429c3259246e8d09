/*
 * Defines three fixed action constants as an enum: eliminar, activar and desactivar.
 */
package com.weltevio.tecnolikeplus.tools

enum class MoficationActions{
    eliminar,
    activar,
    desactivar
}

/*
 * Cuts the raw text of one element out of an XML string given at construction, using plain text
 * search rather than parsing, and wraps it in an XMLObject. The no-argument constructor leaves the
 * document null, so getXmlObject throws until a document is supplied.
 */
package com.weltevio.tecnolikeplus.tools.xml_deserializer

class XMLDeserializer {
    private var xmlDocument: String? = null

    constructor() {}

    constructor(xmlDocument:String) : this() {
        this.xmlDocument = xmlDocument
    }

    fun getXmlObject(item:String, hasChildren:Boolean): XMLObject {
        val itemToSearch = item.trim()
        var result: XMLObject? = null
        val itemToReview = xmlDocument!!
            .trim {it <= ' '}
            .split("\\s+".toRegex())

        for (linea in itemToReview) {
            linea.contains("<$itemToSearch")
        }

        if(hasChildren) {
            val startIndex = xmlDocument!!.indexOf("<$itemToSearch")
            // For item "a" whose first "</a>" starts at index 10, endIndex is 10+1+3=14, so the
            // substring ends just after the closing tag.
            val endIndex = xmlDocument!!.indexOf("</$itemToSearch>") +  itemToSearch.length + 3 // the 3 are because the sign "<>" and the slash "/"
            val itemAsString = xmlDocument!!.substring(startIndex, endIndex)
            result = XMLObject(itemAsString, true)
        }
        else {
            val startIndex = xmlDocument!!.indexOf("<$itemToSearch")
            // The search for "/>" starts at the opening tag, and the +2 keeps those two
            // characters, as in <b x="1"/>.
            val endIndex = xmlDocument!!.indexOf("/>", startIndex) + 2
            val itemAsString = xmlDocument!!.substring(startIndex, endIndex)
            result = XMLObject(itemAsString, false)
        }

        return result
    }
}

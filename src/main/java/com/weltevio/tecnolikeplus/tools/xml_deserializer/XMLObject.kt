/*
 * Pulls elements, text values and attribute values out of an XML fragment by searching the raw
 * text for tag and quote positions. A root XMLObject holds the text. getXmlObject and
 * getListOfItems cut out substrings around a named tag and wrap them in new XMLObject instances,
 * which can be searched again or read with the getValueAs and getAttributeAs methods. The
 * hasChildren flag, fixed at construction, tells extraction and the attribute readers whether the
 * element's opening tag ends at ">" or at "/>". The no-argument constructor leaves the content
 * null, so any method then called on that instance throws from its !! checks.
 */
package com.weltevio.tecnolikeplus.tools.xml_deserializer

class XMLObject {
    /**
     * Raw text of this element, opening tag included; only the no-argument constructor leaves it
     * null.
     */
    private var xmlContent: String? = null
    /**
     * Picks the end of the opening tag in the attribute readers: ">" when true, "/>" when false.
     */
    private var hasChildren: Boolean = true

    constructor()
    constructor(string: String, hasChildren: Boolean) {
        xmlContent = string
        this.hasChildren = hasChildren
    }

    /**
     * The hasChildren argument picks the end marker; the result carries the same flag, so
     * attributes are later read with the matching end.
     */
    fun getXmlObject(item: String, hasChildren: Boolean): XMLObject {
        val tag = item.trim()
        val objectLength = tag.length
        if (hasChildren) {
            val startIndex = xmlContent!!.indexOf("<$tag")
            // "</tag>" is tag.length + 3 characters long, so this lands just past its ">".
            // Example: content "<a><id>7</id></a>", tag "id": "</id>" is at 8, 8 + 2 + 3 = 13, and
            // substring(3, 13) is "<id>7</id>".
            val endIndex = xmlContent!!.indexOf("</$tag>") + objectLength + 3
            return XMLObject(xmlContent!!.substring(startIndex, endIndex), true)
        }
        val startIndex = xmlContent!!.indexOf("<$tag")
        // The end is the first "/>" after startIndex. Adding 2 keeps the "/>" in the result.
        val endIndex = xmlContent!!.indexOf("/>", startIndex) + 2
        return XMLObject(xmlContent!!.substring(startIndex, endIndex), false)
    }

    /**
     * Returns the text between the first ">" and the last "</", untrimmed; for "<id>7</id>" that
     * is 4 to 5, giving "7".
     */
    fun getValueAsString(): String {
        val startIndex = xmlContent!!.indexOf(">") + 1
        val endIndex = xmlContent!!.lastIndexOf("</")
        return xmlContent!!.substring(startIndex, endIndex)
    }

    /**
     * Same slice as getValueAsString; toInt throws NumberFormatException on surrounding whitespace
     * or non-numeric text.
     */
    fun getValueAsInteger(): Int {
        val startIndex = xmlContent!!.indexOf(">") + 1
        val endIndex = xmlContent!!.lastIndexOf("</")
        return xmlContent!!.substring(startIndex, endIndex).toInt()
    }

    /**
     * The slice ends at the last "<" and is trimmed; only an exact, case-sensitive "true" or
     * "false" maps to a value, and anything else gives null.
     */
    fun getValueAsBoolean(): Boolean? {
        val startIndex = xmlContent!!.indexOf(">") + 1
        val endIndex = xmlContent!!.lastIndexOf("<")
        if (xmlContent!!.substring(startIndex, endIndex).trim() == "true") return true
        else if (xmlContent!!.substring(startIndex, endIndex).trim() == "false") return false
        else return null
    }

    fun getValueAsDouble(): Double {
        val startIndex = xmlContent!!.indexOf(">") + 1
        val endIndex = xmlContent!!.lastIndexOf("</")
        return xmlContent!!.substring(startIndex, endIndex).toDouble()
    }

    /**
     * The slice runs from the first space to the end of the opening tag; the value starts
     * tag.length + 2 characters after the name, skipping the name, "=" and the opening quote, and
     * ends at the next quote. Example: for "<user id=\"42\">" the slice is " id=\"42\"", the name
     * is at 1, the value starts at 1 + 2 + 2 = 5, and the next quote is 2 further on, giving "42".
     */
    fun getAttributeAsString(attribute: String): String {
        val tag = attribute.trim()
        if (hasChildren) {
            val startIndex = xmlContent!!.indexOf(" ")
            // The attribute text runs from the first space up to the first ">".
            val endIndex = xmlContent!!.indexOf(">")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            return parsedResponse.substring(startValueIndex).substring(0, endValueIndex)
        } else {
            val startIndex = xmlContent!!.indexOf(" ")
            // For a self-closing element the slice stops at "/>".
            val endIndex = xmlContent!!.indexOf("/>")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            return parsedResponse.substring(startValueIndex).substring(0, endValueIndex)
        }
    }

    /**
     * Uses the same slicing as getAttributeAsString, then toInt, which throws
     * NumberFormatException on a non-integer value.
     */
    fun getAttributeAsInteger(attribute: String): Int {
        val tag = attribute.trim()
        if (hasChildren) {
            val startIndex = xmlContent!!.indexOf(" ")
            val endIndex = xmlContent!!.indexOf(">")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            return parsedResponse.substring(startValueIndex).substring(0, endValueIndex).toInt()
        } else {
            val startIndex = xmlContent!!.indexOf(" ")
            val endIndex = xmlContent!!.indexOf("/>")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            return parsedResponse.substring(startValueIndex).substring(0, endValueIndex).toInt()
        }
    }

    /**
     * Uses the same slicing as getAttributeAsString; the trimmed value must be exactly "true" or
     * "false".
     */
    fun getAttributeAsBoolean(attribute: String): Boolean? {
        val tag = attribute.trim()
        if (hasChildren) {
            val startIndex = xmlContent!!.indexOf(" ")
            val endIndex = xmlContent!!.indexOf(">")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            if (parsedResponse.substring(startValueIndex)
                    .substring(0, endValueIndex).trim() == "true"
            ) return true
            else if (parsedResponse.substring(startValueIndex)
                    .substring(0, endValueIndex).trim() == "false"
            ) return false
            // Reached for any other value text.
            return null
        } else {
            val startIndex = xmlContent!!.indexOf(" ")
            val endIndex = xmlContent!!.indexOf("/>")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            if (parsedResponse.substring(startValueIndex)
                    .substring(0, endValueIndex).trim() == "true"
            ) return true
            else if (parsedResponse.substring(startValueIndex)
                    .substring(0, endValueIndex).trim() == "false"
            ) return false
            return null
        }
    }

    fun getAttributeAsDouble(attribute: String): Double {
        val tag = attribute.trim()
        if (hasChildren) {
            val startIndex = xmlContent!!.indexOf(" ")
            val endIndex = xmlContent!!.indexOf(">")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            return parsedResponse.substring(startValueIndex).substring(0, endValueIndex).toDouble()
        } else {
            val startIndex = xmlContent!!.indexOf(" ")
            val endIndex = xmlContent!!.indexOf("/>")
            val parsedResponse = xmlContent!!.substring(startIndex, endIndex)
            val startValueIndex = parsedResponse.indexOf("$tag=\"") + tag.length + 2
            val endValueIndex = parsedResponse.substring(startValueIndex).indexOf('"')
            return parsedResponse.substring(startValueIndex).substring(0, endValueIndex).toDouble()
        }
    }

    /**
     * Collects each element with this tag, in document order, as an XMLObject marked with
     * hasChildren true.
     */
    fun getListOfItems(item: String): XMLList {
        val itemsList = XMLList()
        val tag = item.trim()
        val startIndex = xmlContent!!.indexOf("<$tag")
        // lastIndexOf makes the range end after the final closing tag, so it covers every item
        // from the first one on.
        val endIndex = xmlContent!!.lastIndexOf("</$tag>") + tag.length + 3
        var parsedResponse = xmlContent!!.substring(startIndex, endIndex)
        // count the opening tags: the range is cut before each one
        var nItems = 0
        // The loop count is the number of pieces that contain "<tag"; each piece starts at one
        // opening tag, so items written back to back are counted one by one.
        for (substring in parsedResponse.trim().split("(?=${Regex.escape("<$tag")})".toRegex())) {
            if (substring.contains("<$tag")) nItems++
        }
        // On each pass the first remaining "<tag" and the first "</tag>" after the removals
        // delimit the next item.
        for (i in 1..nItems) {
            val startingIndex = parsedResponse.indexOf("<$tag")
            val finalIndex = parsedResponse.indexOf("</$tag>") + tag.length + 3
            val chosenOne = parsedResponse.substring(startingIndex, finalIndex)
            itemsList.add(XMLObject(chosenOne, true))
            // Removing the extracted item moves the next indexOf calls on to the following item.
            // Only this copy is removed, so an identical later item is still read on its own pass.
            if (parsedResponse.contains(chosenOne)) parsedResponse =
                parsedResponse.replaceFirst(chosenOne, "")
        }
        return itemsList
    }

}

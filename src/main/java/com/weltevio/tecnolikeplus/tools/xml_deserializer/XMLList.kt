/*
 * Provides a list type that holds only XMLObject items. Each override just calls ArrayList, so
 * lookup, indexing and removal work exactly as they do in ArrayList.
 */
package com.weltevio.tecnolikeplus.tools.xml_deserializer

class XMLList : ArrayList<XMLObject>() {
    override fun contains(element: XMLObject): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: XMLObject): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: XMLObject): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: XMLObject): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): XMLObject {
        return super.removeAt(index)
    }
}

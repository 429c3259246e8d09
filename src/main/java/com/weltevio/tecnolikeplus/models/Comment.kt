/*
 * Mutable, open data holder for a comment tied to a post through postId. The only constructor
 * assigns all seven properties, overriding the initializers, including the default isFromWordpress
 * = true.
 */
package com.weltevio.tecnolikeplus.models

open class Comment {
    constructor(
        id: Int,
        userName: String?,
        userEmail: String?,
        postId: Int,
        content: String?,
        date: String?,
        isFromWordpress: Boolean
    ) {
        this.id = id
        this.userName = userName
        this.userEmail = userEmail
        this.postId = postId
        this.content = content
        this.date = date
        this.isFromWordpress = isFromWordpress
    }

    var id: Int = 0
    var userName: String? = ""
    var userEmail: String? = ""
    var postId: Int = 0
    var content: String? = ""
    var date: String? = ""
    var isFromWordpress: Boolean = true
}

/*
 * Labels for the kinds of rows a list can show, from article body to loading.
 */
package com.weltevio.tecnolikeplus.tools;

public enum ViewTypes {
    Description,
    Video,
    ArticleBody,
    Comment,
    Loading,
    Post,
    MustLoginForComment,
    SwitchNotification
}

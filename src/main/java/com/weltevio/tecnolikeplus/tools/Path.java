/*
 * Labels for the screen that navigation came from, kept in ObjectHolder.path.
 */
package com.weltevio.tecnolikeplus.tools;

public enum Path {

    ComeFromReading,
    ComeFromeHome,
    ComeFromDetails,
    ComeFromLogin

}

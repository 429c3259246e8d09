/*
 * Endpoint addresses for the statistics code: one lists users, one returns view counts, and one
 * records a new view.
 */
package com.weltevio.tecnolikeplus.stats;

public class StatsStrings {

    public static final String JSON_USERS = "https://noticias.example/webservices_app/users.php";
    public static final String JSON_VIEWS = "https://noticias.example/webservices_app/vistas.php";
    public static final String ADD_VIEW_URL = "https://noticias.example/webservices_app/insertar_vistas.php";

}

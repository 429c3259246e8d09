/*
 * Shared compile-time constants: the preferences file name and the keys stored in it, API settings
 * and a search query built from them, contact addresses, and the endpoints of the site's REST API
 * and its app web services. These are constant expressions, so their values are copied into every
 * class that uses them. A change takes effect only after those classes are recompiled.
 */
package com.weltevio.tecnolikeplus.tools;

public abstract class ConstantStrings {

    public static final String URL_GOOLE_PLAY_APP = "https://play.google.com/store/apps/details?id=com.weltevio.tecnolikeplus";
    /**
     * Name of the SharedPreferences file. Fcm keeps its own private copies of this name and of
     * MENSAJE_NOTIFICASION with the same text, so both places must change together or the saved
     * message lands in a different file or key.
     */
    public static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    /**
     * Keys inside that preferences file; each one names a stored value, so renaming a key makes
     * values saved under the old name unreadable.
     */
    public static final String TOKEN_FIREBASE = "token.usuario";
    public static final String MENSAJE_NOTIFICASION = "notificasion.servidor";
    public static final String IS_THE_FIRST_TIME_ON_APP = "first_time";

    public static final String NOMBRE = "nombre.cuenta";

    public static final String MODE_LITE = "data.mode";

    public static final String CORREO_USUARIO = "correo.usuario";
    public static final String CLAVE_USUARIO = "clave.usuario";
    public static final String TIPO_CUENTA = "tipocuenta.usuario";

    public static final String TITULO_SIZE = "titulos.size";
    public static final String TEXTO_SIZE = "textos.size";
    public static final String TEMA_SELECCIONADO = "tema.usuario";
    public static final String IMAGEN_USUARIO = "imagen.usuario";
    public static final String ID_CUENTA = "id.cuenta.usuario";

    public static final String WORDPRESS_KEY = "YOUR_WORDPRESS_KEY";
    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_KEY";
    public static final String CANAL_ID = "YOUR_CHANNEL_ID";
    /**
     * Built at compile time from CANAL_ID and YOUTUBE_API_KEY, so changing either one changes this
     * query, which asks for snippets of the channel's ten newest results ordered by date.
     */
    public static final String YOUTUBE_VIDEOS_CANAL = "https://videos.example/youtube/v3/search?part=snippet&channelId=" + CANAL_ID + "&order=date&maxResults=10&key=" + YOUTUBE_API_KEY;
    public static final String YOUTUBE_VIDEO = "https://videos.example/youtube/v3/videos";

    public static final String CORREO_CONTACTO = "contacto@noticias.example";
    public static final String CORREO_SOPORTE = "soporte@noticias.example";

    public static final String TECNOLIKE_ARTICULOS_JSON = "https://noticias.example/wp-json/wp/v2/posts";
    public static final String TECNOLIKE_COMMENTS_JSON = "https://noticias.example/wp-json/wp/v2/comments";

    /**
     * Holds the same text as TECNOLIKE_ARTICULOS_JSON; the two stay equal only while both are
     * edited together.
     */
    public static final String TECNOLIKE_ARTICULOS_JSON_HOME = "https://noticias.example/wp-json/wp/v2/posts";

    public static final String TECNOLIKE_COMMENTS_APP_JSON = "https://noticias.example/webservices_app/comentarios.php";
    public static final String TECNOLIKE_COMMENTS_APP_JSON_POST = "https://noticias.example/webservices_app/insertar_comentario.php";
    public static final String TECNOLIKE_COMMENTS_APP_JSON_DELETE = "https://noticias.example/webservices_app/eliminar_comentario.php";

    public static final String TECNOLIKE_ANUNCIOS_JSON = "https://noticias.example/webservices_app/obtener_anuncios.php";
    public static final String TECNOLIKE_ANUNCIOS_VIEWS = "https://noticias.example/webservices_app/vistas_anuncio.php";
    public static final String TECNOLIKE_ANUNCIOS_MODIFICAR = "https://noticias.example/webservices_app/modificar_anuncio.php";
    public static final String TECNOLIKE_ANUNCIOS_AGREGAR_VISTA = "https://noticias.example/webservices_app/insertar_vistas_anuncios.php";
    public static final String TECNOLIKE_ESTADISTICAS_MES_ANTERIOR = "https://noticias.example/webservices_app/estadisticas.php";
    public static final String TECNOLIKE_CERRAR_ESTADISTICAS = "https://noticias.example/webservices_app/insertar_estadisticas.php";

    public static final String TECNOLIKE_ESTADO_SERVER = "https://noticias.example/webservices_app/servidor.php";
    // Link para saber si los servicios se encuentran activos.
    public static final String TECNOLIKE_AJUSTES_SERVER = "https://noticias.example/webservices_app/estado_servidor.php";

}

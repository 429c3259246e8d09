// Backend stand-in for the app's web services (stubs/server): everything the services keep, in
// memory, loaded from stubs/server/data/datos.json, and the answer of each service. Lists hold
// records (org.json objects) with the fields the app reads from each service.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

    static final String SITE = "https://noticias.example/";
    static final String IMAGES = SITE + "imagenes/";
    static final String AUDIO = "https://podcasts.example/audio/";

    /** One answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public final JSONObject servidor;
    public final List<JSONObject> usuariosWp = new ArrayList<>();
    public final List<JSONObject> posts = new ArrayList<>();
    public final List<JSONObject> comentariosWp = new ArrayList<>();
    public final List<JSONObject> comentariosApp = new ArrayList<>();
    /** Accounts with their password hash ("clave") and push token. */
    public final List<JSONObject> cuentas = new ArrayList<>();
    public final List<JSONObject> anuncios = new ArrayList<>();
    public final List<JSONObject> vistasAnuncios = new ArrayList<>();
    /** Article (tipo A) and podcast (tipo P) views of the month not yet closed. */
    public final List<JSONObject> vistas = new ArrayList<>();
    /** Every view ever logged, closed months included (what an author's counts read). */
    public final List<JSONObject> historialVistas = new ArrayList<>();
    /** The last closed month, or null while none was closed. */
    public JSONObject mesAnterior;
    public final List<JSONObject> notificaciones = new ArrayList<>();
    /** Uploaded pictures by file name. */
    public final Map<String, byte[]> subidas = new HashMap<>();
    final JSONObject podcast;
    final JSONObject canal;
    /** Every placeholder picture the data names. */
    private final Set<String> placeholders = new HashSet<>();
    private final Map<List<JSONObject>, Integer> sequences = new IdentityHashMap<>();

    Store(String dataPath) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("[\\w-]+\\.png").matcher(text);
        while (m.find()) placeholders.add(m.group());
        JSONObject data = new JSONObject(text);
        servidor = data.getJSONObject("servidor");
        podcast = data.getJSONObject("podcast");
        canal = data.getJSONObject("canal");
        for (JSONObject a : list(data.getJSONArray("autores"))) {
            usuariosWp.add(o("id", a.getInt("id"), "name", a.getString("nombre")));
        }
        for (JSONObject p : list(data.getJSONArray("posts"))) posts.add(wpPost(p));
        posts.sort(Comparator.comparing((JSONObject p) -> p.optString("date")).reversed());
        for (JSONObject c : list(data.getJSONArray("comentarios_wp"))) {
            comentariosWp.add(o("id", c.getInt("id"), "post", c.getInt("post"), "author_name", c.getString("autor"),
                    "date", c.getString("fecha"), "content", o("rendered", "<p>" + c.getString("contenido") + "</p>\n")));
        }
        comentariosApp.addAll(list(data.getJSONArray("comentarios_app")));
        cuentas.addAll(list(data.getJSONArray("cuentas")));
        for (JSONObject c : cuentas) {
            if (!c.getString("imagen").isEmpty()) c.put("imagen", IMAGES + c.getString("imagen"));
        }
        anuncios.addAll(list(data.getJSONArray("anuncios")));
        for (JSONObject a : anuncios) a.put("imagen", IMAGES + a.getString("imagen"));
    }

    // ---------------------------------------------------------------- WordPress

    private JSONObject wpPost(JSONObject p) throws JSONException {
        String slug = slug(p.getString("titulo"));
        return o("id", p.getInt("id"), "date", p.getString("fecha"), "slug", slug, "type", "post",
                "link", SITE + slug + "/", "title", o("rendered", p.getString("titulo")),
                "content", o("rendered", p.getString("contenido")), "author", p.getInt("autor"),
                "format", "standard", "categories", p.getJSONArray("categorias"),
                "jetpack_featured_media_url", IMAGES + p.getString("imagen"));
    }

    /** GET posts: categories, per_page, page, as WordPress filters and pages them. */
    Reply posts(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : posts) {
            if (q.containsKey("categories") && !anyIn(p.getJSONArray("categories"), q.get("categories"))) continue;
            found.add(p);
        }
        return page(found, q);
    }

    Reply post(int id) {
        for (JSONObject p : posts) if (p.optInt("id") == id) return json(200, p);
        return error(404, "No encontrado");
    }

    /** GET search: the ids of the posts whose title and body hold every word. */
    Reply search(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : posts) {
            // Each hit carries only its id, where WordPress search results also hold title, url,
            // type and subtype; posts are the only kind searched.
            if (matches(p, q.getOrDefault("search", ""))) found.add(o("id", p.getInt("id")));
        }
        return page(found, q);
    }

    Reply commentsWp(Map<String, String> q) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : comentariosWp) {
            if (!q.containsKey("post") || ids(q.get("post")).contains(c.optInt("post"))) found.add(c);
        }
        found.sort(Comparator.comparing((JSONObject c) -> c.optString("date")).reversed());
        return page(found, q);
    }

    Reply usersWp() {
        // All users come back in one array whatever the query, whereas WordPress pages this
        // endpoint like posts (per_page and page, 10 by default).
        return json(200, new JSONArray(usuariosWp));
    }

    /** per_page (default 10); a page past the last one is answered 400. */
    private Reply page(List<JSONObject> all, Map<String, String> q) {
        // Any per_page is taken: WordPress answers a value outside 1 to 100 with a 400, while here
        // a larger value is served as asked and 0 makes the division below throw, which route
        // answers with a 500.
        int perPage = Integer.parseInt(q.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        // No totals are sent: WordPress adds X-WP-Total and X-WP-TotalPages headers to each page,
        // and these replies carry no such headers.
        int pages = (all.size() + perPage - 1) / perPage;
        if (page > pages && !all.isEmpty()) return error(400, "No hay más páginas");
        // A page below 1, which WordPress refuses with a 400, gives a negative offset here, e.g.
        // page 0 at 10 a page gives from -10, so subList throws and route answers 500.
        int from = Math.min((page - 1) * perPage, all.size());
        return json(200, new JSONArray(all.subList(from, Math.min(from + perPage, all.size()))));
    }

    private static boolean matches(JSONObject post, String words) {
        String text = plain(post.optJSONObject("title").optString("rendered") + " "
                + post.optJSONObject("content").optString("rendered").replaceAll("<[^>]*>", " "));
        for (String w : plain(words).split("\\s+")) if (!text.contains(w)) return false;
        return true;
    }

    // ---------------------------------------------------------------- PHP services

    /** The service of webservices/ and webservices_app/ named by the file; null when there is none. */
    Reply php(String name, Map<String, String> q) throws JSONException {
        switch (name) {
            case "login.php": return login(q);
            case "crear_cuenta.php": return crearCuenta(q);
            case "editar_nombre.php": return editarNombre(q);
            case "editar_clave.php": return editarClave(q);
            case "insertar_imagen_perfil.php": return imagenPerfil(q);
            case "users.php": return usuarios();
            case "enviar_notificacion.php": return notificacion(q);
            case "comentarios.php": return comentarios(q);
            case "insertar_comentario.php": return insertarComentario(q);
            case "eliminar_comentario.php": return eliminarComentario(q);
            case "obtener_anuncios.php": return json(200, new JSONArray(anuncios));
            case "vistas_anuncio.php": return json(200, new JSONArray(vistasAnuncios));
            case "modificar_anuncio.php": return modificarAnuncio(q);
            case "insertar_anuncio.php": return insertarAnuncio(q);
            case "insertar_vistas_anuncios.php": return vistaAnuncio(q);
            case "insertar_vistas.php": return insertarVista(q);
            case "vistas.php": return vistas(q);
            case "estadisticas.php": return estadisticas();
            case "insertar_estadisticas.php": return cerrarMes();
            case "servidor.php": return json(200, new JSONArray().put(servidor));
            case "estado_servidor.php": return estadoServidor(q);
            default: return null;
        }
    }

    private Reply login(Map<String, String> q) throws JSONException {
        JSONObject c = cuenta("correo", q.get("correo"));
        if (c == null || !c.getString("clave").equals(q.get("clave"))) return text("error_login");
        return json(200, o("id", c.getInt("id"), "nombre", c.getString("nombre"), "correo", c.getString("correo"),
                "tipo", c.getString("tipo"), "imagen", c.getString("imagen")));
    }

    private Reply crearCuenta(Map<String, String> q) throws JSONException {
        if (blank(q, "nombre", "correo", "clave")) return text("no_registro");
        if (cuenta("correo", q.get("correo")) != null) return text("error_cuenta_existe");
        cuentas.add(o("id", nextId(cuentas), "nombre", q.get("nombre"), "correo", q.get("correo"),
                "clave", q.get("clave"), "tipo", "usuario", "imagen", "",
                "token_firebase", q.getOrDefault("token_firebase", "")));
        return text("registro");
    }

    /** The account of the id whose password hash is the one sent, or null. */
    private JSONObject cuentaConClave(Map<String, String> q) throws JSONException {
        JSONObject c = cuenta("id", q.get("id"));
        return c != null && c.getString("clave").equals(q.get("clave")) ? c : null;
    }

    private Reply editarNombre(Map<String, String> q) throws JSONException {
        JSONObject c = cuentaConClave(q);
        if (c == null || blank(q, "nombre")) return text("no_actualizado");
        c.put("nombre", q.get("nombre"));
        return text("actualizado");
    }

    private Reply editarClave(Map<String, String> q) throws JSONException {
        JSONObject c = cuentaConClave(q);
        if (c == null || blank(q, "nueva_clave")) return text("no_actualizado");
        c.put("clave", q.get("nueva_clave"));
        return text("actualizado");
    }

    /** Stores the picture (base64) and answers the address it is served at. */
    private Reply imagenPerfil(Map<String, String> q) throws JSONException {
        JSONObject c = cuenta("id", q.get("id"));
        byte[] bytes = base64(q.get("imagen"));
        if (c == null || bytes == null) return json(200, o("success", false));
        String name = "perfil_" + c.getInt("id") + "_" + (subidas.size() + 1) + "." + Media.extension(bytes);
        subidas.put(name, bytes);
        c.put("imagen", IMAGES + name);
        return json(200, o("success", true, "imagen", IMAGES + name));
    }

    private Reply usuarios() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : cuentas) {
            out.put(o("id", c.getInt("id"), "nombre", c.getString("nombre"), "correo", c.getString("correo"),
                    "tipo", c.getString("tipo")));
        }
        return json(200, out);
    }

    private Reply notificacion(Map<String, String> q) {
        if (blank(q, "titulo", "mensaje", "topic")) return text("no_enviado");
        notificaciones.add(o("titulo", q.get("titulo"), "mensaje", q.get("mensaje"), "topic", q.get("topic"),
                "fecha", now()));
        return text("enviado");
    }

    private Reply comentarios(Map<String, String> q) {
        JSONArray out = new JSONArray();
        for (JSONObject c : comentariosApp) {
            if (String.valueOf(c.optInt("idArticulo")).equals(q.get("idArticulo"))) out.put(c);
        }
        return json(200, out);
    }

    private Reply insertarComentario(Map<String, String> q) {
        int post = number(q.get("idArticulo"));
        if (post < 0 || blank(q, "nombre", "correo", "comentario")) return text("no_insertado");
        comentariosApp.add(o("id", nextId(comentariosApp), "nombre", q.get("nombre"), "correo", q.get("correo"),
                "idArticulo", post, "comentario", q.get("comentario"), "fecha", now()));
        return text("insertado");
    }

    /** Only the author of the comment (same e-mail) removes it. */
    private Reply eliminarComentario(Map<String, String> q) {
        for (JSONObject c : comentariosApp) {
            if (String.valueOf(c.optInt("id")).equals(q.get("id")) && c.optString("correo").equalsIgnoreCase(q.get("correo"))) {
                comentariosApp.remove(c);
                return text("eliminado");
            }
        }
        return text("no_eliminado");
    }

    /** operacion is activar, desactivar or eliminar; a refusal answers error, as for the server state. */
    private Reply modificarAnuncio(Map<String, String> q) throws JSONException {
        JSONObject a = find(anuncios, "id", q.get("id"));
        String op = q.getOrDefault("operacion", "");
        if (a == null || !op.matches("activar|desactivar|eliminar")) return text("error");
        if (op.equals("eliminar")) anuncios.remove(a);
        else a.put("activado", op.equals("activar") ? 1 : 0);
        return text("actualizado");
    }

    private Reply insertarAnuncio(Map<String, String> q) {
        if (blank(q, "titulo", "patrocinador", "descripcion")) return text("no_registro");
        int id = nextId(anuncios);
        String imagen = "";
        if (!blank(q, "imagen")) {
            byte[] bytes = base64(q.get("imagen"));
            if (bytes == null) return text("no_registro");
            String name = "anuncio_" + id + "." + Media.extension(bytes);
            subidas.put(name, bytes);
            imagen = IMAGES + name;
        }
        anuncios.add(o("id", id, "titulo", q.get("titulo"), "patrocinador", q.get("patrocinador"),
                "descripcion", q.get("descripcion"), "autor", q.getOrDefault("autor", ""),
                "telefono", q.getOrDefault("telefono", ""), "telegram", q.getOrDefault("telegram", ""),
                "correo", q.getOrDefault("correo", ""), "imagen", imagen,
                "fecha", LocalDate.now().toString(), "activado", 1));
        return text("registro");
    }

    private Reply vistaAnuncio(Map<String, String> q) {
        if (find(anuncios, "id", q.get("idAnuncio")) == null) return text("no_registro");
        vistasAnuncios.add(o("id", nextId(vistasAnuncios), "id_anuncio", number(q.get("idAnuncio")),
                "correo", q.getOrDefault("correo", ""), "fecha", now()));
        return text("registro");
    }

    /** tipo A is an article view (its author is kept for the author's counts), P a podcast one. */
    private Reply insertarVista(Map<String, String> q) {
        String tipo = q.getOrDefault("tipo", "").toUpperCase(Locale.ROOT);
        int id = number(q.get("idArticulo"));
        if (id < 0 || !tipo.matches("[AP]")) return text("no_registro");
        JSONObject post = tipo.equals("A") ? find(posts, "id", String.valueOf(id)) : null;
        JSONObject v = o("id", nextId(historialVistas), "idArticulo", id, "correo", q.getOrDefault("correo", ""),
                "titulo", q.getOrDefault("titulo", ""), "tipo", tipo, "autor", post == null ? 0 : post.optInt("author"),
                "fecha", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        vistas.add(v);
        historialVistas.add(v);
        return text("registro");
    }

    /** Without autor: this month's views; with autor: every view of that author's articles. */
    private Reply vistas(Map<String, String> q) {
        if (!q.containsKey("autor")) return json(200, new JSONArray(vistas));
        JSONArray out = new JSONArray();
        for (JSONObject v : historialVistas) {
            if (String.valueOf(v.optInt("autor")).equals(q.get("autor"))) out.put(v);
        }
        return json(200, out);
    }

    private Reply estadisticas() {
        if (mesAnterior == null) return json(200, o("success", false, "articulos", 0, "podcast", 0, "fecha", "sin datos"));
        return json(200, mesAnterior);
    }

    /** Closes the month: its article and podcast views become the last month's figures. */
    private Reply cerrarMes() {
        if (vistas.isEmpty()) return text("no_datos");
        int articulos = 0;
        for (JSONObject v : vistas) if (v.optString("tipo").equals("A")) articulos++;
        mesAnterior = o("success", true, "articulos", articulos, "podcast", vistas.size() - articulos,
                "fecha", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        vistas.clear();
        return text("registro");
    }

    /**
     * Only the admin role switches the state; estado 0 is off, 1 on, with the reason shown. The caller takes
     * any answer holding "actualizado" as done, so a refusal answers "error".
     */
    private Reply estadoServidor(Map<String, String> q) throws JSONException {
        String estado = q.getOrDefault("estado", "");
        if (!"admin".equals(q.get("rol")) || !estado.matches("[01]")) return text("error");
        servidor.put("estado", Integer.parseInt(estado));
        servidor.put("mensaje", q.getOrDefault("mensaje", ""));
        return text("actualizado");
    }

    // ---------------------------------------------------------------- podcast, videos, pictures

    /** The RSS feed, cut by the app as plain text: a title in CDATA when it holds markup characters, enclosure first self-closing tag of an item. */
    Reply rss() throws JSONException {
        DateTimeFormatter rfc = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        List<JSONObject> episodios = list(podcast.getJSONArray("episodios"));
        episodios.sort(Comparator.comparing((JSONObject e) -> e.optString("fecha")).reversed());
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">\n<channel>\n")
                .append("<image>\n<url>").append(IMAGES).append(podcast.getString("imagen")).append("</url>\n</image>\n")
                .append("<pubDate>").append(LocalDateTime.parse(episodios.get(0).getString("fecha")).format(rfc)).append("</pubDate>\n")
                .append("<itunes:summary>").append(esc(podcast.getString("resumen"))).append("</itunes:summary>\n");
        for (JSONObject e : episodios) {
            String titulo = e.getString("titulo");
            x.append("<item>\n")
                    .append("<title>").append(titulo.equals(esc(titulo)) ? titulo : "<![CDATA[" + titulo + "]]>").append("</title>\n")
                    .append("<pubDate>").append(LocalDateTime.parse(e.getString("fecha")).format(rfc)).append("</pubDate>\n")
                    .append("<enclosure url=\"").append(AUDIO).append(e.getString("audio"))
                    .append("\" length=\"").append(Media.mp3Length(e.getInt("duracion")))
                    .append("\" type=\"audio/mpeg\"/>\n")
                    .append("<itunes:summary>").append(esc(e.getString("resumen"))).append("</itunes:summary>\n")
                    .append("<itunes:duration>").append(e.getInt("duracion")).append("</itunes:duration>\n")
                    .append("<itunes:season>").append(e.getInt("temporada")).append("</itunes:season>\n")
                    .append("<itunes:episode>").append(e.getInt("episodio")).append("</itunes:episode>\n")
                    .append("</item>\n");
        }
        x.append("</channel>\n</rss>\n");
        return new Reply(200, "application/rss+xml; charset=UTF-8", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    Reply audio(String name) throws JSONException {
        for (JSONObject e : list(podcast.getJSONArray("episodios"))) {
            if (e.getString("audio").equals(name)) return new Reply(200, "audio/mpeg", Media.mp3(e.getInt("duracion")));
        }
        return null;
    }

    Reply image(String name) {
        byte[] bytes = subidas.containsKey(name) ? subidas.get(name) : placeholders.contains(name) ? Media.png(name) : null;
        return bytes == null ? null : new Reply(200, Media.contentType(bytes), bytes);
    }

    /** Channel search, newest first; the page token is the offset of the page it names. */
    Reply videoSearch(Map<String, String> q) throws JSONException {
        // The YouTube Data API takes maxResults from 0 to 50 and refuses larger values; here any
        // number is served as asked.
        int max = Integer.parseInt(q.getOrDefault("maxResults", "5"));
        String token = q.getOrDefault("pageToken", "pagina0");
        // The YouTube Data API hands out opaque page tokens; here a token is "pagina" and the
        // offset, e.g. with 12 videos and maxResults 5 the next tokens are pagina5 then pagina10,
        // and a token of another form makes this parse throw.
        int from = Integer.parseInt(token.substring(6));
        // The key and part parameters, which the YouTube Data API requires, are not read here.
        List<JSONObject> all = q.getOrDefault("channelId", "").equals(canal.getString("id"))
                ? list(canal.getJSONArray("videos")) : new ArrayList<>();
        // Newest first regardless of any order parameter, whereas the YouTube Data API sorts
        // search results by relevance unless order=date is asked.
        all.sort(Comparator.comparing((JSONObject v) -> v.optString("fecha")).reversed());
        JSONArray items = new JSONArray();
        for (JSONObject v : all.subList(Math.min(from, all.size()), Math.min(from + max, all.size()))) {
            items.put(o("id", o("videoId", v.getString("id")), "snippet", snippet(v)));
        }
        // The answer holds only items and perhaps nextPageToken, without the kind, etag and
        // pageInfo fields the API also returns.
        JSONObject out = o("items", items);
        if (from + max < all.size()) out.put("nextPageToken", "pagina" + (from + max));
        return json(200, out);
    }

    Reply videos(Map<String, String> q) throws JSONException {
        // part is only searched for snippet and statistics: an empty or missing part, which the
        // YouTube Data API refuses, gives items holding just an id here.
        String part = q.getOrDefault("part", "");
        JSONArray items = new JSONArray();
        for (JSONObject v : list(canal.getJSONArray("videos"))) {
            if (!ids(q.getOrDefault("id", ""), v.getString("id"))) continue;
            JSONObject item = o("id", v.getString("id"));
            if (part.contains("snippet")) item.put("snippet", snippet(v));
            if (part.contains("statistics")) {
                item.put("statistics", o("viewCount", String.valueOf(v.getInt("vistas")),
                        "likeCount", String.valueOf(v.getInt("likes")), "dislikeCount", String.valueOf(v.getInt("dislikes"))));
            }
            items.put(item);
        }
        return json(200, o("items", items));
    }

    private JSONObject snippet(JSONObject v) throws JSONException {
        String thumb = IMAGES + v.getString("miniatura");
        return o("publishedAt", v.getString("fecha"), "title", v.getString("titulo"),
                "description", v.getString("descripcion"),
                "thumbnails", o("default", o("url", thumb), "medium", o("url", thumb)),
                "channelTitle", canal.getString("titulo"));
    }

    // ---------------------------------------------------------------- small helpers

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(String body) {
        return new Reply(200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A refusal: the status, with a short plain message (the app reads only the status). */
    static Reply error(int status, String message) {
        // WordPress and the YouTube Data API send error bodies as JSON objects with a code and
        // message; these refusals are plain text.
        return new Reply(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject o(Object... keysAndValues) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) j.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject cuenta(String key, String value) {
        if (key.equals("id")) return find(cuentas, "id", value);
        for (JSONObject c : cuentas) if (c.optString(key).equalsIgnoreCase(value)) return c;
        return null;
    }

    private static JSONObject find(List<JSONObject> list, String key, String id) {
        for (JSONObject j : list) if (String.valueOf(j.optInt(key)).equals(id)) return j;
        return null;
    }

    /** A new id for the list, never one it held before (as an auto-increment column). */
    private int nextId(List<JSONObject> list) {
        int next = sequences.getOrDefault(list, 1);
        for (JSONObject j : list) next = Math.max(next, j.optInt("id") + 1);
        sequences.put(list, next + 1);
        return next;
    }

    private static boolean blank(Map<String, String> q, String... keys) {
        for (String k : keys) if (q.get(k) == null || q.get(k).trim().isEmpty()) return true;
        return false;
    }

    /** A non-negative number, or -1 when the text is none. */
    private static int number(String s) {
        return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    private static List<Integer> ids(String commaList) {
        List<Integer> out = new ArrayList<>();
        for (String s : commaList.split(",")) if (number(s.trim()) >= 0) out.add(number(s.trim()));
        return out;
    }

    private static boolean ids(String commaList, String id) {
        for (String s : commaList.split(",")) if (s.trim().equals(id)) return true;
        return false;
    }

    private static boolean anyIn(JSONArray values, String commaList) {
        List<Integer> wanted = ids(commaList);
        for (int i = 0; i < values.length(); i++) if (wanted.contains(values.optInt(i))) return true;
        return false;
    }

    private static byte[] base64(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Lower case without accents, as the site's search compares. */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String slug(String title) {
        return plain(title).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

/*
 * Lets the user search the site's posts and open one in ReadArticleActivity. Tapping the search
 * button clears both lists, cancels requests still queued under the "search_query" tag, and asks
 * the WordPress search endpoint for up to 50 matching ids. Each id then gets its own post request,
 * and each parsed Article is appended to articleList, the same list instance the ArticlesAdapter
 * displays. The loading card is shown on the tap and hidden by an empty result, an error or any
 * post response. cargarTema must run before setThemeApp, because it fills the preference that
 * setThemeApp reads.
 */
package com.weltevio.tecnolikeplus.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.adapters.ArticlesAdapter
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener
import com.weltevio.tecnolikeplus.app.AppStart
import com.weltevio.tecnolikeplus.models.realm_models.Article
import com.weltevio.tecnolikeplus.tools.ConnectionTools

import org.json.JSONException

import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SearchActivity : AppCompatActivity(), RecyclerViewAdapterClickListener {
    private var recyclerView: RecyclerView? = null
    private lateinit var btnAtras: ImageView
    private lateinit var btnBuscar: ImageView
    /**
     * searchArticle appends the encoded query and the page size to this endpoint.
     */
    private val searchUrl: String = "https://tecnolikeplus.com/wp-json/wp/v2/search"
    /**
     * Holds only the ids of the latest search, since each tap clears it before the new ids are
     * added.
     */
    private var articleIdList = ArrayList<Int>()
    /**
     * The adapter is given this exact instance, so adding to it and calling notifyDataSetChanged
     * is how results reach the screen. Assigning a new list here would leave the adapter showing
     * the old one. The capacity of 50 matches per_page.
     */
    private var articleList = ArrayList<Article>(50)
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * setThemeApp acts on "auto", "claro" or "oscuro"; any other value leaves the night mode as it
     * is.
     */
    private var temaActual: String? = null
    private lateinit var dateCurrentTime: Date
    private lateinit var inputSearch: EditText
    private lateinit var cardViewLoading: CardView

    private lateinit var adapter: ArticlesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Must come before setThemeApp, which reads temaActual.
        cargarTema()

        btnAtras = findViewById(R.id.btn_atras)
        btnBuscar = findViewById(R.id.btn_buscar)
        inputSearch = findViewById(R.id.input_buscador)
        recyclerView = findViewById(R.id.recyclerSearch)
        cardViewLoading = findViewById(R.id.loading_bar_cardview)

        cardViewLoading.visibility = View.GONE

        setThemeApp()

        btnAtras.setOnClickListener {
            this.finish()
        }

        btnBuscar.setOnClickListener {
            // With no connection the tap does nothing and shows no message.
            if (ConnectionTools.isConnectedToInternet(this)) {
                // Finds the same view that is already held in inputSearch.
                val searchBar: EditText = findViewById(R.id.input_buscador)
                val buscado: Editable = searchBar.text

                if (buscado.isNotEmpty()) {
                    cardViewLoading.visibility = View.VISIBLE

                    articleIdList.clear()
                    articleList.clear()
                    // The listener only runs after onCreate has returned, so adapter has been
                    // assigned by then.
                    adapter.notifyDataSetChanged()

                    // Drops the search and article requests still queued under the "search_query"
                    // tag, so a slow earlier search cannot add its posts to the freshly cleared list.
                    AppStart.getInstance().cancelPendingRequests("search_query")

                    searchArticle(inputSearch.text.toString())
                } else {
                    Toast.makeText(this, "Escriba un término para buscar", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // The adapter reads articleList directly; see the field comment.
        adapter = ArticlesAdapter(articleList, this, R.layout.item_articulo, null)
        adapter.setRecyclerViewAdapterClickListener(this)
        recyclerView?.setAdapter(adapter)
        recyclerView?.setLayoutManager(linearLayoutManager)

    }

    private fun searchArticle(query: String) {
        // The query is trimmed and form-encoded, with spaces becoming '+'. For example, " android
        // tv " gives ?search=android+tv&per_page=50.
        val searchJsonArrayQuery = "$searchUrl?search=${URLEncoder.encode(query.trim(), "UTF-8")}&per_page=50"

        val searchRequest = JsonArrayRequest(
            Request.Method.GET,
            searchJsonArrayQuery,
            null,
            { response ->
                if (response.length() == 0) {
                    // An empty array means no post requests are sent, so the loading card is
                    // hidden here.
                    Toast.makeText(this, "No se encontraron resultados", Toast.LENGTH_SHORT).show()
                    cardViewLoading.visibility = View.GONE
                } else {
                    // Collects the "id" of each result object, keeping the order the server
                    // returned.
                    for (i in 0..(response.length() - 1)) {
                        val idNumber = response.getJSONObject(i).getInt("id")
                        articleIdList.add(idNumber)
                    }

                    // Sends one request per id, so 50 hits means 50 concurrent requests, all
                    // tagged for cancellation.
                    for (articleIdListItem in articleIdList) {
                        requestArticleById(articleIdListItem)
                    }
                }
            },
            { err ->
                if (err is TimeoutError) {
                    Toast.makeText(this, "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show()
                }
                if (err is ServerError) {
                    Toast.makeText(this, "El servidor no responde en estos momentos, inténtelo más tarde", Toast.LENGTH_LONG).show()
                }
                if (err is NetworkError) {
                    Toast.makeText(this, "Ha ocurrido un cambio en la red y su conexión a internet está fallando", Toast.LENGTH_LONG).show()
                }
                // Errors of other types still hide the card, but show no toast.
                cardViewLoading.visibility = View.GONE
            }
        )

        // Tagged "search_query" like the article requests, so a newer search cancels it before
        // its ids reach the cleared articleIdList.
        searchRequest.setShouldCache(false)
        AppStart.getInstance().addToRequestQueue(searchRequest, "search_query")
    }

    private fun requestArticleById(articleId: Int) {
        // For example, id 123 yields the posts URL ending in "/123".
        val jsonObjectRequestQuery = String.format(
            Locale.getDefault(),
            "%s/%d",
            "https://tecnolikeplus.com/wp-json/wp/v2/posts",
            articleId
        )

        val articleRequest = JsonObjectRequest(
            Request.Method.GET,
            jsonObjectRequestQuery,
            null,
            { response ->
                try {
                    val arrayTitle = response.getJSONObject("title")
                    val arrayContent = response.getJSONObject("content")
                    val arrayCategories = response.getJSONArray("categories")
                    val autor = response.getInt("author")
                    // Keeps only the first category. An empty categories array throws
                    // JSONException here, so that post is skipped.
                    val categoriaNumber = arrayCategories.getInt(0)
                    val date = response.getString("date")
                    val content = arrayContent.getString("rendered")
                    val title = arrayTitle.getString("rendered")
                    val link = response.getString("link")
                    val imageUrl = response.getString("jetpack_featured_media_url")
                    val slug = response.getString("slug")

                    // Posts are appended in the order their responses arrive, which can differ
                    // from the search ranking.
                    articleList.add(
                        Article(
                            response.getInt("id"),
                            title,
                            content,
                            date,
                            categoriaNumber,
                            autor,
                            imageUrl,
                            link,
                            slug
                        )
                    )
                } catch (e: JSONException) {
                    // A post missing any read field is dropped, but the code below still refreshes
                    // the list and hides the card.
                    e.printStackTrace()
                }

                adapter.notifyDataSetChanged()
                // Runs on the first post response, so later posts can keep appearing after the
                // card is gone.
                cardViewLoading.visibility = View.GONE
            },
            { err ->
                if (err is TimeoutError) {
                    Toast.makeText(this, "El tiempo de espera se ha agotado", Toast.LENGTH_LONG).show()
                }
                if (err is ServerError) {
                    Toast.makeText(this, "El servidor no responde en estos momentos, inténtelo más tarde", Toast.LENGTH_LONG).show()
                }
                if (err is NetworkError) {
                    Toast.makeText(this, "Ha ocurrido un cambio en la red y  su conexión a internet está fallando", Toast.LENGTH_LONG).show()
                }
                cardViewLoading.visibility = View.GONE
            }
        )

        articleRequest.setShouldCache(false)
        // With Volley's backoff the timeout grows by timeout × multiplier: 8000 ms on the first
        // try, then 16000 ms on the single retry. The search request keeps Volley's default
        // policy.
        articleRequest.retryPolicy = DefaultRetryPolicy(
            8000, //8S
            1, //Maximo de intentos de recarga
            1f //Multiplicador de intento que es 1
        )
        AppStart.getInstance().addToRequestQueue(articleRequest, "search_query")
    }

    override fun onRecyclerViewItemClicked(clickedView: View?, position: Int, parentView: View?) {
        // position indexes the adapter's backing list, so it maps directly to the tapped row.
        val article: Article = articleList[position]

        val readArticle = Intent(this, ReadArticleActivity::class.java)

        // These extra keys must match what ReadArticleActivity reads.
        readArticle.putExtra("id", article.id)
        readArticle.putExtra("title", article.title)
        readArticle.putExtra("author", article.autor)
        readArticle.putExtra("date", article.date)
        readArticle.putExtra("image", article.imageUrl)
        readArticle.putExtra("content", article.content)
        readArticle.putExtra("link", article.link)
        readArticle.putExtra("category", article.category)
        readArticle.putExtra("slug", article.slug)

        startActivity(readArticle)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // Closes the screen itself, and returns false so the framework does no further up
        // navigation.
        return false
    }

    private fun setThemeApp() {
        // The time is sampled once per call, so the auto theme is decided at creation time.
        dateCurrentTime = Calendar.getInstance().time
        when (temaActual) {
            "auto" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                } else {
                    // Before Android Q, "auto" means night for hours 0–7 and 20–23. For example,
                    // 7:45 gives hour 7 and night; 19:30 gives hour 19 and light.
                    if (dateCurrentTime.hours in 0..7 || dateCurrentTime.hours >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
            }
            "claro" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "oscuro" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    private fun cargarTema() {
        sharedPreferences = getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
        // Falls back to "auto" when no theme has been saved.
        temaActual = sharedPreferences.getString("tema.usuario", "auto")
    }
}

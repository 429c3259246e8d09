/*
 * Sets up the main screen: a drawer of blog categories and user options, a toolbar wired to the
 * navigation graph, and the app's light or dark mode. onCreate colors every drawer title, builds
 * one AppBarConfiguration shared with onSupportNavigateUp, then calls cargarDatos before
 * setThemeApp, because temaActual is only assigned inside cargarDatos. The options menu reads the
 * stored email again to hide the login action when someone is signed in. It also places the search
 * item in ObjectHolder. The login and search actions open other activities.
 */
package com.weltevio.tecnolikeplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;
import java.util.Date;

public class CategoriasBlogActivity extends AppCompatActivity {

    // Variables para Preferencias
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    /**
     * Preference key for the theme choice; setThemeApp acts on "auto", "claro" and "oscuro", and
     * cargarDatos falls back to "auto" when nothing is stored.
     */
    private static final String TEMA_SELECCIONADO = "tema.usuario";
    /**
     * Preference key for the signed-in user's email; onCreateOptionsMenu treats a stored value
     * longer than one character as a logged-in user.
     */
    private static final String CORREO_USUARIO = "correo.usuario";

    /**
     * Built once in onCreate and reused by onSupportNavigateUp, so the Up button and the drawer
     * agree on which destinations are top level.
     */
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Null until cargarDatos runs; onCreate reads the preference before passing this to
     * setThemeApp.
     */
    private String temaActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorias_blog);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps each drawer icon in its own drawable colors instead of the
        // NavigationView's single tint.
        navigationView.setItemIconTintList(null);
        // NAV ITEMS: titulos con el color de texto primario
        MenuItem navItemHome = navigationView.getMenu().findItem(R.id.nav_home);
        // A ForegroundColorSpan over the whole title, from 0 to its length, overrides the
        // NavigationView's item text color. Each block below repeats this for one item. findItem
        // returns null for an id absent from the menu, and getTitle would then throw.
        SpannableString ssNavItemHome = new SpannableString(navItemHome.getTitle());
        ssNavItemHome.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemHome.length(),0);
        navItemHome .setTitle(ssNavItemHome);

        MenuItem navItemTutoriales = navigationView.getMenu().findItem(R.id.nav_tutoriales);
        SpannableString ssNavItemTutoriales = new SpannableString(navItemTutoriales.getTitle());
        ssNavItemTutoriales.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemTutoriales.length(),0);
        navItemTutoriales .setTitle(ssNavItemTutoriales);

        MenuItem navItemApple = navigationView.getMenu().findItem(R.id.nav_apple);
        SpannableString ssNavItemApple = new SpannableString(navItemApple.getTitle());
        ssNavItemApple.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemApple.length(),0);
        navItemApple .setTitle(ssNavItemApple);

        MenuItem navItemReview = navigationView.getMenu().findItem(R.id.nav_review);
        SpannableString ssNavItemReview = new SpannableString(navItemReview.getTitle());
        ssNavItemReview.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemReview.length(),0);
        navItemReview .setTitle(ssNavItemReview);

        MenuItem navItemAppsSoftwares = navigationView.getMenu().findItem(R.id.nav_apps_softwares);
        SpannableString ssNavItemAppsSoftwares = new SpannableString(navItemAppsSoftwares.getTitle());
        ssNavItemAppsSoftwares.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemAppsSoftwares.length(),0);
        navItemAppsSoftwares.setTitle(ssNavItemAppsSoftwares);

        MenuItem navItemUtilidades = navigationView.getMenu().findItem(R.id.nav_utilidades);
        SpannableString ssNavItemUtilidades = new SpannableString(navItemUtilidades.getTitle());
        ssNavItemUtilidades.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemUtilidades.length(),0);
        navItemUtilidades.setTitle(ssNavItemUtilidades);

        MenuItem navItemComparar = navigationView.getMenu().findItem(R.id.nav_comparar);
        SpannableString ssNavItemComparar = new SpannableString(navItemComparar.getTitle());
        ssNavItemComparar.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemComparar.length(),0);
        navItemComparar.setTitle(ssNavItemComparar);

        MenuItem navItemNoticias = navigationView.getMenu().findItem(R.id.nav_noticias);
        SpannableString ssNavItemNoticias = new SpannableString(navItemNoticias.getTitle());
        ssNavItemNoticias.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemNoticias.length(),0);
        navItemNoticias.setTitle(ssNavItemNoticias);

        MenuItem navItemReflexiones = navigationView.getMenu().findItem(R.id.nav_reflexiones);
        SpannableString ssNavItemReflexiones = new SpannableString(navItemReflexiones.getTitle());
        ssNavItemReflexiones.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemReflexiones.length(),0);
        navItemReflexiones.setTitle(ssNavItemReflexiones);

        MenuItem navItemPodcast = navigationView.getMenu().findItem(R.id.nav_podcast);
        SpannableString ssNavItemPodcast = new SpannableString(navItemPodcast.getTitle());
        ssNavItemPodcast.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemPodcast.length(),0);
        navItemPodcast.setTitle(ssNavItemPodcast);

        MenuItem navItemVideosCanal = navigationView.getMenu().findItem(R.id.nav_videos_canal);
        SpannableString ssNavItemVideosCanal = new SpannableString(navItemVideosCanal.getTitle());
        ssNavItemVideosCanal.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemVideosCanal.length(),0);
        navItemVideosCanal.setTitle(ssNavItemVideosCanal);

        // Unlike the destination ids, this item and R.id.informacion are colored here but are not
        // passed to the top-level set below.
        MenuItem navItemOpcionesPerfil = navigationView.getMenu().findItem(R.id.menu_opcoines_usuario);
        SpannableString ssNavItemOpcionesPerfil = new SpannableString(navItemOpcionesPerfil.getTitle());
        ssNavItemOpcionesPerfil.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemOpcionesPerfil.length(),0);
        navItemOpcionesPerfil.setTitle(ssNavItemOpcionesPerfil);

        MenuItem navItemMiPerfil = navigationView.getMenu().findItem(R.id.nav_mi_perfil);
        SpannableString ssNavItemMiPerfil = new SpannableString(navItemMiPerfil.getTitle());
        ssNavItemMiPerfil.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemMiPerfil.length(),0);
        navItemMiPerfil.setTitle(ssNavItemMiPerfil);

        MenuItem navItemFavoritos = navigationView.getMenu().findItem(R.id.nav_favoritos);
        SpannableString ssNavItemFavoritos = new SpannableString(navItemFavoritos.getTitle());
        ssNavItemFavoritos.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemFavoritos.length(),0);
        navItemFavoritos.setTitle(ssNavItemFavoritos);

        MenuItem navItemPorLeer = navigationView.getMenu().findItem(R.id.nav_por_leer);
        SpannableString ssNavItemPorLeer = new SpannableString(navItemPorLeer.getTitle());
        ssNavItemPorLeer.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemPorLeer.length(),0);
        navItemPorLeer.setTitle(ssNavItemPorLeer);

        MenuItem navItemInformacion = navigationView.getMenu().findItem(R.id.informacion);
        SpannableString ssNavItemInformacion = new SpannableString(navItemInformacion.getTitle());
        ssNavItemInformacion.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemInformacion.length(),0);
        navItemInformacion.setTitle(ssNavItemInformacion);

        MenuItem navItemInformacionPorExpandir = navigationView.getMenu().findItem(R.id.nav_informacion);
        SpannableString ssNavItemInformacionPorExpandir = new SpannableString(navItemInformacionPorExpandir.getTitle());
        ssNavItemInformacionPorExpandir.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextPrimary)),0,ssNavItemInformacionPorExpandir.length(),0);
        navItemInformacionPorExpandir.setTitle(ssNavItemInformacionPorExpandir);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_tutoriales,R.id.nav_apple,R.id.nav_review,
                R.id.nav_apps_softwares, R.id.nav_utilidades,
                R.id.nav_noticias, R.id.nav_reflexiones,
                R.id.nav_podcast, R.id.nav_videos_canal, R.id.nav_comparar,
                R.id.nav_mi_perfil, R.id.nav_favoritos, R.id.nav_por_leer,
                R.id.nav_informacion)
                .setDrawerLayout(drawer)
                .build();
        // The controller comes from the nav_host_fragment in the layout, so this must follow
        // setContentView. setupActionBarWithNavController relies on the toolbar having been made
        // the support action bar above.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        // Selecting a drawer item navigates to the graph destination with the same id as that
        // item.
        NavigationUI.setupWithNavController(navigationView, navController);

        // Called only for its side effect of loading temaActual; the returned email is ignored
        // here.
        cargarDatos();
        setThemeApp(temaActual);
    }
    // Seteando el tema seleccionado
    private void setThemeApp(String temaActual) {
        // Only the pre-Android 10 "auto" branch reads this time.
        Date dia = Calendar.getInstance().getTime();
        // A stored value matching none of the cases leaves the default night mode unchanged.
        switch (temaActual) {
            case "auto":
                // Android 10 (Q) introduced a system-wide dark setting, so "auto" defers to it
                // from that version on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    // Sin tema del sistema: oscuro de 20:00 a 7:59
                    if (dia.getHours() >= 0 && dia.getHours() <= 7 || dia.getHours() >= 20) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    } else {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    }
                }
                break;
            case "claro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "oscuro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // On a top-level destination, navigateUp opens the drawer given to the
        // AppBarConfiguration; otherwise it pops the back stack. The activity's own handling runs
        // only if neither applies.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_categorias, menu);
        // Verificar Login
        MenuItem itemLogin = menu.findItem(R.id.action_login);
        // Stores the search item in a static field of ObjectHolder, where other code can reach it
        // once this menu has been inflated.
        ObjectHolder.itemSearch = menu.findItem(R.id.action_search);
        // Reloading here picks up an email saved since onCreate and also refreshes temaActual.
        String correoUsuario = cargarDatos();
        // With the default "" (no saved email) the login action stays visible. A one-character
        // value is also treated as no email.
        if(correoUsuario.length() > 1){
            itemLogin.setVisible(false);
        }else {
            itemLogin.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_login: // Boton Login que apunta a LoginAppActivity
                Intent loginIntent = new Intent(this, LoginAppActivity.class);
                // finish() removes this screen from the back stack, so going back from the login
                // screen does not return here.
                loginIntent.putExtra("isFirstTime",false);
                startActivity(loginIntent);
                finish();
                return true;
            case R.id.action_search: // Boton Buscar que apunta a SearchActivity
                Intent searchIntent = new Intent(this, SearchActivity.class);
                // Unlike login, search keeps this activity on the back stack.
                startActivity(searchIntent);
                return true;
        }
        // Anything not handled above, including the drawer toggle, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private String cargarDatos()
    {
        // This is the same preference file that CrearCuentaActivity.guardarDatosLocal writes, and
        // "tema.usuario" is reset to "auto" there after a registration.
        SharedPreferences sharedPreferences = getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE);

        // An empty string stands for "no user signed in" in onCreateOptionsMenu.
        String correoUsuario = sharedPreferences.getString(CORREO_USUARIO,"");
        temaActual = sharedPreferences.getString(TEMA_SELECCIONADO,"auto");

        return correoUsuario;
    }
}

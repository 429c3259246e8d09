/*
 * Shows an external comparison website inside a WebView, or a retry button when there is no
 * internet connection. onCreateView inflates the layout, looks up the views and runs
 * checkAppEnvironment, which either configures and loads the WebView or wires the retry button to
 * run the same check again. onPause clears the view fields and onResume looks them up again from
 * the kept root view. While this screen is active, the search item is hidden and the options menu
 * is replaced by an empty one.
 */
package com.weltevio.tecnolikeplus.activities.fragments.comparar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;

public class CompararFragment extends Fragment {

    /**
     * Kept after onCreateView so that onResume can look the views up again once onPause has
     * cleared the fields.
     */
    View root;
    private WebView compararWeb;
    private CardView progressBar;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        root = inflater.inflate(R.layout.fragment_comparar, container, false);
        // Hidden while this screen is shown; onPause shows it again.
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);

        compararWeb = root.findViewById(R.id.webview);
        progressBar = root.findViewById(R.id.loading_bar_cardview);
        cardViewNotConnection = root.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = root.findViewById(R.id.button_retry_connection);
        // Runs only after every view field is assigned, because both branches of the check use
        // them.
        checkAppEnvironment();
        setHasOptionsMenu(true);
        return root;

    }

    @Override
    public void onPause() {
        super.onPause();
        UITools.showActionbarMenuItem(ObjectHolder.itemSearch);
        // While paused these fields are null, so any WebView callback that arrives in that time
        // must check them first, as onPageFinished does.
        compararWeb = null;
        progressBar = null;
        cardViewNotConnection = null;
        buttonRetryConnection = null;
    }

    @Override
    public void onResume() {

        // root is null only if onCreateView has not run yet.
        if (root != null) {
            compararWeb = root.findViewById(R.id.webview);
            progressBar = root.findViewById(R.id.loading_bar_cardview);
            cardViewNotConnection = root.findViewById(R.id.cardview_not_connection);
            buttonRetryConnection = root.findViewById(R.id.button_retry_connection);
        }
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_empty, menu);
        UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void checkAppEnvironment() {
        // The connectivity check runs each time this method runs, so each retry tap tests the
        // network again.
        if (ConnectionTools.isConnectedToInternet(requireContext())) {

            cardViewNotConnection.setVisibility(View.INVISIBLE);
            compararWeb.setVisibility(View.VISIBLE);

            WebSettings webSettings = compararWeb.getSettings();
            // With JavaScript enabled, overview mode and a wide viewport, the page uses its own
            // layout width scaled to fit the screen.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);


            compararWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Scrollbars are drawn over the content and stay visible instead of fading.
            compararWeb.setScrollbarFadingEnabled(false);
            compararWeb.loadUrl("https://kimovil.com/es");
            compararWeb.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Shows the loading card before the new URL is loaded in the same WebView.
                    // Returning true keeps navigation inside the app. One client holds both
                    // callbacks: a second setWebViewClient would replace this one.
                    progressBar.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    //Ocultar y finalizar mostrando en un loading mientras carga la siguiente pagina
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                }
            });


        } else {
            // When offline, the loading card and WebView are hidden, and the retry button calls
            // checkAppEnvironment again, which loads the page once the connection is back.
            if (progressBar != null && compararWeb != null && buttonRetryConnection != null) {
                progressBar.setVisibility(View.GONE);
                compararWeb.setVisibility(View.INVISIBLE);
                buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAppEnvironment();
                    }
                });
            }
        }
    }

}

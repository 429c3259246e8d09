/*
 * Lists the episodes of an RSS podcast feed and opens ReproducirPodcastActivity for a tapped
 * episode. onCreateView arms the retry button and runs checkAppEnvironment, which toggles the
 * loading, retry and list views by connectivity and, when online, calls getPodcastData. That
 * request parses the feed with XMLDeserializer and refills the podcasts list that PodcastAdapter
 * shows, while its error handler brings back the retry card. A tap reads the same list by
 * position, then either sets AudioHelper flags or, for an episode other than the one held, stops
 * and replaces the MediaPlayer kept by PodcastBackgroundService before starting the player
 * activity.
 */
package com.weltevio.tecnolikeplus.activities.fragments.podcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.activities.ReproducirPodcastActivity;
import com.weltevio.tecnolikeplus.adapters.PodcastAdapter;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.app.AppStart;
import com.weltevio.tecnolikeplus.audio_tools.AudioHelper;
import com.weltevio.tecnolikeplus.models.Podcast;
import com.weltevio.tecnolikeplus.services.PodcastBackgroundService;
import com.weltevio.tecnolikeplus.tools.ConnectionTools;
import com.weltevio.tecnolikeplus.tools.ObjectHolder;
import com.weltevio.tecnolikeplus.tools.UITools;
import com.weltevio.tecnolikeplus.tools.xml_deserializer.XMLDeserializer;
import com.weltevio.tecnolikeplus.tools.xml_deserializer.XMLObject;

import java.util.ArrayList;
import java.util.Objects;

public class PodcastFragment extends Fragment implements RecyclerViewAdapterClickListener {

    private RecyclerView recyclerView;
    private PodcastAdapter adapter;
    private int currentPage = 1;
    private CardView cardViewLoading;
    private ConstraintLayout cardViewNotConnection;
    private Button buttonRetryConnection;
    /**
     * Shared with PodcastAdapter; getPodcastData clears and refills it on each successful reply,
     * and the click handler reads it by position.
     */
    private ArrayList<Podcast> podcasts = new ArrayList<>(100);
    private static final String STRING_PREFERENS = "com.weltevio.tecnolikeplus";
    private static final String CORREO_USUARIO = "correo.usuario";
    private String nextPageToken;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videos_canal, container, false);

        if (cargarDatosLocales().length() < 1) {
            UITools.showActionbarMenuItem(ObjectHolder.itemLogin);
        } else
            UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);

        cardViewLoading = rootView.findViewById(R.id.loading_bar_cardview);
        recyclerView = rootView.findViewById(R.id.recyclerviewPodcast);
        cardViewNotConnection = rootView.findViewById(R.id.cardview_not_connection);
        buttonRetryConnection = rootView.findViewById(R.id.button_retry_connection);
        // Wired once here; each tap runs the connectivity check again, which hides this card and
        // refetches the feed when a connection is found.
        buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppEnvironment();
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new PodcastAdapter(podcasts, requireContext());
        adapter.setClickListener(this);

        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);


        // When online this only queues the feed request; Volley delivers the reply later on the
        // main thread, after the adapter is attached on the next line.
        checkAppEnvironment();

        recyclerView.setAdapter(adapter);
        // Makes onCreateOptionsMenu run for this fragment, which hides the login item that the
        // check above may have just shown.
        setHasOptionsMenu(true);

        return rootView;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void checkAppEnvironment() {
        boolean connectionStatus = ConnectionTools.isConnectedToInternet(requireContext());

        if (connectionStatus) {
            // The list is shown at once, and the loading card stays visible until the reply
            // handler hides it.
            cardViewNotConnection.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            cardViewLoading.setVisibility(View.VISIBLE);

            getPodcastData();
        } else {
            cardViewNotConnection.setVisibility(View.VISIBLE);
            cardViewLoading.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Each time this fragment's menu is built, the shared login and search items are hidden;
        // nothing in this class shows them again.
        inflater.inflate(R.menu.menu_empty, menu);
        UITools.hideActionbarMenuItem(ObjectHolder.itemLogin);
        UITools.hideActionbarMenuItem(ObjectHolder.itemSearch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private String cargarDatosLocales() {
        String correoUsuario = requireContext().getSharedPreferences(STRING_PREFERENS, Context.MODE_PRIVATE).getString(CORREO_USUARIO, "");
        if (correoUsuario.length() > 1)
            return correoUsuario;
        else return "";
    }


    @SuppressLint("NotifyDataSetChanged")
    private void getPodcastData() {

        // Each successful response replaces the list with the feed's items, so a view built
        // again from the back stack, which fetches the feed again, shows each episode once.
        StringRequest r = new StringRequest(Request.Method.GET,
                "https://anchor.fm/s/0a1b2c3d/podcast/rss",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The whole feed body is parsed once; each lookup below walks down from
                        // the rss element through channel.
                        XMLDeserializer xmlDeserializer = new XMLDeserializer(response);

                        String imageUrlPodcast = xmlDeserializer.getXmlObject("rss", true)
                                .getXmlObject("channel", true)
                                .getXmlObject("image", true)
                                .getXmlObject("url", true).getValueAsString();

                        String sinopsisPodcast = xmlDeserializer.getXmlObject("rss", true)
                                .getXmlObject("channel", true)
                                .getXmlObject("itunes:summary", true).getValueAsString();

                        String ultimaFechaActualizacionPodcast = xmlDeserializer.getXmlObject("rss", true)
                                .getXmlObject("channel", true)
                                .getXmlObject("pubDate", true).getValueAsString();


                        // Every item element under channel becomes one episode, in feed order.
                        ArrayList<XMLObject> listOfItems = xmlDeserializer.getXmlObject("rss", true)
                                .getXmlObject("channel", true)
                                .getListOfItems("item");


                        podcasts.clear();
                        for (XMLObject xmlItem : listOfItems) {

                            // The episode id is the season times 1000 plus the episode: season 1,
                            // episode 12 gives 1012 and season 11, episode 2 gives 11002, so
                            // seasons of fewer than 1000 episodes never share an id. Both tags
                            // must be plain digits for parseInt.
                            int idEpisodio = Integer.parseInt(xmlItem.getXmlObject("itunes:season", true).getValueAsString()) * 1000
                                    + Integer.parseInt(xmlItem.getXmlObject("itunes:episode", true).getValueAsString());

                            String tituloPodcast = xmlItem.getXmlObject("title", true).getValueAsString();

                            String sinopsisEpisodio = xmlItem.getXmlObject("itunes:summary", true).getValueAsString();

                            String ultimaFechaActualizacionEpisodio = xmlItem.getXmlObject("pubDate", true).getValueAsString();

                            // The audio URL and its size in bytes come from the enclosure
                            // element's url and length attributes rather than from its text.
                            String urlPodcast = xmlItem.getXmlObject("enclosure", false).getAttributeAsString("url");

                            double sizeInBytes = xmlItem.getXmlObject("enclosure", false).getAttributeAsDouble("length");

                            // itunes:duration is read as an integer, so the tag must hold a plain
                            // number.
                            int duration = xmlItem.getXmlObject("itunes:duration", true).getValueAsInteger();

                            podcasts.add(new Podcast(idEpisodio, tituloPodcast, sinopsisEpisodio,
                                    ultimaFechaActualizacionEpisodio, urlPodcast, duration, sizeInBytes));
                        }

                        // The list was made visible in checkAppEnvironment before the request, so
                        // only the loading card needs hiding.
                        adapter.notifyDataSetChanged();
                        cardViewLoading.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A fragment the user has left has no context for the toasts.
                if (!isAdded()) {
                    return;
                }
                // The feed did not arrive: the retry card replaces the loading card.
                cardViewLoading.setVisibility(View.GONE);
                cardViewNotConnection.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                // The three checks are separate; an error of any other Volley type still switches
                // the cards but shows no toast.
                if (error instanceof TimeoutError) {
                    Toast.makeText(requireContext(), "El tiempo de espera se ha agotado", Toast.LENGTH_SHORT).show();
                }

                if (error instanceof NetworkError) {
                    Toast.makeText(requireContext(), "Ha ocurrido un error de red", Toast.LENGTH_SHORT).show();
                }

                if (error instanceof ServerError) {
                    Toast.makeText(requireContext(), "El servidor no responde", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // With caching off, Volley neither answers from nor writes to its cache, so each call,
        // including a retry, reads the current feed from the network.
        r.setShouldCache(false);
        AppStart.getInstance().addToRequestQueue(r);
    }


    @Override
    public void onRecyclerViewItemClicked(View v, int position, View v2) {
        // position indexes the podcasts list directly, the same list the adapter draws.
        Podcast podcast = podcasts.get(position);

        Intent intent = new Intent(requireContext(), ReproducirPodcastActivity.class);


        intent.putExtra("id", podcast.getId());
        intent.putExtra("audio", podcast.getUrlAudio());
        intent.putExtra("title", podcast.getTitulo());
        intent.putExtra("description", podcast.getDescripcion());
        intent.putExtra("size", podcast.getSizeInBytes());
        intent.putExtra("duration", podcast.getDuration());

        // A tapped episode that matches the id AudioHelper holds, or a held id of 0, keeps the
        // current player; any other id replaces it. Ids are season × 1000 + episode, so tapping
        // season 1, episode 12 while 1012 is held takes this branch.
        if (AudioHelper.Companion.getCurrentPodcastID() == podcast.getId()
                || AudioHelper.Companion.getCurrentPodcastID() == 0) {

            // requireNonNull throws a NullPointerException here if the service holds no player.
            if (Objects.requireNonNull(PodcastBackgroundService.Companion.getMediaPlayer()).isPlaying()) {
                // While playing, the refresh flag is set, unless the stop-service flag is on, in
                // which case both flags are cleared instead.
                if (AudioHelper.Companion.getComeFromStopService()) {
                    AudioHelper.Companion.setJustNeedToRefresh(false);

                    AudioHelper.Companion.setComeFromStopService(false);
                } else {
                    AudioHelper.Companion.setJustNeedToRefresh(true);
                }
            } else {
                // When not playing, the refresh flag is set only if the back flag is on; the back
                // flag is kept for a downloaded episode and cleared otherwise.
                if (AudioHelper.Companion.isDownloaded()) {
                    if (AudioHelper.Companion.isBack()) {
                        AudioHelper.Companion.setJustNeedToRefresh(true);
                    }
                } else {
                    if (AudioHelper.Companion.isBack()) {
                        AudioHelper.Companion.setJustNeedToRefresh(true);

                        AudioHelper.Companion.setBack(false);
                    }
                }
            }

        } else {
            // Switching episodes clears both AudioHelper flags before the player is replaced.
            AudioHelper.Companion.setInitialized(false);
            AudioHelper.Companion.setJustNeedToRefresh(false);



            // The old player is stopped if it is playing and released in every case, playing or
            // paused, before a new instance replaces it.
            if (Objects.requireNonNull(PodcastBackgroundService.Companion.getMediaPlayer()).isPlaying()) {
                PodcastBackgroundService.Companion.getMediaPlayer().stop();
            }
            PodcastBackgroundService.Companion.getMediaPlayer().release();

            // A released MediaPlayer cannot be used again, so the service gets a fresh, idle
            // instance.
            PodcastBackgroundService.Companion.setMediaPlayer(new MediaPlayer());

            // Cancels any notification shown under this id, going through the application context
            // rather than this fragment's.
            NotificationManagerCompat.from(AppStart.getInstance().getApplicationContext()).cancel(69);

        }

        // Reached in both branches, after the flags and the player are settled.
        startActivity(intent);


    }
}

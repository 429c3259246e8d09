/*
 * Shows a profile options list in a RecyclerView with two row layouts: plain option cards and a
 * notification row that carries a switch. getItemViewType picks the layout from each ItemsPerfil's
 * view type, onCreateViewHolder inflates it and builds the matching holder, and onBindViewHolder
 * fills the title, description and icon from the same list position. Clicks on either row's card
 * go to the RecyclerViewAdapterClickListener. Each holder keeps the listener it was given when it
 * was created, so setOnClickListener has to be called before the list first lays out its rows.
 */
package com.weltevio.tecnolikeplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener;
import com.weltevio.tecnolikeplus.models.ItemsPerfil;
import com.weltevio.tecnolikeplus.tools.ViewTypes;

import java.util.List;

public class PerfilAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ItemsPerfil> itemsMenu;
    private Context context;
    /**
     * Internal view-type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * they only need to differ from each other.
     */
    private final int VIEW_PERFIL = 0;
    private final int VIEW_SWITCH = 1;
    private RecyclerViewAdapterClickListener listener;

    public PerfilAdapter(List<ItemsPerfil> itemsMenu, Context context) {
        this.itemsMenu = itemsMenu;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case VIEW_PERFIL:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.items_mi_perfil_opciones, parent, false);
                // Replaces the inflated layout params so each row spans the full list width and is
                // only as tall as its content.
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                // The listener is read here, when the holder is created, not when a click happens;
                // a holder made before setOnClickListener keeps a null reference, and a click on
                // it throws NullPointerException.
                holder = new PerfilHolder(view, listener);
                break;
            // Any code other than VIEW_PERFIL lands here, and getItemViewType only returns the two
            // codes, so this branch builds the switch row.
            default:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.items_mi_perfil_switch, parent, false);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new SwitchHolder(view, listener, context);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only items whose view type is SwitchNotification get the switch row; every other view
        // type maps to VIEW_PERFIL.
        return itemsMenu.get(position).getViewType() == ViewTypes.SwitchNotification ?
                VIEW_SWITCH : VIEW_PERFIL;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The holder's class, chosen in onCreateViewHolder from getItemViewType, decides which
        // branch runs; both branches fill the same three views from the item at this position.
        if (holder instanceof PerfilHolder) {
            PerfilHolder perfilHolder = (PerfilHolder) holder;
            perfilHolder.text_menu.setText(itemsMenu.get(position).getMenuName());
            perfilHolder.text_description_menu.setText(itemsMenu.get(position).getMenuDescripcion());
            // A null image clears the previous bitmap, so a recycled row shows no other item's icon.
            if (itemsMenu.get(position).getMenu_image() != null)
                perfilHolder.img_menu.setImageBitmap(itemsMenu.get(position).getMenu_image());
            else perfilHolder.img_menu.setImageBitmap(null);
        }else if (holder instanceof SwitchHolder) {
            SwitchHolder switchHolder = (SwitchHolder) holder;
            switchHolder.text_menu.setText(itemsMenu.get(position).getMenuName());
            switchHolder.text_description_menu.setText(itemsMenu.get(position).getMenuDescripcion());
            if (itemsMenu.get(position).getMenu_image() != null)
                switchHolder.img_menu.setImageBitmap(itemsMenu.get(position).getMenu_image());
            else switchHolder.img_menu.setImageBitmap(null);
        }

    }


    @Override
    public int getItemCount() {
        return itemsMenu.size();
    }

    /**
     * Must be set before rows are created, because holders capture the listener in their
     * constructors.
     */
    public void setOnClickListener(RecyclerViewAdapterClickListener listener) {
        this.listener = listener;
    }

    static class PerfilHolder extends RecyclerView.ViewHolder {

        TextView text_menu, text_description_menu;
        ImageView img_menu;
        CardView cardView;

        PerfilHolder(View v, final RecyclerViewAdapterClickListener listener) {
            super(v);
            text_menu = v.findViewById(R.id.text_titulo_opcion);
            text_description_menu = v.findViewById(R.id.text_descripcion_opcion);
            img_menu = v.findViewById(R.id.icono_opcion);
            cardView = v.findViewById(R.id.card_item_config);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the card as both view arguments, together with the current adapter
                    // position, which RecyclerView reports as NO_POSITION (-1) if the row has been
                    // removed but not yet laid out again.
                    listener.onRecyclerViewItemClicked(cardView, getAdapterPosition(), cardView);
                }
            });
        }
    }

    static class SwitchHolder extends RecyclerView.ViewHolder {

        TextView text_menu, text_description_menu;
        ImageView img_menu;
        CardView cardView;
        Switch aSwitch;
        Context context;

        SwitchHolder(View v, final RecyclerViewAdapterClickListener listener, Context context) {
            super(v);
            text_menu = v.findViewById(R.id.text_titulo_opcion);
            text_description_menu = v.findViewById(R.id.text_descripcion_opcion);
            img_menu = v.findViewById(R.id.icono_opcion);
            cardView = v.findViewById(R.id.card_item_config);
            aSwitch = v.findViewById(R.id.switch_notification);
            this.context = context;

            // The switch cannot be toggled directly; the user changes the setting by tapping the
            // card, which goes through the listener.
            aSwitch.setEnabled(false);

            // Reads the stored notification flag, which defaults to on when it was never saved.
            // This happens once per holder, and onBindViewHolder does not refresh it.
            boolean state = context
                    .getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE)
                    .getBoolean("notificationsOn", true);
            aSwitch.setChecked(state);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRecyclerViewItemClicked(cardView, getAdapterPosition(), cardView);
                }
            });
        }
    }
}

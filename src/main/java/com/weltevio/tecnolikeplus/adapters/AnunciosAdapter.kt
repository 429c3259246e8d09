/*
 * Binds a list of Anuncio items to RecyclerView rows that show title, patrocinador, date and an
 * image, and reports row taps to the given RecyclerViewAdapterClickListener. onCreateViewHolder
 * inflates item_anuncio and builds each MyViewHolder through its two-argument constructor, which
 * is the step that makes taps reach onClick; onBindViewHolder then fills the holder's views from
 * anuncios at the given position.
 */
package com.weltevio.tecnolikeplus.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener
import com.weltevio.tecnolikeplus.models.Anuncio

class AnunciosAdapter(val context : Context,private val anuncios : ArrayList<Anuncio>,
                      val listener : RecyclerViewAdapterClickListener): RecyclerView.Adapter<AnunciosAdapter.MyViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnunciosAdapter.MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_anuncio, parent, false)
        return MyViewHolder(view,listener)
    }

    override fun getItemCount(): Int = anuncios.size

    override fun onBindViewHolder(holder: AnunciosAdapter.MyViewHolder, position: Int) {
        holder.textViewTitle.text = anuncios[position].title
        holder.textViewPatrocinador.text = anuncios[position].patrocinador
        holder.textViewDate.text = anuncios[position].date

        // Glide loads with the adapter's context, and centerCrop scales the image to fill
        // imageViewAnuncio before cropping the overflow.
        Glide.with(context).load(anuncios[position].image).
        centerCrop().into(holder.imageViewAnuncio)
    }



    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),View.OnClickListener{
        val textViewTitle : TextView = itemView.findViewById(R.id.textview_anuncio_title)
        val textViewPatrocinador : TextView = itemView.findViewById(R.id.textview_patrocinador)
        val textViewDate : TextView = itemView.findViewById(R.id.textview_date)
        val imageViewAnuncio : ImageView = itemView.findViewById(R.id.imageview_anuncio)
        val view : View = itemView

        /**
         * Only this constructor registers the holder as its own click listener; its listener
         * parameter goes unread, because onClick reaches the outer adapter's listener through the
         * inner class.
         */
        constructor(itemView: View,listener: RecyclerViewAdapterClickListener) : this(itemView) {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The third argument is always null for these rows.
            listener.onRecyclerViewItemClicked(itemView,adapterPosition,null)
        }

    }


}

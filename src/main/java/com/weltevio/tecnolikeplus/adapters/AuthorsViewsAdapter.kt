/*
 * Shows each Author of a Realm RealmList as a row holding only its name, and forwards row taps
 * with the tapped position to the given RecyclerViewAdapterClickListener.
 */
package com.weltevio.tecnolikeplus.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.weltevio.tecnolikeplus.R
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterClickListener
import com.weltevio.tecnolikeplus.models.realm_models.Author

import io.realm.RealmList

class AuthorsViewsAdapter(val context : Context, private val authors : RealmList<Author>, val listener:RecyclerViewAdapterClickListener): RecyclerView.Adapter<AuthorsViewsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorsViewsAdapter.MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_author_view, parent, false)
        return MyViewHolder(view,listener)

    }

    override fun getItemCount(): Int = authors.size


    override fun onBindViewHolder(holder: AuthorsViewsAdapter.MyViewHolder, position: Int) {
        // The !! asserts that the RealmList entry is non-null; a null entry stops binding with a
        // NullPointerException.
        holder.textViewName.text = authors[position]!!.name
    }


    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),View.OnClickListener{
        var textViewName : TextView = itemView.findViewById(R.id.textViewAuthorName)
        val view : View = itemView

        /**
         * Click handling is set up only here, so onCreateViewHolder must call this constructor for
         * taps to reach onClick, which uses the adapter's listener and passes null as the third
         * argument.
         */
        constructor(itemView: View,listener: RecyclerViewAdapterClickListener) : this(itemView) {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            listener.onRecyclerViewItemClicked(itemView,adapterPosition,null)
        }

    }



}

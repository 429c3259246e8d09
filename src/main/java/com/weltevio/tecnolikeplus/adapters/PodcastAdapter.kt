/*
 * Renders podcast episodes as rows. For each row it removes a CDATA wrapper from the title, cuts
 * the HTML description to its first 100 rendered characters, translates English date abbreviations
 * to Spanish and shows a size string built by TextTools.getSize. clickListener must be assigned
 * before the RecyclerView creates its first holder, because onCreateViewHolder passes it with !!
 * to each PodcastViewHolder, whose init block wires the row tap to it.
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
import com.weltevio.tecnolikeplus.adapters.interfaces_adapter.RecyclerViewAdapterLongClickListener
import com.weltevio.tecnolikeplus.models.Podcast
import com.weltevio.tecnolikeplus.tools.TextTools

import org.sufficientlysecure.htmltextview.HtmlTextView

class PodcastAdapter(var podcastList: ArrayList<Podcast>, var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var clickListener: RecyclerViewAdapterClickListener ? = null
    var longClickListener: RecyclerViewAdapterLongClickListener ? = null
    private val viewTypePodcast = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.adapter_podcast_list, parent, false)
        return PodcastViewHolder(v, clickListener!!)
    }

    override fun getItemCount(): Int {
        return podcastList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if( holder is PodcastViewHolder ){
            val title =  podcastList[position].titulo

            // Strip the CDATA wrapper from the title, when it has one
            val cdataStart:Int = title.indexOf("<![CDATA[")+"<![CDATA[".count()
            val cdataEnd:Int = title.lastIndexOf("]]>")

            val mtitulo = if (title.contains("<![CDATA[")) title.substring(cdataStart,cdataEnd) else title
            holder.textViewTitle.setText(mtitulo)

            // The first setHtml renders the full markup, so the take(100) on the next line cuts
            // rendered text instead of tags; textView then receives the same shortened plain text.
            holder.textViewDescription.setHtml(podcastList[position].descripcion)
            holder.textViewDescription.setHtml(holder.textViewDescription.getText().toString().take(100))
            holder.textView.setText(holder.textViewDescription.getText().toString())

            // Translate month and weekday abbreviations to Spanish
            var mfecha =  podcastList[position].fecha
            // These offsets assume a fecha laid out like "Mon, 02 Jan 2006 15:04:05 GMT", with the
            // weekday at indices 0..2 and the month at 8..10.
            val monthName = mfecha.substring(8,11)
            val dayName =  mfecha.substring(0,3)

            when (monthName) {
                "Jan" -> mfecha = mfecha.replace("Jan", "Ene")
                "Feb" -> mfecha = mfecha.replace("Feb", "Feb")
                "Mar" -> mfecha = mfecha.replace("Mar", "Mar")
                "Apr" -> mfecha = mfecha.replace("Apr", "Abr")
                "May" -> mfecha = mfecha.replace("May", "May")
                "Jun" -> mfecha = mfecha.replace("Jun", "Jun")
                "Jul" -> mfecha = mfecha.replace("Jul", "Jul")
                "Aug" -> mfecha = mfecha.replace("Aug", "Ago")
                "Sep" -> mfecha = mfecha.replace("Sep", "Sep")
                "Oct" -> mfecha = mfecha.replace("Oct", "Oct")
                "Nov" -> mfecha = mfecha.replace("Nov", "Nov")
                "Dec" -> mfecha = mfecha.replace("Dec", "Dic")
            }
            when (dayName) {
                "Mon" -> mfecha = mfecha.replace("Mon", "Lun")
                "Tue" -> mfecha = mfecha.replace("Tue", "Mar")
                "Wed" -> mfecha = mfecha.replace("Wed", "Mié")
                "Thu" -> mfecha = mfecha.replace("Thu", "Jue")
                "Fri" -> mfecha = mfecha.replace("Fri", "Vie")
                "Sat" -> mfecha = mfecha.replace("Sat", "Sáb")
                "Sun" -> mfecha = mfecha.replace("Sun", "Dom")
            }

            // Each replacement keeps three characters, so the first 16 still cover weekday, day,
            // month and year, and "Mon, 02 Jan 2006 ..." becomes "Lun, 02 Ene 2006". fecha needs
            // at least 16 characters.
            mfecha = mfecha.substring(0,16)
            holder.textViewFecha.setText(mfecha)

            val mduration = podcastList[position].duration

            val msize = podcastList[position].sizeInBytes

            holder.textViewDuracion.setText(TextTools.getSize(msize))

        }

    }

    /**
     * This always returns 1, so every row is a PodcastViewHolder and the check in onBindViewHolder
     * always passes.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypePodcast
    }

    inner class PodcastViewHolder(itemView: View, listener: RecyclerViewAdapterClickListener) : RecyclerView.ViewHolder(itemView) {
        var textViewTitle: TextView = itemView.findViewById(R.id.textTitulo)
        var textViewDescription: HtmlTextView = itemView.findViewById(R.id.textDescipcion)
        var textViewFecha: TextView = itemView.findViewById(R.id.textFecha)
        var textViewDuracion: TextView = itemView.findViewById(R.id.textDuracion)
        var textView = itemView.findViewById<TextView>(R.id.textDescipcionText)

        /**
         * Each holder captures the listener when it is created, so reassigning clickListener later
         * affects only holders created afterwards; itemView is passed both as the clicked view and
         * as the third argument.
         */
        init{
            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View?) {
                    listener.onRecyclerViewItemClicked(itemView, adapterPosition,itemView)
                }
            })
        }
    }
}

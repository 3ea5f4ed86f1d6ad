/*
 * Shows up to eight neighbours in a RecyclerView, one row each with player name, status icon,
 * distance and volume. updateList replaces the whole backing list and tells the adapter to
 * refresh, and each ViewHolder looks up its four TextViews once and fills them in bind.
 */
package com.normera.voicetu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Адаптер для списка соседей.
 *
 * Отображает иконку статуса, имя, дистанцию, громкость
 */
class NeighborAdapter : RecyclerView.Adapter<NeighborAdapter.ViewHolder>() {

    private var items: List<Neighbor> = emptyList()

    /**
     * Keeps only the first eight entries in the order given, so a list of 12 shows entries 0–7 and
     * a list of 3 shows all three.
     */
    fun updateList(neighbors: List<Neighbor>) {
        // Показываем не более 8 соседей
        items = neighbors.take(8)
        // There is no diffing, so every visible row is rebound after each update.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_neighbor, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvPlayerName: TextView = view.findViewById(R.id.tvPlayerName)
        private val tvStatusIcon: TextView = view.findViewById(R.id.tvStatusIcon)
        private val tvDistance: TextView = view.findViewById(R.id.tvDistance)
        private val tvVolume: TextView = view.findViewById(R.id.tvVolume)

        fun bind(neighbor: Neighbor) {
            tvPlayerName.text = neighbor.player
            tvStatusIcon.text = neighbor.getStatusIcon()
            // Formats with the default locale and one decimal, so 12.34 becomes "12.3 бл", and the
            // separator may be a comma in some locales.
            tvDistance.text = String.format("%.1f бл", neighbor.distance)
            // Uses the truncating percent from Neighbor, so a volume of 0.755 shows "75%".
            tvVolume.text = "${neighbor.getVolumePercent()}%"
        }
    }
}

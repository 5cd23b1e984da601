/*
 * Holds the views of one daily forecast card: the day label, weather icon, maximum and minimum
 * temperature, and the clickable card background.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.telvotor.meteocentrum.R

class DailyForecastHolder(view: View) {

    val time: TextView = view.findViewById(R.id.time)
    val icon: ImageView = view.findViewById(R.id.icon)
    val value: TextView = view.findViewById(R.id.value)
    val valueMin: TextView = view.findViewById(R.id.value_min)
    val card: View = view.findViewById(R.id.card)

}

/*
 * Holds the views of one item_activity_header row, each found once by id when the holder is built.
 * temp and icon show the morning values, and temp2 and icon2 show the afternoon values.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.telvotor.meteocentrum.R

class ActivityHeaderHolder(v: View) {
    val time: TextView = v.findViewById(R.id.time)
    val day: TextView = v.findViewById(R.id.day)
    val sunrise: TextView = v.findViewById(R.id.sunrise)
    val sunset: TextView = v.findViewById(R.id.sunset)
    val temp: TextView = v.findViewById(R.id.temp)
    val icon: ImageView = v.findViewById(R.id.icon)
    val temp2: TextView = v.findViewById(R.id.temp2)
    val icon2: ImageView = v.findViewById(R.id.icon2)

}

/*
 * Holds the card, both text lines and the star button of one place row, found once by id so the
 * list binder can fill them.
 */
package cz.telvotor.meteocentrum.ui.main

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import cz.telvotor.meteocentrum.R

class PlaceItemHolder(view: View) {
    val card: View = view.findViewById(R.id.card)
    val place: TextView = view.findViewById(R.id.place)
    val place2: TextView = view.findViewById(R.id.place_2)
    val favorite: ImageButton = view.findViewById(R.id.favorite)
}

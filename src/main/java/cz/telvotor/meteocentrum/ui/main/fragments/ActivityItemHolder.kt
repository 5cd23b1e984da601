/*
 * Holds the sixteen rating views of one item_activity row, each found once by id when the holder
 * is built. ActivitiesFragment fills the fields ending in 1 with morning ratings and those ending
 * in 2 with afternoon ratings, and the sunbeach fields map to the sun_beach ids. Because every
 * field has a non-null type, an id missing from the layout makes construction fail at once rather
 * than later during binding.
 */
package cz.telvotor.meteocentrum.ui.main.fragments

import android.view.View
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.ui.utils.views.ActivityRatingView

class ActivityItemHolder(v: View) {
    val hiking1: ActivityRatingView = v.findViewById(R.id.hiking1)
    val running1: ActivityRatingView = v.findViewById(R.id.running1)
    val cycling1: ActivityRatingView = v.findViewById(R.id.cycling1)
    val sailing1: ActivityRatingView = v.findViewById(R.id.sailing1)
    val golf1: ActivityRatingView = v.findViewById(R.id.golf1)
    val sunbeach1: ActivityRatingView = v.findViewById(R.id.sun_beach1)
    val barbecue1: ActivityRatingView = v.findViewById(R.id.barbecue1)
    val fishing1: ActivityRatingView = v.findViewById(R.id.fishing1)

    val hiking2: ActivityRatingView = v.findViewById(R.id.hiking2)
    val running2: ActivityRatingView = v.findViewById(R.id.running2)
    val cycling2: ActivityRatingView = v.findViewById(R.id.cycling2)
    val sailing2: ActivityRatingView = v.findViewById(R.id.sailing2)
    val golf2: ActivityRatingView = v.findViewById(R.id.golf2)
    val sunbeach2: ActivityRatingView = v.findViewById(R.id.sun_beach2)
    val barbecue2: ActivityRatingView = v.findViewById(R.id.barbecue2)
    val fishing2: ActivityRatingView = v.findViewById(R.id.fishing2)
}

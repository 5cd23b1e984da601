package cz.telvotor.uiutils.image

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.widget.ImageViewCompat

/**
 * Tints the image with one colour; imageTintList then holds it.
 */
fun ImageView.setTintColor(@ColorInt color: Int) =
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))

/*
 * Lets the user configure one home-screen widget, keyed by the widget id taken from the launching
 * intent. Settings already stored for that id fill the controls first. OK writes a
 * WidgetSettings.Settings entry and asks WidgetProvider to update, then returns the id with
 * RESULT_OK one second later. A custom place comes back from PlaceSearchActivity in
 * onActivityResult. Assigning it to selectedPlace refreshes the change-location button through the
 * property setter. Picking the current-location option starts location permission requests, and
 * background location is asked for only after fine location has been granted.
 */
package cz.telvotor.meteocentrum.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.communication.model.Place
import cz.telvotor.meteocentrum.ui.main.PlaceSearchActivity
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.objectsaver.toJson
import cz.telvotor.uiutils.color
import cz.telvotor.uiutils.drawable
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.views.startParentTransition
import java.util.Locale

class WidgetConfigActivity : BaseActivity(R.layout.activity_widget_config, ActivityConfig(true, true)) {

    private val locationSelect: RadioGroup by id(R.id.location_select)
    private val changeLocation: MaterialButton by id(R.id.change_location)
    private val backgroundCheckBox: CheckBox by id(R.id.background)
    private val customLocation: RadioButton by id(R.id.custom_location)
    private val actualLocation: RadioButton by id(R.id.actual_location)
    private val dailyForecast: CheckBox by id(R.id.dailyForecast)
    private val okButton: MaterialButton by id(R.id.ok)
    private val seekBarTransparency: SeekBar by id(R.id.seekBarTransparency)
    private val textColorDark: CheckBox by id(R.id.textColorDark)

    /**
     * Null means no custom place. Every assignment refreshes the button, so the radio switch,
     * stored settings and search results all keep its label in step.
     */
    private var selectedPlace: Place? = null
        private set(value) {
            field = value
            reloadPlaceSelectButton()
        }

    override fun onCreate() {
        // Orientation is locked to portrait on every API level except O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Stays INVALID_APPWIDGET_ID when the intent carries no id, and that value is then used as
        // the key for loading, saving and the returned result.
        var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

        intent?.extras?.apply {
            widgetId = getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // Choosing the current-location option clears any selected place, so a previously stored
        // place is dropped on the next save.
        locationSelect.setOnCheckedChangeListener { radioGroup: RadioGroup, checked: Int ->
            if (checked == R.id.actual_location) {
                selectedPlace = null
                changeLocation.startParentTransition()
                changeLocation.visibility = View.GONE
            } else {
                changeLocation.startParentTransition()
                changeLocation.visibility = View.VISIBLE
                reloadPlaceSelectButton()
            }
        }

        seekBarTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The dark text option is shown only at low transparency values: progress 8 shows
                // it, 11 hides it. Its checked state is still saved while it is hidden.
                textColorDark.visibility = if (progress <= 10) View.VISIBLE else View.GONE
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Found settings mean the widget is being reconfigured. A null transparency leaves the
        // seek bar at its layout value.
        WidgetSettings.get(this, widgetId)?.let {
            dailyForecast.isChecked = it.dailyForecast
            backgroundCheckBox.isChecked = it.noBackground
            it.transparency?.let { t -> seekBarTransparency.progress = t }
            textColorDark.isChecked = it.showDarkText
            // Checking the radio first fires the listener and shows the button, and assigning the
            // place afterwards then sets the button's label and icon.
            if (it.place != null) {
                locationSelect.check(R.id.custom_location)
                selectedPlace = it.place
            }
            okButton.setText(R.string.refresh_widget_hint)
        }

        changeLocation.setOnClickListener {
            // Request code 10 is matched in onActivityResult, and the launch mode is passed as
            // JSON under "_data".
            startActivityForResult(
                Intent(this, PlaceSearchActivity::class.java).putExtra(
                    "_data",
                    PlaceSearchActivity.LaunchMode.WIDGET.toJson()
                ),
                10
            )
        }

        onClickView(R.id.cancel) {
            finish()
        }

        onClickView(R.id.ok) {
            // A custom location with no place chosen is rejected before anything is saved.
            if (customLocation.isChecked && selectedPlace == null) {
                Toast.makeText(this, getString(R.string.widget_custom_location_empty), Toast.LENGTH_LONG)
                    .show()
                return@onClickView
            }

            // This only starts the permission requests, and saving continues without waiting for
            // the user's answer.
            if (actualLocation.isChecked) {
                checkLocation()
            }

            WidgetSettings.save(
                this, widgetId, WidgetSettings.Settings(
                    backgroundCheckBox.isChecked,
                    selectedPlace,
                    dailyForecast.isChecked,
                    seekBarTransparency.progress,
                    textColorDark.isChecked
                )
            )

            // The result is delivered after 1000 ms, while the widget update below runs
            // immediately.
            runDelayed(1000L) {
                val result = Intent()
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
            WidgetProvider.updateWidget(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The widget is refreshed after every permission answer, whether granted or denied.
        WidgetProvider.updateWidget(this)
        // Granted fine location is followed by the background location request.
        if (requestCode == 124 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) checkLocation()
    }

    /**
     * Requests the location permissions that are not granted yet
     */
    private fun checkLocation() {
        // Below M, permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    124
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Background location is requested in its own call, once fine location is
                // granted: only one request may be pending at a time.
                if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        125
                    )
                }
            }
        }
    }

    /**
     * Change the select button
     */
    private fun reloadPlaceSelectButton() {
        // With a place, the button shows its name and a location icon tinted with the toolbar
        // color. Without one, it shows the select label in upper case for the default locale.
        selectedPlace?.let {
            changeLocation.text = it.name
            changeLocation.icon = drawable(this, R.drawable.ic_location_material)
            changeLocation.iconTint = ColorStateList.valueOf(color(this, R.color.toolbar))
            changeLocation.iconGravity = MaterialButton.ICON_GRAVITY_START
        } ?: run {
            changeLocation.text = getString(R.string.widget_location_select).uppercase(Locale.getDefault())
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 10 && resultCode == RESULT_OK -> {
                // The place arrives as a JSON string in the "place" extra. A missing extra yields
                // null and clears the selection. Cancelled results and other request codes are
                // ignored.
                val place = data?.getStringExtra("place")?.let { Gson().fromJson(it, Place::class.java) }
                selectedPlace = place
            }
        }
    }

}

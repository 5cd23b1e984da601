/*
 * Lets the user choose temperature, wind and precipitation units. onCreate reads Settings once and
 * checks the radio button that matches each stored value. It then attaches one listener per group,
 * and each listener writes the new choice into that same settings object and saves it. The buttons
 * are checked before the listeners are attached, so the initial selection does not trigger a save.
 * When the screen is destroyed it always asks DataManager to update the weather, whether or not
 * anything changed.
 */
package cz.telvotor.meteocentrum.ui.settings

import android.view.View
import android.widget.RadioGroup
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.radiobutton.MaterialRadioButton
import cz.telvotor.meteocentrum.DataManager
import cz.telvotor.meteocentrum.R
import cz.telvotor.meteocentrum.Settings
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity

class UnitsSettingsActivity : BaseActivity(R.layout.activity_unitsettings, ActivityConfig(true, true, false, true)) {

    /**
     * These views are bound through BaseActivity's id delegate to views in the layout passed to
     * the constructor.
     */
    private val toolbar: View by id(R.id.toolbar)
    private val temperatureUnitsRadioGroup: RadioGroup by id(R.id.temperature_units)
    private val windUnitsRadioGroup: RadioGroup by id(R.id.wind_units)
    private val precipitationUnitsRadioGroup: RadioGroup by id(R.id.precipitation_units)

    override fun onCreate() {
        onClickView(R.id.toolbar_back, ::onBackPressed)

        // All three listeners mutate this one instance, so every save carries the other units
        // currently held in it too.
        Settings.get(this).also { settings ->
            when (settings.temperatureUnits) {
                // Any temperature value other than FAHRENHEIT falls back to the Celsius button.
                // The wind and precipitation whens have no else, so as expressions they must name
                // every enum constant.
                Settings.TemperatureUnits.FAHRENHEIT -> findViewById<MaterialRadioButton>(R.id.temperature_units_fahrenheit)
                else -> findViewById<MaterialRadioButton>(R.id.temperature_units_celsius)
            }.isChecked = true
            // An unknown checkedId silently becomes CELSIUS here, while the wind and precipitation
            // listeners throw IllegalStateException for an id they do not list.
            temperatureUnitsRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                settings.temperatureUnits = when (checkedId) {
                    R.id.temperature_units_fahrenheit -> Settings.TemperatureUnits.FAHRENHEIT
                    else -> Settings.TemperatureUnits.CELSIUS
                }
                // Each change is saved as soon as it is made, not when the screen is left.
                settings.save(this)
            }
            when (settings.windUnits) {
                Settings.WindUnits.METERS_PER_SECOND -> findViewById<MaterialRadioButton>(R.id.wind_units_meters_per_second)
                Settings.WindUnits.KILOMETERS_PER_HOUR -> findViewById<MaterialRadioButton>(R.id.wind_units_kilometers_per_hour)
                Settings.WindUnits.FOOT_PER_SECOND -> findViewById<MaterialRadioButton>(R.id.wind_units_foot_per_second)
                Settings.WindUnits.MILES_PER_HOUR -> findViewById<MaterialRadioButton>(R.id.wind_units_miles_per_hour)
            }.isChecked = true
            windUnitsRadioGroup.setOnCheckedChangeListener { group, checkedId ->
                settings.windUnits = when (checkedId) {
                    R.id.wind_units_meters_per_second -> Settings.WindUnits.METERS_PER_SECOND
                    R.id.wind_units_kilometers_per_hour -> Settings.WindUnits.KILOMETERS_PER_HOUR
                    R.id.wind_units_foot_per_second -> Settings.WindUnits.FOOT_PER_SECOND
                    R.id.wind_units_miles_per_hour -> Settings.WindUnits.MILES_PER_HOUR
                    else -> throw IllegalStateException()
                }
                settings.save(this)
            }
            when (settings.precipitationUnits) {
                Settings.PrecipitationUnits.MILIMETERS_PER_HOUR -> findViewById<MaterialRadioButton>(R.id.precipitation_units_milimeters_per_hour)
                Settings.PrecipitationUnits.INCHES_PER_HOUR -> findViewById<MaterialRadioButton>(R.id.precipitation_units_inches_per_hour)
            }.isChecked = true
            precipitationUnitsRadioGroup.setOnCheckedChangeListener { group, checkedId ->
                settings.precipitationUnits = when (checkedId) {
                    R.id.precipitation_units_milimeters_per_hour -> Settings.PrecipitationUnits.MILIMETERS_PER_HOUR
                    R.id.precipitation_units_inches_per_hour -> Settings.PrecipitationUnits.INCHES_PER_HOUR
                    else -> throw IllegalStateException()
                }
                settings.save(this)
            }
        }
    }

    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        // Only the top padding changes: it becomes the top system window inset, or 0 when insets
        // are null, which keeps the toolbar content below that inset.
        toolbar.setPadding(toolbar.paddingLeft, insets?.systemWindowInsetTop ?: 0, toolbar.paddingRight, toolbar.paddingBottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy on every close, including when no unit was changed.
        DataManager.updateWeather(this)
    }

}

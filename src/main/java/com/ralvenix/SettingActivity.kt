/*
 * Builds the settings menu. The notification and reminders rows show only for a logged-in user,
 * and these rows plus change-password each launch their own screen. The On/Off pair writes a
 * boolean preference under OPTION_KEY, which defaults to true, and marks the matching row
 * selected. The language row shows the current language's name and flag, then opens a
 * single-choice dialog whose pick is saved and applied as the app locale.
 */
package com.ralvenix

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.view.LayoutInflater
import android.view.View
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.databinding.ActivitySettingBinding

class SettingActivity : BaseActivity<ActivitySettingBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivitySettingBinding = ActivitySettingBinding::inflate

    private fun setupViews() = binding.apply{

        setToolbarTitle(getString(R.string.settings))

        // Both rows depend on the same login check, so they appear or hide together.
        llNotification.visibility= if(AppUtils.isUserLoggedIn(currentActivity())) View.VISIBLE else View.GONE
        llReminders.visibility= if(AppUtils.isUserLoggedIn(currentActivity())) View.VISIBLE else View.GONE


        llChangePassword.setOnClickListener {
            openChangePassword()
        }

        llReminders.setOnClickListener {
            openReminders()
        }

        llNotification.setOnClickListener {
            openNotificationSettings()
        }

        llOff.setOnClickListener {
            selectOptionOff()
        }

        llOn.setOnClickListener {
            selectOptionOn()
        }
        // Defaults to true when nothing has been saved. Because setOptionEnabled also writes the
        // preference, opening this screen stores the current value, including the default on a
        // first visit.
        setOptionEnabled(AppUtils.getBooleanPreference(currentActivity(), OPTION_KEY, true))

        // Stays -1 when the current language is none of the four codes. The dialog then opens with
        // nothing checked, and the label and flag keep their layout values.
        var langIdx = -1
        val currentLang = AppUtils.getLanguage(currentActivity())
        AppLogger.log("locale",currentLang)
        // Each branch's index is that code's position in LANGUAGES, so the dialog checks the
        // matching entry.
        when(currentLang){
            "en"-> {
                langIdx = 0
                tvLanguage.text = "English"
                ivLanguage.setImageResource(R.drawable.en)
            }
            "iw"-> {
                langIdx = 1
                tvLanguage.text = "\u05e2\u05b4\u05d1\u05e8\u05b4\u05d9\u05ea"
                ivLanguage.setImageResource(R.drawable.iw)
            }
            "es"-> {
                langIdx = 2
                tvLanguage.text = "Espa\u00f1ol"
                ivLanguage.setImageResource(R.drawable.es)
            }
            "pl"-> {
                langIdx = 3
                tvLanguage.text = "Polski"
                ivLanguage.setImageResource(R.drawable.pl)
            }


        }
        llLanguage.setOnClickListener {
            // Uses the index captured during setup.
            applyLanguage(langIdx)
        }
    }


    private fun openChangePassword() {
        AppUtils.launchActivity(
            this@SettingActivity, Intent(
                currentActivity(),
                ChangePasswordActivity::class.java
            )
        )
    }

    private fun openReminders() {
        AppUtils.launchActivity(
            this@SettingActivity, Intent(
                currentActivity(),
                ReminderActivity::class.java
            )
        )
    }

    private fun openNotificationSettings() {
        AppUtils.launchActivity(
            this@SettingActivity, Intent(
                currentActivity(),
                NotificationSettingActivity::class.java
            )
        )
    }

    private fun selectOptionOff() {
        setOptionEnabled(false)
    }


    private fun selectOptionOn() {

       setOptionEnabled(true)
    }

    private fun applyLanguage(idx:Int) {
        showLanguageDialog(idx)
    }

    override fun onInit() {

        setupToolbar()
        setupViews()
    }

    /**
     * The On/Off option: whether booking a session first asks for the session preferences (the
     * flag the booking screens read, true until turned off here). The chosen one shows selected.
     */
    private fun setOptionEnabled(enabled: Boolean) {
        // The preference is saved before the two rows are updated.
        AppUtils.savePreference(this, OPTION_KEY, enabled)
        binding.llOn.isSelected = enabled
        binding.llOff.isSelected = !enabled
    }

    /**
     * The language choice, [idx] (en, iw, es, pl; -1 none) checked. The chosen one is saved and
     * applied to the app, which recreates the screen in it.
     */
    private fun showLanguageDialog(idx: Int) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.language)
            .setSingleChoiceItems(R.array.languages, idx) { dialog, which ->
                dialog.dismiss()
                AppUtils.savePreference(this, "language", LANGUAGES[which])
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(LANGUAGES[which]))
            }
            .show()
    }

    companion object {
        /**
         * Preference key shared by setupViews, which reads it, and setOptionEnabled, which writes
         * it.
         */
        private const val OPTION_KEY = "need_to_show_preference_dialog"
        /**
         * The order defines the indices used in setupViews and the dialog's which.
         */
        private val LANGUAGES = arrayOf("en", "iw", "es", "pl")
    }
}

package com.ralvenix

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.AppUtils2
import databinding.ActivitySettingBinding

class SettingActivity : BaseActivity<ActivitySettingBinding>() {

    override val bindingInflater: (LayoutInflater) -> ActivitySettingBinding = ActivitySettingBinding::inflate

    private fun setupViews() = initializeBinding().apply{

        setToolbarTitle(getString(R.string.settings))

        // The notification and reminder rows depend on login state checked once at setup. The
        // change-password row is always wired.
        llNotification.visibility= if(AppUtils.isLogin(currentActivity())) View.VISIBLE else View.GONE
        llReminders.visibility= if(AppUtils.isLogin(currentActivity())) View.VISIBLE else View.GONE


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

        // Stays -1 if the stored language is none of the four cases. That value still goes to
        // showLanguageDialog. Indices 0–3 follow the order en, iw, es, pl.
        var langIdx = -1
        val currentLang = AppUtils.getLanguage(currentActivity())
        AppLogger.printLog("locale",currentLang)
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
            // Captures the index computed at setup, not a value re-read on click.
            applyLanguage(langIdx)
        }
    }


    private fun openChangePassword() {
        AppUtils2.launchActivity(
            this@SettingActivity, Intent(
                currentActivity(),
                ChangePasswordActivity::class.java
            )
        )
    }

    private fun openReminders() {
        AppUtils2.launchActivity(
            this@SettingActivity, Intent(
                currentActivity(),
                ReminderActivity::class.java
            )
        )
    }

    private fun openNotificationSettings() {
        AppUtils2.launchActivity(
            this@SettingActivity, Intent(
                currentActivity(),
                NotificationSettingActivity::class.java
            )
        )
    }

    /**
     * Off and On both route through setOptionEnabled with the matching flag.
     */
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

        initToolbar()
        setupViews()
    }
}

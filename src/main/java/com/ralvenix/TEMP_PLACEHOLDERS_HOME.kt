// TEMPORARY (home helper): the screens and helpers the home screens reach that other helpers bring;
// each is deleted as its real one lands on main.
package com.ralvenix

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.AppUtils2

class ProfileActivity : AppCompatActivity()
class SignupActivity : AppCompatActivity()

fun AppUtils.getUserId(context: Context): String = AppUtils2.getIntPreference(context, "userId", 0).toString()

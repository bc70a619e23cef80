// TEMPORARY (home helper): the screens and helpers the home screens reach that other helpers bring;
// each is deleted as its real one lands on main.
package com.ralvenix

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.AppUtils2

class AIPracticeActivity : AppCompatActivity()
class CelebrationActivity : AppCompatActivity()
class InviteFriendActivity : AppCompatActivity()
class SessionReportActivity : AppCompatActivity()
class ProfileActivity : AppCompatActivity()
class SignupActivity : AppCompatActivity()

fun AppUtils.getUserId(context: Context): String = AppUtils2.getIntPreference(context, "userId", 0).toString()
fun AppUtils.getLevel(score: Int): Int = if (score <= 200) 1 else minOf((score - 1) / 100, 9)
fun AppUtils.getLevelMinScore(score: Int): Int = getLevel(score).let { if (it == 1) 0 else it * 100 + 1 }
fun AppUtils.getLevelMaxScore(score: Int): Int = getLevel(score).let { if (it == 1) 200 else it * 100 + 100 }
fun AppUtils.getLevelDescription(context: Context, score: Int): String? =
    context.resources.getStringArray(R.array.level_names).getOrNull(getLevel(score) - 1)
fun AppUtils.getNextLevelDescription(context: Context, score: Int): CharSequence {
    val names = context.resources.getStringArray(R.array.level_names)
    return names[minOf(getLevel(score), names.size - 1)]
}

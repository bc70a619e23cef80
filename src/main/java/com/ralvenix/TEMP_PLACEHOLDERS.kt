package com.ralvenix

import androidx.appcompat.app.AppCompatActivity

// TEMPORARY: screens of other issues that this one opens, until they land on main. Delete each
// (here and in the manifest) as its real class comes in.
class MainUserActivity : AppCompatActivity()
class MainTeacherActivity : AppCompatActivity()

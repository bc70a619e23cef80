/*
 * Gson type token that describes an ArrayList of WordRes.Response, for generic deserialization.
 */
package com.ralvenix

import com.google.gson.reflect.TypeToken
import com.ralvenix.objects.WordRes

import java.util.ArrayList

class ResponseListTypeToken : TypeToken<ArrayList<WordRes.Response>>()

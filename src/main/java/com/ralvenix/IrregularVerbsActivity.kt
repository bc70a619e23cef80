/*
 * Loads the irregular verb table from a bundled JSON asset into a list and speaks the tapped base,
 * past simple or past participle form through TextToSpeech. setupList creates the engine and fills
 * the adapter. The engine reports readiness in onInit(status), where the US locale is set, and
 * onDestroy releases it.
 */
package com.ralvenix

import adapters.IrregularVerbsAdapter
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralvenix.objects.IrregularVerbsRes
import com.ralvenix.databinding.ActivityIrregularVerbsBinding
import java.io.IOException
import java.io.InputStream
import java.util.Locale

class IrregularVerbsActivity : BaseActivity<ActivityIrregularVerbsBinding>(),
    TextToSpeech.OnInitListener {

    override val bindingInflater: (LayoutInflater) -> ActivityIrregularVerbsBinding =
        VerbsBindingInflater
    lateinit var mAdapter: IrregularVerbsAdapter
    /**
     * Null until setupList creates the engine; only this class can assign it.
     */
    var tts: TextToSpeech? = null
        private set

    /**
     * The subclass keeps the generic element type at runtime, so Gson builds IrregularVerbsRes
     * objects for the list.
     */
    private class VerbListTypeToken : TypeToken<ArrayList<IrregularVerbsRes>>()
    /**
     * This no-argument onInit comes from BaseActivity; the Int overload below is the TextToSpeech
     * callback.
     */
    override fun onInit() {
        setupToolbar()
        setupList()
    }

    private fun setupList() {
        val title = getString(R.string.irregular_verbs)
        setToolbarTitle(title)
        tts = TextToSpeech(this, this)
        mAdapter = IrregularVerbsAdapter(currentActivity())
        binding.rvVerbs.adapter = mAdapter
        mAdapter.setListener(object : IrregularVerbsAdapter.VerbClickListener {
            override fun onPastSimpleClick(position: Int) {
                // Each handler looks up the item at the tapped position and speaks only the form
                // that was tapped.
                val res = mAdapter.getItem(position)
                // QUEUE_FLUSH: a new tap cuts off any word still being spoken.
                tts?.speak(res.pastSimple, TextToSpeech.QUEUE_FLUSH, null, null)
            }

            override fun onBaseFormClick(position: Int) {
                val res = mAdapter.getItem(position)
                tts?.speak(res.baseForm, TextToSpeech.QUEUE_FLUSH, null, null)
            }

            override fun onPastParticipleClick(position: Int) {
                val res = mAdapter.getItem(position)
                tts?.speak(res.pastParticiple, TextToSpeech.QUEUE_FLUSH, null, null)
            }
        })
        loadVerbsFromAssets()
    }

    private fun loadVerbsFromAssets() {
        try {
            val inputStream: InputStream = assets.open("irregular_verbs.json")
            // The whole file is read into one buffer sized by available() and decoded as a String
            // before parsing.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            mAdapter.setItems(
                Gson().fromJson<ArrayList<IrregularVerbsRes>>(String(buffer), VerbListTypeToken().type)!!
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Speech is stopped and the engine released before super.onDestroy so nothing keeps
        // playing after the screen closes.
        if (tts != null) {
            tts?.stop()
            tts?.shutdown()
        }
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        // On failure the engine keeps its default language.
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
        }
    }

    private object VerbsBindingInflater :
        (LayoutInflater) -> ActivityIrregularVerbsBinding {
        override fun invoke(inflater: LayoutInflater): ActivityIrregularVerbsBinding {
            return ActivityIrregularVerbsBinding.inflate(inflater)
        }
    }
}

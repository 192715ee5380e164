/*
 * Lets the user edit one speaking button's text, background colour and font size, with speech
 * input and a spoken preview. onCreate reads a ButtonData parcel and an optional button number
 * from the launching intent, and the presence of that number picks the mode: TYPE_ORDINAL saves
 * edits per SpeakingButton through SpeakButtonSettings, while TYPE_MULTI writes the shared
 * buttonData through ButtonViewModel.update. The text watcher, onColorSelected, the font spinner
 * and resetToDefaults all update the field view and then persist by that same mode check. Network
 * availability from NetworkStateViewModel enables or greys out voice input, and textSpeaker lives
 * from onCreate until onDestroy releases it.
 */
package app.selralia.speakingbuttons

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.selralia.speakingbuttons.db.ButtonData
import app.selralia.speakingbuttons.db.ButtonViewModel
import app.selralia.speakingbuttons.db.ButtonViewModelFactory

import com.google.android.material.textfield.TextInputLayout
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener

import java.util.Locale

class ButtonSetActivity : AppCompatActivity(), ColorPickerDialogListener {

    /**
     * Created lazily on first use, with a factory built from the application's repository; the
     * cast requires the Application to be SpeakingButtonsApp.
     */
    private val buttonViewModel: ButtonViewModel by viewModels {
        ButtonViewModelFactory((application as SpeakingButtonsApp).repository)
    }
    /**
     * Assigned in onCreate through ViewModelProvider and used only to observe network
     * availability.
     */
    private lateinit var networkStateViewModel: NetworkStateViewModel

    // 代表する地球儀ボタン。
    var button: SpeakingButton = SpeakingButton.UNKNOWN
    /**
     * onCreate overwrites this whenever an intent exists: it becomes TYPE_ORDINAL exactly when the
     * intent carries BUTTON_NUMBER_KEY, otherwise TYPE_MULTI.
     */
    var buttonType = TYPE_MULTI
    /**
     * Callers must supply BUTTON_DATA_KEY, because onCreate reads buttonData.color straight after
     * the intent block and an unset lateinit throws there.
     */
    lateinit var buttonData: ButtonData
    lateinit var textInputLayout: TextInputLayout
    /**
     * Every use goes through a safe call, so a missing view only skips the voice input setup and
     * the network styling.
     */
    private var voiceInputBtn: AppCompatImageButton? = null
    private lateinit var textSpeaker: TextSpeaker

    companion object {
        const val BUTTON_NUMBER_KEY = "button_number_key"
        const val BUTTON_DATA_KEY = "button_data_key"
        const val TYPE_ORDINAL = 1
        const val TYPE_MULTI = 2
    }

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity starts; on RESULT_OK the first recognition candidate
     * replaces the field text, which fires the text watcher and so gets saved.
     */
    private val speech2TextLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let { result ->
                val text = result[0]
                textInputLayout.editText?.setText(text.capFirst())
            }
        }
    }

    // 先頭を大文字にする。
    private fun String.capFirst() = substring(0, 1).uppercase(Locale.getDefault()) + substring(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_button_set)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        textSpeaker = TextSpeaker(this)

        intent?.let {
            if (it.hasExtra(BUTTON_DATA_KEY)) {
                buttonData =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API 33 and later use the typed overload, older devices the deprecated
                        // one; in both cases the non-null assertion throws if the extra cannot be
                        // read as ButtonData.
                        it.getParcelableExtra(BUTTON_DATA_KEY, ButtonData::class.java)!!
                    } else {
                        @Suppress("DEPRECATION") it.getParcelableExtra(BUTTON_DATA_KEY)!!
                    }
            }
            if (it.hasExtra((BUTTON_NUMBER_KEY))) {
                buttonType = TYPE_ORDINAL
                // hasExtra has already confirmed the key, so the default of 0 is returned only
                // when the stored value is not an int.
                button = SpeakingButton.getButton(it.getIntExtra((BUTTON_NUMBER_KEY), 0))
            } else {
                buttonType = TYPE_MULTI
            }
        }

        // The colour is asserted non-null, while the text and font size may be null; a null size
        // leaves the layout's default text size.
        val color = buttonData.color!!
        val text = buttonData.text
        // ボタンボケが起動されたとき、つまり buttonType が TYPE_MULTI のときは、ボタンに記録されている。
        // 地球儀ボタンが起動されたとき、 buttonType が TYPE_ORDINAL のときには、SpeakingButton から取得する。
        val fontSize: Number? =
            if (buttonType == TYPE_MULTI) buttonData.fontSize
            else {
                button.getFontSize(this)
            }

        textInputLayout = findViewById(R.id.textInputLayout)
        textInputLayout.setBoxBackgroundColor(color)
        textInputLayout.editText?.setText(text)
        if (fontSize != null) {
            // TextView.setTextSize(float) takes scaled pixels, so a stored 16 shows as 16sp.
            textInputLayout.editText?.textSize = fontSize.toFloat()
        }
        // The listener is added after the initial setText, so filling the field on open does not
        // save; later programmatic setText calls, such as speech results and resets, do fire it.
        textInputLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // 記録している ButtonData を更新して、
                // ボタンが変わるようにする。
                buttonData.text = s.toString()
                // The language is the edit view's own text locale, not one detected from the typed
                // text.
                buttonData.language = textInputLayout.editText?.textLocale?.language
                // 地球儀ボタンの場合、記録する。
                if (button != SpeakingButton.UNKNOWN) {
                    // This runs on every text change, so each keystroke writes the setting.
                    SpeakButtonSettings.setButtonText(applicationContext, button, s.toString())
                }
                // ユーザーボタンの場合、修正して DB にも更新する。
                if (buttonType == TYPE_MULTI) {
                    // As with the setting above, each keystroke issues a database update.
                    buttonViewModel.update(buttonData)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // ColorPickerButton
        findViewById<Button>(R.id.buttonColor)?.setOnClickListener {
            // The dialog is seeded with the colour currently shown, and the picked colour comes
            // back through onColorSelected because this activity is the listener.
            createColorPickerDialog(textInputLayout.boxBackgroundColor)
        }

        // TTSButton は設定アプリを起動する
        findViewById<Button>(R.id.buttonTTS)?.setOnClickListener {
            openTtsSettings()
        }

        // TestButton
        findViewById<Button>(R.id.buttonListen)?.setOnClickListener {
            sayText()
        }

        // Resetbutton
        findViewById<Button>(R.id.buttonReset)?.setOnClickListener {
            pushReset()
        }

        // 音声入力
        voiceInputBtn = findViewById(R.id.buttonVoiceInput)

        voiceInputBtn?.setOnClickListener {
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechRecognizerIntent.run {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                // 端末のデフォルト言語を指定する。
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            }

            // start Speech recognizer
            try {
                // With no speech recognizer installed, launch throws ActivityNotFoundException,
                // which ends in the toast instead of a crash.
                speech2TextLauncher.launch(speechRecognizerIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    applicationContext,
                    "Sorry your device not supported TTS",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // モデルの取得
        networkStateViewModel = ViewModelProvider(this)[NetworkStateViewModel::class.java]

        // UI更新
        networkStateViewModel.isNetworkAvailable.observe(this, Observer { isConnected ->
            setUiByNetworkState(isConnected)
        })

        // Called last so that textInputLayout, buttonData and button are already set when the
        // spinner reads them.
        setupFontSpinner()
    }

    // ネットワークの状態によってビューの状態を変化
    private fun setUiByNetworkState(isConnected: Boolean) {
        // LiveData delivers its current value as soon as the observer starts, so an offline device
        // gets the toast on opening, and again on every later offline report.
        voiceInputBtn?.isEnabled = isConnected
        if (isConnected) {
            voiceInputBtn?.setImageResource(R.drawable.ic_keyboard_voice_black)
        } else {
            voiceInputBtn?.let {
                it.setImageResource(R.drawable.ic_keyboard_voice_gray)
                Toast.makeText(
                    this,
                    getString(R.string.msg_no_internet_for_voice_input),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The dialog id is ignored, so any colour picker opened from this activity lands here.
     */
    override fun onColorSelected(dialogId: Int, @ColorInt color: Int) {

        textInputLayout.setBoxBackgroundColor(color)
        // 記録している ButtonData を更新して、
        // ボタンが変わるようにする。
        buttonData.color = color

        // 地球儀ボタンの場合、記録する。
        if (button != SpeakingButton.UNKNOWN) {
            SpeakButtonSettings.setButtonColor(applicationContext, button, color)
        }
        // ユーザーボタンの場合、修正して DB にも更新する。
        if (buttonType == TYPE_MULTI) {
            buttonViewModel.update(buttonData)
        }

    }

    override fun onDialogDismissed(dialogId: Int) {
        // void
    }

    private fun createColorPickerDialog(@ColorInt color: Int) {
        ColorPickerDialog
            .newBuilder()
            .setColor(color)
            .setDialogType(1)
            .setAllowCustom(true)
            .setAllowPresets(true)
            .setColorShape(0)
            .show(this)
    }

    // 端末の TTS 設定を起動する。
    private fun openTtsSettings() {
        val intent =
            Intent().apply { action = "com.android.settings.TTS_SETTINGS" }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // TextToSpeech でテキストを読み上げます。
    private fun sayText() {
        val text = textInputLayout.editText?.text.toString()
        val language = textInputLayout.editText?.textLocale ?: Locale.getDefault()
        // The text and locale are read from the view at the moment of the tap, not from
        // buttonData.language.
        textSpeaker.say(text, language)
    }

    // 確認ダイアログを出してリセットします。
    private fun pushReset() {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialogBuilder.setPositiveButton(
            getString(R.string.yes)
        ) { _, _ -> resetToDefaults() }
        alertDialogBuilder.setNegativeButton(
            getString(R.string.no)
        ) { _, _ -> }
        alertDialogBuilder.setTitle(this.resources.getString(R.string.ask_reset))
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    // リセットを実行します。
    private fun resetToDefaults() {
        val defaultText: String
        // Ordinal defaults are looked up by resource name built from the button's toString, so
        // DEF_COLOR_ and DEF_TEXT_ resources must exist for every button; getIdentifier returns 0
        // when none matches, and getColor or getString then throws.
        val color = if (buttonType == TYPE_ORDINAL) {
            val defaultColorResId = resources.getIdentifier(
                "DEF_COLOR_$button",
                "color",
                packageName
            )
            val defaultColor = resources.getColor(defaultColorResId, null)
            val defaultTextResId = resources.getIdentifier(
                "DEF_TEXT_$button",
                "string",
                packageName
            )
            defaultText = resources.getString(defaultTextResId)
            // All three stored settings for this button are cleared; the values shown afterwards
            // come from the resources above.
            SpeakButtonSettings.resetButtonColor(applicationContext, button)
            SpeakButtonSettings.resetButtonText(applicationContext, button)
            SpeakButtonSettings.resetFontSize(applicationContext, button)
            defaultColor
        } else {
            // A multi button resets to its number as text, for example number 3 becomes "3", with
            // a fixed colour, size 16 and a cleared language, then is saved.
            val defText: String = buttonData.number.toString()
            val defColor: Int = Color.parseColor("#CFD8DC")

            buttonData.run {
                language = null
                this.color = defColor
                text = defText
                fontSize = 16
            }
            buttonViewModel.update(buttonData)
            defaultText = defText
            defColor
        }

        // setText here fires the text watcher, so the default text is saved again right after the
        // reset, to SpeakButtonSettings or to the database.
        textInputLayout = findViewById(R.id.textInputLayout)
        textInputLayout.setBoxBackgroundColor(color)
        textInputLayout.editText?.setText(defaultText)
        // The field shows 28sp after any reset, even though a multi button now stores 16.
        textInputLayout.editText?.textSize = 28f

        // Rebuilding the spinner reselects the reset size and replaces the old listener together
        // with its skip flag.
        setupFontSpinner()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the speaker created in onCreate.
        textSpeaker.release()
    }

    // ボタンを押したときの動作を設定します。
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The action bar's Up arrow behaves the same as Back.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupFontSpinner() {
        val spinner: Spinner = findViewById(R.id.spinerFontSize)
        val adapter = ArrayAdapter.createFromResource(
            this, R.array.font_size_array, android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(androidx.appcompat.R.layout.support_simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // An ordinal size is truncated by toInt, so 28.7 is matched against the entry "28".
        val fontSize: Int? = if (buttonType == TYPE_MULTI) buttonData.fontSize else {
            button.getFontSize(this).toInt()
        }
        // Matching is by string, so the stored size must equal an entry of font_size_array
        // exactly, for example "16". A null size becomes "null", gives -1, and leaves the
        // selection unchanged; the first entry that the spinner then reports is not saved.
        val position = adapter.getPosition(fontSize.toString())
        if (position >= 0) spinner.setSelection(position)
        // When a match was found nothing is skipped, so the spinner's next report re-applies and
        // re-saves the size that is already stored.
        var skipFirstReport = position < 0
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            //　アイテムが選択された時
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                if (skipFirstReport) {
                    skipFirstReport = false
                    return
                }
                val item = adapter.getItem(position).toString()
                // Entries are parsed as numbers in sp; for a multi button they must also be whole
                // numbers, because toInt is applied below.
                textInputLayout.editText?.textSize = item.toFloat()
                // An ordinal button that resolved to UNKNOWN only changes the view and saves
                // nothing.
                if (buttonType == TYPE_ORDINAL && button != SpeakingButton.UNKNOWN) {
                    SpeakButtonSettings.setFontSize(
                        applicationContext, button, item.toFloat()
                    )
                }
                // ユーザの場合、修正して DB にも更新します。
                else if (buttonType == TYPE_MULTI) {
                    buttonData.fontSize = item.toInt()
                    buttonViewModel.update(buttonData)
                }
            }

            //　アイテムが選択されなかった
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // do nothing.
            }
        }
    }
}

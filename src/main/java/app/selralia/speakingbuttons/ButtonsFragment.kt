/*
 * Shows two, four or six colored cards, each bound to a SpeakingButton, and gives every card a
 * click action chosen by the mode argument. The count and mode travel in the argument Bundle built
 * by newInstance and are read in onCreate. The count picks the layout and which cards are gathered
 * from it. Every resume binds each card again: mode 1 speaks through a TextSpeaker, and any other
 * mode opens ButtonSetActivity.
 */
package app.selralia.speakingbuttons

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.selralia.speakingbuttons.db.ButtonData

class ButtonsFragment : Fragment() {

    private var textSpeaker: TextSpeaker? = null
    /**
     * Overwritten in onCreate from the arguments, where a missing value falls back to 4, not to
     * this 6.
     */
    private var numberOfButtonsOnScreen: Int = 6
    // 1 = speak on tap, any other value opens the button editor
    private var currentMode: Int = 1
    private val buttonList = ArrayList<CardView>()

    /**
     * Called on one instance but returns another, whose arguments onCreate reads with
     * requireArguments; a fragment given no arguments throws there.
     */
    fun newInstance(numberOfButtons: Int, mode: Int): ButtonsFragment {
            val fragment = ButtonsFragment()
            val args = Bundle()
            args.putInt(NUMBER_OF_BUTTONS, numberOfButtons)
            args.putInt(CURRENT_MODE, mode)
            fragment.arguments = args
            return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        numberOfButtonsOnScreen = requireArguments().getInt(NUMBER_OF_BUTTONS, 4)
        currentMode = requireArguments().getInt(CURRENT_MODE, 1)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout: View
        // Counts below 4 get two cards, 4 and 5 get four, and 6 or more get six, so a count of 5
        // shows fragment_4_buttons.
        when {
            numberOfButtonsOnScreen < 4 -> {
                layout = inflater.inflate(R.layout.fragment_2_buttons, container, false)
            }
            numberOfButtonsOnScreen < 6 -> {
                layout = inflater.inflate(R.layout.fragment_4_buttons, container, false)
            }
            else -> {
                layout = inflater.inflate(R.layout.fragment_6_buttons, container, false)
            }
        }
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textSpeaker = TextSpeaker(requireContext())

        // List order fixes which SpeakingButton each card gets, since index idx is looked up as
        // idx + 1. Every id added here must exist in the layout inflated in onCreateView. A view
        // made again (after a detach, say) replaces the cards of the old one.
        buttonList.clear()
        buttonList.add(view.findViewById<CardView>(R.id.yes_button))
        buttonList.add(view.findViewById(R.id.no_button))

        if (numberOfButtonsOnScreen >= 4) {
            buttonList.add(view.findViewById(R.id.good_button))
            buttonList.add(view.findViewById(R.id.bad_button))
        }

        if (numberOfButtonsOnScreen >= 6) {
            buttonList.add(view.findViewById(R.id.more_button))
            buttonList.add(view.findViewById(R.id.less_button))
        }
    }

    private fun setupAllButtons() {
        for (idx in buttonList.indices) {
            setupButton(buttonList[idx], SpeakingButton.getButton(idx + 1))
        }
    }

    override fun onResume() {
        super.onResume()
        // Binding here re-reads each button's color, text and font size every time the fragment
        // resumes.
        setupAllButtons()
    }

    private fun setupButton(card: CardView, button: SpeakingButton) {
        if (currentMode == 1) {
            // Normally already set in onViewCreated; created here only if it is still null.
            if (textSpeaker == null) {
                textSpeaker = TextSpeaker(requireContext())
            }

            card.setOnClickListener {
                button.tapButton(requireContext(), textSpeaker!!)
            }
        } else {
            card.setOnClickListener {
                // ButtonData is built inside the listener, so it carries the button's values at
                // the moment of the tap; the font size is cut to an Int, so 18.6 becomes 18.
                val intent = Intent(this.activity as Context?, ButtonSetActivity::class.java)
                val buttonData = ButtonData(
                    button.ordinal,
                    button.getColor(requireContext()),
                    button.getText(requireContext()),
                    button.getTextLocale(requireContext()).language,
                    (button.getFontSize(requireContext()).toInt())
                )
                intent.putExtra("button_data_key", buttonData)
                // The ordinal is sent twice: inside ButtonData and under its own key.
                intent.putExtra("button_number_key", button.ordinal)
                startActivity(intent)
            }
        }

        card.setCardBackgroundColor(button.getColor(requireContext()))
        // Each card's TextView must carry the button's toString() as its tag; otherwise
        // findViewWithTag returns null and the next line throws.
        val tv = card.findViewWithTag<TextView>(button.toString())
        tv.text = button.getText(requireContext())
        tv.textSize = button.getFontSize(requireContext())
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onCreate.
         */
        const val NUMBER_OF_BUTTONS = "NumberOfButtons"
        const val CURRENT_MODE = "currentMode"
    }

}

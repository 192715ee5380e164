/*
 * Loads a requested number of buttons from the repository in the view model's scope and publishes
 * them through listOfButtons on the main thread. update writes one button back without reloading
 * the published list.
 */
package app.selralia.speakingbuttons.db

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ButtonViewModel(private val repository: ButtonRepository) : ViewModel() {

    private val _listOfButtons = MutableLiveData<List<ButtonData>>()
    val listOfButtons: LiveData<List<ButtonData>>
        get() = _listOfButtons

    private var _numberOfButtons = 0

    fun setNumberOfButtons(n: Int) {
        _numberOfButtons = n;
        viewModelScope.launch {
            // load data
            val buttons = repository.loadNButtons(_numberOfButtons)
            // request UI update
            withContext(Dispatchers.Main) {
                // LiveData's value setter must run on the main thread, which is why this
                // assignment is wrapped in withContext.
                _listOfButtons.value = buttons
            }
        }
    }

    // update data object
    fun update(button: ButtonData) = viewModelScope.launch {
        repository.update(button)
    }
}

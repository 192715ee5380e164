/*
 * Builds a ButtonViewModel around the given ButtonRepository for the viewModels delegate; a
 * request for any other class throws IllegalArgumentException.
 */
package app.selralia.speakingbuttons.db

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ButtonViewModelFactory(private val repository: ButtonRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ButtonViewModel::class.java)) {
            return ButtonViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

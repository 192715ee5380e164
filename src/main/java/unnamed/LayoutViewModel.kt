package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The boards for the boards list, from [repository]. */
class LayoutViewModel(val repository: LayoutRepository) : ViewModel() {
    val layouts: LiveData<List<LayoutModel>> = repository.layouts

    /** The ids of the boards that are not top level (reached through links from other boards). */
    val linkedLayoutIds: LiveData<Set<Long>> =
        Transformations.map(repository.layouts) { list -> list.filter { !it.isTopLevel }.map { it.id }.toSet() }

    fun saveOrder(layouts: List<LayoutModel>) {
        viewModelScope.launch(Dispatchers.IO) { repository.saveOrder(layouts) }
    }
}

/** Makes the view model that [role] names (1: [LayoutViewModel]) from [component]. */
class ViewModelFactory(private val component: AppComponent, private val role: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (role) {
        1 -> LayoutViewModel(component.layoutRepository) as T
        else -> throw IllegalArgumentException("Unknown view model role $role")
    }
}

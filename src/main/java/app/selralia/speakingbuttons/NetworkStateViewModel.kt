/*
 * Publishes whether the device has a connected network as LiveData that lives as long as the
 * ViewModel. The value is read directly from the active network when the model is created. After
 * that, a default-network callback keeps it current; the callback is registered in init and
 * unregistered in onCleared.
 */
package app.selralia.speakingbuttons

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class NetworkStateViewModel(app: Application) : AndroidViewModel(app) {

    private val manager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val _isNetworkAvailable = MutableLiveData<Boolean>()
    val isNetworkAvailable: LiveData<Boolean> = _isNetworkAvailable

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val timer: CountDownTimer? = null

    init {
        // setValue needs the main thread here, while the callbacks below use postValue because
        // connectivity events arrive on another thread.
        _isNetworkAvailable.value = isNetworkConnected

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _isNetworkAvailable.postValue(true)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                _isNetworkAvailable.postValue(false)
            }
        }

        // With a default-network callback, events follow whichever network the system currently
        // uses by default.
        manager.registerDefaultNetworkCallback(networkCallback!!)
    }

    override fun onCleared() {
        super.onCleared()
        networkCallback?.let { manager.unregisterNetworkCallback(it) }
    }

    private val isNetworkConnected: Boolean
        get() {
            val networkInfo = manager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
}

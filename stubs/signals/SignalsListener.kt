// Stand-in for the ads SDK's signals listener.
package signals

interface SignalsListener {
    fun onSignalsCollected(signals: String)
    fun onSignalsCollectionFailed(error: String)
}

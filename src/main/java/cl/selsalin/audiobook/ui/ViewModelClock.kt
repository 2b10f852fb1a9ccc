package cl.selsalin.audiobook.ui

/**
 * Reloj del `ViewModel` de reproducción: devuelve la hora actual en milisegundos.
 */
internal class ViewModelClock : () -> Long {
    /**
     * Wall-clock milliseconds since the epoch; unlike a monotonic clock, it can go backwards.
     */
    override operator fun invoke(): Long = System.currentTimeMillis()
}

package cl.selsalin.audiobook.ui

/**
 * Reloj del reproductor: devuelve la hora actual en milisegundos.
 */
internal class PlayerClock : () -> Long {
    /**
     * Wall-clock milliseconds, so values jump if the device clock is changed.
     */
    override operator fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Lists the states a continue card can show; ContinueItem defaults to RECIENTE.
 */
package cl.selsalin.audiobook.ui.library

enum class CardStatus {
  RECIENTE,
  SONANDO,
  EN_PAUSA,
}

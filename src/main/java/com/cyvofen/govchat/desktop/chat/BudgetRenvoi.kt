package com.cyvofen.govchat.desktop.chat

/** Trafic de service : indice implicite ou trame de type SYSTEM. */
fun estDuTraficDeService(typeDeTrame: String?, indiceImplicite: Boolean): Boolean =
  indiceImplicite || typeDeTrame == "SYSTEM"

const val MAX_RENVOIS_PAR_PAIR = 10
const val FENETRE_RENVOI_MS = 3 * 60 * 60 * 1000L

/** Fenêtre de renvoi : le temps est fourni par l'appelant ; une fenêtre échue repart de zéro. */
fun fenetreDeRenvoi(
  debut: Long,
  compte: Int,
  maintenant: Long,
  max: Int = MAX_RENVOIS_PAR_PAIR,
  fenetreMs: Long = FENETRE_RENVOI_MS
): EtatFenetreRenvoi = when {
  // Exactly fenetreMs elapsed already restarts the window; this resend counts as the first.
  maintenant - debut >= fenetreMs -> EtatFenetreRenvoi(autorise = true, debut = maintenant, compte = 1)
  // Refusals keep debut and compte, so they never extend the window.
  compte >= max -> EtatFenetreRenvoi(autorise = false, debut = debut, compte = compte)
  else -> EtatFenetreRenvoi(autorise = true, debut = debut, compte = compte + 1)
}

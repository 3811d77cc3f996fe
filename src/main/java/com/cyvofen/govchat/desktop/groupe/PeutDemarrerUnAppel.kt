package com.cyvofen.govchat.desktop.groupe

/** Vrai si un membre de [role] peut démarrer un appel de groupe au niveau contrôlé par [niveau]. */
fun peutDemarrerUnAppel(niveau: NiveauAppelGroupe, role: String): Boolean = when (niveau) {
    NiveauAppelGroupe.TOUS -> true
    // Role strings are compared exactly; any other role, including an empty one, is refused at
    // ADMINS and PROPRIETAIRE.
    NiveauAppelGroupe.ADMINS -> role == "owner" || role == "admin"
    NiveauAppelGroupe.PROPRIETAIRE -> role == "owner"
}

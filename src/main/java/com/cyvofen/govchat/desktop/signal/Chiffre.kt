package com.cyvofen.govchat.desktop.signal

/**
 * Résultat d'un chiffrement : les [octets] et, le cas échéant, [cleDeRatchet], la clé
 * publique de ratchet de l'expéditeur qui identifie la session utilisée
 * (voir [cleDeRatchetDe]).
 */
class Chiffre(val octets: ByteArray, val cleDeRatchet: ByteArray? = null)

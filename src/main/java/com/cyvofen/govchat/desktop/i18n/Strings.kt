/*
 * Stores the desktop client's user-facing texts as read-only Kotlin maps. There are two flat maps,
 * French and English, from a string key to a text, and two plural maps from a key to texts for the
 * quantity names "one" and "other". All four maps live in one object, so they are built together
 * on first access and then shared unchanged by every reader. A caller picks the map for the active
 * language and reads a text by key. Texts holding placeholders such as "%1$d" or "%1$s" must then
 * be formatted with the values in that order.
 */
package com.cyvofen.govchat.desktop.i18n

/** Dictionnaires FR/EN — rendus sous forme Map.
 *
 *  - [FR] / [EN] : chaînes simples (clé → texte).
 *  - [FR_PLURALS] / [EN_PLURALS] : chaînes pluralisées (clé → { "one": …, "other": … }).
 */
internal object Strings {

    val FR: Map<String, String> = mapOf(
        // General
        "app_name" to "ØmniiaSec",
        "app_subtitle" to "Système de communication",
        // Login
        "login_title" to "NG GOV SECURE CHAT",
        "label_matricule" to "Matricule officiel",
        "label_secure_code" to "Code sécurisé",
        "btn_login" to "Connexion sécurisée",
        // MFA
        "mfa_title" to "Authentification Multi-Facteur",
        "mfa_desc" to "Entrez le code de sécurité envoyé à votre dispositif certifié",
        "waiting_yubikey" to "En attente de la clé physique de sécurité…",
        // Chat
        "status_encrypted" to "Chiffré de bout en bout",
        "status_online" to "En ligne",
        "status_nimbe_guard" to "Protection active",
        "tab_discussions" to "Discussions",
        "no_conversations" to "Aucune discussion en cours.",
        "placeholder_message" to "Message sécurisé…",
        // File attachment
        "file_attachment" to "Fichier joint",
        "download_idle" to "Télécharger",
        "download_loading" to "Déchiffrement…",
        "download_done" to "Ouvrir",
        "download_error" to "Erreur de transfert",

        // ── Desktop : barre latérale (recherche, liste, groupes) ──
        // Conversations
        "search_hint" to "Rechercher une conversation…",
        "status_active" to "Protection active",
        "new_chat" to "Nouvelle conversation",
        "default_last_msg" to "Nouvelle discussion",
        // Chat area
        "chat_e2e_label" to "Chiffré de bout en bout",
        "chat_call_audio" to "Appel Audio",
        "chat_call_video" to "Appel Vidéo",
        "file_encrypted_title" to "Fichier Chiffré",

        // ── Desktop : authentification / verrouillage (poste lié) ──
        "security_top_secret" to "TOP SECRET",
        // MFA
        "mfa_title_auth" to "Authentification Multi-Facteur",
        "mfa_desc_auth" to "Entrez le code de sécurité envoyé\nà votre dispositif",
        "mfa_btn_verify" to "Vérifier le code",
        "mfa_btn_resend" to "Renvoyer le code",
        "mfa_status_verifying" to "Vérification sécurisée en cours",

        // ── Desktop : surcouche d'appel ──
        // Calls
        "call_audio_incoming" to "Appel audio entrant",
        "call_video_incoming" to "Appel vidéo entrant",
        "call_status_init" to "Initialisation…",
        "call_status_checking" to "Vérification réseau…",
        "call_status_connected" to "Connecté",
        "call_status_error" to "Échec connexion",
        "call_status_disconnected" to "Déconnecté",
        "call_status_ended" to "Terminé",
        "missed_call" to "Appel manqué",

        // ── Desktop : état de déchiffrement (orchestrateur) ──
        // Security errors
        "database_decryption_failed" to "Database decryption failed",
        "key_generation_error" to "Key generation error",

        // ── Desktop : barre d'appel (boutons) ──
        // Call controls
        "call_accept" to "Répondre",
        "call_decline" to "Refuser",
        "call_end" to "Raccrocher",
        "call_mic_on" to "Micro activé",
        "call_mic_off" to "Micro off",
        "call_cam_on" to "Caméra activée",
        "call_cam_off" to "Caméra coupée",
        "call_speaker" to "Haut-parleur",

        // ── Desktop : flux d'envoi de fichier ──
        // Transfer
        "envoi_securise_en_cours" to "Envoi sécurisé en cours…",
        "finalisation_envoi" to "Finalisation de l'envoi…",
        "fichier_disponible" to "Fichier disponible",

        // ── Error messages ──
        // Errors - Network
        "error_no_connection" to "Pas de connexion Internet. Vérifiez votre réseau.",
        "error_timeout" to "La connexion a expiré. Veuillez réessayer.",
        "error_server" to "Erreur serveur. Veuillez réessayer plus tard.",
        "error_maintenance" to "Service en maintenance. Veuillez réessayer plus tard.",
        // Errors - Permissions
        "error_permission_camera" to "Accès à la caméra refusé. Activez la permission dans les paramètres.",
        "error_permission_microphone" to "Accès au microphone refusé. Activez la permission dans les paramètres.",
        "error_permission_storage" to "Accès au stockage refusé. Activez la permission dans les paramètres.",
        "error_permission_notification" to "Les notifications sont désactivées. Vous risquez de manquer des messages.",
        "error_permission_contacts" to "Accès aux contacts refusé. Certaines fonctionnalités seront limitées.",
        // Errors - Authentication
        "error_token_expired" to "Votre session a expiré. Veuillez vous reconnecter.",
        "error_session_invalid" to "Session invalide. Veuillez vous reconnecter.",
        "error_unauthorized" to "Accès non autorisé. Veuillez vous reconnecter.",
        "error_device_not_registered" to "Cet appareil n'est pas enregistré. Veuillez vous reconnecter.",
        // Errors - Security
        "error_crypto_init" to "Impossible d'initialiser le chiffrement. Redémarrez l'application.",
        "error_key_generation" to "Erreur lors de la génération des clés. Contactez le support.",
        "error_decrypt_failed" to "Impossible de déchiffrer ce message.",
        "error_encrypt_failed" to "Impossible de chiffrer le message. Réessayez.",
        "error_session_not_found" to "Session de chiffrement non trouvée.",
        // Errors - Database
        "error_database_init" to "Impossible d'initialiser la base de données. Redémarrez l'application.",
        "error_database_corrupted" to "Base de données corrompue. Contactez le support.",
        "error_database_write" to "Impossible d'enregistrer les données. Réessayez.",
        "error_database_read" to "Impossible de lire les données. Réessayez.",
        // Errors - File operations
        "error_file_not_found" to "Fichier non trouvé.",
        "error_file_too_large" to "Fichier trop volumineux (max 50 Mo).",
        "error_file_upload" to "Échec de l'envoi du fichier. Réessayez.",
        "error_file_download" to "Échec du téléchargement. Réessayez.",
        "error_file_format" to "Format de fichier non supporté.",
        "error_storage_full" to "Espace de stockage insuffisant.",
        // Errors - Calls
        "error_call_init" to "Impossible d'initialiser l'appel. Réessayez.",
        "error_call_connection" to "Connexion à l'appel échouée. Vérifiez votre réseau.",
        "error_call_media" to "Erreur avec la caméra ou le microphone.",
        "error_call_busy" to "Correspondant occupé.",
        "error_call_unavailable" to "Correspondant non disponible.",
        "error_call_timeout" to "Pas de réponse.",
        // Errors - WebSocket
        "error_websocket_connection" to "Connexion au serveur perdue. Reconnexion en cours…",
        "error_websocket_disconnected" to "Déconnecté du serveur. Reconnexion en cours…",
        "error_websocket_message" to "Erreur d'envoi du message.",
        // Validation
        "error_empty_field" to "Ce champ ne peut pas être vide.",
        "error_invalid_format" to "Format invalide.",
        "error_group_name_short" to "Le nom du groupe doit contenir au moins 3 caractères.",
        "error_group_no_members" to "Sélectionnez au moins un membre.",
        // Generic
        "error_unknown" to "Une erreur inattendue s'est produite. Réessayez.",
        "error_otp_invalid" to "Code de vérification incorrect",
        // --- UI Buttons ---
        "cd_back" to "Retour",

        // ── Onboarding ──
        "btn_continue" to "Continuer",
        "btn_skip" to "PASSER",
        "btn_finish" to "Terminer",
        "btn_authorize" to "Autoriser",
        "btn_get_started" to "Commencer",

        // ── Accueil ──
        // --- SecurityOnboarding ---
        "welcome_tagline" to "La parole, à ceux qui la tiennent.",
        "welcome_headline" to "Quand vous parlez,\nce qui se dit reste à vous.",
        "welcome_promise" to "Aucune sauvegarde dans le cloud d'un tiers.\nAucun backup serveur de vos messages.\nLa confidentialité n'est pas un réglage.",
        "welcome_have_account" to "J'ai déjà un compte",

        // ── Introduction ──
        "intro_title" to "Pourquoi ømniiaSec",
        "intro_card1_title" to "Chiffrement post-quantique",
        "intro_card1_desc" to "Signal Protocol + Kyber-768. Vos messages restent illisibles, même face à un ordinateur quantique.",
        "intro_card2_title" to "YubiKey en option",
        "intro_card2_desc" to "Une clé matérielle facultative qui ajoute une protection physique.",
        "intro_card3_title" to "Aucun stockage tiers",
        "intro_card3_desc" to "Pas de backup automatique, pas de sauvegarde cloud.",

        // ── Compte ──
        "account_subtitle" to "Créez ou retrouvez votre compte.",
        "account_tab_signup" to "Inscription",
        "account_tab_signin" to "Connexion",
        "account_label_pseudonym" to "Pseudonyme",
        "account_placeholder_pseudonym" to "agent.dupont",
        "account_pseudonym_helper" to "2 à 40 caractères, espaces et accents acceptés.",
        "account_pseudonym_counter" to "%1\$d/40",
        "account_label_password" to "Mot de passe",
        "account_password_helper" to "Min 8 chars, majuscule, minuscule, chiffre",
        "account_label_confirm_password" to "Confirmer le mot de passe",
        "account_error_confirm_required" to "Confirmation requise",
        "account_error_password_mismatch" to "Les mots de passe ne correspondent pas",
        "account_btn_signin" to "Se connecter",
        "account_btn_signup" to "Créer mon compte",
        "account_footer_e2e" to "Chiffrement de bout en bout",

        // ── Autorisations ──
        "permissions_step" to "Étape %1\$d sur %2\$d",
        "permissions_title" to "Autorisations",
        "permissions_subtitle" to "Vous pouvez les refuser maintenant\net les autoriser plus tard depuis Réglages.",
        "permissions_notifications_title" to "Notifications",
        "permissions_notifications_desc" to "Reçoit l'arrivée d'un message sans en révéler le contenu sur l'écran de verrouillage.",
        "permissions_camera_title" to "Caméra",
        "permissions_camera_desc" to "Pour scanner le code public d'un autre contact via QR.",
        "permissions_microphone_title" to "Micro",
        "permissions_microphone_desc" to "Pour les messages vocaux et les appels chiffrés.",
        "permissions_granted" to "Autorisé",

        // ── Actions techniques (libellés d'accessibilité) ──
        // --- Content descriptions (accessibility) ---
        "cd_close" to "Fermer",
        "cd_show" to "Afficher",
        "cd_hide" to "Masquer",
        "cd_clear" to "Effacer",
        "cd_biometric" to "Biométrie",
        "cd_more_info" to "Plus d'informations",

        // ── Boutons principaux d'authentification ──
        // --- Misc buttons ---
        "btn_retry" to "Réessayer",
        "btn_unlock" to "Déverrouiller",
        "btn_cancel" to "Annuler",
        "btn_confirm" to "Confirmer",
        "btn_understood" to "Compris",

        // ── Appel entrant sécurisé (barre supérieure) ──
        // --- Ringing / Auth ---
        "call_incoming_secured" to "APPEL ENTRANT SÉCURISÉ",

        // ── Auth facteur (YubiKey / mot de passe) ──
        "auth_insert_yubikey" to "Insérez votre YubiKey",
        "auth_required_title" to "Authentification Requise",
        "auth_verifying_key" to "Vérification de la clé en cours…",
        "auth_waiting_key" to "En attente de la clé de sécurité…",
        "auth_use_other_method" to "Utiliser une autre méthode d'authentification",

        // ── Mot de passe / PIN ──
        // --- Password unlock ---
        "password_unlock_title" to "DÉVERROUILLAGE",
        "password_unlock_subtitle" to "Entrez votre mot de passe pour accéder\nà vos messages",
        "password_unlock_subtitle_ringing" to "Entrez votre mot de passe",
        "forgot_password" to "Mot de passe oublié ?",
        // --- PIN setup ---
        "pin_setup_title" to "Code PIN",
        "pin_setup_step_password" to "Confirmez votre mot de passe",
        "pin_setup_step_length" to "Choisissez la longueur",
        "pin_setup_step_enter" to "Choisissez un code PIN",
        "pin_setup_step_confirm" to "Confirmez votre code PIN",
        "pin_setup_step_password_desc" to "Entrez votre mot de passe actuel",
        "pin_setup_step_length_desc" to "Un code plus long est plus sécurisé",
        "pin_setup_step_enter_desc" to "Saisissez %1\$d chiffres",
        "pin_setup_step_confirm_desc" to "Ressaisissez le même code",
        "pin_setup_digits_count" to "%1\$d chiffres",
        "pin_setup_rapid" to "Rapide",
        "pin_setup_more_secure" to "Plus sécurisé",
        "pin_setup_keep_password" to "Garder le mot de passe",
        "pin_setup_mismatch" to "Les codes ne correspondent pas",
        "error_password_incorrect" to "Mot de passe incorrect",
        "pin_unlock_title" to "Entrez votre code PIN",
        "pin_unlock_use_password" to "Utiliser le mot de passe",

        // ── Configuration sécurité au premier lancement ──
        // --- Security setup ---
        "security_setup_title" to "PROTECTION DES DONNÉES",
        "security_setup_subtitle" to "Choisissez comment chiffrer vos messages\nstockés localement sur cet appareil",
        "security_yubikey_title" to "Clé de sécurité (YubiKey)",
        "security_yubikey_subtitle" to "Recommandé pour une sécurité maximale",
        "security_password_title" to "Mot de passe",
        "security_password_subtitle" to "Protection par phrase secrète",
        "security_configuring" to "Configuration en cours…",
        "security_e2e_enabled" to "Chiffrement de bout en bout activé",
        "security_info_pros" to "Avantages",
        "security_info_cons" to "Inconvénients",
        "security_yk_pro_1" to "Sécurité matérielle (niveau militaire)",
        "security_yk_pro_2" to "Impossible à pirater à distance",
        "security_yk_pro_3" to "Pas de mot de passe à retenir",
        "security_yk_pro_4" to "Résistant aux keyloggers",
        "security_yk_pro_5" to "Standard FIDO2/WebAuthn",
        "security_yk_con_1" to "Nécessite une clé physique dédiée",
        "security_yk_con_2" to "Doit l'avoir sur soi pour accéder",
        "security_yk_con_3" to "Si perdue, données inaccessibles",
        "security_pw_pro_1" to "Aucun matériel supplémentaire requis",
        "security_pw_pro_2" to "Accessible partout",
        "security_pw_pro_3" to "Simple à configurer",
        "security_pw_con_1" to "Vulnérable si mot de passe faible",
        "security_pw_con_2" to "Risque de keylogger",
        "security_pw_con_3" to "Doit être mémorisé",
        "security_pw_con_4" to "Si oublié, données perdues",
        "security_create_password" to "Créer un mot de passe",
        "security_password_will_encrypt" to "Ce mot de passe chiffrera vos données locales.",
        "security_password_placeholder_min" to "Minimum 8 caractères",
        "security_password_confirm_label" to "Confirmer",
        "security_password_warning" to "Si vous oubliez ce mot de passe, vous perdrez l'accès à vos messages locaux.",
        "security_password_min_required" to "Minimum 8 caractères requis",
        "security_strength_very_weak" to "Très faible",
        "security_strength_weak" to "Faible",
        "security_strength_medium" to "Moyen",
        "security_strength_strong" to "Fort",
        "security_strength_very_strong" to "Très fort",

        // ── Empty states ──
        // --- Empty states ---
        "empty_no_results" to "Aucun résultat",
        // --- Segment ---
        "segment_all" to "Tous",

        // ── Common buttons ──
        // --- More buttons ---
        "btn_close" to "Fermer",
        // --- Home accessibility ---
        "cd_edit_name" to "Modifier le nom",
        "cd_my_qr" to "Mon QR code",

        // ── Calls screen ──
        // --- Calls tab ---
        "calls_tab_title" to "Appels",
        "calls_segment_missed" to "Manqués",
        "calls_search_placeholder" to "Rechercher dans l'historique",
        "calls_no_missed" to "Aucun appel manqué",
        "calls_no_history" to "Aucun historique d'appel",
        "calls_new_call" to "Nouvel appel",
        "calls_action_label" to "Appeler",

        // ── Call subtitles & labels ──
        "call_audio" to "Appel audio",
        "call_video" to "Appel vidéo",
        "call_e2e_subtitle" to "Chiffré de bout en bout",
        "call_subtitle_missed_video" to "Vidéo manquée",
        "call_subtitle_missed" to "Manqué",
        "call_subtitle_no_answer" to "Pas de réponse",
        "call_subtitle_outgoing" to "Sortant",
        "call_subtitle_incoming" to "Entrant",
        "call_subtitle_video_outgoing" to "Vidéo sortante",

        // ── Contacts screen ──
        // --- Contacts tab ---
        "contacts_tab_title" to "Contacts",
        "contacts_search_placeholder" to "Rechercher un contact",
        "contacts_empty" to "Aucun contact",
        "contacts_section_verified" to "Vérifiés",
        "contacts_section_unverified" to "À vérifier",
        "contacts_status_verified" to "Vérifié",
        "contacts_add" to "Ajouter un contact",

        // ── Settings screen ──
        // --- Settings ---
        "settings_title" to "Réglages",
        "settings_section_privacy" to "Confidentialité",
        "settings_section_calls" to "Appels",
        "settings_auto_destruct" to "Auto-destruction globale",
        "settings_blocked" to "Bloqués",
        "settings_section_read_receipts" to "Accusés de lecture",
        "settings_read_receipts_on" to "Activés",
        "settings_read_receipts_off" to "Désactivés",
        "settings_section_security" to "Sécurité",
        "settings_section_panic" to "Mode panique",
        "settings_section_storage" to "Stockage",
        "settings_storage_manage" to "Gestion du stockage",
        "settings_section_app" to "Application",
        "settings_about" to "À propos",
        "settings_logout" to "Déconnexion",
        "settings_anonymous" to "Anonyme",
        "settings_ttl_disabled" to "Désactivée",
        "settings_edit_new_name_label" to "Nouveau nom",
        "settings_edit_min_chars" to "Minimum 2 caractères",
        "settings_edit_taken" to "Ce nom est déjà pris",
        "settings_edit_invalid" to "Nom invalide",
        "settings_edit_server_error" to "Erreur serveur",
        "settings_edit_network_error" to "Erreur réseau",

        // ── Auto-destruct TTL bottom sheet ──
        // --- Auto-delete dialog ---
        "settings_ttl_description" to "Délai par défaut appliqué à toutes les nouvelles conversations.",
        "settings_ttl_5min" to "5 minutes",
        "settings_ttl_10min" to "10 minutes",
        "settings_ttl_15min" to "15 minutes",
        "settings_ttl_30min" to "30 minutes",
        "settings_ttl_1h" to "1 heure",
        "settings_ttl_2h" to "2 heures",

        // ── Logout dialog ──
        // --- Logout confirm dialog ---
        "settings_logout_title" to "Se déconnecter ?",
        "settings_logout_desc" to "Tu seras redirigé vers l'écran d'inscription. Les données locales seront effacées.",
        "settings_logout_confirm" to "Se déconnecter",
        "btn_delete" to "Supprimer",

        // ── Home screen ──
        // --- Home screen ---
        "home_e2e_active" to "Chiffrement E2EE actif",
        "home_reconnecting" to "Reconnexion en cours…",
        "tabs_messages" to "Messages",
        "home_search_placeholder" to "Rechercher conversation, message, contact",
        "home_new_chat" to "Nouvelle discussion",
        "home_draft_prefix" to "Brouillon : %1\$s",
        "home_typing" to "en train d'écrire…",
        "home_recording" to "enregistre un audio…",
        "home_typing_user" to "%1\$s écrit…",
        "home_recording_user" to "%1\$s enregistre…",
        "home_group_default" to "Groupe",
        "home_identity_reset" to "Code de sécurité a changé",
        "home_decrypt_failed" to "Message non remis",
        "chat_decrypt_failed" to "Un message n'a pas pu être remis. Un renvoi a été demandé à son expéditeur.",
        "home_call_placeholder" to "Appel",

        // ── Delete conversation dialog ──
        // --- Delete conversation dialog ---
        "home_delete_title" to "Supprimer la conversation",
        "home_delete_question" to "Voulez-vous supprimer la conversation avec %1\$s ?",
        "home_delete_will_remove" to "Cette action supprimera :",
        "home_delete_items" to "• Tous les messages de cette conversation\n• L'historique des appels avec ce contact",
        "home_delete_session_recreate" to "La session sécurisée sera recréée automatiquement au prochain échange.",
        "home_delete_irreversible" to "Cette action est irréversible",

        // ── Bottom sheets ──
        // --- New Conversation bottom sheet ---
        "bs_no_results_for" to "Aucun résultat pour \"%1\$s\"",
        "bs_no_contacts_available" to "Aucun contact disponible",
        "bs_synchronize" to "Synchroniser",
        "bs_invite_subtitle" to "Inviter ou scanner un code",
        "bs_create_group" to "Créer un groupe",
        "bs_create_group_subtitle" to "Discussion sécurisée à plusieurs",
        "bs_secure_mode" to "Mode sécurisé",
        "bs_contact_secure" to "Contact sécurisé",
        // --- Thread screen ---
        "home_call_with" to "Appel • %1\$s",
        "home_connecting" to "Connexion…",

        // ── Invite contact (QR) ──
        // --- Invite screen ---
        "btn_copy" to "Copier",
        "btn_share" to "Partager",
        "btn_paste" to "Coller",
        "cd_flash" to "Flash",
        "invite_code_copied" to "Code copié",
        "invite_tab_my_qr" to "Mon QR Code",
        "invite_tab_scan" to "Scanner / Coller",
        "invite_my_qr_title" to "Votre QR Code d'invitation",
        "invite_my_qr_subtitle" to "Usage unique • Expire sous 24h",
        "invite_qr_cd" to "QR Code d'invitation",
        "invite_expire" to "Expire : %1\$s",
        "invite_regenerate" to "Régénérer le code",
        "invite_share_title" to "Partagez votre QR Code",
        "invite_share_desc" to "Générez un QR code pour qu'un contact puisse vous ajouter. Usage unique par défaut — réglable jusqu'à 100 personnes — et expire sous 24 h.",
        "invite_generate_btn" to "Générer mon QR Code",
        "invite_qr_local" to "Le QR code est généré localement sur votre appareil",
        "invite_scan_btn" to "Scanner un QR Code",
        "invite_or" to "OU",
        "invite_paste_title" to "Coller un code d'invitation",
        "invite_code_label" to "Code d'invitation",
        "invite_paste_placeholder" to "Collez le code ici…",
        "invite_code_length" to "Le code fait 64 caractères",
        "invite_add_contact_btn" to "Ajouter ce contact",
        "invite_added_success" to "%1\$s ajouté avec succès",
        "invite_secure_note" to "Les invitations expirent sous 24 h et sont chiffrées",
        "invite_share_text" to "Ajoutez-moi sur ØmniiaSec avec ce code :\n%1\$s",
        "invite_share_chooser" to "Partager l'invitation",
        "invite_scanner_hint" to "Placez le QR code dans le cadre",
        "invite_perm_required" to "Permission caméra requise",
        "invite_perm_desc" to "L'accès à la caméra est nécessaire pour scanner les QR codes.",
        "invite_perm_grant" to "Autoriser la caméra",

        // ── Chat ──
        // --- Chat screen ---
        "chat_loading" to "Chargement…",
        "chat_unknown_sender" to "Inconnu",
        "chat_audio_ephemeral" to "Audio éphémère",
        "chat_msg_too_old" to "Message trop ancien, impossible de l'atteindre rapidement",
        "chat_group_call_active" to "Appel de groupe en cours",
        "chat_call_active" to "Appel en cours",
        "chat_join" to "Rejoindre",
        "chat_return" to "Revenir",
        "chat_delete_selected_desc" to "Les messages sélectionnés seront supprimés de cet appareil.",
        "chat_delete_for_all" to "Supprimer pour tous",
        "chat_delete_for_me" to "Supprimer pour moi",
        "chat_not_participant" to "Vous n'êtes plus participant de ce groupe.",
        "chat_blocked_contact" to "Vous avez bloqué ce contact",
        "chat_cd_reply" to "Répondre",
        "chat_cd_scroll_down" to "Aller en bas",
        "chat_cd_cancel_selection" to "Annuler la sélection",
        "chat_cd_forward" to "Transférer",
        "chat_cd_view_once_enabled" to "Vue unique activée",
        "chat_cd_record" to "Enregistrer",
        "chat_cd_stop" to "Arrêter",
        "chat_cd_send" to "Envoyer",
        "chat_recording" to "Enregistrement en cours",
        "chat_cd_stop_send" to "Arrêter et envoyer",
        "chat_cd_pause" to "Pause",
        "chat_cd_play" to "Lecture",
        "chat_cd_fullscreen_image" to "Image plein écran",
        "chat_cd_preview" to "Aperçu",
        "chat_cd_open" to "Ouvrir",
        "chat_cd_view" to "Voir",
        "chat_cd_play_video" to "Lire",
        "chat_cd_download" to "Télécharger",
        "chat_file_error" to "Erreur",
        // ── Interception "Ouvrir avec" (lecteur PDF interne + partage vers conversations) ──
        "file_open_chooser_title" to "Ouvrir avec…",
        // Partage : libellé de la cible et panneau de choix des destinataires.
        "share_target_label" to "ØmniiaSec",
        "share_target_title" to "Partager avec",
        "share_target_search_hint" to "Rechercher…",
        "share_target_section_contacts" to "Contacts",
        "share_target_section_groups" to "Groupes",
        "share_target_empty" to "Aucun contact ni groupe disponible",
        "share_target_n_files" to "%1\$d fichiers",
        "share_target_sent" to "Partagé avec %1\$d destinataire(s)",
        "chat_cd_save" to "Enregistrer",
        "chat_file_saved_to_storage" to "Fichier enregistré dans le stockage",
        "chat_file_save_failed" to "Échec de l'enregistrement",
        "chat_tap_for_info" to "Appuyer pour infos",
        "chat_group_info" to "Infos du groupe",
        "chat_view_profile" to "Voir le profil",
        "chat_rotate_keys" to "Rotation des clés",
        "chat_reset_session" to "Réinitialiser la session",
        "chat_forwarded" to "Transféré",
        "chat_forward_forbidden" to "Transfert interdit",
        "chat_msg_deleted_by_me" to "Vous avez supprimé ce message",
        "chat_msg_deleted_by_other" to "Ce message a été supprimé",
        "chat_cd_view_once" to "Vue unique",
        "chat_tap_to_open" to "Appuyer pour ouvrir",
        // ── Lecteur interne des documents protégés ──
        "chat_protected_doc_only_app" to "Document protégé — lisible uniquement dans ØmniiaSec. Ce format n'a pas de lecteur intégré.",
        "chat_pdf_open_error" to "Impossible d'ouvrir ce document",
        "chat_pdf_page_of" to "%1\$d / %2\$d",
        // ── Viewer mobile-only (formats lisibles sur téléphone, pas sur le client desktop) ──
        "chat_protected_doc_mobile_only" to "Document protégé — lisible uniquement dans ØmniiaSec, sur votre téléphone.",
        // ── Envoi de formats bloqués (conversation à fichiers protégés) ──
        "chat_protected_send_format_blocked" to "Format non lisible dans ØmniiaSec — envoi impossible dans une conversation protégée. Convertissez le document en PDF, ou désactivez « Transfert interdit par défaut » dans le profil.",
        "chat_opened" to "Ouvert",
        "chat_type_photo" to "Photo",
        "chat_type_video" to "Vidéo",
        "chat_type_audio" to "Audio",
        "chat_type_media" to "Média",
        "chat_mention_all" to "Tous",
        "chat_unknown_contact" to "Contact Inconnu",
        "cd_menu" to "Menu",
        "chat_msg_not_found" to "Message introuvable (début de la conversation atteint)",

        // ── Chat group options dialogs ──
        "chat_delete_confirm_question" to "Êtes-vous sûr de vouloir supprimer cette conversation avec %1\$s ?",
        "chat_delete_warning" to "Cette action est irréversible. Tous les messages, fichiers et médias partagés seront définitivement supprimés.",
        "chat_delete_n_items" to "Supprimer %1\$d élément(s)",

        // ── Call history screen ──
        // --- Call history ---
        "call_history_title" to "Historique des appels",
        "call_history_empty" to "Aucun appel",
        "call_history_search_placeholder" to "Rechercher dans l'historique…",
        "call_subtitle_incoming_with_duration" to "Appel entrant • %1\$s",
        "call_subtitle_outgoing_with_duration" to "Appel sortant • %1\$s",

        // ── Call screen ──
        "call_time_now" to "À l'instant",
        "call_cd_call_back" to "Rappeler",
        "call_transition" to "Transition de l'appel…",
        "call_waiting" to "Appel en attente",
        "call_chat_me" to "Moi",
        "call_chat_secure" to "Messages sécurisés",
        "call_chat_empty" to "Aucun message pour l'instant",
        "call_chat_placeholder" to "Message…",
        "call_chat_encrypted_badge" to "Chiffré",
        "call_add_participants" to "Ajouter des participants",
        "call_search_participant" to "Rechercher",
        "call_search_no_result" to "Aucun résultat",
        "call_one_guest" to "1 invité",
        "call_n_guests" to "%1\$d invités",
        "call_n_selected" to "%1\$d sélectionné(s)",
        "call_select_contacts" to "Sélectionnez des contacts",
        "call_add_n_participants" to "Ajouter %1\$d participant(s)",
        "call_cd_add_participant" to "Ajouter un participant",
        "call_network_stable" to "Réseau stable",
        "call_network_unstable" to "Réseau instable",
        // --- Group call (network errors) ---
        "group_call_video" to "Appel vidéo de groupe",
        "group_call_audio" to "Appel vocal de groupe",
        "group_call_initiated_by" to "Lancé par %1\$s",
        "group_call_error" to "Erreur de connexion",
        "group_call_join_failed" to "Impossible de rejoindre l'appel. Réessayez.",
        "group_call_connecting" to "Connexion à l'appel…",
        "group_call_waiting_participants" to "En attente des participants…",
        "group_call_waiting_participants_short" to "En attente de participants…",
        "group_call_error_unknown" to "Erreur inconnue",
        "group_call_status_reconnecting" to "Reconnexion…",
        "group_call_status_connecting_short" to "Connexion…",
        "group_call_status_connecting_full" to "Connexion en cours…",
        "group_you" to "Vous",

        // ── Appel de groupe : panneau de modération (mute-all / raise hand) ──
        // --- Appel de groupe, modération ---
        "gc_mod_menu" to "Options de modération",
        "gc_mod_couper_tous_sauf" to "Couper tout le monde sauf…",
        "gc_mod_rendre_parole" to "Rendre la parole",
        "gc_mod_rendre_parole_tous" to "Rendre la parole à tout le monde",
        "gc_mod_retirer_initiateur" to "Retirer la modération à l’initiateur",
        "gc_mod_sheet_couper_titre" to "Qui garde la parole ?",
        "gc_mod_sheet_couper_sous_titre" to "Tous les autres seront coupés, mais pourront réactiver leur micro. Vous gardez la parole.",
        "gc_mod_sheet_couper_cta_tous" to "Couper tout le monde",
        "gc_mod_sheet_couper_cta_sauf" to "Couper tout le monde sauf %1\$d",
        "gc_mod_sheet_parole_titre" to "Mains levées",
        "gc_mod_sheet_parole_sous_titre" to "Choisissez à qui rendre la parole.",
        "gc_mod_sheet_parole_cta" to "Rendre la parole (%1\$d)",
        "gc_mod_sheet_parole_vide" to "Personne ne demande la parole",
        "gc_mod_lever_main" to "Lever la main",
        "gc_mod_baisser_main" to "Baisser la main",
        "gc_mod_main_levee" to "Main levée",
        "gc_mod_coupe_titre" to "Le modérateur vous a coupé le micro",
        "gc_mod_coupe_sous_titre" to "Réactivez votre micro quand vous voulez, ou levez la main pour demander la parole",
        "gc_mod_coupe_sous_titre_douce" to "Réactivez votre micro quand vous voulez, ou levez la main pour demander la parole",
        "gc_mod_parole_rendue" to "Vous pouvez parler",
        "gc_mod_coupes_appliques" to "Micro coupé pour %1\$d participant(s)",
        "gc_mod_parole_appliquee" to "Parole rendue à %1\$d participant(s)",
        "gc_mod_erreur" to "Action de modération impossible",
        "gc_mod_retirer_confirm_titre" to "Retirer la modération ?",
        "gc_mod_retirer_confirm_texte" to "L’initiateur ne pourra plus couper ni rendre la parole. Les administrateurs et vous conservez ce droit.",
        "gc_mod_retirer_confirmer" to "Retirer",
        "gc_mod_retire_ok" to "La modération a été retirée à l’initiateur",
        "gc_mod_parole_tous_confirm_titre" to "Rendre la parole à tout le monde ?",
        "gc_mod_parole_tous_confirm_texte" to "%1\$d participant(s) retrouveront le micro immédiatement.",
        "gc_mod_parole_tous_confirmer" to "Rendre la parole",

        // ── Group creation ──
        // --- Create group screen ---
        "group_default_desc" to "Groupe sécurisé",
        "group_create_error" to "Échec création. Vérifiez la connexion.",
        "group_create_title" to "Nouveau groupe",
        "group_name_label" to "Nom du groupe",
        "group_select_min" to "Sélectionnez au moins 2 contacts",
        "group_cd_remove" to "Retirer",

        // ── Group settings ──
        // --- Group info screen ---
        "group_shared_media" to "Médias partagés",
        "group_media_types" to "Photos, vidéos, fichiers",
        "group_leave" to "Quitter le groupe",
        // --- Admin ---
        "group_admin" to "Admin",
        "group_role_make_admin" to "Nommer admin",
        "group_role_revoke_admin" to "Revoquer admin",
        "group_manage_admins" to "Modifier les admins",
        // ── Appels de groupe : qui peut lancer ──
        // --- Stratégie de lancement des appels de groupe ---
        "group_call_policy_title" to "Qui peut lancer un appel",
        "group_call_policy_everyone" to "Tout le monde",
        "group_call_policy_everyone_desc" to "Chaque membre peut lancer un appel de groupe.",
        "group_call_policy_admins" to "Administrateurs",
        "group_call_policy_admins_desc" to "Seuls le propriétaire et les administrateurs peuvent en lancer un.",
        "group_call_policy_owner" to "Propriétaire uniquement",
        "group_call_policy_owner_desc" to "Le propriétaire du groupe est seul à pouvoir en lancer un.",
        "group_call_policy_join_note" to "Quel que soit le réglage, un appel en cours reste ouvert à tous les membres.",
        "group_call_policy_owner_only_hint" to "Seul le propriétaire du groupe peut changer ce réglage.",
        "group_call_policy_changed" to "Réglage enregistré",
        "group_call_policy_change_failed" to "Le réglage n'a pas pu être enregistré",
        "group_call_policy_denied" to "Vous ne pouvez pas lancer d'appel dans ce groupe",
        "group_call_policy_create_label" to "Qui pourra lancer un appel",
        "group_add_members" to "Ajouter des membres",
        "group_search" to "Rechercher",
        "group_add_n" to "Ajouter (%1\$d)",
        "group_n_members_selected" to "%1\$d membre(s) sélectionné(s)",

        // ── Verify dialog ──
        // --- Verify identity screen ---
        "verify_title" to "Vérifier l'identité",
        "verify_instruction" to "Vérifiez l'identité de %1\$s en comparant ces empreintes via un canal sûr (appel vocal, en personne).",
        "verify_fingerprint_of" to "Empreinte de %1\$s",
        "verify_no_fingerprint_session" to "Empreinte indisponible — établissez d'abord une session de messagerie.",
        "verify_your_fingerprint" to "Votre empreinte",
        "verify_no_fingerprint" to "Empreinte indisponible.",
        "verify_verified" to "Identité vérifiée",
        "verify_mark" to "Marquer comme vérifié",
        "verify_revoke" to "Révoquer la vérification",
        "verify_continue" to "Continuer sans vérifier",

        // ── Contact detail ──
        // --- Contact profile screen ---
        "contact_use_global" to "Utiliser global",
        "contact_ttl_disabled" to "Désactivé",
        "contact_profile_title" to "Profil du contact",
        "contact_offline" to "Hors ligne",
        "contact_auto_destruct" to "Auto-destruction",
        "contact_view_once_default" to "Vue unique par défaut",
        "contact_forward_locked_default" to "Transfert interdit par défaut",
        "contact_media_section" to "Médias et fichiers",
        "contact_files_media" to "Fichiers et médias",
        "contact_media_subtitle" to "Médias, documents et liens partagés",
        "contact_verification" to "Vérification",
        "contact_security_fingerprint" to "Empreinte de sécurité",
        "contact_verify_via_channel" to "Vérifiez l'identité par un canal sûr",
        "contact_advanced" to "Avancé",
        "contact_block" to "Bloquer ce contact",
        "contact_unblock" to "Débloquer ce contact",
        "contact_block_subtitle" to "Plus de messages ni d'appels",
        "contact_unblock_subtitle" to "Rétablit la communication",
        "contact_delete_subtitle" to "Supprime tous les messages",

        // ── Contact auto-destruct TTL dialog ──
        // --- Contact auto-delete dialog ---
        "contact_ttl_desc" to "Supprimer automatiquement les messages de cette conversation après :",
        "contact_ttl_current" to "Actuellement : %1\$s",
        "contact_ttl_current_disabled" to "Actuellement : Désactivé",
        "contact_ttl_warning" to "Les messages seront supprimés définitivement après ce délai.",

        // ── Block/unblock dialog ──
        // --- Block confirm dialog ---
        "contact_block_question" to "Bloquer ce contact ?",
        "contact_unblock_question" to "Débloquer ce contact ?",
        "contact_block_btn" to "Bloquer",
        "contact_unblock_btn" to "Débloquer",
        "contact_unblock_text" to "%1\$s pourra de nouveau vous envoyer des messages et vous appeler.",
        "contact_block_text" to "%1\$s ne pourra plus vous envoyer de messages ni vous appeler. Ce contact ne sera pas informé du blocage.",

        // ── Profile screen ──
        // --- Profile screen ---
        "profile_title" to "Mon Profil",
        "profile_media_subtitle" to "Médias, documents et liens",
        "profile_pin_active" to "Code PIN actif",
        "profile_pin_setup" to "Configurer un code PIN",
        "profile_pin_active_sub" to "Déverrouillage rapide actif",
        "profile_pin_setup_sub" to "Remplacer le mot de passe au déverrouillage",
        "profile_biometric" to "Empreinte digitale",
        "profile_biometric_on" to "Déverrouillage biométrique actif",
        "profile_biometric_off" to "Déverrouiller avec votre empreinte",

        // ── Profile auto-destruct ──
        // --- Profile auto-delete dialog ---
        "profile_ttl_desc" to "Supprimer automatiquement les messages après :",
        "profile_ttl_warning" to "Les messages, fichiers et l'historique des appels seront supprimés définitivement.",

        // ── Profile logout info ──
        // --- Logout warning dialog ---
        "profile_logout_warn1" to "Vous devrez vous réinscrire pour accéder à nouveau à l'application.",
        "profile_logout_warn2" to "Vos messages locaux seront conservés et accessibles après reconnexion, à condition d'utiliser le même compte et le même mode de chiffrement local (mot de passe ou YubiKey).",

        // ── Blocked contacts ──
        // --- Blocked contacts screen ---
        "blocked_empty" to "Aucun contact bloqué",
        "blocked_list" to "Liste",
        "blocked_unblock_note" to "Le déblocage ne restaure pas les messages reçus pendant la période de blocage — ils ont été refusés au niveau serveur.",
        "blocked_subtitle" to "Les contacts bloqués ne peuvent ni vous écrire, ni vous appeler, ni voir votre statut en ligne.",
        "blocked_unknown_short" to "Inconnu · %1\$s",
        "blocked_unblock_btn" to "DÉBLOQUER",

        // ── Panic mode ──
        // --- Panic mode screen ---
        "panic_section_activation" to "Activation",
        "panic_active" to "Actif",
        "panic_inactive" to "Inactif",
        "panic_section_pin" to "Code PIN panique",
        "panic_change_pin" to "Modifier le PIN panique",
        "panic_section_how" to "Comment ça fonctionne",
        "panic_explanation" to "Sur l'écran de déverrouillage, saisissez le PIN panique à %1\$d chiffres au lieu de votre code habituel. L'application efface immédiatement toutes les données locales et se ferme sans aucun retour visuel.",
        "panic_section_erased" to "Ce qui est effacé",
        "panic_erased_conversations" to "Toutes les conversations",
        "panic_erased_contacts" to "Tous les contacts",
        "panic_erased_keys" to "Clés cryptographiques",
        "panic_erased_settings" to "Paramètres et session",
        "panic_warning" to "Le wipe est irréversible. Le PIN panique doit être différent de votre code de déverrouillage. Aucune récupération n'est possible après activation.",
        "panic_confirm" to "Confirmez le PIN panique",
        "panic_choose" to "Choisissez le PIN panique",
        "panic_configured" to "PIN panique configuré",

        // ── Security settings ──
        // --- Security settings screen ---
        "security_section_yubikey" to "YubiKey",
        "security_pin_modify" to "Modifier le code PIN",
        "security_pin_setup" to "Configurer le code PIN",
        "security_autolock" to "Verrouillage automatique",
        "security_biometric_sub" to "Déverrouillage biométrique",
        "security_section_lock" to "Verrouillage",
        "security_section_sessions" to "Sessions actives",
        "security_section_critical" to "Zone critique",
        "security_wipe_local" to "Effacer toutes les données locales",
        "security_wipe_warning" to "Toutes les conversations, contacts et clés seront détruits. Cette action est irréversible.",
        "security_yk_enabled" to "Activée",
        "security_session_active" to "Session active",
        "security_autolock_never" to "Jamais",
        "security_autolock_desc" to "Verrouille l'app après le délai d'inactivité choisi.",
        "security_wipe_confirm_title" to "Effacer toutes les données ?",
        "security_wipe_btn" to "Effacer",

        // ── Security settings — device & auto-lock ──
        "security_this_device" to "%1\$s · Cet appareil",
        "security_autolock_1min" to "1 minute",
        "security_autolock_5min" to "5 minutes",
        "security_autolock_15min" to "15 minutes",
        "security_autolock_1h" to "1 heure",
        "security_autolock_h" to "%1\$d h",
        "security_autolock_min" to "%1\$d min",

        // ── Settings — Compte ──
        "settings_delete_account" to "Supprimer mon compte",
        "settings_delete_account_subtitle" to "Effacement définitif de toutes les données",
        "settings_delete_account_dialog_title" to "Supprimer le compte ?",
        "settings_delete_account_dialog_text" to "Cette action est définitive et irréversible.\n\nToutes vos conversations, contacts et messages seront supprimés. Vous devrez créer un nouveau compte pour utiliser à nouveau l'application.",
        "settings_delete_account_dialog_confirm" to "Supprimer définitivement",
        "settings_delete_account_error" to "Échec de la suppression. Vérifiez votre connexion et réessayez.",

        // ── Settings — À propos ──
        // --- About screen ---
        "about_section_crypto" to "Cryptographie",
        "about_section_links" to "Liens",
        "about_privacy_policy" to "Politique de confidentialité",
        "about_terms" to "Conditions d'utilisation",
        "about_version" to "Version %1\$s (build %2\$s)",
        // --- Mise à jour intégrée ---
        "update_available_title" to "Nouvelle version disponible",
        "update_available_body" to "omniiaSec %1\$s est disponible.",
        "update_download" to "Télécharger",
        "update_required_title" to "Mise à jour requise",
        "update_required_body" to "Cette version d'omniiaSec n'est plus prise en charge. Installez la dernière version pour continuer à l'utiliser.",
        "update_dismiss_cd" to "Fermer",
        // Notification de mise à jour
        "update_data_body" to "omniiaSec %1\$s (%2\$s) sera téléchargée en données mobiles. Télécharger maintenant, ou attendre le wifi ?",
        "update_wait_wifi" to "Attendre le wifi",
        "update_ready_title" to "Mise à jour prête",
        "update_ready_body" to "omniiaSec %1\$s est prête à être installée.",
        "update_ready_auto" to "Elle s'installera d'elle-même quand vous quitterez l'application.",
        "update_install" to "Installer",
        "update_allow_title" to "Autorisation nécessaire",
        "update_allow_body" to "Pour se mettre à jour toute seule, omniiaSec doit être autorisée à installer des applications. C'est à faire une seule fois.",
        "update_allow" to "Autoriser",
        // Mise à jour intégrée à la liste de notifications
        // --- Mises à jour intégrées : libellés d'état ---
        "update_title_version" to "Mise à jour %1\$s",
        "update_ready_title_version" to "Mise à jour %1\$s prête",
        "update_percent" to "%1\$d %%",
        "update_data_short" to "%1\$s en données mobiles",
        "update_ready_auto_short" to "S'installe quand vous quittez l'app",
        "update_allow_short" to "Une seule fois, dans les réglages",
        "update_failed_title" to "Mise à jour impossible",
        "update_failed_short" to "Réessayez plus tard",
        "update_failed_body" to "La mise à jour n'a pas pu être installée. Vous pouvez la télécharger depuis le site.",
        "about_crypto_protocol" to "Protocole",
        "about_crypto_local" to "Chiffrement local",
        "about_crypto_kdf" to "Dérivation clé",

        // ── Storage screen ──
        // --- Storage management screen ---
        "storage_title" to "Stockage",
        "storage_section_heavy" to "Conversations volumineuses",
        "storage_section_maintenance" to "Maintenance",
        "storage_clear_cache" to "Vider le cache média",
        "storage_force_purge" to "Forcer la purge auto-destruction",
        "storage_maintenance_desc" to "Le cache média est régénérable depuis l'expéditeur.\nLa purge force le déclenchement immédiat des messages auto-destructibles arrivés à échéance.",
        "storage_section_no_backup" to "Aucune sauvegarde",
        "storage_no_backup_desc" to "ØmniiaSec ne sauvegarde rien dans iCloud ou un cloud tiers.",

        // ── Storage dialogs ──
        "storage_dialog_clear" to "Vider le cache",
        "storage_clear_desc" to "Les fichiers médias locaux seront supprimés. Ils pourront être re-téléchargés depuis l'expéditeur.",
        "storage_clear_btn" to "Vider",
        "storage_purge_title" to "Purge auto-destruction",
        "storage_purge_desc" to "Tous les messages auto-destructibles arrivés à échéance seront supprimés immédiatement.",
        "storage_purge_btn" to "Purger",
        // --- Storage detail screen ---
        "storage_total" to "Total local · coffre chiffré",
        "storage_legend_media" to "Médias",
        "storage_legend_files" to "Fichiers",

        // ── Storage detail tabs ──
        "storage_tab_media" to "Médias",
        "storage_tab_documents" to "Documents",
        "storage_tab_links" to "Liens",

        // ── Storage — Gestion sélective par contact ──
        "storage_cd_select_all" to "Tout sélectionner",
        "storage_title_for" to "Stockage · %1\$s",
        "storage_empty_media" to "Aucun média partagé",
        "storage_empty_docs" to "Aucun document partagé",
        "storage_empty_links" to "Aucun lien partagé",
        "storage_delete_n" to "Supprimer %1\$d élément(s) ?",
        "storage_delete_desc" to "Les fichiers seront supprimés de cet appareil et du serveur. Cette action est irréversible.",
        "storage_deleting" to "Suppression en cours…",

        // ── Account switch ──
        // --- Identity conflict dialog ---
        "identity_conflict_title" to "Compte différent détecté",
        "identity_conflict_msg1" to "Cet appareil contient des données d'un autre compte.",
        "identity_conflict_msg2" to "Pour continuer avec le nouveau compte, les données suivantes seront supprimées :",
        "identity_conflict_items" to "• Tous les messages et conversations\n• L'historique des appels\n• Les clés de chiffrement",
        "identity_conflict_btn" to "Supprimer et continuer",
        // --- Remplacement de compte ---
        "account_switch_wipe_failed" to "Le remplacement du compte a échoué — rien n'a été modifié. Réessayez.",

        // ── Reset sécurité ──
        // --- Reset security dialog ---
        "reset_security_title" to "Changer de méthode",
        "reset_security_desc" to "Changer de méthode d'authentification réinitialisera toutes vos données locales :\n\n• Messages et conversations\n• Clés de chiffrement\n• Paramètres de sécurité\n\nVous pourrez ensuite choisir entre YubiKey ou mot de passe.",
        "reset_security_warning" to "Les messages ne pourront pas être récupérés.",
        "reset_security_btn" to "Réinitialiser",

        // ── Forgot password ──
        // --- Forgot password dialog ---
        "forgot_password_title" to "Réinitialisation complète",
        "forgot_password_desc" to "Cette action est irréversible.\n\nToutes vos données locales seront supprimées :\n• Messages et conversations\n• Clés de chiffrement\n• Paramètres de sécurité\n\nVous devrez créer un nouveau compte.",

        // ── Network / connectivité — bannière de patience ──
        // --- Network status ---
        "network_connected" to "Connecté",
        "network_offline" to "Hors ligne",
        "network_restore" to "Tentative de restauration de la connexion",
        "network_will_send" to "Les messages seront envoyés une fois reconnecté",

        // ── Accessibility — états de message & actions ──
        // --- Message status accessibility ---
        "cd_msg_sending" to "En cours d'envoi",
        "cd_msg_sent" to "Envoyé",
        "cd_msg_delivered" to "Délivré",
        "cd_msg_read" to "Lu",
        "cd_msg_failed" to "Échec, appuyer pour réessayer",
        "cd_voice_record" to "Enregistrer un message vocal",

        // ── Bannières d'erreur — libellés d'action ──
        // --- Error action buttons ---
        "error_action_ok" to "OK",
        "error_action_settings" to "Paramètres",
        "error_action_relogin" to "Se reconnecter",
        "error_action_restart" to "Redémarrer",
        "error_action_support" to "Support",

        // ── Worker — début de chantier / progression ──
        // --- Worker / Notifications ---
        "worker_starting" to "Démarrage…",
        "worker_decrypting" to "Déchiffrement…",
        "worker_decrypting_progress" to "Déchiffrement en cours…",
        "worker_saving" to "Sauvegarde…",
        "worker_done" to "Terminé",
        "worker_download_title" to "Réception fichier",
        "worker_channel_downloads" to "Téléchargements",
        "worker_preparing" to "Préparation…",
        "worker_file_ready" to "Fichier prêt",
        "worker_encrypting" to "Chiffrement…",
        "worker_encrypted" to "Chiffrement terminé",
        "worker_starting_upload" to "Démarrage envoi…",
        "worker_finalizing" to "Finalisation…",
        "worker_sending_msg" to "Envoi message…",
        "worker_sent" to "Envoyé",
        "worker_channel_uploads" to "Envoi de fichiers",

        // ── Framework — canaux & notifications natives ──
        // --- Notifications ---
        "notif_channel_messages" to "Notifications de nouveaux messages",
        "notif_channel_call_status_name" to "Appel en cours",
        "notif_channel_call_status" to "Notification silencieuse pendant un appel",
        "notif_secure_call" to "Appel sécurisé",
        "notif_hangup" to "Raccrocher",
        "notif_outgoing_call" to "Appel sortant…",
        "notif_new_message" to "Nouveau message sécurisé",
        "notif_dismiss" to "Ignorer",
        "notif_join" to "Rejoindre",

        // ── Desktop : appareils liés (multi-device) ──
        // --- Appareils liés ---
        "security_linked_devices_item" to "Appareils liés",
        "security_linked_devices_subtitle" to "Gérer les appareils ayant accès à votre compte",
        "linked_devices_title" to "Appareils liés",
        "linked_devices_subtitle" to "Ces appareils ont accès à votre compte chiffré. Révoquez ceux que vous ne reconnaissez pas.",
        "linked_devices_section_active" to "Actifs",
        "linked_devices_empty" to "Aucun appareil lié",
        "linked_devices_empty_subtitle" to "Vos appareils supplémentaires apparaîtront ici une fois liés.",
        "linked_devices_badge_current" to "Cet appareil",
        "linked_devices_badge_primary" to "Principal",
        "linked_devices_revoke_btn" to "Révoquer",
        "linked_devices_revoke_title" to "Révoquer cet appareil\u00a0?",
        "linked_devices_revoke_text" to "« %1\$s » ne pourra plus accéder à vos messages. Cette action est irréversible.",
        "linked_devices_revoke_confirm" to "Révoquer",
        "linked_devices_revoke_cd" to "Révoquer l'appareil",
        "linked_devices_revoke_note" to "Révoquer un appareil le déconnecte définitivement de votre compte. Pour le re-lier, scannez à nouveau le QR depuis cet appareil.",
        "linked_devices_default_label_primary" to "Appareil principal",
        "linked_devices_default_label_other" to "Appareil %1\$d",
        "linked_devices_seen_just_now" to "Vu à l'instant",
        "linked_devices_seen_minutes" to "Vu il y a %1\$d min",
        "linked_devices_seen_hours" to "Vu il y a %1\$d h",
        "linked_devices_seen_days" to "Vu il y a %1\$d j",
        "linked_devices_seen_date" to "Vu le %1\$s",

        // ── Desktop : appels multi-devices  ──
        "call_taken_on_other_device" to "Appel pris sur un autre appareil",

        // ── Desktop : liaison d'un nouvel appareil (côté hôte) ──
        "link_device_title" to "Lier ce poste",
        "link_device_cta" to "Lier un nouvel appareil",
        "link_device_scan_hint" to "Scannez le QR affiché sur le nouvel appareil.",
        "link_device_invalid_qr" to "Ce QR code n'est pas un lien d'appareil omniiaSec.",
        "link_device_confirm_title" to "Confirmer l'appareil",
        "link_device_confirm_text" to "Cet appareil aura accès à vos messages chiffrés. Vous pouvez personnaliser son libellé.",
        "link_device_name_label" to "Nom de l'appareil",
        "link_device_confirm_btn" to "Lier",
        "link_device_pushing" to "Envoi des clés au nouvel appareil…",
        "link_device_awaiting" to "En attente de la confirmation de l'appareil…",
        "link_device_success_title" to "Appareil lié",
        "link_device_success_text" to "Le nouvel appareil est maintenant actif.",
        "link_device_qr_expired" to "Ce QR a expiré. Demandez au nouvel appareil d'en générer un nouveau.",
        "link_device_qr_already_used" to "Ce QR a déjà été utilisé.",
        "link_device_peer_offline" to "L'appareil n'est pas en ligne. Demandez-lui de rester sur l'écran QR puis réessayez.",
        "link_device_push_failed" to "Erreur réseau (%1\$d). Réessayez.",
        "link_device_retry" to "Réessayer",
        "link_device_done" to "Terminé",
        "link_device_session_locked" to "Votre session est verrouillée. Déverrouillez l'application avant de lier un appareil.",
        "link_device_awaiting_timeout" to "Pas de confirmation du nouvel appareil dans le délai imparti. Vérifiez qu'il est bien connecté à Internet, puis réessayez.",
        // Ré-authentification avant d'autoriser un nouvel appareil.
        // --- Ré-authentification avant liaison (vérification d'identité) ---
        "link_device_reauth_required" to "Vérifiez votre identité avant de poursuivre.",
        "link_device_reauth_pin_title" to "Saisissez votre PIN",
        "link_device_reauth_pin_text" to "Confirmez votre identité avant d'autoriser un nouvel appareil.",
        "link_device_reauth_pin_label" to "PIN",
        "link_device_reauth_password_title" to "Saisissez votre mot de passe",
        "link_device_reauth_password_text" to "Confirmez votre identité avant d'autoriser un nouvel appareil.",
        "link_device_reauth_password_label" to "Mot de passe",
        "link_device_reauth_invalid" to "Code incorrect.",
        "link_device_reauth_continue" to "Continuer",
        "link_device_reauth_yubikey_title" to "Présentez votre YubiKey",
        "link_device_reauth_yubikey_prompt" to "Branchez la YubiKey utilisée pour ouvrir cet appareil pour confirmer votre identité.",
        "link_device_reauth_yubikey_ok" to "YubiKey vérifiée.",
        "link_device_reauth_yubikey_mismatch" to "YubiKey différente de celle qui a déverrouillé l'appareil. Liaison refusée.",
        "link_device_reauth_setup_required_title" to "Sécurité requise",
        "link_device_reauth_setup_required" to "Configurez d'abord un PIN, un mot de passe ou une YubiKey dans Réglages → Sécurité pour pouvoir lier un appareil.",

        // ── Notices dans les conversations ──
        // Confirmation envoyée à l'initiateur après une copie
        // --- Notice : interaction d'un contact avec un de mes messages ---
        "notice_message_copied" to "Votre message a été copié",
        // Confirmation envoyée à l'initiateur après un transfert
        "notice_message_forwarded" to "Votre message a été transféré",
        // Notices reçues par l'expéditeur original (avec pseudonyme de l'initiateur)
        "notice_message_copied_by" to "%1\$s a copié votre message",
        "notice_message_forwarded_by" to "%1\$s a transféré votre message",
        // Message d'erreur quand l'initiateur tente de copier un message protégé
        "chat_copy_blocked_protected" to "Ce message est protégé contre la copie",
        // Action sur le fil : aller au message concerné par une notice
        "chat_notice_goto_message" to "Aller au message concerné",

        // ── Renommage local d'un contact ──
        // Action dans le menu des options du fil
        // --- Renommer un contact (stockage local uniquement) ---
        "contact_rename_local" to "Renommer ce contact",
        // Hint du champ saisi
        "contact_rename_local_hint" to "Nom sur cet appareil",
        // Note explicative dans la barre de renommage
        "contact_rename_local_explain" to "Ce nom ne s'affiche que sur cet appareil. Le pseudonyme réel du contact n'est pas modifié, et personne d'autre ne voit ce nom.",
        // Confirmation
        "contact_rename_local_save" to "Enregistrer",
        // Bouton « retirer le nom local » (revient au pseudonyme d'origine)
        "contact_rename_local_clear" to "Retirer",

        // ── QR d'invitation à usage multiple ──
        // Label au-dessus du champ usages
        // --- Dialogue d'invitation : combien d'utilisations pour ce code ---
        "invite_uses_label" to "Nombre d'utilisations du code",
        // Hint dans le champ numérique
        "invite_uses_range" to "1 = usage unique · 100 max",
        // Sous-titre du QR généré avec usages
        "invite_my_qr_subtitle_n" to "%1\$d utilisations • Expire sous 24h",
        // CTA pour générer/régénérer le QR avec les usages choisis
        "invite_uses_apply" to "Générer",

        // ── contacts_actions ──
        // Titre du tableau de bord d'actions (Profil)
        // --- Fiche contact ---
        "contact_info_title" to "Infos du contact",
        // Statut court
        "contact_status_blocked" to "Bloqué",
        // Statut court
        "contact_identity_verified" to "Vérifiée",
        // Sous-titre
        "contact_forward_locked_subtitle" to "Vos messages ne pourront pas être transférés.",
        // Sous-titre
        "contact_view_once_subtitle" to "Les fichiers envoyés ne s'ouvriront qu'une seule fois.",
        // Section "Contact"
        "contact_section_contact" to "Contact",
        // Bouton de suppression du contact
        "contact_remove_btn" to "Supprimer le contact",
        // Titre du dialogue
        "contact_remove_question" to "Supprimer ce contact ?",
        // Sous-titre du dialogue
        "contact_remove_subtitle" to "Ce contact sera retiré de votre liste.",

        // ── QR d'invitation — listes ──
        // --- Ajout de contact ---
        "add_contact_my_code" to "Mon code d'invitation",
        "add_contact_qr_title" to "QR code d'invitation",
        "add_contact_code_to_share" to "Code à partager",
        "add_contact_generate" to "Générer mon code",
        "add_contact_enter_code" to "Entrer le code d'un contact",
        "add_contact_code_hint" to "Code d'invitation (64 caractères)",
        "add_contact_btn" to "Ajouter le contact",
        // --- Création de groupe ---
        "create_group_no_contacts" to "Aucun contact disponible. Ajoutez des contacts d'abord.",
        // Bouton « Créer le groupe »
        "create_group_btn" to "Créer le groupe",
        // En-tête « Membres (N sélectionnés) »
        "create_group_members_selected" to "Membres (%1\$d sélectionné(s))",
        // Libellé du bouton "Ajouter" (barre latérale des groupes)
        // --- Propriétés d'un groupe ---
        "group_add_count" to "Ajouter (%1\$d)",
        // "N membres" (sous-titre de la barre latérale des groupes)
        "group_members_count" to "%1\$d membres",
        "group_add_member" to "Ajouter",
        "group_leave_question" to "Quitter le groupe ?",
        "group_leave_subtitle" to "Vous ne recevrez plus les messages de ce groupe.",
        // Bouton « Quitter » (dialogue de départ)
        "group_leave_btn" to "Quitter",
        "group_remove_member_subtitle" to "Ce membre sera retiré du groupe.",
        "group_remove_member_question" to "Retirer ce membre ?",

        // ── Liste des conversations — limite d'affichage ──
        // CTA pour afficher plus de conversations
        // --- Tri liste ---
        "home_show_more" to "Afficher plus (%1\$d)",

        // ── Transfert de messages ──
        // Message d'état quand aucune destination n'est disponible
        // --- Transfert de messages ---
        "forward_no_target" to "Aucune destination.",
        "forward_to_title" to "Transférer à…",

        // ── Session — réinitialisation locale ──
        // Confirmation de reset de session
        // --- Administration de conversation ---
        "reset_session_question" to "Réinitialiser la session locale ?",

        // ── ChatScreen — actions de message et options ──
        // --- Suppression message individuel ---
        "msg_delete_title" to "Supprimer le message",
        "msg_delete_me_subtitle" to "Ce message sera supprimé uniquement pour vous.",
        "msg_delete_choose" to "Choisissez une option de suppression.",
        "msg_options_title" to "Options",
        // Choix de fichier
        "file_save_as" to "Enregistrer sous",
        "file_dialog_choose" to "Choisir un fichier",

        // ── Multiplateforme — confirmation de fermeture de l'app ──
        // Titre du dialogue de fermeture du client
        // --- Fermeture de l'application ---
        "close_app_question" to "Fermer omniiaSec ?",
        "close_remember_choice" to "Se souvenir de mon choix",
        "close_minimize" to "Réduire",

        // ── Création de groupe et gestion de membres ──
        "group_all_contacts_members" to "Tous vos contacts sont déjà membres.",

        // ── Appel — labels courts dans les listes latérales ──
        "call_voice_label" to "Appel vocal",

        // ── Écran de verrouillage Desktop (Unlock) ──
        // --- CD boutons ---
        "scroll_to_latest" to "Aller au dernier message",
        // --- CD app bar ---
        "lock_btn" to "Verrouiller",
        "call_camera_off" to "Caméra off",
        "call_remote_video" to "Vidéo distante",
        "call_local_video" to "Vidéo locale",

        // ── Notifications natives Desktop (Tray) ──
        "chat_secure_message" to "Message sécurisé",
        // bouton « Répondre » sur les notifications natives d'appel entrant
        // --- Boutons génériques ---
        "btn_accept" to "Accepter",
        // --- System tray posture ---
        "call_incoming_generic" to "Appel entrant",

        // ── Menu plateau système Desktop (Tray) ──
        "tray_open" to "Ouvrir",
        "tray_quit" to "Quitter",

        // ── Écran de verrouillage Desktop ──
        "unlock_locked_title" to "Verrouillé",
        "unlock_pin_prompt" to "Saisissez votre code PIN pour ouvrir le coffre.",
        // bouton « Réinitialiser le poste » de l’écran de déverrouillage
        "unlock_reset_device" to "Réinitialiser cet appareil",

        // ── Liaison d'appareil ──
        // --- Fenêtre de liaison appareil ---
        "link_device_subtitle" to "Générez un QR à scanner depuis l'application mobile.",
        "link_device_generate_qr" to "Générer le QR",
        "link_device_scan_qr" to "Scannez le QR",
        "link_device_instructions" to "Sur votre mobile : Réglages -> Lier un appareil.",
        "link_device_qr_cd" to "QR de liaison",
        "link_device_confirm_subtitle" to "Le mobile a accepté la liaison. Validez le nom de cet appareil.",
        "link_device_finalize" to "Finaliser la liaison",
        "link_device_protect_title" to "Protéger la session",
        "link_device_protect_desc" to "Définissez un secret demandé à chaque ouverture du client.",
        "link_device_secret_note" to "Votre secret sera demandé à chaque ouverture du client.",
        "link_device_password_hint" to "Mot de passe (8+ caractères)",
        "link_device_pin_hint" to "PIN (4 à 8 chiffres)",
        "link_device_failed" to "Échec de la liaison",

        // ── Paramètres — paramètres et maintenance ──
        // --- Nom de l'appareil dans Réglages / Profil ---
        "settings_name_label" to "Nom",
        "settings_wipe_messages_question" to "Effacer tous les messages ?",
        "settings_wipe_messages_subtitle" to "Tous les messages locaux de ce poste seront supprimés. Les conversations restent sur vos autres appareils.",
        "settings_storage_total" to "Total local",
        "settings_version" to "Version %1\$s",

        // ── Dialogue de vérification d'identité ──
        // --- Vérification d'empreinte QR ---
        "verify_not_yet" to "Empreinte non encore vérifiée",
        "verify_remove" to "Retirer la vérification",
        "verify_mark_done" to "Tout correspond — marquer vérifié",

        // ── Visionneuse d'image ──
        // --- Aperçu d'image ---
        "image_open_external" to "Ouvrir avec le système",

        // ── Appel de groupe (Desktop) ──
        // --- Group Call ---
        "group_call_title" to "Appel de groupe",
        "group_call_start_cd" to "Démarrer un appel de groupe",
        "group_call_failed" to "Échec de l'appel",
        "group_call_incoming" to "Appel de groupe entrant",
        "group_call_ignore" to "Ignorer",
        "group_call_e2ee" to "Chiffré de bout en bout",
        "group_call_participants" to "participants",
        "group_call_speaking" to "parle",
        "group_call_you" to "Vous",
        "group_call_mic_toggle" to "Activer/couper le micro",
        "group_call_camera_toggle" to "Activer/couper la caméra",
        "group_call_active" to "Appel de groupe en cours",
        "call_ongoing" to "En cours…",
        "group_call_join" to "Rejoindre",
        "group_call_return" to "Revenir",

        // ── Réglages : indicateur bêta ──
        // --- Beta features ---
        "settings_beta_header" to "EXPÉRIMENTAL",
        "settings_group_calls_label" to "Appels de groupe (bêta)",
        "settings_group_calls_desc" to "Active les appels de groupe sur ce poste. Fonctionnalité en cours de développement.",

        // ── Diagnostics caméra / media gallery ──
        // --- Chamadas ---
        "call_error_no_camera" to "aucune caméra détectée",
        "media_gallery_title_named" to "Médias · %1\$s",
        "settings_security_device_since" to "depuis %1\$s",

        // ── Sidebar — onglets et états vides ──
        // --- Sidebar ---
        "sidebar_tab_chat" to "Chat",
        "sidebar_empty_chat_title" to "Aucune discussion",
        "sidebar_empty_chat_subtitle" to "Démarrez une discussion depuis un contact.",
        "sidebar_empty_groups_title" to "Aucun groupe",
        "sidebar_empty_groups_subtitle" to "Créez un groupe depuis le menu.",
        "sidebar_empty_contacts_subtitle" to "Les contacts arrivent depuis votre téléphone.",
        "sidebar_empty_calls_title" to "Aucun appel récent",
        "sidebar_empty_calls_subtitle" to "Vos appels apparaitront ici.",

        // ── Liaison, nouvelle conversation, file, call bar ──
        // --- Dialog reset ---
        "reset_confirm_message" to "La base chiffrée et toutes les clés de cet appareil seront supprimées. Vous devrez relier ce poste depuis votre téléphone primaire.",
        // --- Nouvelle conversation dialog ---
        "new_conv_no_contacts" to "Aucun contact synchronisé. Les contacts arrivent depuis votre téléphone.",
        "new_conv_no_results" to "Aucun contact trouvé.",
        // --- Chat thread ---
        "thread_empty_select" to "Sélectionnez une conversation",
        // Sous-titre d'en-tête du fil de conversation.
        "thread_status_online" to "En ligne · E2EE",
        "thread_status_offline" to "E2EE",
        "thread_empty_no_messages" to "Aucun message",
        "thread_empty_start_e2ee" to "Démarrez la conversation. Les messages sont chiffrés de bout en bout.",
        // --- Compose bar ---
        "compose_send_voice" to "Envoyer le vocal",
        "compose_attach_file" to "Joindre un fichier",
        "compose_record_voice" to "Enregistrer un vocal",
        // --- Drop overlay ---
        "drop_overlay_text" to "Déposez le fichier pour l'envoyer",
        // --- Call status labels ---
        "call_no_answer" to "Pas de réponse",
        "call_ended" to "Appel terminé",
        // --- Labels dynamiques style chaîne ---
        "call_status_video_suffix" to "· Vidéo",

        // ── Dialogue de fermeture + attente vidéo ──
        "close_prompt_message" to "Réduire dans la zone de notification garde l'application connectée pour continuer à recevoir messages et appels. Quitter ferme tout.",
        "call_waiting_video" to "En attente de la vidéo…",

        // ── Aperçu de réponse (FR) ──
        "msg_preview_attachment" to "Pièce jointe",
        "reply_banner_to" to "Réponse à %1\$s",
        // libellé « moi » dans la bulle de réponse citée.
        "sender_me" to "Moi",

        // ── Statut d'appel en cours (FR) ──
        "call_status_incoming" to "Appel entrant%1\$s…",
        "call_status_outgoing" to "Appel en cours%1\$s…",

        // ── Étiquettes de date relatives (FR) ──
        // --- Labels date/heure ---
        "time_label_yesterday" to "hier",
        "time_label_today" to "Aujourd'hui",
        "time_label_yesterday_cap" to "Hier",

        // ── Réglages, liaison et déverrouillage ──
        // --- Sections paramètres ---
        "settings_section_profile" to "Profil",
        "settings_profile_subtitle" to "Identité de ce poste.",
        "settings_profile_status_label" to "Statut",
        "settings_security_subtitle" to "Protection du coffre et appareils liés.",
        "settings_security_locking" to "VERROUILLAGE",
        "settings_security_active_sessions" to "SESSIONS ACTIVES",
        "settings_security_no_devices" to "Aucun appareil",
        "settings_security_sessions_note" to "La déconnexion d'un appareil se fait depuis votre téléphone principal.",
        "settings_security_critical_zone" to "ZONE CRITIQUE",
        "settings_privacy_subtitle" to "Accusés de lecture et indicateurs.",
        "settings_privacy_read_receipts_label" to "Envoyer les accusés de lecture",
        "settings_privacy_read_receipts_desc" to "Vos contacts voient quand vous avez lu leurs messages.",
        "settings_privacy_typing_indicator_label" to "Indicateur de saisie",
        "settings_privacy_typing_indicator_desc" to "Vos contacts voient quand vous écrivez.",
        "settings_privacy_global_autodestruct" to "AUTO-DESTRUCTION GLOBALE",
        "settings_privacy_close_behavior" to "FERMETURE",
        "settings_privacy_close_to_tray_label" to "Réduire dans la zone de notification",
        "settings_privacy_close_to_tray_desc" to "À la fermeture, garder l'application en arrière-plan pour continuer à recevoir messages et appels, au lieu de quitter.",
        "settings_storage_subtitle" to "Coffre local chiffré · aucune sauvegarde dans un cloud tiers.",
        "settings_storage_maintenance_header" to "MAINTENANCE",
        "settings_storage_clear_downloads" to "Vider les fichiers téléchargés",
        "settings_storage_wipe_messages" to "Effacer les messages",
        "settings_storage_note" to "ØmniiaSec ne sauvegarde rien dans un cloud tiers. Le coffre vit uniquement sur cet appareil.",
        "settings_about_cryptography" to "CRYPTOGRAPHIE",
        "settings_about_links" to "LIENS",
        // --- Labels appareils ---
        "settings_security_device_fallback" to "Appareil #%1\$d",
        "settings_security_device_subtitle" to "%1\$s · depuis %2\$s",
        "settings_storage_legend_database" to "Base chiffrée · %1\$s",
        "settings_storage_legend_files" to "Fichiers · %1\$s",
        // --- Lier appareil ---
        "link_device_footer" to "Chiffrement de bout en bout · post-quantique · Aucun stockage tiers",
        "link_device_completing_status" to "Création de la session sécurisée…",
        "link_device_inputs_mismatch" to "Les deux saisies ne correspondent pas.",
        // --- Dialogs validation de champs ---
        "add_contact_code_empty_error" to "Entrez un code",
        "group_create_name_required" to "Le nom du groupe est requis",
        // --- Unlock screen ---
        "unlock_password_prompt" to "Saisissez votre mot de passe pour ouvrir le coffre.",
        "unlock_storage_footer" to "Stockage local chiffré. Post-quantique",
        "unlock_vault_corrupted" to "Coffre illisible ou corrompu. Réinitialisez cet appareil.",
        "unlock_vault_not_found" to "Coffre introuvable. Réinitialisez cet appareil.",
        "unlock_pin_wrong" to "Code PIN incorrect",
        "unlock_password_wrong" to "Mot de passe incorrect",
        // --- Verify identity ---
        "verify_fingerprint_unavailable_until_exchange" to "Empreinte indisponible. Échangez d'abord un message avec ce contact.",
        "verify_comparison_instructions" to "Comparez ces empreintes avec votre contact par un canal sûr (en personne, par téléphone…). Si elles correspondent, marquez la conversation comme vérifiée.",
        "verify_contact_fingerprint" to "Empreinte de %1\$s",
        // --- TTL options ---
        "ttl_option_custom" to "Personnalisé",
        "contact_ttl_global" to "(global)",
        "group_ttl_current_global" to "Actuellement : %1\$s (global)",

        // ── Liaison d'appareil desktop ──
        // --- Misc error detail ---
        "device_name_default" to "ØmniiaSec Desktop",
        "link_device_no_provision_message" to "Aucun ProvisionMessage disponible (re-démarrer le linking)",

        // ── Erreurs d'envoi / transfert ──
        // --- Send error details ---
        "error_send_no_server_connection" to "Pas de connexion au serveur",
        "error_no_recipient_device" to "Aucun appareil destinataire disponible",
        "error_send_max_retries" to "Échec après plusieurs tentatives",
        "error_server_http_code" to "Erreur serveur (HTTP %1\$d)",
        "error_send_failed" to "Échec de l'envoi",
        "error_group_no_recipients" to "Groupe sans destinataire",
        "error_send_to_group_failed" to "Échec de l'envoi au groupe",
        "error_file_send_failed" to "Échec de l'envoi du fichier",
        "error_file_save_failed" to "Échec de l'enregistrement du fichier",
        "send_error_no_recipient_devices" to "aucun device destinataire",

        // ── Phases de transfert de fichier ──
        "transfer_phase_encrypting" to "Chiffrement",
        "transfer_phase_uploading" to "Envoi",
        "transfer_phase_downloading" to "Téléchargement",
        "transfer_phase_decrypting" to "Déchiffrement",
        "chat_identity_reset" to "Le code de sécurité a changé. Les messages restent chiffrés de bout en bout.",
        // Helper sous le slider (état unique)
        "invite_uses_info_unique" to "Code à usage unique",
        // Helper sous le slider (état multi)
        "invite_uses_info_n" to "Utilisable par %d personnes",
    )

    /**
     * English texts. This map is independent of FR: nothing here checks that both hold the same
     * keys, and the entries sit in a different order. Order has no effect on lookup by key.
     * Escaped quotes (\") and "\n" line breaks are part of the stored value. In "update_percent",
     * "%%" is the Formatter escape for a literal percent sign, so formatting 42 gives "42 %". If
     * the text were shown without formatting, it would read "%1$d %%". "invite_uses_info_n" uses
     * plain "%d", which takes the first argument just as "%1$d" does, so 5 gives "Usable by up to
     * 5 people". As in FR, a key that takes arguments must keep the same placeholder numbers and
     * types as its French counterpart.
     */
    val EN: Map<String, String> = mapOf(
        // ── Navigation commune ──
        "cd_back" to "Back",

        // ── Onboarding ──
        "btn_continue" to "Continue",
        "btn_skip" to "SKIP",
        "btn_finish" to "Finish",
        "btn_authorize" to "Allow",
        "btn_get_started" to "Get started",

        // ── Welcome ──
        "welcome_tagline" to "Words, for those who keep them.",
        "welcome_headline" to "When you speak,\nwhat is said stays yours.",
        "welcome_promise" to "No backup to a third-party cloud.\nNo server backup of your messages.\nPrivacy is not a setting.",
        "welcome_have_account" to "I already have an account",

        // ── Intro ──
        "intro_title" to "Why ømniiaSec",
        "intro_card1_title" to "Post-quantum encryption",
        "intro_card1_desc" to "Signal Protocol + Kyber-768. Your messages stay unreadable, even against a quantum computer.",
        "intro_card2_title" to "YubiKey optional",
        "intro_card2_desc" to "An optional hardware key that adds physical protection.",
        "intro_card3_title" to "No third-party storage",
        "intro_card3_desc" to "No automatic backup, no cloud storage.",

        // ── Account ──
        "account_subtitle" to "Create or sign in to your account.",
        "account_tab_signup" to "Sign up",
        "account_tab_signin" to "Sign in",
        "account_label_pseudonym" to "Username",
        "account_placeholder_pseudonym" to "agent.smith",
        "account_pseudonym_helper" to "2 to 40 characters, spaces and accents allowed.",
        "account_pseudonym_counter" to "%1\$d/40",
        "account_label_password" to "Password",
        "account_password_helper" to "Min 8 chars, uppercase, lowercase, digit",
        "account_label_confirm_password" to "Confirm password",
        "account_error_confirm_required" to "Confirmation required",
        "account_error_password_mismatch" to "Passwords do not match",
        "account_btn_signin" to "Sign in",
        "account_btn_signup" to "Create my account",
        "account_footer_e2e" to "End-to-end encryption",

        // ── Permissions ──
        // Onboarding — permissions
        "permissions_step" to "Step %1\$d of %2\$d",
        "permissions_title" to "Permissions",
        "permissions_subtitle" to "You can deny them now\nand allow them later in Settings.",
        "permissions_notifications_title" to "Notifications",
        "permissions_notifications_desc" to "Receive incoming messages without revealing their content on the lock screen.",
        "permissions_camera_title" to "Camera",
        "permissions_camera_desc" to "To scan another contact's public code via QR.",
        "permissions_microphone_title" to "Microphone",
        "permissions_microphone_desc" to "For voice messages and encrypted calls.",
        "permissions_granted" to "Allowed",

        // ── Technical actions (accessibility labels) ──
        // Navigation / actions
        "cd_close" to "Close",
        "cd_show" to "Show",
        "cd_hide" to "Hide",
        "cd_clear" to "Clear",
        "cd_biometric" to "Biometric",
        "cd_more_info" to "More info",

        // ── Primary auth buttons ──
        "btn_retry" to "Retry",
        "btn_unlock" to "Unlock",
        "btn_cancel" to "Cancel",
        "btn_confirm" to "Confirm",
        "btn_understood" to "Got it",

        // ── Secure incoming call (top bar) ──
        // Ringing / call screen
        "call_incoming_secured" to "SECURE INCOMING CALL",

        // ── YubiKey authentication ──
        "auth_insert_yubikey" to "Insert your YubiKey",
        "auth_required_title" to "Authentication Required",
        "auth_verifying_key" to "Verifying key…",
        "auth_waiting_key" to "Waiting for security key…",
        "auth_use_other_method" to "Use another authentication method",

        // ── Unlock — password ──
        // Auth / unlock
        "password_unlock_title" to "UNLOCK",
        "password_unlock_subtitle" to "Enter your password to access\nyour messages",
        "password_unlock_subtitle_ringing" to "Enter your password",
        "forgot_password" to "Forgot password?",

        // ── PIN configuration ──
        // PIN setup
        "pin_setup_title" to "PIN code",
        "pin_setup_step_password" to "Confirm your password",
        "pin_setup_step_length" to "Choose the length",
        "pin_setup_step_enter" to "Choose a PIN",
        "pin_setup_step_confirm" to "Confirm your PIN",
        "pin_setup_step_password_desc" to "Enter your current password",
        "pin_setup_step_length_desc" to "A longer code is more secure",
        "pin_setup_step_enter_desc" to "Enter %1\$d digits",
        "pin_setup_step_confirm_desc" to "Re-enter the same code",
        "pin_setup_digits_count" to "%1\$d digits",
        "pin_setup_rapid" to "Fast",
        "pin_setup_more_secure" to "More secure",
        "pin_setup_keep_password" to "Keep the password",
        "pin_setup_mismatch" to "PINs do not match",
        "error_password_incorrect" to "Incorrect password",
        "pin_unlock_title" to "Enter your PIN",
        "pin_unlock_use_password" to "Use password",

        // ── Security configuration on first launch ──
        // Security setup
        "security_setup_title" to "DATA PROTECTION",
        "security_setup_subtitle" to "Choose how to encrypt your messages\nstored locally on this device",
        "security_yubikey_title" to "Security key (YubiKey)",
        "security_yubikey_subtitle" to "Recommended for maximum security",
        "security_password_title" to "Password",
        "security_password_subtitle" to "Protection by passphrase",
        "security_configuring" to "Configuring…",
        "security_e2e_enabled" to "End-to-end encryption enabled",
        "security_info_pros" to "Pros",
        "security_info_cons" to "Cons",
        "security_yk_pro_1" to "Hardware security (military-grade)",
        "security_yk_pro_2" to "Impossible to hack remotely",
        "security_yk_pro_3" to "No password to remember",
        "security_yk_pro_4" to "Resistant to keyloggers",
        "security_yk_pro_5" to "FIDO2/WebAuthn standard",
        "security_yk_con_1" to "Requires a dedicated physical key",
        "security_yk_con_2" to "Must carry it with you to access",
        "security_yk_con_3" to "If lost, data is inaccessible",
        "security_pw_pro_1" to "No additional hardware required",
        "security_pw_pro_2" to "Accessible anywhere",
        "security_pw_pro_3" to "Simple to set up",
        "security_pw_con_1" to "Vulnerable if password is weak",
        "security_pw_con_2" to "Keylogger risk",
        "security_pw_con_3" to "Must be memorized",
        "security_pw_con_4" to "If forgotten, data is lost",
        "security_create_password" to "Create a password",
        "security_password_will_encrypt" to "This password will encrypt your local data.",
        "security_password_placeholder_min" to "Minimum 8 characters",
        "security_password_confirm_label" to "Confirm",
        "security_password_warning" to "If you forget this password, you will lose access to your local messages.",
        "security_password_min_required" to "Minimum 8 characters required",
        "security_strength_very_weak" to "Very weak",
        "security_strength_weak" to "Weak",
        "security_strength_medium" to "Medium",
        "security_strength_strong" to "Strong",
        "security_strength_very_strong" to "Very strong",

        // ── Empty states ──
        // Empty states
        "empty_no_results" to "No results",
        // Segment
        "segment_all" to "All",

        // ── Common buttons ──
        // Dialog buttons
        "btn_close" to "Close",
        // Home
        "cd_edit_name" to "Edit name",
        "cd_my_qr" to "My QR code",

        // ── Calls screen ──
        // Calls tab
        "calls_tab_title" to "Calls",
        "calls_segment_missed" to "Missed",
        "calls_search_placeholder" to "Search history",
        "calls_no_missed" to "No missed calls",
        "calls_no_history" to "No call history",
        "calls_new_call" to "New call",
        "calls_action_label" to "Call",

        // ── Call subtitles & labels ──
        "call_audio" to "Audio call",
        "call_video" to "Video call",
        "call_e2e_subtitle" to "End-to-end encrypted",
        "call_subtitle_missed_video" to "Missed video",
        "call_subtitle_missed" to "Missed",
        "call_subtitle_no_answer" to "No answer",
        "call_subtitle_outgoing" to "Outgoing",
        "call_subtitle_incoming" to "Incoming",
        "call_subtitle_video_outgoing" to "Outgoing video",

        // ── Contacts screen ──
        // Contacts tab
        "contacts_tab_title" to "Contacts",
        "contacts_search_placeholder" to "Search contacts",
        "contacts_empty" to "No contacts",
        "contacts_section_verified" to "Verified",
        "contacts_section_unverified" to "To verify",
        "contacts_status_verified" to "Verified",
        "contacts_add" to "Add a contact",

        // ── Settings screen ──
        // Settings
        "settings_title" to "Settings",
        "settings_section_privacy" to "Privacy",
        "settings_section_calls" to "Calls",
        "settings_auto_destruct" to "Global auto-destruct",
        "settings_blocked" to "Blocked",
        "settings_section_read_receipts" to "Read receipts",
        "settings_read_receipts_on" to "Enabled",
        "settings_read_receipts_off" to "Disabled",
        "settings_section_security" to "Security",
        "settings_section_panic" to "Panic mode",
        "settings_section_storage" to "Storage",
        "settings_storage_manage" to "Storage management",
        "settings_section_app" to "Application",
        "settings_about" to "About",
        "settings_logout" to "Sign out",
        "settings_anonymous" to "Anonymous",
        "settings_ttl_disabled" to "Disabled",
        "settings_edit_new_name_label" to "New name",
        "settings_edit_min_chars" to "Minimum 2 characters",
        "settings_edit_taken" to "This name is already taken",
        "settings_edit_invalid" to "Invalid name",
        "settings_edit_server_error" to "Server error",
        "settings_edit_network_error" to "Network error",

        // ── Auto-destruct TTL bottom sheet ──
        // Auto-delete dialog
        "settings_ttl_description" to "Default delay applied to all new conversations.",
        "settings_ttl_5min" to "5 minutes",
        "settings_ttl_10min" to "10 minutes",
        "settings_ttl_15min" to "15 minutes",
        "settings_ttl_30min" to "30 minutes",
        "settings_ttl_1h" to "1 hour",
        "settings_ttl_2h" to "2 hours",

        // ── Logout dialog ──
        // Logout confirm dialog
        "settings_logout_title" to "Sign out?",
        "settings_logout_desc" to "You will be redirected to the registration screen. Local data will be erased.",
        "settings_logout_confirm" to "Sign out",
        "btn_delete" to "Delete",

        // ── Home screen ──
        // Home screen
        "home_e2e_active" to "E2EE encryption active",
        "home_reconnecting" to "Reconnecting…",
        "tabs_messages" to "Messages",
        "home_search_placeholder" to "Search conversation, message, contact",
        "home_new_chat" to "New chat",
        "home_draft_prefix" to "Draft: %1\$s",
        // Contact statuses
        "home_typing" to "typing…",
        "home_recording" to "recording audio…",
        "home_typing_user" to "%1\$s is typing…",
        "home_recording_user" to "%1\$s is recording…",
        // Groups
        "home_group_default" to "Group",
        // Toast / chip
        "home_identity_reset" to "Security code changed",
        "home_decrypt_failed" to "Message not delivered",
        "home_call_placeholder" to "Call",

        // ── Delete conversation dialog ──
        // Delete conversation dialog
        "home_delete_title" to "Delete conversation",
        "home_delete_question" to "Delete conversation with %1\$s?",
        "home_delete_will_remove" to "This action will remove:",
        "home_delete_items" to "• All messages from this conversation\n• Call history with this contact",
        "home_delete_session_recreate" to "The secure session will be automatically recreated on the next exchange.",
        "home_delete_irreversible" to "This action is irreversible",

        // ── Bottom sheets ──
        // New Conversation bottom sheet
        "bs_no_results_for" to "No results for \"%1\$s\"",
        "bs_no_contacts_available" to "No contacts available",
        "bs_synchronize" to "Synchronize",
        "bs_invite_subtitle" to "Invite or scan a code",
        "bs_create_group" to "Create a group",
        "bs_create_group_subtitle" to "Secure group chat",
        "bs_secure_mode" to "Secure mode",
        "bs_contact_secure" to "Secure contact",
        // Thread screen
        "home_call_with" to "Call • %1\$s",
        "home_connecting" to "Connecting…",

        // ── Invite contact (QR) ──
        // Invite screen
        "btn_copy" to "Copy",
        "btn_share" to "Share",
        "btn_paste" to "Paste",
        "cd_flash" to "Flash",
        "invite_code_copied" to "Code copied",
        "invite_tab_my_qr" to "My QR Code",
        "invite_tab_scan" to "Scan / Paste",
        "invite_my_qr_title" to "Your invitation QR Code",
        "invite_my_qr_subtitle" to "Single use • Expires in 24h",
        "invite_qr_cd" to "Invitation QR Code",
        "invite_expire" to "Expires: %1\$s",
        "invite_regenerate" to "Regenerate code",
        "invite_share_title" to "Share your QR Code",
        "invite_share_desc" to "Generate a QR code so a contact can add you. Single-use by default — adjustable up to 100 people — and expires in 24h.",
        "invite_generate_btn" to "Generate my QR Code",
        "invite_qr_local" to "The QR code is generated locally on your device",
        "invite_scan_btn" to "Scan a QR Code",
        "invite_or" to "OR",
        "invite_paste_title" to "Paste an invitation code",
        "invite_code_label" to "Invitation code",
        "invite_paste_placeholder" to "Paste code here…",
        "invite_code_length" to "Code must be 64 characters",
        "invite_add_contact_btn" to "Add this contact",
        "invite_added_success" to "%1\$s added successfully",
        "invite_secure_note" to "Invitations expire in 24h and are encrypted",
        "invite_share_text" to "Add me on ØmniiaSec with this code:\n%1\$s",
        "invite_share_chooser" to "Share invitation",
        "invite_scanner_hint" to "Place the QR code in the frame",
        "invite_perm_required" to "Camera permission required",
        "invite_perm_desc" to "Camera access is needed to scan QR codes.",
        "invite_perm_grant" to "Allow camera",

        // ── Chat ──
        // Chat screen
        "chat_loading" to "Loading…",
        "chat_unknown_sender" to "Unknown",
        "chat_audio_ephemeral" to "Ephemeral audio",
        "chat_msg_too_old" to "Message too old to jump to quickly",
        "chat_group_call_active" to "Group call in progress",
        "chat_call_active" to "Call in progress",
        "chat_join" to "Join",
        "chat_return" to "Return",
        "chat_delete_selected_desc" to "Selected messages will be deleted from this device.",
        "chat_delete_for_all" to "Delete for everyone",
        "chat_delete_for_me" to "Delete for me",
        "chat_not_participant" to "You are no longer a participant in this group.",
        "chat_blocked_contact" to "You have blocked this contact",
        "chat_cd_reply" to "Reply",
        "chat_cd_scroll_down" to "Scroll to bottom",
        "chat_cd_cancel_selection" to "Cancel selection",
        "chat_cd_forward" to "Forward",
        "chat_cd_view_once_enabled" to "View-once enabled",
        "chat_cd_record" to "Record",
        "chat_cd_stop" to "Stop",
        "chat_cd_send" to "Send",
        "chat_recording" to "Recording",
        "chat_cd_stop_send" to "Stop and send",
        "chat_cd_pause" to "Pause",
        "chat_cd_play" to "Play",
        "chat_cd_fullscreen_image" to "Full-screen image",
        "chat_cd_preview" to "Preview",
        "chat_cd_open" to "Open",
        "chat_cd_view" to "View",
        "chat_cd_play_video" to "Play",
        "chat_cd_download" to "Download",
        "chat_file_error" to "Error",
        // ── "Open with" interception (internal PDF reader + share into conversations) ──
        "file_open_chooser_title" to "Open with…",
        // Sharing: target label and recipient picker panel.
        "share_target_label" to "ØmniiaSec",
        "share_target_title" to "Share with",
        "share_target_search_hint" to "Search…",
        "share_target_section_contacts" to "Contacts",
        "share_target_section_groups" to "Groups",
        "share_target_empty" to "No contact or group available",
        "share_target_n_files" to "%1\$d files",
        "share_target_sent" to "Shared with %1\$d recipient(s)",
        "chat_cd_save" to "Save",
        "chat_file_saved_to_storage" to "File saved to storage",
        "chat_file_save_failed" to "Save failed",
        "chat_tap_for_info" to "Tap for info",
        "chat_group_info" to "Group info",
        "chat_view_profile" to "View profile",
        "chat_rotate_keys" to "Rotate keys",
        "chat_reset_session" to "Reset session",
        "chat_forwarded" to "Forwarded",
        "chat_forward_forbidden" to "Forwarding not allowed",
        "chat_msg_deleted_by_me" to "You deleted this message",
        "chat_msg_deleted_by_other" to "This message was deleted",
        "chat_cd_view_once" to "View once",
        "chat_tap_to_open" to "Tap to open",
        // ── Internal protected-document viewer ──
        "chat_protected_doc_only_app" to "Protected document — readable only in ØmniiaSec. This format has no built-in reader.",
        "chat_pdf_open_error" to "Cannot open this document",
        "chat_pdf_page_of" to "%1\$d / %2\$d",
        // ── Mobile-only viewer (formats readable on the phone, not on the desktop client) ──
        "chat_protected_doc_mobile_only" to "Protected document — readable only in ØmniiaSec, on your phone.",
        // ── Blocked sending of off-list formats (protected conversation) ──
        "chat_protected_send_format_blocked" to "Format not readable in ØmniiaSec — it cannot be sent in a protected conversation. Convert the document to PDF, or disable \"No forwarding by default\" in the profile.",
        "chat_opened" to "Opened",
        "chat_type_photo" to "Photo",
        "chat_type_video" to "Video",
        "chat_type_audio" to "Audio",
        "chat_type_media" to "Media",
        "chat_mention_all" to "All",
        "chat_unknown_contact" to "Unknown contact",
        "cd_menu" to "Menu",
        "chat_msg_not_found" to "Message not found (start of conversation reached)",

        // ── Chat group options dialogs ──
        "chat_delete_confirm_question" to "Are you sure you want to delete this conversation with %1\$s?",
        "chat_delete_warning" to "This action is irreversible. All messages, files, and shared media will be permanently deleted.",
        "chat_delete_n_items" to "Delete %1\$d item(s)",

        // ── Call history screen ──
        // Call history
        "call_history_title" to "Call history",
        "call_history_empty" to "No calls",
        "call_history_search_placeholder" to "Search history…",
        "call_subtitle_incoming_with_duration" to "Incoming call • %1\$s",
        "call_subtitle_outgoing_with_duration" to "Outgoing call • %1\$s",

        // ── Call screen ──
        "call_time_now" to "Just now",
        "call_cd_call_back" to "Call back",
        "call_transition" to "Call transitioning…",
        "call_waiting" to "Call waiting",
        "call_chat_me" to "Me",
        "call_chat_secure" to "Secure messages",
        "call_chat_empty" to "No messages yet",
        "call_chat_placeholder" to "Message…",
        "call_chat_encrypted_badge" to "Encrypted",
        "call_add_participants" to "Add participants",
        "call_search_participant" to "Search",
        "call_search_no_result" to "No results",
        "call_one_guest" to "1 guest",
        "call_n_guests" to "%1\$d guests",
        "call_n_selected" to "%1\$d selected",
        "call_select_contacts" to "Select contacts",
        "call_add_n_participants" to "Add %1\$d participant(s)",
        "call_cd_add_participant" to "Add a participant",
        "call_network_stable" to "Stable network",
        "call_network_unstable" to "Unstable network",
        // --- Group call (network errors) ---
        "group_call_video" to "Group video call",
        "group_call_audio" to "Group voice call",
        "group_call_initiated_by" to "Started by %1\$s",
        "group_call_error" to "Connection error",
        "group_call_join_failed" to "Couldn't join the call. Try again.",
        "group_call_connecting" to "Connecting to call…",
        "group_call_waiting_participants" to "Waiting for participants…",
        "group_call_waiting_participants_short" to "Waiting for participants…",
        "group_call_error_unknown" to "Unknown error",
        "group_call_status_reconnecting" to "Reconnecting…",
        "group_call_status_connecting_short" to "Connecting…",
        "group_call_status_connecting_full" to "Connecting…",
        "group_you" to "You",

        // ── Group call: moderation panel (mute-all / raise hand) ──
        // --- Group call, moderation ---
        "gc_mod_menu" to "Moderation options",
        "gc_mod_couper_tous_sauf" to "Mute everyone except…",
        "gc_mod_rendre_parole" to "Give the floor",
        "gc_mod_rendre_parole_tous" to "Give everyone the floor",
        "gc_mod_retirer_initiateur" to "Revoke the initiator’s moderation",
        "gc_mod_sheet_couper_titre" to "Who keeps the floor?",
        "gc_mod_sheet_couper_sous_titre" to "Everyone else will be muted but can unmute themselves. You keep the floor.",
        "gc_mod_sheet_couper_cta_tous" to "Mute everyone",
        "gc_mod_sheet_couper_cta_sauf" to "Mute everyone except %1\$d",
        "gc_mod_sheet_parole_titre" to "Raised hands",
        "gc_mod_sheet_parole_sous_titre" to "Choose who gets the floor.",
        "gc_mod_sheet_parole_cta" to "Give the floor (%1\$d)",
        "gc_mod_sheet_parole_vide" to "Nobody is asking to speak",
        "gc_mod_lever_main" to "Raise hand",
        "gc_mod_baisser_main" to "Lower hand",
        "gc_mod_main_levee" to "Hand raised",
        "gc_mod_coupe_titre" to "The moderator muted your microphone",
        "gc_mod_coupe_sous_titre" to "Turn your microphone back on whenever you want, or raise your hand to ask to speak",
        "gc_mod_coupe_sous_titre_douce" to "Turn your microphone back on whenever you want, or raise your hand to ask to speak",
        "gc_mod_parole_rendue" to "You can speak now",
        "gc_mod_coupes_appliques" to "Muted %1\$d participant(s)",
        "gc_mod_parole_appliquee" to "Floor given to %1\$d participant(s)",
        "gc_mod_erreur" to "Moderation action failed",
        "gc_mod_retirer_confirm_titre" to "Revoke moderation?",
        "gc_mod_retirer_confirm_texte" to "The initiator will no longer be able to mute or give the floor. Administrators and you keep that right.",
        "gc_mod_retirer_confirmer" to "Revoke",
        "gc_mod_retire_ok" to "The initiator’s moderation has been revoked",
        "gc_mod_parole_tous_confirm_titre" to "Give everyone the floor?",
        "gc_mod_parole_tous_confirm_texte" to "%1\$d participant(s) will get their microphone back immediately.",
        "gc_mod_parole_tous_confirmer" to "Give the floor",

        // ── Group creation ──
        // Create group screen
        "group_default_desc" to "Secure group",
        "group_create_error" to "Creation failed. Check your connection.",
        "group_create_title" to "New group",
        "group_name_label" to "Group name",
        "group_select_min" to "Select at least 2 contacts",
        "group_cd_remove" to "Remove",

        // ── Group settings ──
        // Group info screen
        "group_shared_media" to "Shared media",
        "group_media_types" to "Photos, videos, files",
        "group_leave" to "Leave group",
        // Admin
        "group_admin" to "Admin",
        "group_role_make_admin" to "Make admin",
        "group_role_revoke_admin" to "Remove admin",
        "group_manage_admins" to "Manage admins",
        // ── Group calls: who can start ──
        // Group call start policy
        "group_call_policy_title" to "Who can start a call",
        "group_call_policy_everyone" to "Everyone",
        "group_call_policy_everyone_desc" to "Any member can start a group call.",
        "group_call_policy_admins" to "Admins",
        "group_call_policy_admins_desc" to "Only the owner and admins can start one.",
        "group_call_policy_owner" to "Owner only",
        "group_call_policy_owner_desc" to "Only the group owner can start one.",
        "group_call_policy_join_note" to "Whatever the setting, an ongoing call stays open to every member.",
        "group_call_policy_owner_only_hint" to "Only the group owner can change this setting.",
        "group_call_policy_changed" to "Setting saved",
        "group_call_policy_change_failed" to "The setting could not be saved",
        "group_call_policy_denied" to "You cannot start a call in this group",
        "group_call_policy_create_label" to "Who will be able to start a call",
        "group_add_members" to "Add members",
        "group_search" to "Search",
        "group_add_n" to "Add (%1\$d)",
        "group_n_members_selected" to "%1\$d member(s) selected",

        // ── Verify dialog ──
        // Verify identity screen
        "verify_title" to "Verify identity",
        "verify_instruction" to "Verify %1\$s's identity by comparing these fingerprints over a trusted channel (voice call, in person).",
        "verify_fingerprint_of" to "%1\$s's fingerprint",
        "verify_no_fingerprint_session" to "Fingerprint unavailable — first establish a messaging session.",
        "verify_your_fingerprint" to "Your fingerprint",
        "verify_no_fingerprint" to "Fingerprint unavailable.",
        "verify_verified" to "Identity verified",
        "verify_mark" to "Mark as verified",
        "verify_revoke" to "Revoke verification",
        "verify_continue" to "Continue without verifying",

        // ── Contact detail ──
        // Contact profile screen
        "contact_use_global" to "Use global",
        "contact_ttl_disabled" to "Disabled",
        "contact_profile_title" to "Contact profile",
        "contact_offline" to "Offline",
        "contact_auto_destruct" to "Auto-destruct",
        "contact_view_once_default" to "View once by default",
        "contact_forward_locked_default" to "No forwarding by default",
        "contact_media_section" to "Media and files",
        "contact_files_media" to "Files and media",
        "contact_media_subtitle" to "Shared media, documents, and links",
        "contact_verification" to "Verification",
        "contact_security_fingerprint" to "Security fingerprint",
        "contact_verify_via_channel" to "Verify identity through a trusted channel",
        "contact_advanced" to "Advanced",
        "contact_block" to "Block this contact",
        "contact_unblock" to "Unblock this contact",
        "contact_block_subtitle" to "No more messages or calls",
        "contact_unblock_subtitle" to "Restores communication",
        "contact_delete_subtitle" to "Delete all messages",

        // ── Contact auto-destruct TTL dialog ──
        // Contact auto-delete dialog
        "contact_ttl_desc" to "Automatically delete messages from this conversation after:",
        "contact_ttl_current" to "Currently: %1\$s",
        "contact_ttl_current_disabled" to "Currently: Disabled",
        "contact_ttl_warning" to "Messages will be permanently deleted after this delay.",

        // ── Block/unblock dialog ──
        // Block confirm dialog
        "contact_block_question" to "Block this contact?",
        "contact_unblock_question" to "Unblock this contact?",
        "contact_block_btn" to "Block",
        "contact_unblock_btn" to "Unblock",
        "contact_unblock_text" to "%1\$s will be able to send you messages and call you again.",
        "contact_block_text" to "%1\$s will no longer be able to send you messages or call you. This contact will not be informed of the block.",

        // ── Profile screen ──
        // Profile screen
        "profile_title" to "My Profile",
        "profile_media_subtitle" to "Media, documents, and links",
        "profile_pin_active" to "PIN active",
        "profile_pin_setup" to "Set up a PIN",
        "profile_pin_active_sub" to "Quick unlock active",
        "profile_pin_setup_sub" to "Replace password on unlock",
        "profile_biometric" to "Fingerprint",
        "profile_biometric_on" to "Biometric unlock active",
        "profile_biometric_off" to "Unlock with your fingerprint",

        // ── Profile auto-destruct ──
        // Profile auto-delete dialog
        "profile_ttl_desc" to "Automatically delete messages after:",
        "profile_ttl_warning" to "Messages, files, and call history will be permanently deleted.",

        // ── Profile logout info ──
        // Logout warning dialog
        "profile_logout_warn1" to "You will need to register again to access the app.",
        "profile_logout_warn2" to "Your local messages will be preserved and accessible after reconnection, provided you use the same account and same local encryption mode (password or YubiKey).",

        // ── Blocked contacts ──
        // Blocked contacts screen
        "blocked_empty" to "No blocked contacts",
        "blocked_list" to "List",
        "blocked_unblock_note" to "Unblocking does not restore messages received during the blocked period — they were refused server-side.",
        "blocked_subtitle" to "Blocked contacts cannot message you, call you, or see your online status.",
        "blocked_unknown_short" to "Unknown · %1\$s",
        "blocked_unblock_btn" to "UNBLOCK",

        // ── Panic mode ──
        // Panic mode screen
        "panic_section_activation" to "Activation",
        "panic_active" to "Active",
        "panic_inactive" to "Inactive",
        "panic_section_pin" to "Panic PIN",
        "panic_change_pin" to "Change panic PIN",
        "panic_section_how" to "How it works",
        "panic_explanation" to "On the unlock screen, enter the %1\$d-digit panic PIN instead of your usual code. The app immediately wipes all local data and closes without any visual feedback.",
        "panic_section_erased" to "What is erased",
        "panic_erased_conversations" to "All conversations",
        "panic_erased_contacts" to "All contacts",
        "panic_erased_keys" to "Cryptographic keys",
        "panic_erased_settings" to "Settings and session",
        "panic_warning" to "The wipe is irreversible. The panic PIN must differ from your unlock code. No recovery is possible after activation.",
        "panic_confirm" to "Confirm panic PIN",
        "panic_choose" to "Choose panic PIN",
        "panic_configured" to "Panic PIN configured",

        // ── Security settings ──
        // Security settings screen
        "security_section_yubikey" to "YubiKey",
        "security_pin_modify" to "Change PIN",
        "security_pin_setup" to "Set up PIN",
        "security_autolock" to "Auto-lock",
        "security_biometric_sub" to "Biometric unlock",
        "security_section_lock" to "Lock",
        "security_section_sessions" to "Active sessions",
        "security_section_critical" to "Critical zone",
        "security_wipe_local" to "Wipe all local data",
        "security_wipe_warning" to "All conversations, contacts, and keys will be destroyed. This action is irreversible.",
        "security_yk_enabled" to "Enabled",
        "security_session_active" to "Active session",
        "security_autolock_never" to "Never",
        "security_autolock_desc" to "Locks the app after the chosen inactivity delay.",
        "security_wipe_confirm_title" to "Wipe all data?",
        "security_wipe_btn" to "Wipe",

        // ── Security settings — device & auto-lock ──
        "security_this_device" to "%1\$s · This device",
        "security_autolock_1min" to "1 minute",
        "security_autolock_5min" to "5 minutes",
        "security_autolock_15min" to "15 minutes",
        "security_autolock_1h" to "1 hour",
        "security_autolock_h" to "%1\$d h",
        "security_autolock_min" to "%1\$d min",

        // ── Settings — Account ──
        "settings_delete_account" to "Delete my account",
        "settings_delete_account_subtitle" to "Permanent erasure of all data",
        "settings_delete_account_dialog_title" to "Delete account?",
        "settings_delete_account_dialog_text" to "This action is final and irreversible.\n\nAll your conversations, contacts, and messages will be erased. You will need to create a new account to use the application again.",
        "settings_delete_account_dialog_confirm" to "Delete permanently",
        "settings_delete_account_error" to "Deletion failed. Check your connection and try again.",

        // ── Settings — About ──
        // About screen
        "about_section_crypto" to "Cryptography",
        "about_section_links" to "Links",
        "about_privacy_policy" to "Privacy policy",
        "about_terms" to "Terms of use",
        "about_version" to "Version %1\$s (build %2\$s)",
        // --- Integrated update ---
        "update_available_title" to "New version available",
        "update_available_body" to "omniiaSec %1\$s is available.",
        "update_download" to "Download",
        "update_required_title" to "Update required",
        "update_required_body" to "This version of omniiaSec is no longer supported. Install the latest version to keep using it.",
        "update_dismiss_cd" to "Dismiss",
        // Update notification
        "update_data_body" to "omniiaSec %1\$s (%2\$s) will be downloaded over mobile data. Download now, or wait for Wi-Fi?",
        "update_wait_wifi" to "Wait for Wi-Fi",
        "update_ready_title" to "Update ready",
        "update_ready_body" to "omniiaSec %1\$s is ready to install.",
        "update_ready_auto" to "It will install itself when you leave the app.",
        "update_install" to "Install",
        "update_allow_title" to "Permission needed",
        "update_allow_body" to "To update itself, omniiaSec must be allowed to install apps. This is a one-time step.",
        "update_allow" to "Allow",
        // Update integrated in the notification list
        // --- Integrated updates: state labels ---
        "update_title_version" to "Update %1\$s",
        "update_ready_title_version" to "Update %1\$s ready",
        "update_percent" to "%1\$d %%",
        "update_data_short" to "%1\$s over mobile data",
        "update_ready_auto_short" to "Installs when you leave the app",
        "update_allow_short" to "Once only, in settings",
        "update_failed_title" to "Update failed",
        "update_failed_short" to "Try again later",
        "update_failed_body" to "The update could not be installed. You can download it from the website.",
        "about_crypto_protocol" to "Protocol",
        "about_crypto_local" to "Local encryption",
        "about_crypto_kdf" to "Key derivation",

        // ── Storage screen ──
        // Storage management screen
        "storage_title" to "Storage",
        "storage_section_heavy" to "Heavy conversations",
        "storage_section_maintenance" to "Maintenance",
        "storage_clear_cache" to "Clear media cache",
        "storage_force_purge" to "Force auto-destruct purge",
        "storage_maintenance_desc" to "Media cache is regenerable from the sender.\nPurge immediately triggers auto-destructible messages past their deadline.",
        "storage_section_no_backup" to "No backup",
        "storage_no_backup_desc" to "ØmniiaSec stores nothing in iCloud or any third-party cloud.",

        // ── Storage dialogs ──
        "storage_dialog_clear" to "Clear cache",
        "storage_clear_desc" to "Local media files will be deleted. They can be re-downloaded from the sender.",
        "storage_clear_btn" to "Clear",
        "storage_purge_title" to "Auto-destruct purge",
        "storage_purge_desc" to "All auto-destructible messages past their deadline will be deleted immediately.",
        "storage_purge_btn" to "Purge",
        // Storage detail screen
        "storage_total" to "Total local · encrypted vault",
        "storage_legend_media" to "Media",
        "storage_legend_files" to "Files",

        // ── Storage detail tabs ──
        "storage_tab_media" to "Media",
        "storage_tab_documents" to "Documents",
        "storage_tab_links" to "Links",

        // ── Storage — Per-contact selective management ──
        "storage_cd_select_all" to "Select all",
        "storage_title_for" to "Storage · %1\$s",
        "storage_empty_media" to "No shared media",
        "storage_empty_docs" to "No shared documents",
        "storage_empty_links" to "No shared links",
        "storage_delete_n" to "Delete %1\$d item(s)?",
        "storage_delete_desc" to "Files will be deleted from this device and from the server. This action is irreversible.",
        "storage_deleting" to "Deleting…",

        // ── Account switch ──
        // Identity conflict dialog
        "identity_conflict_title" to "Different account detected",
        "identity_conflict_msg1" to "This device contains data from another account.",
        "identity_conflict_msg2" to "To continue with the new account, the following data will be deleted:",
        "identity_conflict_items" to "• All messages and conversations\n• Call history\n• Encryption keys",
        "identity_conflict_btn" to "Delete and continue",
        // Account replacement
        "account_switch_wipe_failed" to "Account replacement failed — nothing was changed. Please try again.",

        // ── Security reset ──
        // Reset security dialog
        "reset_security_title" to "Change method",
        "reset_security_desc" to "Changing authentication method will reset all your local data:\n\n• Messages and conversations\n• Encryption keys\n• Security settings\n\nYou can then choose between YubiKey or password.",
        "reset_security_warning" to "Messages cannot be recovered.",
        "reset_security_btn" to "Reset",

        // ── Forgot password ──
        // Forgot password dialog
        "forgot_password_title" to "Full reset",
        "forgot_password_desc" to "This action is irreversible.\n\nAll your local data will be deleted:\n• Messages and conversations\n• Encryption keys\n• Security settings\n\nYou will need to create a new account.",

        // ── Network / connectivity — patience banner ──
        // Network status
        "network_connected" to "Connected",
        "network_offline" to "Offline",
        "network_restore" to "Attempting to restore connection",
        "network_will_send" to "Messages will be sent once reconnected",

        // ── Accessibility — message states & actions ──
        // Message status accessibility
        "cd_msg_sending" to "Sending",
        "cd_msg_sent" to "Sent",
        "cd_msg_delivered" to "Delivered",
        "cd_msg_read" to "Read",
        "cd_msg_failed" to "Failed, tap to retry",
        "cd_voice_record" to "Record voice message",

        // ── Error banners — action labels ──
        // Error action buttons
        "error_action_ok" to "OK",
        "error_action_settings" to "Settings",
        "error_action_relogin" to "Sign in again",
        "error_action_restart" to "Restart",
        "error_action_support" to "Support",

        // ── Worker — progress / starting ──
        // Worker / Notifications
        "worker_starting" to "Starting…",
        "worker_decrypting" to "Decrypting…",
        "worker_decrypting_progress" to "Decrypting…",
        "worker_saving" to "Saving…",
        "worker_done" to "Done",
        "worker_download_title" to "Receiving file",
        "worker_channel_downloads" to "Downloads",
        "worker_preparing" to "Preparing…",
        "worker_file_ready" to "File ready",
        "worker_encrypting" to "Encrypting…",
        "worker_encrypted" to "Encryption complete",
        "worker_starting_upload" to "Starting upload…",
        "worker_finalizing" to "Finalizing…",
        "worker_sending_msg" to "Sending message…",
        "worker_sent" to "Sent",
        "worker_channel_uploads" to "File uploads",

        // ── Framework — native channels & notifications ──
        // Notifications
        "notif_channel_messages" to "New message notifications",
        "notif_channel_call_status_name" to "Ongoing call",
        "notif_channel_call_status" to "Silent notification while a call is in progress",
        "notif_secure_call" to "Secure call",
        "notif_hangup" to "Hang up",
        "notif_outgoing_call" to "Outgoing call…",
        "notif_new_message" to "New secure message",
        "notif_dismiss" to "Dismiss",
        "notif_join" to "Join",

        // ── Desktop : linked devices ──
        // Linked devices
        "security_linked_devices_item" to "Linked devices",
        "security_linked_devices_subtitle" to "Manage devices with access to your account",
        "linked_devices_title" to "Linked devices",
        "linked_devices_subtitle" to "These devices have access to your encrypted account. Revoke any you don't recognise.",
        "linked_devices_section_active" to "Active",
        "linked_devices_empty" to "No linked devices",
        "linked_devices_empty_subtitle" to "Additional devices you link will appear here.",
        "linked_devices_badge_current" to "This device",
        "linked_devices_badge_primary" to "Primary",
        "linked_devices_revoke_btn" to "Revoke",
        "linked_devices_revoke_title" to "Revoke this device?",
        "linked_devices_revoke_text" to "\"%1\$s\" will no longer be able to access your messages. This cannot be undone.",
        "linked_devices_revoke_confirm" to "Revoke",
        "linked_devices_revoke_cd" to "Revoke device",
        "linked_devices_revoke_note" to "Revoking a device disconnects it permanently. To re-link it, scan the QR again from that device.",
        "linked_devices_default_label_primary" to "Primary device",
        "linked_devices_default_label_other" to "Device %1\$d",
        "linked_devices_seen_just_now" to "Active now",
        "linked_devices_seen_minutes" to "Active %1\$d min ago",
        "linked_devices_seen_hours" to "Active %1\$d h ago",
        "linked_devices_seen_days" to "Active %1\$d d ago",
        "linked_devices_seen_date" to "Last active %1\$s",

        // ── Desktop : multi-device calls ──
        "call_taken_on_other_device" to "Call taken on another device",

        // ── Desktop : link a new device (host side) ──
        "link_device_title" to "Link this device",
        "link_device_cta" to "Link a new device",
        "link_device_scan_hint" to "Scan the QR code shown on the new device.",
        "link_device_invalid_qr" to "This QR code isn't an omniiaSec device link.",
        "link_device_confirm_title" to "Confirm device",
        "link_device_confirm_text" to "This device will gain access to your encrypted messages. You can change its label below.",
        "link_device_name_label" to "Device name",
        "link_device_confirm_btn" to "Link",
        "link_device_pushing" to "Sending keys to the new device…",
        "link_device_awaiting" to "Waiting for the device to confirm…",
        "link_device_success_title" to "Device linked",
        "link_device_success_text" to "The new device is now active.",
        "link_device_qr_expired" to "This QR has expired. Ask the new device to refresh it.",
        "link_device_qr_already_used" to "This QR has already been used.",
        "link_device_peer_offline" to "The device is offline. Ask it to stay on the QR screen and retry.",
        "link_device_push_failed" to "Network error (%1\$d). Retry.",
        "link_device_retry" to "Retry",
        "link_device_done" to "Done",
        "link_device_session_locked" to "Your session is locked. Unlock the app before linking a device.",
        "link_device_awaiting_timeout" to "The new device didn't confirm in time. Check its Internet connection and try again.",
        // Re-authentication before authorizing a new device.
        // --- Re-auth before linking (identity verification) ---
        "link_device_reauth_required" to "Verify your identity to continue.",
        "link_device_reauth_pin_title" to "Enter your PIN",
        "link_device_reauth_pin_text" to "Confirm your identity before authorizing a new device.",
        "link_device_reauth_pin_label" to "PIN",
        "link_device_reauth_password_title" to "Enter your password",
        "link_device_reauth_password_text" to "Confirm your identity before authorizing a new device.",
        "link_device_reauth_password_label" to "Password",
        "link_device_reauth_invalid" to "Incorrect code.",
        "link_device_reauth_continue" to "Continue",
        "link_device_reauth_yubikey_title" to "Present your YubiKey",
        "link_device_reauth_yubikey_prompt" to "Insert the YubiKey that unlocked this device to confirm your identity.",
        "link_device_reauth_yubikey_ok" to "YubiKey verified.",
        "link_device_reauth_yubikey_mismatch" to "Different YubiKey from the one that unlocked the device. Linking refused.",
        "link_device_reauth_setup_required_title" to "Security required",
        "link_device_reauth_setup_required" to "Configure a PIN, password or YubiKey first in Settings → Security to link a device.",

        // ── Call overlay & buttons ──
        // --- Calls and statuses ---
        "call_accept" to "Answer",
        "call_audio_incoming" to "Incoming audio call",
        "call_cam_off" to "Camera off",
        "call_decline" to "Decline",
        "call_end" to "Hang up",
        "call_status_disconnected" to "Disconnected",
        "call_video_incoming" to "Incoming video call",
        "error_group_no_members" to "Select at least one member.",
        "missed_call" to "Missed call",
        "status_online" to "Online",

        // ── Notices in conversations ──
        // Confirmation sent to the initiator after a copy
        // --- Notice: a contact's interaction with one of my messages ---
        "notice_message_copied" to "Your message was copied",
        // Confirmation sent to the initiator after forwarding
        "notice_message_forwarded" to "Your message was forwarded",
        // Notices received by the original sender (with initiator's pseudonym)
        "notice_message_copied_by" to "%1\$s copied your message",
        "notice_message_forwarded_by" to "%1\$s forwarded your message",
        // Error message when initiator tries to copy a protected message
        "chat_copy_blocked_protected" to "This message is protected against copying",
        // Thread action: go to the message a notice refers to
        "chat_notice_goto_message" to "Go to the message",

        // ── Local contact rename ──
        // Action in the thread options menu
        // --- Local contact rename (local storage only) ---
        "contact_rename_local" to "Rename this contact",
        // Input field hint
        "contact_rename_local_hint" to "Name on this device",
        // Explanatory note in the rename bar
        "contact_rename_local_explain" to "This name only appears on this device. The contact's real username is unchanged, and nobody else sees this name.",
        // Confirmation
        "contact_rename_local_save" to "Save",
        // « Remove the local name » button (reverts to the original pseudonym)
        "contact_rename_local_clear" to "Remove",

        // ── Multi-use invitation QR ──
        // Label above the uses field
        // --- Invitation dialog: how many times this code can be used ---
        "invite_uses_label" to "Number of uses",
        // Hint in the numeric field
        "invite_uses_range" to "1 = single use · 100 max",
        // Subtitle of the QR generated with uses
        "invite_my_qr_subtitle_n" to "%1\$d uses • Expires in 24h",
        // CTA to generate/regenerate the QR with the chosen uses
        "invite_uses_apply" to "Generate",

        // ── contacts_actions ──
        // Action panel title (Profile)
        // --- Contact info ---
        "contact_info_title" to "Contact info",
        // Short status
        "contact_status_blocked" to "Blocked",
        // Short status
        "contact_identity_verified" to "Verified",
        // Subtitle
        "contact_forward_locked_subtitle" to "Your messages cannot be forwarded.",
        // Subtitle
        "contact_view_once_subtitle" to "Sent files will open only once.",
        // "Contact" section
        "contact_section_contact" to "Contact",
        // Remove contact button
        "contact_remove_btn" to "Remove contact",
        // Dialog title
        "contact_remove_question" to "Remove this contact?",
        // Dialog subtitle
        "contact_remove_subtitle" to "This contact will be removed from your list.",

        // ── Invitation QR — lists ──
        // --- Add contact ---
        "add_contact_my_code" to "My invitation code",
        "add_contact_qr_title" to "Invitation QR code",
        "add_contact_code_to_share" to "Code to share",
        "add_contact_generate" to "Generate my code",
        "add_contact_enter_code" to "Enter a contact's code",
        "add_contact_code_hint" to "Invitation code (64 characters)",
        "add_contact_btn" to "Add contact",
        // --- Create group ---
        "create_group_no_contacts" to "No contacts available. Add contacts first.",
        // "Create the group" button
        "create_group_btn" to "Create group",
        // "Members (N selected)" header
        "create_group_members_selected" to "Members (%1\$d selected)",
        // Label of the "Add" button (group sidebar)
        // --- Group properties ---
        "group_add_count" to "Add (%1\$d)",
        // "N members" (group sidebar subtitle)
        "group_members_count" to "%1\$d members",
        "group_add_member" to "Add",
        "group_leave_question" to "Leave group?",
        "group_leave_subtitle" to "You will no longer receive this group's messages.",
        // "Leave" button (leaving dialog)
        "group_leave_btn" to "Leave",
        "group_remove_member_subtitle" to "This member will be removed from the group.",
        "group_remove_member_question" to "Remove this member?",

        // ── Conversations list — display limit ──
        // CTA to show more conversations
        // --- List sorting ---
        "home_show_more" to "Show more (%1\$d)",

        // ── Message forwarding ──
        // Status message when no destination is available
        // --- Message forwarding ---
        "forward_no_target" to "No destination.",
        "forward_to_title" to "Forward to…",

        // ── Session — local reset ──
        // Session reset confirmation
        // --- Conversation administration ---
        "reset_session_question" to "Reset local session?",

        // ── ChatScreen — message actions and options ──
        // --- Individual message deletion ---
        "msg_delete_title" to "Delete message",
        "msg_delete_me_subtitle" to "This message will be deleted for you only.",
        "msg_delete_choose" to "Choose a deletion option.",
        "msg_options_title" to "Options",
        // File choice
        "file_save_as" to "Save as",
        "file_dialog_choose" to "Choose a file",

        // ── Multiplatform — application close confirmation ──
        // Title of the client close dialog
        // --- Closing the application ---
        "close_app_question" to "Close omniiaSec?",
        "close_remember_choice" to "Remember my choice",
        "close_minimize" to "Minimize",

        // ── Group creation and member management ──
        "group_all_contacts_members" to "All your contacts are already members.",

        // ── Call — short labels in sidebar lists ──
        "call_voice_label" to "Voice call",

        // ── Desktop lock screen (Unlock) ──
        // --- CD buttons ---
        "scroll_to_latest" to "Go to latest message",
        // --- CD app bar ---
        "lock_btn" to "Lock",
        "call_camera_off" to "Camera off",
        "call_mic_off" to "Mic off",
        "call_remote_video" to "Remote video",
        "call_local_video" to "Local video",

        // ── Native desktop notifications (Tray) ──
        "chat_secure_message" to "Secure message",
        // "Answer" button on native incoming call notifications
        // --- Generic buttons ---
        "btn_accept" to "Accept",
        // --- System tray posture ---
        "call_incoming_generic" to "Incoming call",

        // ── Desktop system tray menu (Tray) ──
        "tray_open" to "Open",
        "tray_quit" to "Quit",

        // ── Desktop lock screen ──
        "unlock_locked_title" to "Locked",
        "unlock_pin_prompt" to "Enter your PIN to open the vault.",
        // reset device button on the unlock screen
        "unlock_reset_device" to "Reset this device",

        // ── Device linking ──
        // --- Link device window ---
        "link_device_subtitle" to "Generate a QR to scan from the mobile app.",
        "link_device_generate_qr" to "Generate QR",
        "link_device_scan_qr" to "Scan the QR",
        "link_device_instructions" to "On your phone: Settings -> Link a device.",
        "link_device_qr_cd" to "Linking QR",
        "link_device_confirm_subtitle" to "The phone accepted the link. Confirm this device's name.",
        "link_device_finalize" to "Finalize linking",
        "link_device_protect_title" to "Protect the session",
        "link_device_protect_desc" to "Set a secret required each time the client opens.",
        "link_device_secret_note" to "Your secret will be required each time the client opens.",
        "link_device_password_hint" to "Password (8+ characters)",
        "link_device_pin_hint" to "PIN (4 to 8 digits)",
        "link_device_failed" to "Linking failed",

        // ── Settings — parameters and maintenance ──
        // --- Device name in Settings / Profile ---
        "settings_name_label" to "Name",
        "settings_wipe_messages_question" to "Delete all messages?",
        "settings_wipe_messages_subtitle" to "All local messages on this device will be deleted. Conversations remain on your other devices.",
        "settings_storage_total" to "Local total",
        "settings_version" to "Version %1\$s",

        // ── Identity verification dialog ──
        // --- QR fingerprint verification ---
        "verify_not_yet" to "Fingerprint not yet verified",
        "verify_remove" to "Remove verification",
        "verify_mark_done" to "Everything matches — mark verified",

        // ── Image viewer ──
        // --- Image preview ---
        "image_open_external" to "Open with system",

        // ── Group call (Desktop) ──
        // --- Group Call ---
        "group_call_title" to "Group call",
        "group_call_start_cd" to "Start a group call",
        "group_call_failed" to "Call failed",
        "group_call_incoming" to "Incoming group call",
        "group_call_ignore" to "Ignore",
        "group_call_e2ee" to "End-to-end encrypted",
        "group_call_participants" to "participants",
        "group_call_speaking" to "speaking",
        "group_call_you" to "You",
        "group_call_mic_toggle" to "Toggle microphone",
        "group_call_camera_toggle" to "Toggle camera",
        "group_call_active" to "Group call in progress",
        "call_ongoing" to "Ongoing…",
        "group_call_join" to "Join",
        "group_call_return" to "Return",

        // ── Settings: beta indicator ──
        // --- Beta features ---
        "settings_beta_header" to "EXPERIMENTAL",
        "settings_group_calls_label" to "Group calls (beta)",
        "settings_group_calls_desc" to "Enables group calls on this device. Feature under development.",

        // ── Camera diagnostics / media gallery ──
        // --- Chamadas ---
        "call_error_no_camera" to "No camera detected",
        "media_gallery_title_named" to "Media · %1\$s",
        "settings_security_device_since" to "since %1\$s",

        // ── Sidebar — tabs and empty states ──
        // --- Sidebar ---
        "sidebar_tab_chat" to "Chat",
        "sidebar_empty_chat_title" to "No conversations",
        "sidebar_empty_chat_subtitle" to "Start a conversation from a contact.",
        "sidebar_empty_groups_title" to "No groups",
        "sidebar_empty_groups_subtitle" to "Create a group from the menu.",
        "sidebar_empty_contacts_subtitle" to "Contacts are synced from your phone.",
        "sidebar_empty_calls_title" to "No recent calls",
        "sidebar_empty_calls_subtitle" to "Your calls will appear here.",

        // ── Linking, new conversation, file, call bar ──
        // --- Dialog reset ---
        "reset_confirm_message" to "The encrypted database and all keys on this device will be deleted. You will need to re-link this device from your primary phone.",
        // --- New conversation dialog ---
        "new_conv_no_contacts" to "No synchronized contacts. Contacts sync from your phone.",
        "new_conv_no_results" to "No contacts found.",
        // --- Chat thread ---
        "thread_empty_select" to "Select a conversation",
        // Header sub-status on the conversation thread.
        "thread_status_online" to "Online · E2EE",
        "thread_status_offline" to "E2EE",
        "thread_empty_no_messages" to "No messages",
        "thread_empty_start_e2ee" to "Start the conversation. Messages are end-to-end encrypted.",
        // --- Compose bar ---
        "compose_send_voice" to "Send voice message",
        "compose_attach_file" to "Attach a file",
        "compose_record_voice" to "Record a voice message",
        // --- Drop overlay ---
        "drop_overlay_text" to "Drop file to send",
        // --- Call status labels ---
        "call_no_answer" to "No answer",
        "call_ended" to "Call ended",
        // --- Dynamic style labels ---
        "call_status_video_suffix" to "· Video",

        // ── Close dialog + video waiting ──
        "close_prompt_message" to "Minimize to notification area to stay connected and receive messages and calls. Quit closes everything.",
        "call_waiting_video" to "Waiting for video…",

        // ── Reply preview (EN) ──
        "msg_preview_attachment" to "Attachment",
        "reply_banner_to" to "Replying to %1\$s",
        // "me" label inside a quoted reply bubble.
        "sender_me" to "Me",

        // ── Ongoing call status (EN) ──
        "call_status_incoming" to "Incoming call%1\$s…",
        "call_status_outgoing" to "Outgoing call%1\$s…",

        // ── Relative date labels (EN) ──
        // --- Date/time labels ---
        "time_label_yesterday" to "yesterday",
        "time_label_today" to "Today",
        "time_label_yesterday_cap" to "Yesterday",

        // ── Settings, linking and unlock ──
        // --- Settings sections ---
        "settings_section_profile" to "Profile",
        "settings_profile_subtitle" to "Identity of this device.",
        "settings_profile_status_label" to "Status",
        "settings_security_subtitle" to "Vault protection and linked devices.",
        "settings_security_locking" to "LOCKING",
        "settings_security_active_sessions" to "ACTIVE SESSIONS",
        "settings_security_no_devices" to "No devices",
        "settings_security_sessions_note" to "Device disconnection is done from your primary phone.",
        "settings_security_critical_zone" to "CRITICAL ZONE",
        "settings_privacy_subtitle" to "Read receipts and indicators.",
        "settings_privacy_read_receipts_label" to "Send read receipts",
        "settings_privacy_read_receipts_desc" to "Your contacts see when you've read their messages.",
        "settings_privacy_typing_indicator_label" to "Typing indicator",
        "settings_privacy_typing_indicator_desc" to "Your contacts see when you're typing.",
        "settings_privacy_global_autodestruct" to "GLOBAL AUTO-DELETION",
        "settings_privacy_close_behavior" to "CLOSING",
        "settings_privacy_close_to_tray_label" to "Minimize to system tray",
        "settings_privacy_close_to_tray_desc" to "On closing, keep the app in the background to continue receiving messages and calls, instead of quitting.",
        "settings_storage_subtitle" to "Encrypted local vault · no third-party backup.",
        "settings_storage_maintenance_header" to "MAINTENANCE",
        "settings_storage_clear_downloads" to "Clear downloaded files",
        "settings_storage_wipe_messages" to "Wipe messages",
        "settings_storage_note" to "ØmniiaSec stores nothing in third-party clouds. The vault exists only on this device.",
        "settings_about_cryptography" to "CRYPTOGRAPHY",
        "settings_about_links" to "LINKS",
        // --- Device labels ---
        "settings_security_device_fallback" to "Device #%1\$d",
        "settings_security_device_subtitle" to "%1\$s · since %2\$s",
        "settings_storage_legend_database" to "Encrypted database · %1\$s",
        "settings_storage_legend_files" to "Files · %1\$s",
        // --- Link device ---
        "link_device_footer" to "End-to-end encryption · post-quantum · No third-party storage",
        "link_device_completing_status" to "Creating secure session…",
        "link_device_inputs_mismatch" to "The entries do not match.",
        // --- Field validation dialogs ---
        "add_contact_code_empty_error" to "Enter a code",
        "group_create_name_required" to "Group name is required",
        // --- Unlock screen ---
        "unlock_password_prompt" to "Enter your password to unlock the vault.",
        "unlock_storage_footer" to "Encrypted local storage. Post-quantum",
        "unlock_vault_corrupted" to "Vault unreadable or corrupted. Reset this device.",
        "unlock_vault_not_found" to "Vault not found. Reset this device.",
        "unlock_pin_wrong" to "Incorrect PIN",
        "unlock_password_wrong" to "Incorrect password",
        // --- Verify identity ---
        "verify_fingerprint_unavailable_until_exchange" to "Fingerprint unavailable. Exchange a message with this contact first.",
        "verify_comparison_instructions" to "Compare these fingerprints with your contact via a secure channel (in person, by phone, etc.). If they match, mark the conversation as verified.",
        "verify_contact_fingerprint" to "Fingerprint of %1\$s",
        // --- TTL options ---
        "ttl_option_custom" to "Custom",
        "contact_ttl_global" to "(global)",
        "group_ttl_current_global" to "Currently: %1\$s (global)",

        // ── Liaison d'appareil desktop ──
        // --- Misc error detail ---
        "device_name_default" to "ØmniiaSec Desktop",
        "link_device_no_provision_message" to "No provision message available (restart linking)",

        // ── Send / transfer errors ──
        // --- Send error details ---
        "error_send_no_server_connection" to "No server connection",
        "error_no_recipient_device" to "No recipient device available",
        "error_send_max_retries" to "Failed after multiple attempts",
        "error_server_http_code" to "Server error (HTTP %1\$d)",
        "error_send_failed" to "Send failed",
        "error_group_no_recipients" to "Group has no recipients",
        "error_send_to_group_failed" to "Failed to send to group",
        "error_file_send_failed" to "File send failed",
        "error_file_save_failed" to "File save failed",
        "send_error_no_recipient_devices" to "No recipient devices",

        // ── File transfer phases ──
        "transfer_phase_encrypting" to "Encrypting",
        "transfer_phase_uploading" to "Uploading",
        "transfer_phase_downloading" to "Downloading",
        "transfer_phase_decrypting" to "Decrypting",
        "chat_decrypt_failed" to "A message could not be delivered. A resend was requested from its sender.",
        "chat_identity_reset" to "The security code has changed. Messages remain end-to-end encrypted.",
        // Helper under the slider (single state)
        "invite_uses_info_unique" to "Single-use code",
        // Helper under the slider (multi state)
        "invite_uses_info_n" to "Usable by up to %d people",
    )

    // ─────────────────────────────────────────────────────────────
    // Pluriels — clés dont la valeur dépend du nombre.
    // Une entrée = map { quantité → forme }, quantités "one" / "other".
    // ─────────────────────────────────────────────────────────────

    val FR_PLURALS: Map<String, Map<String, String>> = mapOf(
    // Quantified labels: `one` = singular form, `other` = plural.
        "linked_devices_count" to mapOf(
            "one" to "%1\$d appareil lié",
            "other" to "%1\$d appareils liés"
        ),
        "notif_secure_messages" to mapOf(
            "one" to "Nouveau message sécurisé",
            "other" to "%1\$d nouveaux messages sécurisés"
        )
    )

    /**
     * English plural forms, shaped like FR_PLURALS. Each key maps the quantity names "one" and
     * "other" to a text, and these two are the only quantities either plural map holds. Whatever
     * picks the form must therefore land every count on one of these two names. For
     * "linked_devices_count" with 3, "other" gives "3 linked devices". The "one" text of
     * "notif_secure_messages" has no placeholder at all. java.util.Formatter ignores extra
     * arguments, so passing the count to it still works and prints "New secure message". If the
     * form is chosen by CLDR plural rules, 0 falls under "one" in French ("0 appareil lié") but
     * under "other" in English ("0 linked devices"). Both readings are correct for their language,
     * so the texts need no special case for zero. Keep the key names identical to FR_PLURALS.
     * These two maps are separate from FR and EN, so a plural key added here is not found by a
     * lookup in the simple maps.
     */
    val EN_PLURALS: Map<String, Map<String, String>> = mapOf(
        "linked_devices_count" to mapOf(
            "one" to "%1\$d linked device",
            "other" to "%1\$d linked devices"
        ),
        "notif_secure_messages" to mapOf(
            "one" to "New secure message",
            "other" to "%1\$d new secure messages"
        )
    )
}

/*
 * Maps the desktop app's localized texts to lookups in I18n. Fixed texts are getters that pass
 * their key to I18n.tr. Texts that carry values are functions that pass the key and their
 * arguments, in the order listed, to I18n.fmt. Only the last two entries call I18n.plural with a
 * quantity. S keeps no state of its own, since the current language and the tables live in I18n,
 * so members can be read in any order. In most entries the key equals the member name, but a short
 * block of aliases reads another entry's key, so one translation feeds several names.
 */
package com.cyvofen.govchat.desktop.i18n

/**
 * Chaînes localisées de l'application.
 *
 * Chaque chaîne est exposée en **getter** (pas en `val` gelé) : la
 * traduction courante est lue à chaque appel, donc un changement de langue
 * est pris en compte immédiatement. Les chaînes paramétrées passent par
 * [I18n.fmt], les pluriels par [I18n.plural].
 */
object S {

    // ── Marque ──────────────────────────────────────────────────
    val app_name: String get() = I18n.tr("app_name")
    /**
     * Each entry here is a getter, so it is read again on every access. A caller that copies one
     * into its own `val` keeps the language that was active at that moment and will not follow a
     * later language change.
     */
    val app_subtitle: String get() = I18n.tr("app_subtitle")

    // ── Connexion ───────────────────────────────────────────────
    val login_title: String get() = I18n.tr("login_title")
    /**
     * The quoted string is the lookup key in the translation table. It is separate from the
     * property name: renaming the property is safe, but changing the key breaks the lookup unless
     * every translation is renamed too.
     */
    val label_matricule: String get() = I18n.tr("label_matricule")
    /**
     * label_secure_code and btn_login sit beside label_matricule as the login form's texts. None
     * of them takes an argument, so any hint about the length or format of the code has to be
     * written into each translation, because the caller cannot insert it.
     */
    val label_secure_code: String get() = I18n.tr("label_secure_code")
    /**
     * btn_login reads a different key from account_btn_signin in the sign-in/sign-up block further
     * down, so the two buttons can be worded differently in each language.
     */
    val btn_login: String get() = I18n.tr("btn_login")

    // ── MFA ─────────────────────────────────────────────────────
    val mfa_title: String get() = I18n.tr("mfa_title")
    /**
     * mfa_title and mfa_desc form one pair, and mfa_title_auth and mfa_desc_auth below form
     * another pair with distinct keys. Editing one pair's translation leaves the other unchanged,
     * so both need updating when their wording must match.
     */
    val mfa_desc: String get() = I18n.tr("mfa_desc")
    /**
     * waiting_yubikey, auth_waiting_key and auth_insert_yubikey further down read three separate
     * keys with related names. The caller chooses which one a screen shows, since none of them
     * takes a state.
     */
    val waiting_yubikey: String get() = I18n.tr("waiting_yubikey")

    // ── Statuts réseau ──────────────────────────────────────────
    val status_encrypted: String get() = I18n.tr("status_encrypted")
    /**
     * These network status getters take no argument, so S does not decide which status applies.
     * The caller checks its own connection state, then reads status_encrypted, status_online or
     * status_nimbe_guard to get the label.
     */
    val status_online: String get() = I18n.tr("status_online")
    val status_nimbe_guard: String get() = I18n.tr("status_nimbe_guard")

    // ── Onglets / listes ────────────────────────────────────────
    val tab_discussions: String get() = I18n.tr("tab_discussions")
    /**
     * no_conversations is a separate key from sidebar_empty_chat_title, new_conv_no_contacts and
     * thread_empty_no_messages further down, so each empty view can carry its own wording.
     */
    val no_conversations: String get() = I18n.tr("no_conversations")

    // ── Chat ────────────────────────────────────────────────────
    val placeholder_message: String get() = I18n.tr("placeholder_message")
    /**
     * file_attachment is one generic label. The chat_type_* getters give separate labels per media
     * kind, and msg_preview_attachment near the end reads yet another key.
     */
    val file_attachment: String get() = I18n.tr("file_attachment")
    /**
     * The four download_* getters give one label per state: idle, loading, done and error. S holds
     * no download state. The caller reads the getter for the state it is in, and the same getter
     * returns the same text until the language changes.
     */
    val download_idle: String get() = I18n.tr("download_idle")
    val download_loading: String get() = I18n.tr("download_loading")
    val download_done: String get() = I18n.tr("download_done")
    /**
     * download_error is a single fixed message with no reason attached. A detail such as a server
     * status would need another entry, for example error_server_http_code, which takes the status
     * as an Int.
     */
    val download_error: String get() = I18n.tr("download_error")

    // ── Recherche / nouvelle conversation ───────────────────────
    val search_hint: String get() = I18n.tr("search_hint")
    /**
     * status_active is separate from thread_status_online and contact_offline further down, so
     * presence wording can differ between the search view and the thread.
     */
    val status_active: String get() = I18n.tr("status_active")
    /**
     * new_chat, home_new_chat and calls_new_call are three keys with similar names. Changing one
     * translation leaves the other two as they are.
     */
    val new_chat: String get() = I18n.tr("new_chat")
    /**
     * default_last_msg is a fixed placeholder. The getter cannot receive a message, so a caller
     * that has real last-message text shows that text instead.
     */
    val default_last_msg: String get() = I18n.tr("default_last_msg")

    // ── En-tête / actions de chat ───────────────────────────────
    val chat_e2e_label: String get() = I18n.tr("chat_e2e_label")
    /**
     * These header action labels are distinct from call_audio and call_video in the calls block,
     * so the same call type can be named differently in the chat header and in the history.
     */
    val chat_call_audio: String get() = I18n.tr("chat_call_audio")
    val chat_call_video: String get() = I18n.tr("chat_call_video")

    // ── Fichiers chiffrés ───────────────────────────────────────
    val file_encrypted_title: String get() = I18n.tr("file_encrypted_title")
    /**
     * file_encrypted_title and security_top_secret are both fixed labels. Nothing here links the
     * second one to any file's properties, so the caller decides when to show it.
     */
    val security_top_secret: String get() = I18n.tr("security_top_secret")

    // ── MFA (authentification) ──────────────────────────────────
    val mfa_title_auth: String get() = I18n.tr("mfa_title_auth")
    /**
     * The verify and resend buttons read two keys, so either one can be relabeled without touching
     * the other. Neither button text depends on how many attempts have been made.
     */
    val mfa_desc_auth: String get() = I18n.tr("mfa_desc_auth")
    val mfa_btn_verify: String get() = I18n.tr("mfa_btn_verify")
    val mfa_btn_resend: String get() = I18n.tr("mfa_btn_resend")
    /**
     * mfa_status_verifying only returns text. It neither starts nor tracks a verification, so the
     * caller shows it for as long as its own check is running.
     */
    val mfa_status_verifying: String get() = I18n.tr("mfa_status_verifying")

    // ── Appels ──────────────────────────────────────────────────
    val call_audio_incoming: String get() = I18n.tr("call_audio_incoming")
    /**
     * call_audio_incoming and call_video_incoming pick the wording by call type only. No name is
     * passed here, and call_status_incoming(personTitle) near the end is the entry that puts a
     * person into the text.
     */
    val call_video_incoming: String get() = I18n.tr("call_video_incoming")
    /**
     * The call_status_* getters cover a call from init through checking, connected, error and
     * disconnected to ended. Each one is a fixed text, and the caller maps its own connection
     * state onto one of them.
     */
    val call_status_init: String get() = I18n.tr("call_status_init")
    val call_status_checking: String get() = I18n.tr("call_status_checking")
    val call_status_connected: String get() = I18n.tr("call_status_connected")
    val call_status_error: String get() = I18n.tr("call_status_error")
    val call_status_disconnected: String get() = I18n.tr("call_status_disconnected")
    /**
     * call_status_ended reads a different key from call_ended and call_no_answer near the end of
     * the object. A translation change to one of these three does not reach the others.
     */
    val call_status_ended: String get() = I18n.tr("call_status_ended")
    /**
     * missed_call is a fixed label. The history texts call_subtitle_missed and
     * call_subtitle_missed_video are distinct keys, each with its own translation.
     */
    val missed_call: String get() = I18n.tr("missed_call")

    // ── Erreurs générales ───────────────────────────────────────
    val database_decryption_failed: String get() = I18n.tr("database_decryption_failed")
    /**
     * This key is distinct from `error_key_generation` in the crypto errors group. They look up
     * two separate entries and can be translated differently.
     */
    val key_generation_error: String get() = I18n.tr("key_generation_error")

    // ── Boutons d'appel ─────────────────────────────────────────
    val call_accept: String get() = I18n.tr("call_accept")
    /**
     * call_accept here and btn_accept near the end read two different keys. A screen can use
     * either one, and each is translated on its own.
     */
    val call_decline: String get() = I18n.tr("call_decline")
    val call_end: String get() = I18n.tr("call_end")
    /**
     * The microphone and camera each come as an on/off pair of keys. A toggle reads one key or the
     * other based on the caller's state, because none of these getters takes a flag.
     */
    val call_mic_on: String get() = I18n.tr("call_mic_on")
    val call_mic_off: String get() = I18n.tr("call_mic_off")
    val call_cam_on: String get() = I18n.tr("call_cam_on")
    val call_cam_off: String get() = I18n.tr("call_cam_off")
    /**
     * call_speaker has a single key with no on/off variant, unlike the microphone and camera pairs
     * above it.
     */
    val call_speaker: String get() = I18n.tr("call_speaker")

    // ── Envoi de message ────────────────────────────────────────
    val envoi_securise_en_cours: String get() = I18n.tr("envoi_securise_en_cours")
    /**
     * These three getters read keys spelled exactly like their property names. The worker_* and
     * transfer_phase_* getters further down are separate keys with related names.
     */
    val finalisation_envoi: String get() = I18n.tr("finalisation_envoi")
    val fichier_disponible: String get() = I18n.tr("fichier_disponible")

    // ── Erreurs réseau ──────────────────────────────────────────
    val error_no_connection: String get() = I18n.tr("error_no_connection")
    /**
     * Timeout and general server failure read different keys. The caller has to classify the
     * failure before it chooses error_timeout or error_server.
     */
    val error_timeout: String get() = I18n.tr("error_timeout")
    val error_server: String get() = I18n.tr("error_server")
    /**
     * error_maintenance is a key of its own, separate from error_server, so a maintenance response
     * can be worded apart from other server failures.
     */
    val error_maintenance: String get() = I18n.tr("error_maintenance")

    // ── Permissions ─────────────────────────────────────────────
    val error_permission_camera: String get() = I18n.tr("error_permission_camera")
    /**
     * There is one permission error per resource. The invite_perm_* getters and the permissions_*
     * onboarding texts are further keys, so camera access can appear under three separate
     * wordings.
     */
    val error_permission_microphone: String get() = I18n.tr("error_permission_microphone")
    val error_permission_storage: String get() = I18n.tr("error_permission_storage")
    val error_permission_notification: String get() = I18n.tr("error_permission_notification")
    val error_permission_contacts: String get() = I18n.tr("error_permission_contacts")

    // ── Erreurs d'authentification ──────────────────────────────
    val error_token_expired: String get() = I18n.tr("error_token_expired")
    /**
     * Authentication failures split into four fixed texts. error_action_relogin further down is a
     * separate button label. S does not link a message to an action, so the caller pairs them.
     */
    val error_session_invalid: String get() = I18n.tr("error_session_invalid")
    val error_unauthorized: String get() = I18n.tr("error_unauthorized")
    val error_device_not_registered: String get() = I18n.tr("error_device_not_registered")

    // ── Erreurs crypto ──────────────────────────────────────────
    val error_crypto_init: String get() = I18n.tr("error_crypto_init")
    /**
     * error_decrypt_failed is separate from home_decrypt_failed, chat_decrypt_failed and
     * database_decryption_failed. Each of these decryption texts is translated on its own.
     */
    val error_key_generation: String get() = I18n.tr("error_key_generation")
    val error_decrypt_failed: String get() = I18n.tr("error_decrypt_failed")
    val error_encrypt_failed: String get() = I18n.tr("error_encrypt_failed")
    /**
     * error_session_not_found does not name the peer. A caller that wants a name in the message
     * must use an fmt-based entry instead.
     */
    val error_session_not_found: String get() = I18n.tr("error_session_not_found")

    // ── Erreurs base de données ─────────────────────────────────
    val error_database_init: String get() = I18n.tr("error_database_init")
    /**
     * error_database_corrupted is separate from database_decryption_failed in the general block
     * and from unlock_vault_corrupted near the end, so each of the three is translated on its own.
     */
    val error_database_corrupted: String get() = I18n.tr("error_database_corrupted")
    val error_database_write: String get() = I18n.tr("error_database_write")
    val error_database_read: String get() = I18n.tr("error_database_read")

    // ── Erreurs fichier ─────────────────────────────────────────
    val error_file_not_found: String get() = I18n.tr("error_file_not_found")
    /**
     * error_file_too_large does not take the size limit as an argument. Any limit stated in a
     * translation is fixed there and is not computed here.
     */
    val error_file_too_large: String get() = I18n.tr("error_file_too_large")
    val error_file_upload: String get() = I18n.tr("error_file_upload")
    val error_file_download: String get() = I18n.tr("error_file_download")
    val error_file_format: String get() = I18n.tr("error_file_format")
    /**
     * error_storage_full sits with the file errors but is a plain key that carries no figure for
     * the space left.
     */
    val error_storage_full: String get() = I18n.tr("error_storage_full")

    // ── Erreurs appel ───────────────────────────────────────────
    val error_call_init: String get() = I18n.tr("error_call_init")
    /**
     * There are six call error texts, from init to timeout. error_call_busy and
     * error_call_unavailable read distinct keys, so the caller must tell these two cases apart
     * before picking one.
     */
    val error_call_connection: String get() = I18n.tr("error_call_connection")
    val error_call_media: String get() = I18n.tr("error_call_media")
    val error_call_busy: String get() = I18n.tr("error_call_busy")
    val error_call_unavailable: String get() = I18n.tr("error_call_unavailable")
    val error_call_timeout: String get() = I18n.tr("error_call_timeout")

    // ── Erreurs WebSocket ───────────────────────────────────────
    val error_websocket_connection: String get() = I18n.tr("error_websocket_connection")
    /**
     * The three WebSocket errors are keyed apart from error_no_connection and
     * error_websocket_*-like texts elsewhere. Each is a fixed string with no server detail
     * inserted.
     */
    val error_websocket_disconnected: String get() = I18n.tr("error_websocket_disconnected")
    val error_websocket_message: String get() = I18n.tr("error_websocket_message")

    // ── Erreurs de saisie ───────────────────────────────────────
    val error_empty_field: String get() = I18n.tr("error_empty_field")
    /**
     * error_empty_field and error_invalid_format take no field name, so the same text appears
     * whichever field failed.
     */
    val error_invalid_format: String get() = I18n.tr("error_invalid_format")
    /**
     * error_group_name_short states no minimum length. group_create_name_required near the end is
     * a separate key, and error_group_no_members is separate from group_select_min.
     */
    val error_group_name_short: String get() = I18n.tr("error_group_name_short")
    val error_group_no_members: String get() = I18n.tr("error_group_no_members")

    // ── Erreur générique ────────────────────────────────────────
    val error_unknown: String get() = I18n.tr("error_unknown")

    // ── OTP ─────────────────────────────────────────────────────
    val error_otp_invalid: String get() = I18n.tr("error_otp_invalid")

    // ── Boutons communs réutilisés ──────────────────────────────
    val cd_back: String get() = I18n.tr("cd_back")
    /**
     * The common buttons read generic btn_* keys. When one of them is shown on several screens, a
     * single translation edit changes all of those screens at once.
     */
    val btn_continue: String get() = I18n.tr("btn_continue")
    val btn_skip: String get() = I18n.tr("btn_skip")
    val btn_finish: String get() = I18n.tr("btn_finish")
    val btn_authorize: String get() = I18n.tr("btn_authorize")
    /**
     * btn_get_started and btn_continue are distinct keys, so the first step can be worded
     * differently from later steps.
     */
    val btn_get_started: String get() = I18n.tr("btn_get_started")

    // ── Bienvenue ───────────────────────────────────────────────
    val welcome_tagline: String get() = I18n.tr("welcome_tagline")
    /**
     * welcome_headline, welcome_promise and welcome_have_account are three independent fixed
     * lines. The welcome_tagline above is a fourth key.
     */
    val welcome_headline: String get() = I18n.tr("welcome_headline")
    val welcome_promise: String get() = I18n.tr("welcome_promise")
    val welcome_have_account: String get() = I18n.tr("welcome_have_account")

    // ── Intro ───────────────────────────────────────────────────
    val intro_title: String get() = I18n.tr("intro_title")
    /**
     * Each of the three intro cards has a title key and a description key. There is no indexed
     * function, so a fourth card would need two more getters and two more keys in every
     * translation.
     */
    val intro_card1_title: String get() = I18n.tr("intro_card1_title")
    val intro_card1_desc: String get() = I18n.tr("intro_card1_desc")
    val intro_card2_title: String get() = I18n.tr("intro_card2_title")
    val intro_card2_desc: String get() = I18n.tr("intro_card2_desc")
    val intro_card3_title: String get() = I18n.tr("intro_card3_title")
    val intro_card3_desc: String get() = I18n.tr("intro_card3_desc")

    // ── Connexion / inscription ─────────────────────────────────
    val account_subtitle: String get() = I18n.tr("account_subtitle")
    /**
     * account_tab_signup and account_tab_signin label the tabs, while account_btn_signup and
     * account_btn_signin below read separate keys, so tab and button wording can differ.
     */
    val account_tab_signup: String get() = I18n.tr("account_tab_signup")
    val account_tab_signin: String get() = I18n.tr("account_tab_signin")
    val account_label_pseudonym: String get() = I18n.tr("account_label_pseudonym")
    /**
     * The pseudonym field has a label, a placeholder and a helper text under three keys. Among the
     * pseudonym texts, only the counter function below takes a value.
     */
    val account_placeholder_pseudonym: String get() = I18n.tr("account_placeholder_pseudonym")
    val account_pseudonym_helper: String get() = I18n.tr("account_pseudonym_helper")
    /**
     * The count is passed to `I18n.fmt` unchanged. This goes through `fmt`, not `I18n.plural`, so
     * one template serves every value.
     */
    fun account_pseudonym_counter(value: Int) = I18n.fmt("account_pseudonym_counter", value)
    /**
     * The password helper text is fixed, so any rule it states is neither checked nor filled in
     * here. security_password_min_required and security_password_placeholder_min are separate keys
     * with similar purposes.
     */
    val account_label_password: String get() = I18n.tr("account_label_password")
    val account_password_helper: String get() = I18n.tr("account_password_helper")
    val account_label_confirm_password: String get() = I18n.tr("account_label_confirm_password")
    /**
     * There are two confirmation errors, one for an empty confirmation and one for a mismatch. The
     * caller tests which case applies and picks the getter, because S performs no comparison.
     */
    val account_error_confirm_required: String get() = I18n.tr("account_error_confirm_required")
    val account_error_password_mismatch: String get() = I18n.tr("account_error_password_mismatch")
    val account_btn_signin: String get() = I18n.tr("account_btn_signin")
    val account_btn_signup: String get() = I18n.tr("account_btn_signup")
    /**
     * account_footer_e2e is separate from security_e2e_enabled, home_e2e_active and
     * call_e2e_subtitle. These four end-to-end texts are translated independently.
     */
    val account_footer_e2e: String get() = I18n.tr("account_footer_e2e")

    // ── Autorisations ────────────────────────────────────────────────
    fun permissions_step(current: Int, total: Int) = I18n.fmt("permissions_step", current, total)
    /**
     * permissions_step just above passes (current, total) to fmt in that order. For the second of
     * three screens the call is permissions_step(2, 3). The title and subtitle here take no
     * values.
     */
    val permissions_title: String get() = I18n.tr("permissions_title")
    val permissions_subtitle: String get() = I18n.tr("permissions_subtitle")
    /**
     * Each permission has a title key and a description key. permissions_granted is one shared
     * text that names no permission, so the caller decides which item it refers to.
     */
    val permissions_notifications_title: String get() = I18n.tr("permissions_notifications_title")
    val permissions_notifications_desc: String get() = I18n.tr("permissions_notifications_desc")
    val permissions_camera_title: String get() = I18n.tr("permissions_camera_title")
    val permissions_camera_desc: String get() = I18n.tr("permissions_camera_desc")
    val permissions_microphone_title: String get() = I18n.tr("permissions_microphone_title")
    val permissions_microphone_desc: String get() = I18n.tr("permissions_microphone_desc")
    val permissions_granted: String get() = I18n.tr("permissions_granted")

    // ── Accessibilité (descriptions contextuelles) ───────────
    val cd_close: String get() = I18n.tr("cd_close")
    /**
     * cd_show and cd_hide are two keys for the two states of a visibility toggle. The caller reads
     * whichever one matches its current state.
     */
    val cd_show: String get() = I18n.tr("cd_show")
    val cd_hide: String get() = I18n.tr("cd_hide")
    val cd_clear: String get() = I18n.tr("cd_clear")
    val cd_biometric: String get() = I18n.tr("cd_biometric")
    val cd_more_info: String get() = I18n.tr("cd_more_info")

    // ── Boutons communs ───────────────────────────────────────
    val btn_retry: String get() = I18n.tr("btn_retry")
    /**
     * The action_unlock alias near the end also reads the btn_unlock key, so editing this
     * translation changes what both members return.
     */
    val btn_unlock: String get() = I18n.tr("btn_unlock")
    /**
     * The action_cancel alias near the end also reads the btn_cancel key, so both members always
     * return the same text.
     */
    val btn_cancel: String get() = I18n.tr("btn_cancel")
    val btn_confirm: String get() = I18n.tr("btn_confirm")
    val btn_understood: String get() = I18n.tr("btn_understood")

    // ── Écran d'appel entrant ──────────────────────────────────
    val call_incoming_secured: String get() = I18n.tr("call_incoming_secured")

    // ── Écran d'authentification ───────────────────────────────
    val auth_insert_yubikey: String get() = I18n.tr("auth_insert_yubikey")
    /**
     * auth_insert_yubikey, auth_required_title, auth_verifying_key and auth_waiting_key hold no
     * state. The caller moves between them as its own check progresses.
     */
    val auth_required_title: String get() = I18n.tr("auth_required_title")
    val auth_verifying_key: String get() = I18n.tr("auth_verifying_key")
    val auth_waiting_key: String get() = I18n.tr("auth_waiting_key")
    val auth_use_other_method: String get() = I18n.tr("auth_use_other_method")

    // ── Mot de passe (écran de déverrouillage simple) ─────────
    val password_unlock_title: String get() = I18n.tr("password_unlock_title")
    /**
     * password_unlock_subtitle has a variant, password_unlock_subtitle_ringing. Neither getter
     * takes a flag, so the caller picks one of the two.
     */
    val password_unlock_subtitle: String get() = I18n.tr("password_unlock_subtitle")
    val password_unlock_subtitle_ringing: String get() = I18n.tr("password_unlock_subtitle_ringing")
    /**
     * forgot_password is a link label, while forgot_password_title and forgot_password_desc
     * further down are separate keys for the screen it opens.
     */
    val forgot_password: String get() = I18n.tr("forgot_password")

    // ── Configuration PIN ──────────────────────────────────────
    val pin_setup_title: String get() = I18n.tr("pin_setup_title")
    /**
     * The four step titles, password, length, enter and confirm, each have a matching _desc key.
     * Only the enter step's description takes a value, the PIN length, and the others are fixed.
     */
    val pin_setup_step_password: String get() = I18n.tr("pin_setup_step_password")
    val pin_setup_step_length: String get() = I18n.tr("pin_setup_step_length")
    val pin_setup_step_enter: String get() = I18n.tr("pin_setup_step_enter")
    val pin_setup_step_confirm: String get() = I18n.tr("pin_setup_step_confirm")
    val pin_setup_step_password_desc: String get() = I18n.tr("pin_setup_step_password_desc")
    val pin_setup_step_length_desc: String get() = I18n.tr("pin_setup_step_length_desc")
    /**
     * The same PIN length is passed here and to `pin_setup_digits_count`. They are two separate
     * keys, so each needs its own translation.
     */
    fun pin_setup_step_enter_desc(length: Int) = I18n.fmt("pin_setup_step_enter_desc", length)
    val pin_setup_step_confirm_desc: String get() = I18n.tr("pin_setup_step_confirm_desc")
    fun pin_setup_digits_count(length: Int) = I18n.fmt("pin_setup_digits_count", length)
    /**
     * pin_setup_rapid and pin_setup_more_secure are fixed labels with no number in them.
     * pin_setup_digits_count(length) above is the entry that prints a digit count.
     */
    val pin_setup_rapid: String get() = I18n.tr("pin_setup_rapid")
    val pin_setup_more_secure: String get() = I18n.tr("pin_setup_more_secure")
    val pin_setup_keep_password: String get() = I18n.tr("pin_setup_keep_password")
    /**
     * pin_setup_mismatch is its own key, separate from account_error_password_mismatch and
     * link_device_inputs_mismatch, so a PIN mismatch can be worded apart from a password mismatch.
     */
    val pin_setup_mismatch: String get() = I18n.tr("pin_setup_mismatch")

    // ── Écran de déverrouillage PIN ─────────────────────────────
    val error_password_incorrect: String get() = I18n.tr("error_password_incorrect")
    val pin_unlock_title: String get() = I18n.tr("pin_unlock_title")
    val pin_unlock_use_password: String get() = I18n.tr("pin_unlock_use_password")

    // ── Écran de sécurité ────────────────────────────────
    val security_setup_title: String get() = I18n.tr("security_setup_title")
    val security_setup_subtitle: String get() = I18n.tr("security_setup_subtitle")
    val security_yubikey_title: String get() = I18n.tr("security_yubikey_title")
    val security_yubikey_subtitle: String get() = I18n.tr("security_yubikey_subtitle")
    val security_password_title: String get() = I18n.tr("security_password_title")
    val security_password_subtitle: String get() = I18n.tr("security_password_subtitle")
    val security_configuring: String get() = I18n.tr("security_configuring")
    val security_e2e_enabled: String get() = I18n.tr("security_e2e_enabled")
    val security_info_pros: String get() = I18n.tr("security_info_pros")
    val security_info_cons: String get() = I18n.tr("security_info_cons")
    /**
     * The pros and cons are numbered keys: five pros and three cons for the yk option, and three
     * pros and four cons for the pw option. With no indexed getter, a list must name each member,
     * and changing a count means adding or removing both getters and keys.
     */
    val security_yk_pro_1: String get() = I18n.tr("security_yk_pro_1")
    val security_yk_pro_2: String get() = I18n.tr("security_yk_pro_2")
    val security_yk_pro_3: String get() = I18n.tr("security_yk_pro_3")
    val security_yk_pro_4: String get() = I18n.tr("security_yk_pro_4")
    val security_yk_pro_5: String get() = I18n.tr("security_yk_pro_5")
    val security_yk_con_1: String get() = I18n.tr("security_yk_con_1")
    val security_yk_con_2: String get() = I18n.tr("security_yk_con_2")
    val security_yk_con_3: String get() = I18n.tr("security_yk_con_3")
    val security_pw_pro_1: String get() = I18n.tr("security_pw_pro_1")
    val security_pw_pro_2: String get() = I18n.tr("security_pw_pro_2")
    val security_pw_pro_3: String get() = I18n.tr("security_pw_pro_3")
    val security_pw_con_1: String get() = I18n.tr("security_pw_con_1")
    val security_pw_con_2: String get() = I18n.tr("security_pw_con_2")
    val security_pw_con_3: String get() = I18n.tr("security_pw_con_3")
    val security_pw_con_4: String get() = I18n.tr("security_pw_con_4")
    /**
     * The password-path texts that follow take no numbers either. Any minimum length named in the
     * placeholder or in the required text exists only in each translation.
     */
    val security_create_password: String get() = I18n.tr("security_create_password")
    val security_password_will_encrypt: String get() = I18n.tr("security_password_will_encrypt")
    val security_password_placeholder_min: String get() = I18n.tr("security_password_placeholder_min")
    val security_password_confirm_label: String get() = I18n.tr("security_password_confirm_label")
    val security_password_warning: String get() = I18n.tr("security_password_warning")
    val security_password_min_required: String get() = I18n.tr("security_password_min_required")
    /**
     * These are five strength labels from very weak to very strong. S computes no strength, so the
     * caller maps its own score onto exactly one of these five getters.
     */
    val security_strength_very_weak: String get() = I18n.tr("security_strength_very_weak")
    val security_strength_weak: String get() = I18n.tr("security_strength_weak")
    val security_strength_medium: String get() = I18n.tr("security_strength_medium")
    val security_strength_strong: String get() = I18n.tr("security_strength_strong")
    val security_strength_very_strong: String get() = I18n.tr("security_strength_very_strong")

    // ── Éléments communs ────────────────────────────────
    val empty_no_results: String get() = I18n.tr("empty_no_results")
    /**
     * segment_all and empty_no_results carry no screen name in their keys. Every screen that reads
     * them shares one translation.
     */
    val segment_all: String get() = I18n.tr("segment_all")
    /**
     * btn_close is a visible button label, while cd_close in the accessibility block reads a
     * different key.
     */
    val btn_close: String get() = I18n.tr("btn_close")
    val cd_edit_name: String get() = I18n.tr("cd_edit_name")
    val cd_my_qr: String get() = I18n.tr("cd_my_qr")

    // ── Onglet Appels ─────────────────────────────────────────────────
    val calls_tab_title: String get() = I18n.tr("calls_tab_title")
    /**
     * calls_no_missed and calls_no_history are two distinct empty-state keys. Neither takes the
     * selected segment, so the caller chooses which one applies.
     */
    val calls_segment_missed: String get() = I18n.tr("calls_segment_missed")
    val calls_search_placeholder: String get() = I18n.tr("calls_search_placeholder")
    val calls_no_missed: String get() = I18n.tr("calls_no_missed")
    val calls_no_history: String get() = I18n.tr("calls_no_history")
    val calls_new_call: String get() = I18n.tr("calls_new_call")
    val calls_action_label: String get() = I18n.tr("calls_action_label")

    // ── Appels ──────────────────────────────────────────────────
    val call_audio: String get() = I18n.tr("call_audio")
    /**
     * call_audio and call_video are plain type labels. group_call_audio and group_call_video
     * further down are separate keys for group calls.
     */
    val call_video: String get() = I18n.tr("call_video")
    val call_e2e_subtitle: String get() = I18n.tr("call_e2e_subtitle")
    /**
     * These subtitles cover missed, missed video, no answer, outgoing, incoming and outgoing
     * video, all without a duration. The *_with_duration functions in the history block add a
     * duration only for incoming and outgoing calls.
     */
    val call_subtitle_missed_video: String get() = I18n.tr("call_subtitle_missed_video")
    val call_subtitle_missed: String get() = I18n.tr("call_subtitle_missed")
    val call_subtitle_no_answer: String get() = I18n.tr("call_subtitle_no_answer")
    val call_subtitle_outgoing: String get() = I18n.tr("call_subtitle_outgoing")
    val call_subtitle_incoming: String get() = I18n.tr("call_subtitle_incoming")
    val call_subtitle_video_outgoing: String get() = I18n.tr("call_subtitle_video_outgoing")

    // ── Onglet Contacts ───────────────────────────────────────────────
    val contacts_tab_title: String get() = I18n.tr("contacts_tab_title")
    /**
     * The two section headers and the contacts_status_verified badge are three keys. A verified
     * contact's header and badge can therefore be worded differently.
     */
    val contacts_search_placeholder: String get() = I18n.tr("contacts_search_placeholder")
    val contacts_empty: String get() = I18n.tr("contacts_empty")
    val contacts_section_verified: String get() = I18n.tr("contacts_section_verified")
    val contacts_section_unverified: String get() = I18n.tr("contacts_section_unverified")
    val contacts_status_verified: String get() = I18n.tr("contacts_status_verified")
    /**
     * contacts_add is separate from add_contact_btn and invite_add_contact_btn further down. All
     * three are independent keys.
     */
    val contacts_add: String get() = I18n.tr("contacts_add")

    // ── Onglet Paramètres ─────────────────────────────────────────────
    val settings_title: String get() = I18n.tr("settings_title")
    val settings_section_privacy: String get() = I18n.tr("settings_section_privacy")
    val settings_section_calls: String get() = I18n.tr("settings_section_calls")
    val settings_auto_destruct: String get() = I18n.tr("settings_auto_destruct")
    val settings_blocked: String get() = I18n.tr("settings_blocked")
    /**
     * Read receipts have a section title and an on/off pair of values.
     * settings_privacy_read_receipts_label and _desc near the end are another pair of keys with
     * similar names.
     */
    val settings_section_read_receipts: String get() = I18n.tr("settings_section_read_receipts")
    val settings_read_receipts_on: String get() = I18n.tr("settings_read_receipts_on")
    val settings_read_receipts_off: String get() = I18n.tr("settings_read_receipts_off")
    val settings_section_security: String get() = I18n.tr("settings_section_security")
    val settings_section_panic: String get() = I18n.tr("settings_section_panic")
    val settings_section_storage: String get() = I18n.tr("settings_section_storage")
    val settings_storage_manage: String get() = I18n.tr("settings_storage_manage")
    val settings_section_app: String get() = I18n.tr("settings_section_app")
    val settings_about: String get() = I18n.tr("settings_about")
    /**
     * settings_logout is the entry label. Its dialog reads settings_logout_title, _desc and
     * _confirm below, three more keys.
     */
    val settings_logout: String get() = I18n.tr("settings_logout")

    // ── Écran Paramètres ──────────────────────────────────────────────
    val settings_anonymous: String get() = I18n.tr("settings_anonymous")
    /**
     * settings_ttl_disabled is separate from contact_ttl_disabled and
     * contact_ttl_current_disabled, so the global and per-contact wording can differ.
     */
    val settings_ttl_disabled: String get() = I18n.tr("settings_ttl_disabled")
    /**
     * Name editing has five outcome texts: too short, taken, invalid, server error and network
     * error. The caller maps the reply or exception to one of them. settings_edit_min_chars states
     * no number, so any minimum lives in the translation.
     */
    val settings_edit_new_name_label: String get() = I18n.tr("settings_edit_new_name_label")
    val settings_edit_min_chars: String get() = I18n.tr("settings_edit_min_chars")
    val settings_edit_taken: String get() = I18n.tr("settings_edit_taken")
    val settings_edit_invalid: String get() = I18n.tr("settings_edit_invalid")
    val settings_edit_server_error: String get() = I18n.tr("settings_edit_server_error")
    val settings_edit_network_error: String get() = I18n.tr("settings_edit_network_error")
    val settings_ttl_description: String get() = I18n.tr("settings_ttl_description")
    /**
     * Each preset TTL, from 5 minutes to 2 hours, has its own fixed key. A duration outside these
     * six would need ttl_option_custom or another entry, because these getters take no value.
     */
    val settings_ttl_5min: String get() = I18n.tr("settings_ttl_5min")
    val settings_ttl_10min: String get() = I18n.tr("settings_ttl_10min")
    val settings_ttl_15min: String get() = I18n.tr("settings_ttl_15min")
    val settings_ttl_30min: String get() = I18n.tr("settings_ttl_30min")
    val settings_ttl_1h: String get() = I18n.tr("settings_ttl_1h")
    val settings_ttl_2h: String get() = I18n.tr("settings_ttl_2h")
    val settings_logout_title: String get() = I18n.tr("settings_logout_title")
    val settings_logout_desc: String get() = I18n.tr("settings_logout_desc")
    val settings_logout_confirm: String get() = I18n.tr("settings_logout_confirm")
    /**
     * btn_delete sits in the settings block but carries a generic btn_ key, so any screen that
     * reads it shares its translation.
     */
    val btn_delete: String get() = I18n.tr("btn_delete")

    // ── Conversations & Accueil ────────────────────────────
    val home_e2e_active: String get() = I18n.tr("home_e2e_active")
    /**
     * home_reconnecting and home_e2e_active are fixed header texts. The network banner block reads
     * other keys, such as network_offline.
     */
    val home_reconnecting: String get() = I18n.tr("home_reconnecting")
    val tabs_messages: String get() = I18n.tr("tabs_messages")
    val home_search_placeholder: String get() = I18n.tr("home_search_placeholder")
    val home_new_chat: String get() = I18n.tr("home_new_chat")
    /**
     * The draft text is inserted as given. This function neither truncates nor escapes it.
     */
    fun home_draft_prefix(text: String) = I18n.fmt("home_draft_prefix", text)
    /**
     * home_typing and home_recording are the forms without a name, while home_typing_user and
     * home_recording_user take one. The caller picks the form without a name when it has no name
     * to show.
     */
    val home_typing: String get() = I18n.tr("home_typing")
    val home_recording: String get() = I18n.tr("home_recording")
    /**
     * The name fills the template as given, while `home_typing` just above is the fixed form that
     * takes no name.
     */
    fun home_typing_user(name: String) = I18n.fmt("home_typing_user", name)
    /**
     * home_recording_user mirrors home_typing_user: the name goes in unchanged, under a key of its
     * own.
     */
    fun home_recording_user(name: String) = I18n.fmt("home_recording_user", name)
    val home_group_default: String get() = I18n.tr("home_group_default")
    val home_identity_reset: String get() = I18n.tr("home_identity_reset")
    /**
     * home_decrypt_failed and chat_decrypt_failed are two keys under different prefixes, so the
     * same failure can be worded differently in each place.
     */
    val home_decrypt_failed: String get() = I18n.tr("home_decrypt_failed")
    val chat_decrypt_failed: String get() = I18n.tr("chat_decrypt_failed")
    val home_call_placeholder: String get() = I18n.tr("home_call_placeholder")
    val home_delete_title: String get() = I18n.tr("home_delete_title")
    /**
     * The conversation name is inserted as given. The lines that follow, from
     * home_delete_will_remove to home_delete_irreversible, are fixed texts that the caller reads
     * one by one.
     */
    fun home_delete_question(name: String) = I18n.fmt("home_delete_question", name)
    val home_delete_will_remove: String get() = I18n.tr("home_delete_will_remove")
    val home_delete_items: String get() = I18n.tr("home_delete_items")
    val home_delete_session_recreate: String get() = I18n.tr("home_delete_session_recreate")
    val home_delete_irreversible: String get() = I18n.tr("home_delete_irreversible")

    // ── Feuilles inférieures ──────────────────────────────────
    fun bs_no_results_for(query: String) = I18n.fmt("bs_no_results_for", query)
    /**
     * bs_no_results_for above inserts the user's query as typed. bs_no_contacts_available is the
     * fixed text that needs no query.
     */
    val bs_no_contacts_available: String get() = I18n.tr("bs_no_contacts_available")
    val bs_synchronize: String get() = I18n.tr("bs_synchronize")
    val bs_invite_subtitle: String get() = I18n.tr("bs_invite_subtitle")
    /**
     * bs_create_group differs from group_create_title and create_group_btn further down. All three
     * are independent keys with related names.
     */
    val bs_create_group: String get() = I18n.tr("bs_create_group")
    val bs_create_group_subtitle: String get() = I18n.tr("bs_create_group_subtitle")
    val bs_secure_mode: String get() = I18n.tr("bs_secure_mode")
    val bs_contact_secure: String get() = I18n.tr("bs_contact_secure")

    // ── Appels (additionnel) ───────────────────────────────────────────
    fun home_call_with(name: String) = I18n.fmt("home_call_with", name)
    /**
     * home_call_with above fills a name into its template. home_connecting is a fixed status that
     * takes no name.
     */
    val home_connecting: String get() = I18n.tr("home_connecting")

    // ── Cartes d'invitation ─────────────────────────────────────────────
    val btn_copy: String get() = I18n.tr("btn_copy")
    /**
     * btn_copy, btn_share and btn_paste are generic buttons. invite_code_copied below is a
     * separate confirmation text.
     */
    val btn_share: String get() = I18n.tr("btn_share")
    val btn_paste: String get() = I18n.tr("btn_paste")
    val cd_flash: String get() = I18n.tr("cd_flash")

    // ── Code d'invitation ─────────────────────────────────────────────────
    val invite_code_copied: String get() = I18n.tr("invite_code_copied")
    /**
     * The my QR and scan tabs each have their own key. The scanner hint and the invite_perm_*
     * texts below are further keys on the scan side.
     */
    val invite_tab_my_qr: String get() = I18n.tr("invite_tab_my_qr")
    val invite_tab_scan: String get() = I18n.tr("invite_tab_scan")
    val invite_my_qr_title: String get() = I18n.tr("invite_my_qr_title")
    val invite_my_qr_subtitle: String get() = I18n.tr("invite_my_qr_subtitle")
    val invite_qr_cd: String get() = I18n.tr("invite_qr_cd")
    /**
     * Minutes arrive as a String already formatted by the caller, so any rounding or unit handling
     * happens before this call.
     */
    fun invite_expire(minutes: String) = I18n.fmt("invite_expire", minutes)
    /**
     * invite_regenerate and invite_generate_btn are separate keys, so generating a code for the
     * first time and regenerating one can be worded differently.
     */
    val invite_regenerate: String get() = I18n.tr("invite_regenerate")
    val invite_share_title: String get() = I18n.tr("invite_share_title")
    val invite_share_desc: String get() = I18n.tr("invite_share_desc")
    val invite_generate_btn: String get() = I18n.tr("invite_generate_btn")
    val invite_qr_local: String get() = I18n.tr("invite_qr_local")
    val invite_scan_btn: String get() = I18n.tr("invite_scan_btn")
    val invite_or: String get() = I18n.tr("invite_or")
    val invite_paste_title: String get() = I18n.tr("invite_paste_title")
    /**
     * invite_code_length is fixed, so the length it mentions is not passed in and is only as
     * accurate as each translation.
     */
    val invite_code_label: String get() = I18n.tr("invite_code_label")
    val invite_paste_placeholder: String get() = I18n.tr("invite_paste_placeholder")
    val invite_code_length: String get() = I18n.tr("invite_code_length")
    val invite_add_contact_btn: String get() = I18n.tr("invite_add_contact_btn")
    /**
     * The new contact's name fills the template unchanged. The caller passes whatever name it
     * resolved.
     */
    fun invite_added_success(name: String) = I18n.fmt("invite_added_success", name)
    val invite_secure_note: String get() = I18n.tr("invite_secure_note")
    /**
     * The code is inserted as is into the text to be shared. invite_share_chooser below is a
     * separate key for the chooser title.
     */
    fun invite_share_text(code: String) = I18n.fmt("invite_share_text", code)
    val invite_share_chooser: String get() = I18n.tr("invite_share_chooser")
    val invite_scanner_hint: String get() = I18n.tr("invite_scanner_hint")
    /**
     * These permission strings belong to the invite scanner and are separate from the
     * `error_permission_*` group.
     */
    val invite_perm_required: String get() = I18n.tr("invite_perm_required")
    val invite_perm_desc: String get() = I18n.tr("invite_perm_desc")
    val invite_perm_grant: String get() = I18n.tr("invite_perm_grant")

    // ── Chat ──────────────────────────────────────────────────────────────
    val chat_loading: String get() = I18n.tr("chat_loading")
    val chat_unknown_sender: String get() = I18n.tr("chat_unknown_sender")
    val chat_audio_ephemeral: String get() = I18n.tr("chat_audio_ephemeral")
    val chat_msg_too_old: String get() = I18n.tr("chat_msg_too_old")
    /**
     * chat_group_call_active and chat_call_active are separate banner keys, and chat_join and
     * chat_return are the two action labels. The group_call_* block near the end has its own
     * active, join and return keys.
     */
    val chat_group_call_active: String get() = I18n.tr("chat_group_call_active")
    val chat_call_active: String get() = I18n.tr("chat_call_active")
    val chat_join: String get() = I18n.tr("chat_join")
    val chat_return: String get() = I18n.tr("chat_return")
    /**
     * chat_delete_for_all and chat_delete_for_me are the two deletion choices. msg_delete_title,
     * msg_delete_me_subtitle and msg_delete_choose near the end are separate keys with related
     * names.
     */
    val chat_delete_selected_desc: String get() = I18n.tr("chat_delete_selected_desc")
    val chat_delete_for_all: String get() = I18n.tr("chat_delete_for_all")
    val chat_delete_for_me: String get() = I18n.tr("chat_delete_for_me")
    /**
     * chat_not_participant and chat_blocked_contact are fixed texts that name no one. The caller
     * decides which case holds.
     */
    val chat_not_participant: String get() = I18n.tr("chat_not_participant")
    val chat_blocked_contact: String get() = I18n.tr("chat_blocked_contact")
    val chat_cd_reply: String get() = I18n.tr("chat_cd_reply")
    val chat_cd_scroll_down: String get() = I18n.tr("chat_cd_scroll_down")
    val chat_cd_cancel_selection: String get() = I18n.tr("chat_cd_cancel_selection")
    val chat_cd_forward: String get() = I18n.tr("chat_cd_forward")
    val chat_cd_view_once_enabled: String get() = I18n.tr("chat_cd_view_once_enabled")
    /**
     * chat_cd_record, chat_cd_stop, chat_cd_send and chat_cd_stop_send are separate from
     * compose_record_voice and compose_send_voice near the end, which have similar names.
     */
    val chat_cd_record: String get() = I18n.tr("chat_cd_record")
    val chat_cd_stop: String get() = I18n.tr("chat_cd_stop")
    val chat_cd_send: String get() = I18n.tr("chat_cd_send")
    val chat_recording: String get() = I18n.tr("chat_recording")
    val chat_cd_stop_send: String get() = I18n.tr("chat_cd_stop_send")
    /**
     * chat_cd_pause and chat_cd_play are a pair. The caller reads the one that matches the
     * player's current state.
     */
    val chat_cd_pause: String get() = I18n.tr("chat_cd_pause")
    val chat_cd_play: String get() = I18n.tr("chat_cd_play")
    val chat_cd_fullscreen_image: String get() = I18n.tr("chat_cd_fullscreen_image")
    val chat_cd_preview: String get() = I18n.tr("chat_cd_preview")
    val chat_cd_open: String get() = I18n.tr("chat_cd_open")
    val chat_cd_view: String get() = I18n.tr("chat_cd_view")
    val chat_cd_play_video: String get() = I18n.tr("chat_cd_play_video")
    val chat_cd_download: String get() = I18n.tr("chat_cd_download")
    val chat_file_error: String get() = I18n.tr("chat_file_error")

    // ── « Ouvrir avec » ──────────────────────────────
    val file_open_chooser_title: String get() = I18n.tr("file_open_chooser_title")

    // ── Cible de partage inter-app ───────────────────
    val share_target_label: String get() = I18n.tr("share_target_label")
    val share_target_title: String get() = I18n.tr("share_target_title")
    val share_target_search_hint: String get() = I18n.tr("share_target_search_hint")
    val share_target_section_contacts: String get() = I18n.tr("share_target_section_contacts")
    val share_target_section_groups: String get() = I18n.tr("share_target_section_groups")
    val share_target_empty: String get() = I18n.tr("share_target_empty")
    /**
     * share_target_n_files and share_target_sent both pass their count straight to fmt. One file
     * and twenty files use the same template, and no plural lookup is made.
     */
    fun share_target_n_files(n: Int) = I18n.fmt("share_target_n_files", n)
    fun share_target_sent(n: Int) = I18n.fmt("share_target_sent", n)
    /**
     * chat_file_saved_to_storage and chat_file_save_failed are the two save outcomes.
     * error_file_save_failed near the end is a third key with a similar name.
     */
    val chat_cd_save: String get() = I18n.tr("chat_cd_save")
    val chat_file_saved_to_storage: String get() = I18n.tr("chat_file_saved_to_storage")
    val chat_file_save_failed: String get() = I18n.tr("chat_file_save_failed")
    val chat_tap_for_info: String get() = I18n.tr("chat_tap_for_info")
    val chat_group_info: String get() = I18n.tr("chat_group_info")
    val chat_view_profile: String get() = I18n.tr("chat_view_profile")
    /**
     * chat_rotate_keys and chat_reset_session are labels only. reset_session_question further down
     * is a separate key, and neither getter starts any action.
     */
    val chat_rotate_keys: String get() = I18n.tr("chat_rotate_keys")
    val chat_reset_session: String get() = I18n.tr("chat_reset_session")
    val chat_forwarded: String get() = I18n.tr("chat_forwarded")
    val chat_forward_forbidden: String get() = I18n.tr("chat_forward_forbidden")
    /**
     * A deleted message shows one of two fixed texts, chosen by who deleted it. Neither names the
     * person, so the caller only needs to know whether the local user did it.
     */
    val chat_msg_deleted_by_me: String get() = I18n.tr("chat_msg_deleted_by_me")
    val chat_msg_deleted_by_other: String get() = I18n.tr("chat_msg_deleted_by_other")
    /**
     * chat_cd_view_once and chat_cd_view_once_enabled above read two keys, so the plain and
     * enabled states are described separately.
     */
    val chat_cd_view_once: String get() = I18n.tr("chat_cd_view_once")
    val chat_tap_to_open: String get() = I18n.tr("chat_tap_to_open")
    val chat_protected_doc_only_app: String get() = I18n.tr("chat_protected_doc_only_app")
    val chat_pdf_open_error: String get() = I18n.tr("chat_pdf_open_error")
    /**
     * Arguments follow the order (page, total). For example, (4, 12) puts 4 in the first slot and
     * 12 in the second.
     */
    fun chat_pdf_page_of(page: Int, total: Int) = I18n.fmt("chat_pdf_page_of", page, total)
    /**
     * chat_protected_doc_mobile_only, chat_protected_doc_only_app and
     * chat_protected_send_format_blocked are three distinct fixed texts. The caller chooses the
     * one that applies.
     */
    val chat_protected_doc_mobile_only: String get() = I18n.tr("chat_protected_doc_mobile_only")
    val chat_protected_send_format_blocked: String get() = I18n.tr("chat_protected_send_format_blocked")
    val chat_opened: String get() = I18n.tr("chat_opened")
    /**
     * There are four media type labels: photo, video, audio and a generic media label. They are
     * fixed, and the caller maps a file's kind to one of them.
     */
    val chat_type_photo: String get() = I18n.tr("chat_type_photo")
    val chat_type_video: String get() = I18n.tr("chat_type_video")
    val chat_type_audio: String get() = I18n.tr("chat_type_audio")
    val chat_type_media: String get() = I18n.tr("chat_type_media")
    val chat_mention_all: String get() = I18n.tr("chat_mention_all")
    val chat_unknown_contact: String get() = I18n.tr("chat_unknown_contact")
    val cd_menu: String get() = I18n.tr("cd_menu")
    val chat_msg_not_found: String get() = I18n.tr("chat_msg_not_found")
    /**
     * The label is inserted unchanged. chat_delete_warning below is a fixed text that the caller
     * shows alongside it.
     */
    fun chat_delete_confirm_question(label: String) = I18n.fmt("chat_delete_confirm_question", label)
    val chat_delete_warning: String get() = I18n.tr("chat_delete_warning")
    /**
     * Like the other `*_n_*` helpers, this uses `fmt` with a single template, not `I18n.plural`.
     */
    fun chat_delete_n_items(count: Int) = I18n.fmt("chat_delete_n_items", count)

    // -- Historique des appels et appels entrants --
    val call_history_title: String get() = I18n.tr("call_history_title")
    val call_history_empty: String get() = I18n.tr("call_history_empty")
    val call_history_search_placeholder: String get() = I18n.tr("call_history_search_placeholder")
    /**
     * Incoming and outgoing calls with a duration each read their own key. The duration is a
     * String the caller has already formatted, for example a minutes and seconds value, and it is
     * inserted unchanged.
     */
    fun call_subtitle_incoming_with_duration(duration: String) = I18n.fmt("call_subtitle_incoming_with_duration", duration)
    fun call_subtitle_outgoing_with_duration(duration: String) = I18n.fmt("call_subtitle_outgoing_with_duration", duration)
    val call_time_now: String get() = I18n.tr("call_time_now")
    val call_cd_call_back: String get() = I18n.tr("call_cd_call_back")
    val call_transition: String get() = I18n.tr("call_transition")
    val call_waiting: String get() = I18n.tr("call_waiting")
    /**
     * call_chat_me is separate from sender_me near the end. The other call_chat_* texts are fixed
     * and take no sender or message.
     */
    val call_chat_me: String get() = I18n.tr("call_chat_me")
    val call_chat_secure: String get() = I18n.tr("call_chat_secure")
    val call_chat_empty: String get() = I18n.tr("call_chat_empty")
    val call_chat_placeholder: String get() = I18n.tr("call_chat_placeholder")
    val call_chat_encrypted_badge: String get() = I18n.tr("call_chat_encrypted_badge")
    val call_add_participants: String get() = I18n.tr("call_add_participants")
    /**
     * call_n_selected and call_add_n_participants are two keys that can receive the same number.
     * With three contacts picked, a caller passing 3 to both gets each template filled with 3.
     */
    fun call_n_selected(n: Int) = I18n.fmt("call_n_selected", n)
    val call_select_contacts: String get() = I18n.tr("call_select_contacts")
    fun call_add_n_participants(n: Int) = I18n.fmt("call_add_n_participants", n)
    val call_cd_add_participant: String get() = I18n.tr("call_cd_add_participant")
    val call_search_participant: String get() = I18n.tr("call_search_participant")
    val call_search_no_result: String get() = I18n.tr("call_search_no_result")
    /**
     * A fixed one-guest text sits beside call_n_guests(n). Choosing between them is up to the
     * caller, since neither one goes through I18n.plural.
     */
    val call_one_guest: String get() = I18n.tr("call_one_guest")
    fun call_n_guests(n: Int) = I18n.fmt("call_n_guests", n)
    /**
     * call_network_stable and call_network_unstable are two fixed labels. The caller measures the
     * network and reads one of them.
     */
    val call_network_stable: String get() = I18n.tr("call_network_stable")
    val call_network_unstable: String get() = I18n.tr("call_network_unstable")
    val group_call_video: String get() = I18n.tr("group_call_video")
    val group_call_audio: String get() = I18n.tr("group_call_audio")
    /**
     * The initiator's name fills the template unchanged. group_call_video and group_call_audio
     * above give the call type separately.
     */
    fun group_call_initiated_by(name: String) = I18n.fmt("group_call_initiated_by", name)
    /**
     * group_call_error, group_call_join_failed and group_call_error_unknown are three error keys,
     * and group_call_failed further down is a fourth. Each is translated separately.
     */
    val group_call_error: String get() = I18n.tr("group_call_error")
    val group_call_join_failed: String get() = I18n.tr("group_call_join_failed")
    val group_call_connecting: String get() = I18n.tr("group_call_connecting")
    /**
     * The waiting and connecting statuses each exist in a full and a short form under two keys.
     * The caller chooses which form to show.
     */
    val group_call_waiting_participants: String get() = I18n.tr("group_call_waiting_participants")
    val group_call_waiting_participants_short: String get() = I18n.tr("group_call_waiting_participants_short")
    val group_call_error_unknown: String get() = I18n.tr("group_call_error_unknown")
    val group_call_status_reconnecting: String get() = I18n.tr("group_call_status_reconnecting")
    val group_call_status_connecting_short: String get() = I18n.tr("group_call_status_connecting_short")
    val group_call_status_connecting_full: String get() = I18n.tr("group_call_status_connecting_full")
    val group_you: String get() = I18n.tr("group_you")
    /**
     * The gc_mod_* getters form one group: menu entries, two sheets with counted buttons, result
     * notices and two confirmation dialogs. Only the texts that take nb are functions, and the
     * rest are fixed.
     */
    val gc_mod_menu: String get() = I18n.tr("gc_mod_menu")
    val gc_mod_couper_tous_sauf: String get() = I18n.tr("gc_mod_couper_tous_sauf")
    val gc_mod_rendre_parole: String get() = I18n.tr("gc_mod_rendre_parole")
    val gc_mod_rendre_parole_tous: String get() = I18n.tr("gc_mod_rendre_parole_tous")
    val gc_mod_retirer_initiateur: String get() = I18n.tr("gc_mod_retirer_initiateur")
    /**
     * The couper sheet reads four keys: a title, a subtitle, a button for all, and
     * gc_mod_sheet_couper_cta_sauf, which takes a count.
     */
    val gc_mod_sheet_couper_titre: String get() = I18n.tr("gc_mod_sheet_couper_titre")
    val gc_mod_sheet_couper_sous_titre: String get() = I18n.tr("gc_mod_sheet_couper_sous_titre")
    val gc_mod_sheet_couper_cta_tous: String get() = I18n.tr("gc_mod_sheet_couper_cta_tous")
    /**
     * `nb` is an Int filled into the template as is. Zero is formatted like any other value, with
     * no special empty wording here.
     */
    fun gc_mod_sheet_couper_cta_sauf(nb: Int) = I18n.fmt("gc_mod_sheet_couper_cta_sauf", nb)
    /**
     * The parole sheet has the same shape as the couper sheet: a title, a subtitle and a counted
     * button, plus the fixed gc_mod_sheet_parole_vide text.
     */
    val gc_mod_sheet_parole_titre: String get() = I18n.tr("gc_mod_sheet_parole_titre")
    val gc_mod_sheet_parole_sous_titre: String get() = I18n.tr("gc_mod_sheet_parole_sous_titre")
    fun gc_mod_sheet_parole_cta(nb: Int) = I18n.fmt("gc_mod_sheet_parole_cta", nb)
    /**
     * `gc_mod_sheet_parole_vide` is its own fixed key. It is separate from the counted
     * call-to-action above, which does not switch to it on zero.
     */
    val gc_mod_sheet_parole_vide: String get() = I18n.tr("gc_mod_sheet_parole_vide")
    /**
     * gc_mod_lever_main and gc_mod_baisser_main are a pair of action labels that the caller
     * chooses between using its own state. gc_mod_main_levee is a third, separate status text.
     */
    val gc_mod_lever_main: String get() = I18n.tr("gc_mod_lever_main")
    val gc_mod_baisser_main: String get() = I18n.tr("gc_mod_baisser_main")
    val gc_mod_main_levee: String get() = I18n.tr("gc_mod_main_levee")
    /**
     * One title has two subtitles, gc_mod_coupe_sous_titre and gc_mod_coupe_sous_titre_douce. The
     * caller chooses between them.
     */
    val gc_mod_coupe_titre: String get() = I18n.tr("gc_mod_coupe_titre")
    val gc_mod_coupe_sous_titre: String get() = I18n.tr("gc_mod_coupe_sous_titre")
    val gc_mod_coupe_sous_titre_douce: String get() = I18n.tr("gc_mod_coupe_sous_titre_douce")
    val gc_mod_parole_rendue: String get() = I18n.tr("gc_mod_parole_rendue")
    /**
     * The two counters below come from distinct keys, so wording for cuts and for restored
     * speaking rights can differ per language.
     */
    fun gc_mod_coupes_appliques(nb: Int) = I18n.fmt("gc_mod_coupes_appliques", nb)
    fun gc_mod_parole_appliquee(nb: Int) = I18n.fmt("gc_mod_parole_appliquee", nb)
    val gc_mod_erreur: String get() = I18n.tr("gc_mod_erreur")
    /**
     * The retirer confirmation reads a title, a text and a confirm label, then gc_mod_retire_ok
     * for the result. The parole_tous confirmation below has the same shape, except that its text
     * takes a count.
     */
    val gc_mod_retirer_confirm_titre: String get() = I18n.tr("gc_mod_retirer_confirm_titre")
    val gc_mod_retirer_confirm_texte: String get() = I18n.tr("gc_mod_retirer_confirm_texte")
    val gc_mod_retirer_confirmer: String get() = I18n.tr("gc_mod_retirer_confirmer")
    val gc_mod_retire_ok: String get() = I18n.tr("gc_mod_retire_ok")
    val gc_mod_parole_tous_confirm_titre: String get() = I18n.tr("gc_mod_parole_tous_confirm_titre")
    /**
     * nb is passed to fmt as is, so the dialog states the count the caller computed, for example 5
     * when five participants are concerned.
     */
    fun gc_mod_parole_tous_confirm_texte(nb: Int) = I18n.fmt("gc_mod_parole_tous_confirm_texte", nb)
    val gc_mod_parole_tous_confirmer: String get() = I18n.tr("gc_mod_parole_tous_confirmer")

    // -- Création de groupe --
    val group_default_desc: String get() = I18n.tr("group_default_desc")
    val group_create_error: String get() = I18n.tr("group_create_error")
    val group_create_title: String get() = I18n.tr("group_create_title")
    val group_name_label: String get() = I18n.tr("group_name_label")
    /**
     * group_select_min states no number. Any minimum it names is fixed in each translation and is
     * not checked here.
     */
    val group_select_min: String get() = I18n.tr("group_select_min")
    val group_cd_remove: String get() = I18n.tr("group_cd_remove")
    val group_shared_media: String get() = I18n.tr("group_shared_media")
    val group_media_types: String get() = I18n.tr("group_media_types")
    val group_leave: String get() = I18n.tr("group_leave")
    val group_admin: String get() = I18n.tr("group_admin")
    /**
     * group_role_make_admin and group_role_revoke_admin are a pair. The caller reads the one that
     * fits the member's current role.
     */
    val group_role_make_admin: String get() = I18n.tr("group_role_make_admin")
    val group_role_revoke_admin: String get() = I18n.tr("group_role_revoke_admin")
    val group_manage_admins: String get() = I18n.tr("group_manage_admins")
    /**
     * The call policy options come as three title and description pairs: everyone, admins and
     * owner. S does not store the policy. The note, hint, change results, denial and creation
     * label that follow are all fixed texts.
     */
    val group_call_policy_title: String get() = I18n.tr("group_call_policy_title")
    val group_call_policy_everyone: String get() = I18n.tr("group_call_policy_everyone")
    val group_call_policy_everyone_desc: String get() = I18n.tr("group_call_policy_everyone_desc")
    val group_call_policy_admins: String get() = I18n.tr("group_call_policy_admins")
    val group_call_policy_admins_desc: String get() = I18n.tr("group_call_policy_admins_desc")
    val group_call_policy_owner: String get() = I18n.tr("group_call_policy_owner")
    val group_call_policy_owner_desc: String get() = I18n.tr("group_call_policy_owner_desc")
    val group_call_policy_join_note: String get() = I18n.tr("group_call_policy_join_note")
    val group_call_policy_owner_only_hint: String get() = I18n.tr("group_call_policy_owner_only_hint")
    val group_call_policy_changed: String get() = I18n.tr("group_call_policy_changed")
    val group_call_policy_change_failed: String get() = I18n.tr("group_call_policy_change_failed")
    val group_call_policy_denied: String get() = I18n.tr("group_call_policy_denied")
    val group_call_policy_create_label: String get() = I18n.tr("group_call_policy_create_label")
    val group_add_members: String get() = I18n.tr("group_add_members")
    val group_search: String get() = I18n.tr("group_search")
    /**
     * group_add_n and group_n_members_selected read separate keys. The same selection count can
     * fill both, and group_add_count and create_group_members_selected further down are more keys
     * of this kind.
     */
    fun group_add_n(count: Int) = I18n.fmt("group_add_n", count)
    fun group_n_members_selected(count: Int) = I18n.fmt("group_n_members_selected", count)

    // -- Vérification --
    val verify_title: String get() = I18n.tr("verify_title")
    /**
     * The parameter is named contacts but is a single String. When several names must appear, the
     * caller joins them before the call, because fmt receives only one value here.
     */
    fun verify_instruction(contacts: String) = I18n.fmt("verify_instruction", contacts)
    fun verify_fingerprint_of(contacts: String) = I18n.fmt("verify_fingerprint_of", contacts)
    /**
     * verify_no_fingerprint_session and verify_no_fingerprint are two distinct fixed texts. The
     * caller decides which absence applies.
     */
    val verify_no_fingerprint_session: String get() = I18n.tr("verify_no_fingerprint_session")
    val verify_your_fingerprint: String get() = I18n.tr("verify_your_fingerprint")
    val verify_no_fingerprint: String get() = I18n.tr("verify_no_fingerprint")
    /**
     * verify_mark and verify_revoke are the two actions on the verified state. verify_mark_done
     * and verify_remove near the end read different keys with related names.
     */
    val verify_verified: String get() = I18n.tr("verify_verified")
    val verify_mark: String get() = I18n.tr("verify_mark")
    val verify_revoke: String get() = I18n.tr("verify_revoke")
    val verify_continue: String get() = I18n.tr("verify_continue")

    // -- Détails du contact --
    val contact_use_global: String get() = I18n.tr("contact_use_global")
    val contact_ttl_disabled: String get() = I18n.tr("contact_ttl_disabled")
    val contact_profile_title: String get() = I18n.tr("contact_profile_title")
    val contact_offline: String get() = I18n.tr("contact_offline")
    val contact_auto_destruct: String get() = I18n.tr("contact_auto_destruct")
    /**
     * contact_view_once_default and contact_forward_locked_default are labels only, and
     * contact_view_once_subtitle and contact_forward_locked_subtitle near the end are separate
     * keys.
     */
    val contact_view_once_default: String get() = I18n.tr("contact_view_once_default")
    val contact_forward_locked_default: String get() = I18n.tr("contact_forward_locked_default")
    val contact_media_section: String get() = I18n.tr("contact_media_section")
    val contact_files_media: String get() = I18n.tr("contact_files_media")
    val contact_media_subtitle: String get() = I18n.tr("contact_media_subtitle")
    val contact_verification: String get() = I18n.tr("contact_verification")
    val contact_security_fingerprint: String get() = I18n.tr("contact_security_fingerprint")
    val contact_verify_via_channel: String get() = I18n.tr("contact_verify_via_channel")
    val contact_advanced: String get() = I18n.tr("contact_advanced")
    /**
     * Block and unblock each have a label, a subtitle, a question, a button and a text that takes
     * the name. The caller reads the set that matches the contact's current state, which these
     * getters do not know.
     */
    val contact_block: String get() = I18n.tr("contact_block")
    val contact_unblock: String get() = I18n.tr("contact_unblock")
    val contact_block_subtitle: String get() = I18n.tr("contact_block_subtitle")
    val contact_unblock_subtitle: String get() = I18n.tr("contact_unblock_subtitle")
    val contact_delete_subtitle: String get() = I18n.tr("contact_delete_subtitle")
    val contact_ttl_desc: String get() = I18n.tr("contact_ttl_desc")
    /**
     * label is an already-localized TTL text, inserted as is. contact_ttl_current_disabled is the
     * fixed form for a disabled TTL.
     */
    fun contact_ttl_current(label: String) = I18n.fmt("contact_ttl_current", label)
    val contact_ttl_current_disabled: String get() = I18n.tr("contact_ttl_current_disabled")
    val contact_ttl_warning: String get() = I18n.tr("contact_ttl_warning")
    val contact_block_question: String get() = I18n.tr("contact_block_question")
    val contact_unblock_question: String get() = I18n.tr("contact_unblock_question")
    val contact_block_btn: String get() = I18n.tr("contact_block_btn")
    val contact_unblock_btn: String get() = I18n.tr("contact_unblock_btn")
    /**
     * Both texts insert the name unchanged. They read distinct keys, so the unblock and block
     * wording are translated separately.
     */
    fun contact_unblock_text(name: String) = I18n.fmt("contact_unblock_text", name)
    fun contact_block_text(name: String) = I18n.fmt("contact_block_text", name)

    // -- Écran de profil --
    val profile_title: String get() = I18n.tr("profile_title")
    val profile_media_subtitle: String get() = I18n.tr("profile_media_subtitle")
    /**
     * The PIN entry has two states, active and setup, each with a title and a _sub key. The
     * biometric entry likewise has separate on and off values.
     */
    val profile_pin_active: String get() = I18n.tr("profile_pin_active")
    val profile_pin_setup: String get() = I18n.tr("profile_pin_setup")
    val profile_pin_active_sub: String get() = I18n.tr("profile_pin_active_sub")
    val profile_pin_setup_sub: String get() = I18n.tr("profile_pin_setup_sub")
    val profile_biometric: String get() = I18n.tr("profile_biometric")
    val profile_biometric_on: String get() = I18n.tr("profile_biometric_on")
    val profile_biometric_off: String get() = I18n.tr("profile_biometric_off")
    /**
     * profile_ttl_desc and profile_ttl_warning are separate from contact_ttl_desc and
     * contact_ttl_warning, so the profile and contact screens can word the TTL differently.
     */
    val profile_ttl_desc: String get() = I18n.tr("profile_ttl_desc")
    val profile_ttl_warning: String get() = I18n.tr("profile_ttl_warning")
    /**
     * The two logout warnings are numbered keys with no list getter. A screen that shows both
     * reads them one at a time.
     */
    val profile_logout_warn1: String get() = I18n.tr("profile_logout_warn1")
    val profile_logout_warn2: String get() = I18n.tr("profile_logout_warn2")

    // -- Contacts bloqués --
    val blocked_empty: String get() = I18n.tr("blocked_empty")
    val blocked_list: String get() = I18n.tr("blocked_list")
    val blocked_unblock_note: String get() = I18n.tr("blocked_unblock_note")
    val blocked_subtitle: String get() = I18n.tr("blocked_subtitle")
    /**
     * The parameter is inserted exactly as received. Keeping it to four characters is up to the
     * caller, since nothing here shortens it.
     */
    fun blocked_unknown_short(last4: String) = I18n.fmt("blocked_unknown_short", last4)
    val blocked_unblock_btn: String get() = I18n.tr("blocked_unblock_btn")

    // -- Mode panique --
    val panic_section_activation: String get() = I18n.tr("panic_section_activation")
    /**
     * panic_active and panic_inactive are a pair. The caller reads the one that matches its stored
     * setting.
     */
    val panic_active: String get() = I18n.tr("panic_active")
    val panic_inactive: String get() = I18n.tr("panic_inactive")
    val panic_section_pin: String get() = I18n.tr("panic_section_pin")
    val panic_change_pin: String get() = I18n.tr("panic_change_pin")
    val panic_section_how: String get() = I18n.tr("panic_section_how")
    /**
     * `events` is an Int placed into the explanation template. This function does not check its
     * range.
     */
    fun panic_explanation(events: Int) = I18n.fmt("panic_explanation", events)
    val panic_section_erased: String get() = I18n.tr("panic_section_erased")
    /**
     * Four fixed lines name what is erased: conversations, contacts, keys and settings. Adding an
     * item means a new getter and a new key in every translation.
     */
    val panic_erased_conversations: String get() = I18n.tr("panic_erased_conversations")
    val panic_erased_contacts: String get() = I18n.tr("panic_erased_contacts")
    val panic_erased_keys: String get() = I18n.tr("panic_erased_keys")
    val panic_erased_settings: String get() = I18n.tr("panic_erased_settings")
    /**
     * panic_warning, panic_confirm, panic_choose and panic_configured are independent fixed texts
     * with no PIN or count inserted.
     */
    val panic_warning: String get() = I18n.tr("panic_warning")
    val panic_confirm: String get() = I18n.tr("panic_confirm")
    val panic_choose: String get() = I18n.tr("panic_choose")
    val panic_configured: String get() = I18n.tr("panic_configured")

    // -- Écran de sécurité --
    val security_section_yubikey: String get() = I18n.tr("security_section_yubikey")
    /**
     * security_pin_modify and security_pin_setup are a pair. The caller reads the one that matches
     * whether a PIN exists.
     */
    val security_pin_modify: String get() = I18n.tr("security_pin_modify")
    val security_pin_setup: String get() = I18n.tr("security_pin_setup")
    /**
     * security_autolock labels the setting. Its values come from security_autolock_never, the
     * fixed 1, 5 and 15 minute keys, security_autolock_1h, and the h and min functions that take a
     * number.
     */
    val security_autolock: String get() = I18n.tr("security_autolock")
    val security_biometric_sub: String get() = I18n.tr("security_biometric_sub")
    val security_section_lock: String get() = I18n.tr("security_section_lock")
    val security_section_sessions: String get() = I18n.tr("security_section_sessions")
    val security_section_critical: String get() = I18n.tr("security_section_critical")
    /**
     * The local wipe reads its label, warning, confirm title and button from four keys. None of
     * them takes a value.
     */
    val security_wipe_local: String get() = I18n.tr("security_wipe_local")
    val security_wipe_warning: String get() = I18n.tr("security_wipe_warning")
    val security_yk_enabled: String get() = I18n.tr("security_yk_enabled")
    val security_session_active: String get() = I18n.tr("security_session_active")
    val security_autolock_never: String get() = I18n.tr("security_autolock_never")
    val security_autolock_desc: String get() = I18n.tr("security_autolock_desc")
    val security_wipe_confirm_title: String get() = I18n.tr("security_wipe_confirm_title")
    val security_wipe_btn: String get() = I18n.tr("security_wipe_btn")
    /**
     * The device name is inserted verbatim. `device_name_default` further down gives a localized
     * fallback string for callers that need one.
     */
    fun security_this_device(name: String) = I18n.fmt("security_this_device", name)
    val security_autolock_1min: String get() = I18n.tr("security_autolock_1min")
    val security_autolock_5min: String get() = I18n.tr("security_autolock_5min")
    val security_autolock_15min: String get() = I18n.tr("security_autolock_15min")
    /**
     * A fixed one-hour label sits beside `security_autolock_h(n)`. Callers choose between them,
     * and both must stay translated.
     */
    val security_autolock_1h: String get() = I18n.tr("security_autolock_1h")
    /**
     * `n` is filled into an hours template and `security_autolock_min` into a minutes template. No
     * unit conversion happens here.
     */
    fun security_autolock_h(n: Int) = I18n.fmt("security_autolock_h", n)
    fun security_autolock_min(n: Int) = I18n.fmt("security_autolock_min", n)
    /**
     * Account deletion reads six keys: the entry, its subtitle, the dialog title, text and confirm
     * label, and an error. None of them takes a value.
     */
    val settings_delete_account: String get() = I18n.tr("settings_delete_account")
    val settings_delete_account_subtitle: String get() = I18n.tr("settings_delete_account_subtitle")
    val settings_delete_account_dialog_title: String get() = I18n.tr("settings_delete_account_dialog_title")
    val settings_delete_account_dialog_text: String get() = I18n.tr("settings_delete_account_dialog_text")
    val settings_delete_account_dialog_confirm: String get() = I18n.tr("settings_delete_account_dialog_confirm")
    val settings_delete_account_error: String get() = I18n.tr("settings_delete_account_error")

    // -- À propos --
    val about_section_crypto: String get() = I18n.tr("about_section_crypto")
    /**
     * about_section_crypto and about_section_links are separate from settings_about_cryptography
     * and settings_about_links near the end, which have similar names.
     */
    val about_section_links: String get() = I18n.tr("about_section_links")
    val about_privacy_policy: String get() = I18n.tr("about_privacy_policy")
    val about_terms: String get() = I18n.tr("about_terms")
    /**
     * The order is (version, build). Both are Strings, so the caller decides how they are
     * formatted.
     */
    fun about_version(version: String, build: String) = I18n.fmt("about_version", version, build)

    // -- Mises à jour --
    val update_available_title: String get() = I18n.tr("update_available_title")
    /**
     * `size` is a String already formatted by the caller, such as a value with its unit, and is
     * inserted unchanged.
     */
    fun update_available_body(size: String) = I18n.fmt("update_available_body", size)
    val update_download: String get() = I18n.tr("update_download")
    /**
     * The required update has its own title and body, separate from the available-update texts,
     * and neither takes a size.
     */
    val update_required_title: String get() = I18n.tr("update_required_title")
    val update_required_body: String get() = I18n.tr("update_required_body")
    val update_dismiss_cd: String get() = I18n.tr("update_dismiss_cd")
    /**
     * The order is (size, hint). Both are free text placed into the template as given.
     */
    fun update_data_body(size: String, hint: String) = I18n.fmt("update_data_body", size, hint)
    val update_wait_wifi: String get() = I18n.tr("update_wait_wifi")
    val update_ready_title: String get() = I18n.tr("update_ready_title")
    /**
     * size is a preformatted String, as in update_available_body, and is inserted unchanged.
     */
    fun update_ready_body(size: String) = I18n.fmt("update_ready_body", size)
    /**
     * Several update texts come in a long and a short form under two keys, such as
     * update_ready_auto and update_ready_auto_short. The caller picks the form.
     */
    val update_ready_auto: String get() = I18n.tr("update_ready_auto")
    val update_install: String get() = I18n.tr("update_install")
    val update_allow_title: String get() = I18n.tr("update_allow_title")
    val update_allow_body: String get() = I18n.tr("update_allow_body")
    val update_allow: String get() = I18n.tr("update_allow")
    /**
     * This title and `update_ready_title_version` take the same version String but read different
     * keys.
     */
    fun update_title_version(version: String) = I18n.fmt("update_title_version", version)
    fun update_ready_title_version(version: String) = I18n.fmt("update_ready_title_version", version)
    /**
     * `percent` is an Int inserted as is. Clamping to 0..100 is not done here.
     */
    fun update_percent(percent: Int) = I18n.fmt("update_percent", percent)
    /**
     * update_data_short takes only size, while update_data_body above also takes a hint. The two
     * read different keys.
     */
    fun update_data_short(size: String) = I18n.fmt("update_data_short", size)
    val update_ready_auto_short: String get() = I18n.tr("update_ready_auto_short")
    val update_allow_short: String get() = I18n.tr("update_allow_short")
    /**
     * The failed update has title, short and body forms. All three are fixed and carry no error
     * detail.
     */
    val update_failed_title: String get() = I18n.tr("update_failed_title")
    val update_failed_short: String get() = I18n.tr("update_failed_short")
    val update_failed_body: String get() = I18n.tr("update_failed_body")
    /**
     * The three about_crypto_* lines are fixed texts. Any algorithm they name is written in each
     * translation and is not computed here.
     */
    val about_crypto_protocol: String get() = I18n.tr("about_crypto_protocol")
    val about_crypto_local: String get() = I18n.tr("about_crypto_local")
    val about_crypto_kdf: String get() = I18n.tr("about_crypto_kdf")

    // -- Gestion du stockage --
    val storage_title: String get() = I18n.tr("storage_title")
    val storage_section_heavy: String get() = I18n.tr("storage_section_heavy")
    val storage_section_maintenance: String get() = I18n.tr("storage_section_maintenance")
    /**
     * storage_clear_cache and storage_force_purge each have their own dialog texts below:
     * storage_dialog_clear, storage_clear_desc and storage_clear_btn, then storage_purge_title,
     * _desc and _btn.
     */
    val storage_clear_cache: String get() = I18n.tr("storage_clear_cache")
    val storage_force_purge: String get() = I18n.tr("storage_force_purge")
    val storage_maintenance_desc: String get() = I18n.tr("storage_maintenance_desc")
    val storage_section_no_backup: String get() = I18n.tr("storage_section_no_backup")
    val storage_no_backup_desc: String get() = I18n.tr("storage_no_backup_desc")
    val storage_dialog_clear: String get() = I18n.tr("storage_dialog_clear")
    val storage_clear_desc: String get() = I18n.tr("storage_clear_desc")
    val storage_clear_btn: String get() = I18n.tr("storage_clear_btn")
    val storage_purge_title: String get() = I18n.tr("storage_purge_title")
    val storage_purge_desc: String get() = I18n.tr("storage_purge_desc")
    val storage_purge_btn: String get() = I18n.tr("storage_purge_btn")
    /**
     * storage_total is separate from settings_storage_total near the end, so the two totals'
     * labels are translated independently.
     */
    val storage_total: String get() = I18n.tr("storage_total")
    val storage_legend_media: String get() = I18n.tr("storage_legend_media")
    val storage_legend_files: String get() = I18n.tr("storage_legend_files")
    /**
     * There are three tabs, media, documents and links, and three empty states below. The
     * documents one is named storage_empty_docs.
     */
    val storage_tab_media: String get() = I18n.tr("storage_tab_media")
    val storage_tab_documents: String get() = I18n.tr("storage_tab_documents")
    val storage_tab_links: String get() = I18n.tr("storage_tab_links")
    val storage_cd_select_all: String get() = I18n.tr("storage_cd_select_all")
    /**
     * `tab` is expected to be an already-localized label, such as the value of
     * `storage_tab_media`, because this function does not translate it.
     */
    fun storage_title_for(tab: String) = I18n.fmt("storage_title_for", tab)
    val storage_empty_media: String get() = I18n.tr("storage_empty_media")
    val storage_empty_docs: String get() = I18n.tr("storage_empty_docs")
    val storage_empty_links: String get() = I18n.tr("storage_empty_links")
    /**
     * The count reaches `fmt` directly, so 1 and 10 use the same template.
     */
    fun storage_delete_n(n: Int) = I18n.fmt("storage_delete_n", n)
    /**
     * storage_delete_desc and storage_deleting are fixed. The count appears only in
     * storage_delete_n above.
     */
    val storage_delete_desc: String get() = I18n.tr("storage_delete_desc")
    val storage_deleting: String get() = I18n.tr("storage_deleting")

    // -- Conflit d'identité --
    val identity_conflict_title: String get() = I18n.tr("identity_conflict_title")
    /**
     * The identity conflict dialog reads two message lines, an items text and a button from
     * separate keys. None of them names the account.
     */
    val identity_conflict_msg1: String get() = I18n.tr("identity_conflict_msg1")
    val identity_conflict_msg2: String get() = I18n.tr("identity_conflict_msg2")
    val identity_conflict_items: String get() = I18n.tr("identity_conflict_items")
    val identity_conflict_btn: String get() = I18n.tr("identity_conflict_btn")
    /**
     * account_switch_wipe_failed is a fixed text with no detail about what failed.
     */
    val account_switch_wipe_failed: String get() = I18n.tr("account_switch_wipe_failed")

    // -- Réinitialiser la sécurité --
    val reset_security_title: String get() = I18n.tr("reset_security_title")
    /**
     * reset_security_btn below is also read by the action_reset alias near the end, so the two
     * always return the same text.
     */
    val reset_security_desc: String get() = I18n.tr("reset_security_desc")
    val reset_security_warning: String get() = I18n.tr("reset_security_warning")
    val reset_security_btn: String get() = I18n.tr("reset_security_btn")

    // -- Mot de passe oublié --
    val forgot_password_title: String get() = I18n.tr("forgot_password_title")
    val forgot_password_desc: String get() = I18n.tr("forgot_password_desc")

    // -- Bandeau réseau --
    val network_connected: String get() = I18n.tr("network_connected")
    /**
     * The network banner has four fixed texts. network_will_send takes no count of pending
     * messages.
     */
    val network_offline: String get() = I18n.tr("network_offline")
    val network_restore: String get() = I18n.tr("network_restore")
    val network_will_send: String get() = I18n.tr("network_will_send")

    // -- Indicateurs d'état de message --
    val cd_msg_sending: String get() = I18n.tr("cd_msg_sending")
    /**
     * There is one description per delivery state: sending, sent, delivered, read and failed. The
     * caller maps its message status to a getter, because S holds no mapping.
     */
    val cd_msg_sent: String get() = I18n.tr("cd_msg_sent")
    val cd_msg_delivered: String get() = I18n.tr("cd_msg_delivered")
    val cd_msg_read: String get() = I18n.tr("cd_msg_read")
    val cd_msg_failed: String get() = I18n.tr("cd_msg_failed")
    val cd_voice_record: String get() = I18n.tr("cd_voice_record")

    // -- Boutons d'action d'erreur --
    val error_action_ok: String get() = I18n.tr("error_action_ok")
    /**
     * There are five action labels: ok, settings, relogin, restart and support. The caller decides
     * which one goes with which error.
     */
    val error_action_settings: String get() = I18n.tr("error_action_settings")
    val error_action_relogin: String get() = I18n.tr("error_action_relogin")
    val error_action_restart: String get() = I18n.tr("error_action_restart")
    val error_action_support: String get() = I18n.tr("error_action_support")

    // -- Travailleur de fichier --
    val worker_starting: String get() = I18n.tr("worker_starting")
    /**
     * worker_decrypting and worker_decrypting_progress are two fixed keys. Neither takes a
     * percentage.
     */
    val worker_decrypting: String get() = I18n.tr("worker_decrypting")
    val worker_decrypting_progress: String get() = I18n.tr("worker_decrypting_progress")
    val worker_saving: String get() = I18n.tr("worker_saving")
    val worker_done: String get() = I18n.tr("worker_done")
    val worker_download_title: String get() = I18n.tr("worker_download_title")
    val worker_channel_downloads: String get() = I18n.tr("worker_channel_downloads")

    // -- Travailleur d'envoi de fichier --
    val worker_preparing: String get() = I18n.tr("worker_preparing")
    /**
     * The upload steps run from preparing to sent, each as a fixed text. worker_channel_uploads is
     * distinct from worker_channel_downloads above.
     */
    val worker_file_ready: String get() = I18n.tr("worker_file_ready")
    val worker_encrypting: String get() = I18n.tr("worker_encrypting")
    val worker_encrypted: String get() = I18n.tr("worker_encrypted")
    val worker_starting_upload: String get() = I18n.tr("worker_starting_upload")
    val worker_finalizing: String get() = I18n.tr("worker_finalizing")
    val worker_sending_msg: String get() = I18n.tr("worker_sending_msg")
    val worker_sent: String get() = I18n.tr("worker_sent")
    val worker_channel_uploads: String get() = I18n.tr("worker_channel_uploads")

    // -- Chaînes de notification --
    val notif_channel_messages: String get() = I18n.tr("notif_channel_messages")
    /**
     * notif_channel_call_status_name and notif_channel_call_status read two keys with nearly the
     * same name. Each is translated on its own.
     */
    val notif_channel_call_status_name: String get() = I18n.tr("notif_channel_call_status_name")
    val notif_channel_call_status: String get() = I18n.tr("notif_channel_call_status")
    val notif_secure_call: String get() = I18n.tr("notif_secure_call")
    val notif_hangup: String get() = I18n.tr("notif_hangup")
    val notif_outgoing_call: String get() = I18n.tr("notif_outgoing_call")
    /**
     * notif_new_message is a fixed title. notif_secure_messages at the end is one of the two
     * entries that go through I18n.plural.
     */
    val notif_new_message: String get() = I18n.tr("notif_new_message")
    val notif_dismiss: String get() = I18n.tr("notif_dismiss")
    val notif_join: String get() = I18n.tr("notif_join")

    // ── Appareils liés ──────────────────────────────────────────────────
    val security_linked_devices_item: String get() = I18n.tr("security_linked_devices_item")
    val security_linked_devices_subtitle: String get() = I18n.tr("security_linked_devices_subtitle")
    val linked_devices_title: String get() = I18n.tr("linked_devices_title")
    val linked_devices_subtitle: String get() = I18n.tr("linked_devices_subtitle")
    val linked_devices_section_active: String get() = I18n.tr("linked_devices_section_active")
    val linked_devices_empty: String get() = I18n.tr("linked_devices_empty")
    val linked_devices_empty_subtitle: String get() = I18n.tr("linked_devices_empty_subtitle")
    /**
     * The two badges are fixed labels that take no device. The caller decides which badge a device
     * shows.
     */
    val linked_devices_badge_current: String get() = I18n.tr("linked_devices_badge_current")
    val linked_devices_badge_primary: String get() = I18n.tr("linked_devices_badge_primary")
    /**
     * Revoking reads a button, a title, a text with the device name, a confirm label, an
     * accessibility description and a note, each under its own key.
     */
    val linked_devices_revoke_btn: String get() = I18n.tr("linked_devices_revoke_btn")
    val linked_devices_revoke_title: String get() = I18n.tr("linked_devices_revoke_title")
    /**
     * The device name is inserted unchanged. The caller can pass device_name_default or a
     * linked_devices_default_label_* value when the device has none.
     */
    fun linked_devices_revoke_text(name: String) = I18n.fmt("linked_devices_revoke_text", name)
    val linked_devices_revoke_confirm: String get() = I18n.tr("linked_devices_revoke_confirm")
    val linked_devices_revoke_cd: String get() = I18n.tr("linked_devices_revoke_cd")
    val linked_devices_revoke_note: String get() = I18n.tr("linked_devices_revoke_note")
    val linked_devices_default_label_primary: String get() = I18n.tr("linked_devices_default_label_primary")
    /**
     * `n` distinguishes unnamed secondary devices in the label. The primary device uses the fixed
     * `linked_devices_default_label_primary`.
     */
    fun linked_devices_default_label_other(n: Int) = I18n.fmt("linked_devices_default_label_other", n)
    /**
     * seen_just_now is the fixed text for the shortest interval. The minutes, hours, days and date
     * entries below take values.
     */
    val linked_devices_seen_just_now: String get() = I18n.tr("linked_devices_seen_just_now")
    /**
     * The minutes, hours and days variants each take a plain Int. Choosing the unit and computing
     * the value are up to the caller. For example, 90 minutes could be sent as `seen_hours(1)` or
     * `seen_minutes(90)`.
     */
    fun linked_devices_seen_minutes(n: Int) = I18n.fmt("linked_devices_seen_minutes", n)
    fun linked_devices_seen_hours(n: Int) = I18n.fmt("linked_devices_seen_hours", n)
    fun linked_devices_seen_days(n: Int) = I18n.fmt("linked_devices_seen_days", n)
    /**
     * `date` is a String formatted by the caller. This function applies no locale date formatting.
     */
    fun linked_devices_seen_date(date: String) = I18n.fmt("linked_devices_seen_date", date)

    val call_taken_on_other_device: String get() = I18n.tr("call_taken_on_other_device")

    /**
     * The link_device_* texts from here to link_device_reauth_setup_required cover title, call to
     * action, scanning, confirmation, pushing, waiting, success and failures. Only
     * link_device_push_failed takes an argument.
     */
    val link_device_title: String get() = I18n.tr("link_device_title")
    val link_device_cta: String get() = I18n.tr("link_device_cta")
    val link_device_scan_hint: String get() = I18n.tr("link_device_scan_hint")
    /**
     * link_device_invalid_qr, link_device_qr_expired and link_device_qr_already_used are three
     * distinct keys. The caller must tell these cases apart.
     */
    val link_device_invalid_qr: String get() = I18n.tr("link_device_invalid_qr")
    val link_device_confirm_title: String get() = I18n.tr("link_device_confirm_title")
    val link_device_confirm_text: String get() = I18n.tr("link_device_confirm_text")
    val link_device_name_label: String get() = I18n.tr("link_device_name_label")
    val link_device_confirm_btn: String get() = I18n.tr("link_device_confirm_btn")
    /**
     * link_device_pushing and link_device_awaiting are fixed states. link_device_awaiting_timeout
     * below is the separate text for a wait that ran out.
     */
    val link_device_pushing: String get() = I18n.tr("link_device_pushing")
    val link_device_awaiting: String get() = I18n.tr("link_device_awaiting")
    val link_device_success_title: String get() = I18n.tr("link_device_success_title")
    val link_device_success_text: String get() = I18n.tr("link_device_success_text")
    val link_device_qr_expired: String get() = I18n.tr("link_device_qr_expired")
    val link_device_qr_already_used: String get() = I18n.tr("link_device_qr_already_used")
    val link_device_peer_offline: String get() = I18n.tr("link_device_peer_offline")
    /**
     * The Int fills the failure template as is. Its meaning is fixed by the caller.
     */
    fun link_device_push_failed(n: Int) = I18n.fmt("link_device_push_failed", n)
    val link_device_retry: String get() = I18n.tr("link_device_retry")
    val link_device_done: String get() = I18n.tr("link_device_done")
    val link_device_session_locked: String get() = I18n.tr("link_device_session_locked")
    val link_device_awaiting_timeout: String get() = I18n.tr("link_device_awaiting_timeout")
    /**
     * Reauthentication has pin, password and yubikey sets. The pin and password sets each have a
     * title, a text and a label. The yubikey set has a title, a prompt, an ok text and a mismatch
     * text.
     */
    val link_device_reauth_required: String get() = I18n.tr("link_device_reauth_required")
    val link_device_reauth_pin_title: String get() = I18n.tr("link_device_reauth_pin_title")
    val link_device_reauth_pin_text: String get() = I18n.tr("link_device_reauth_pin_text")
    val link_device_reauth_pin_label: String get() = I18n.tr("link_device_reauth_pin_label")
    val link_device_reauth_password_title: String get() = I18n.tr("link_device_reauth_password_title")
    val link_device_reauth_password_text: String get() = I18n.tr("link_device_reauth_password_text")
    val link_device_reauth_password_label: String get() = I18n.tr("link_device_reauth_password_label")
    /**
     * link_device_reauth_invalid and link_device_reauth_continue carry no method in their keys, so
     * every method that reads them shares one translation.
     */
    val link_device_reauth_invalid: String get() = I18n.tr("link_device_reauth_invalid")
    val link_device_reauth_continue: String get() = I18n.tr("link_device_reauth_continue")
    val link_device_reauth_yubikey_title: String get() = I18n.tr("link_device_reauth_yubikey_title")
    val link_device_reauth_yubikey_prompt: String get() = I18n.tr("link_device_reauth_yubikey_prompt")
    val link_device_reauth_yubikey_ok: String get() = I18n.tr("link_device_reauth_yubikey_ok")
    val link_device_reauth_yubikey_mismatch: String get() = I18n.tr("link_device_reauth_yubikey_mismatch")
    val link_device_reauth_setup_required_title: String get() = I18n.tr("link_device_reauth_setup_required_title")
    val link_device_reauth_setup_required: String get() = I18n.tr("link_device_reauth_setup_required")

    /**
     * These two forms name no actor. The *_by functions below read separate keys for the forms
     * that include a name.
     */
    val notice_message_copied: String get() = I18n.tr("notice_message_copied")
    val notice_message_forwarded: String get() = I18n.tr("notice_message_forwarded")
    /**
     * `actor` is inserted as given. The forms without an actor above are separate keys used when
     * no name is supplied.
     */
    fun notice_message_copied_by(actor: String) = I18n.fmt("notice_message_copied_by", actor)
    fun notice_message_forwarded_by(actor: String) = I18n.fmt("notice_message_forwarded_by", actor)

    /**
     * chat_copy_blocked_protected and chat_notice_goto_message are fixed texts with no message
     * content inserted.
     */
    val chat_copy_blocked_protected: String get() = I18n.tr("chat_copy_blocked_protected")
    val chat_notice_goto_message: String get() = I18n.tr("chat_notice_goto_message")

    /**
     * Local renaming reads five keys: a label, a hint, an explanation, save and clear. None of
     * them takes the current name.
     */
    val contact_rename_local: String get() = I18n.tr("contact_rename_local")
    val contact_rename_local_hint: String get() = I18n.tr("contact_rename_local_hint")
    val contact_rename_local_explain: String get() = I18n.tr("contact_rename_local_explain")
    val contact_rename_local_save: String get() = I18n.tr("contact_rename_local_save")
    val contact_rename_local_clear: String get() = I18n.tr("contact_rename_local_clear")

    // ── Utilisations de l'invitation ──────────────────────────────
    val invite_uses_label: String get() = I18n.tr("invite_uses_label")
    /**
     * invite_uses_range is fixed and does not receive the bounds, so any numbers it shows live in
     * each translation.
     */
    val invite_uses_range: String get() = I18n.tr("invite_uses_range")
    /**
     * `n` is formatted through `fmt` with one template, like `invite_uses_info_n` below.
     */
    fun invite_my_qr_subtitle_n(n: Int) = I18n.fmt("invite_my_qr_subtitle_n", n)
    val invite_uses_apply: String get() = I18n.tr("invite_uses_apply")

    // Fiche contact
    val contact_info_title: String get() = I18n.tr("contact_info_title")
    val contact_status_blocked: String get() = I18n.tr("contact_status_blocked")
    val contact_identity_verified: String get() = I18n.tr("contact_identity_verified")
    val contact_forward_locked_subtitle: String get() = I18n.tr("contact_forward_locked_subtitle")
    val contact_view_once_subtitle: String get() = I18n.tr("contact_view_once_subtitle")
    val contact_section_contact: String get() = I18n.tr("contact_section_contact")
    /**
     * contact_remove_btn, contact_remove_question and contact_remove_subtitle are separate from
     * contact_delete_subtitle in the contact details block.
     */
    val contact_remove_btn: String get() = I18n.tr("contact_remove_btn")
    val contact_remove_question: String get() = I18n.tr("contact_remove_question")
    val contact_remove_subtitle: String get() = I18n.tr("contact_remove_subtitle")

    // Ajouter un contact
    val add_contact_my_code: String get() = I18n.tr("add_contact_my_code")
    val add_contact_qr_title: String get() = I18n.tr("add_contact_qr_title")
    val add_contact_code_to_share: String get() = I18n.tr("add_contact_code_to_share")
    val add_contact_generate: String get() = I18n.tr("add_contact_generate")
    val add_contact_enter_code: String get() = I18n.tr("add_contact_enter_code")
    /**
     * add_contact_code_hint and add_contact_code_empty_error near the end are distinct keys. The
     * empty check itself is done by the caller.
     */
    val add_contact_code_hint: String get() = I18n.tr("add_contact_code_hint")
    val add_contact_btn: String get() = I18n.tr("add_contact_btn")

    // Créer un groupe
    val create_group_no_contacts: String get() = I18n.tr("create_group_no_contacts")
    /**
     * create_group_btn is a separate key from bs_create_group and group_create_title.
     */
    val create_group_btn: String get() = I18n.tr("create_group_btn")
    /**
     * n passes straight to fmt. It is a separate key from group_n_members_selected, although both
     * take a selection count.
     */
    fun create_group_members_selected(n: Int) = I18n.fmt("create_group_members_selected", n)

    // Ajouter des participants (groupe)
    fun group_add_count(n: Int) = I18n.fmt("group_add_count", n)
    /**
     * total is the whole member count, while group_add_count above takes the number being added.
     * For the same group they can differ, for example 2 added to a group of 7.
     */
    fun group_members_count(total: Int) = I18n.fmt("group_members_count", total)
    val group_add_member: String get() = I18n.tr("group_add_member")

    // Quitter / retirer un membre
    val group_leave_question: String get() = I18n.tr("group_leave_question")
    val group_leave_subtitle: String get() = I18n.tr("group_leave_subtitle")
    val group_leave_btn: String get() = I18n.tr("group_leave_btn")
    /**
     * group_remove_member_subtitle and group_remove_member_question take no name, so the member
     * being removed is not inserted into these texts.
     */
    val group_remove_member_subtitle: String get() = I18n.tr("group_remove_member_subtitle")
    val group_remove_member_question: String get() = I18n.tr("group_remove_member_question")

    // Accueil
    fun home_show_more(count: Int) = I18n.fmt("home_show_more", count)

    // Transférer
    val forward_no_target: String get() = I18n.tr("forward_no_target")
    val forward_to_title: String get() = I18n.tr("forward_to_title")

    // Réinitialiser la session
    val reset_session_question: String get() = I18n.tr("reset_session_question")

    // Supprimer un message
    val msg_delete_title: String get() = I18n.tr("msg_delete_title")
    val msg_delete_me_subtitle: String get() = I18n.tr("msg_delete_me_subtitle")
    val msg_delete_choose: String get() = I18n.tr("msg_delete_choose")

    // Boîte « Options du message »
    val msg_options_title: String get() = I18n.tr("msg_options_title")

    // Enregistrer un fichier sous
    val file_save_as: String get() = I18n.tr("file_save_as")

    // Sélecteur de fichier
    val file_dialog_choose: String get() = I18n.tr("file_dialog_choose")

    // Fermeture de l'application
    val close_app_question: String get() = I18n.tr("close_app_question")
    /**
     * close_app_question, close_remember_choice and close_minimize are separate from
     * close_prompt_message near the end.
     */
    val close_remember_choice: String get() = I18n.tr("close_remember_choice")
    val close_minimize: String get() = I18n.tr("close_minimize")

    // Groupe — contacts déjà tous membres
    val group_all_contacts_members: String get() = I18n.tr("group_all_contacts_members")

    // Écran d'appel
    val call_voice_label: String get() = I18n.tr("call_voice_label")
    /**
     * scroll_to_latest and chat_cd_scroll_down are distinct keys.
     */
    val scroll_to_latest: String get() = I18n.tr("scroll_to_latest")
    val lock_btn: String get() = I18n.tr("lock_btn")
    /**
     * call_camera_off reads a different key from call_cam_off in the call buttons block, despite
     * the close names.
     */
    val call_camera_off: String get() = I18n.tr("call_camera_off")
    /**
     * call_remote_video and call_local_video are two fixed labels. The caller assigns them to the
     * two video views.
     */
    val call_remote_video: String get() = I18n.tr("call_remote_video")
    val call_local_video: String get() = I18n.tr("call_local_video")
    val chat_secure_message: String get() = I18n.tr("chat_secure_message")
    /**
     * btn_accept is separate from call_accept, so the two accept labels are translated
     * independently.
     */
    val btn_accept: String get() = I18n.tr("btn_accept")
    val call_incoming_generic: String get() = I18n.tr("call_incoming_generic")

    // — Menu de la zone de notification système —
    val tray_open: String get() = I18n.tr("tray_open")
    val tray_quit: String get() = I18n.tr("tray_quit")

    // — Écran de déverrouillage
    val unlock_locked_title: String get() = I18n.tr("unlock_locked_title")
    val unlock_pin_prompt: String get() = I18n.tr("unlock_pin_prompt")
    /**
     * unlock_reset_device is also the key read by unlock_forget_action and unlock_forget_title
     * below, so one translation feeds three members.
     */
    val unlock_reset_device: String get() = I18n.tr("unlock_reset_device")
    // Noms appelés par UnlockScreen, lus sous la clé existante du même texte.
    val action_unlock: String get() = I18n.tr("btn_unlock")
    /**
     * action_reset reads reset_security_btn, the same key as the reset_security_btn getter, so the
     * two return the same text.
     */
    val action_reset: String get() = I18n.tr("reset_security_btn")
    /**
     * action_cancel reads btn_cancel, the same key as the btn_cancel getter.
     */
    val action_cancel: String get() = I18n.tr("btn_cancel")
    /**
     * unlock_forget_action and unlock_forget_title both read unlock_reset_device, so a title and
     * an action label cannot differ unless one of them is given its own key.
     */
    val unlock_forget_action: String get() = I18n.tr("unlock_reset_device")
    val unlock_forget_title: String get() = I18n.tr("unlock_reset_device")
    /**
     * unlock_forget_body reads reset_confirm_message, the key behind the reset_confirm_message
     * getter further down.
     */
    val unlock_forget_body: String get() = I18n.tr("reset_confirm_message")

    // — Écran de lien d'appareil
    val link_device_subtitle: String get() = I18n.tr("link_device_subtitle")
    /**
     * link_device_generate_qr and link_device_scan_qr are two fixed labels for the two sides of
     * linking.
     */
    val link_device_generate_qr: String get() = I18n.tr("link_device_generate_qr")
    val link_device_scan_qr: String get() = I18n.tr("link_device_scan_qr")
    val link_device_instructions: String get() = I18n.tr("link_device_instructions")
    val link_device_qr_cd: String get() = I18n.tr("link_device_qr_cd")
    val link_device_confirm_subtitle: String get() = I18n.tr("link_device_confirm_subtitle")
    val link_device_finalize: String get() = I18n.tr("link_device_finalize")
    /**
     * The protect texts and the password and PIN hints are fixed. Any length rule they mention is
     * not passed in.
     */
    val link_device_protect_title: String get() = I18n.tr("link_device_protect_title")
    val link_device_protect_desc: String get() = I18n.tr("link_device_protect_desc")
    val link_device_secret_note: String get() = I18n.tr("link_device_secret_note")
    val link_device_password_hint: String get() = I18n.tr("link_device_password_hint")
    val link_device_pin_hint: String get() = I18n.tr("link_device_pin_hint")
    val link_device_failed: String get() = I18n.tr("link_device_failed")

    // — Nom, effacement des messages, stockage, vérification, groupe
    val settings_name_label: String get() = I18n.tr("settings_name_label")
    /**
     * settings_wipe_messages_question and its subtitle are separate from
     * settings_storage_wipe_messages near the end.
     */
    val settings_wipe_messages_question: String get() = I18n.tr("settings_wipe_messages_question")
    val settings_wipe_messages_subtitle: String get() = I18n.tr("settings_wipe_messages_subtitle")
    /**
     * settings_storage_total is separate from storage_total in the storage block.
     */
    val settings_storage_total: String get() = I18n.tr("settings_storage_total")
    /**
     * This reads a different key from `about_version`, which takes both version and build. The two
     * are not interchangeable.
     */
    fun settings_version(version: String) = I18n.fmt("settings_version", version)
    /**
     * verify_not_yet, verify_remove and verify_mark_done are separate from verify_mark and
     * verify_revoke in the verification block.
     */
    val verify_not_yet: String get() = I18n.tr("verify_not_yet")
    val verify_remove: String get() = I18n.tr("verify_remove")
    val verify_mark_done: String get() = I18n.tr("verify_mark_done")
    /**
     * image_open_external is separate from file_open_chooser_title.
     */
    val image_open_external: String get() = I18n.tr("image_open_external")
    val group_call_title: String get() = I18n.tr("group_call_title")
    val group_call_start_cd: String get() = I18n.tr("group_call_start_cd")

    // Appels de groupe
    val group_call_failed: String get() = I18n.tr("group_call_failed")
    /**
     * group_call_incoming and group_call_ignore take no name. group_call_initiated_by earlier is
     * the entry that takes one.
     */
    val group_call_incoming: String get() = I18n.tr("group_call_incoming")
    val group_call_ignore: String get() = I18n.tr("group_call_ignore")
    val group_call_e2ee: String get() = I18n.tr("group_call_e2ee")
    val group_call_participants: String get() = I18n.tr("group_call_participants")
    val group_call_speaking: String get() = I18n.tr("group_call_speaking")
    /**
     * This key is separate from `group_you`, so the "you" label in group calls can be translated
     * independently.
     */
    val group_call_you: String get() = I18n.tr("group_call_you")
    /**
     * group_call_mic_toggle and group_call_camera_toggle are one key each, unlike the on/off pairs
     * for one-to-one calls.
     */
    val group_call_mic_toggle: String get() = I18n.tr("group_call_mic_toggle")
    val group_call_camera_toggle: String get() = I18n.tr("group_call_camera_toggle")
    /**
     * group_call_active is separate from chat_group_call_active, and call_ongoing is another key.
     */
    val group_call_active: String get() = I18n.tr("group_call_active")
    val call_ongoing: String get() = I18n.tr("call_ongoing")
    val group_call_join: String get() = I18n.tr("group_call_join")
    val group_call_return: String get() = I18n.tr("group_call_return")
    /**
     * The beta header and the group-calls setting label and description are fixed texts. They
     * carry no on/off state.
     */
    val settings_beta_header: String get() = I18n.tr("settings_beta_header")
    val settings_group_calls_label: String get() = I18n.tr("settings_group_calls_label")
    val settings_group_calls_desc: String get() = I18n.tr("settings_group_calls_desc")

    // — Galerie, appareils, barre latérale, fil de discussion, paramètres —
    val call_error_no_camera: String get() = I18n.tr("call_error_no_camera")
    /**
     * The name fills the gallery title unchanged.
     */
    fun media_gallery_title_named(name: String) = I18n.fmt("media_gallery_title_named", name)
    /**
     * date is a String already formatted by the caller, and no locale date formatting happens
     * here.
     */
    fun settings_security_device_since(date: String) = I18n.fmt("settings_security_device_since", date)
    val sidebar_tab_chat: String get() = I18n.tr("sidebar_tab_chat")
    /**
     * Chat, groups and calls each have an empty-state title and subtitle, but contacts has only a
     * subtitle key here.
     */
    val sidebar_empty_chat_title: String get() = I18n.tr("sidebar_empty_chat_title")
    val sidebar_empty_chat_subtitle: String get() = I18n.tr("sidebar_empty_chat_subtitle")
    val sidebar_empty_groups_title: String get() = I18n.tr("sidebar_empty_groups_title")
    val sidebar_empty_groups_subtitle: String get() = I18n.tr("sidebar_empty_groups_subtitle")
    val sidebar_empty_contacts_subtitle: String get() = I18n.tr("sidebar_empty_contacts_subtitle")
    val sidebar_empty_calls_title: String get() = I18n.tr("sidebar_empty_calls_title")
    val sidebar_empty_calls_subtitle: String get() = I18n.tr("sidebar_empty_calls_subtitle")
    val reset_confirm_message: String get() = I18n.tr("reset_confirm_message")
    /**
     * new_conv_no_contacts and new_conv_no_results are two distinct empty states. The caller tells
     * them apart.
     */
    val new_conv_no_contacts: String get() = I18n.tr("new_conv_no_contacts")
    val new_conv_no_results: String get() = I18n.tr("new_conv_no_results")
    /**
     * thread_status_online and thread_status_offline are a pair that the caller chooses between.
     */
    val thread_empty_select: String get() = I18n.tr("thread_empty_select")
    val thread_status_online: String get() = I18n.tr("thread_status_online")
    val thread_status_offline: String get() = I18n.tr("thread_status_offline")
    val thread_empty_no_messages: String get() = I18n.tr("thread_empty_no_messages")
    val thread_empty_start_e2ee: String get() = I18n.tr("thread_empty_start_e2ee")
    /**
     * The compose_* labels are separate from chat_cd_send and chat_cd_record.
     */
    val compose_send_voice: String get() = I18n.tr("compose_send_voice")
    val compose_attach_file: String get() = I18n.tr("compose_attach_file")
    val compose_record_voice: String get() = I18n.tr("compose_record_voice")
    val drop_overlay_text: String get() = I18n.tr("drop_overlay_text")
    /**
     * call_no_answer and call_ended are separate from call_subtitle_no_answer and
     * call_status_ended.
     */
    val call_no_answer: String get() = I18n.tr("call_no_answer")
    val call_ended: String get() = I18n.tr("call_ended")
    /**
     * call_status_video_suffix is read on its own. Nothing here joins it to another status.
     */
    val call_status_video_suffix: String get() = I18n.tr("call_status_video_suffix")
    val close_prompt_message: String get() = I18n.tr("close_prompt_message")
    /**
     * call_waiting_video is separate from call_waiting in the history block.
     */
    val call_waiting_video: String get() = I18n.tr("call_waiting_video")
    val msg_preview_attachment: String get() = I18n.tr("msg_preview_attachment")
    /**
     * The name fills the reply banner unchanged.
     */
    fun reply_banner_to(name: String) = I18n.fmt("reply_banner_to", name)
    val sender_me: String get() = I18n.tr("sender_me")
    /**
     * `personTitle` is inserted unchanged. The incoming and outgoing variants read separate keys.
     */
    fun call_status_incoming(personTitle: String) = I18n.fmt("call_status_incoming", personTitle)
    fun call_status_outgoing(personTitle: String) = I18n.fmt("call_status_outgoing", personTitle)
    /**
     * time_label_today and time_label_yesterday are fixed. Any date beyond these two needs a
     * formatted String elsewhere.
     */
    val time_label_yesterday: String get() = I18n.tr("time_label_yesterday")
    val time_label_today: String get() = I18n.tr("time_label_today")
    /**
     * This is a separate key from `time_label_yesterday`, so the capitalized form must be kept in
     * every language.
     */
    val time_label_yesterday_cap: String get() = I18n.tr("time_label_yesterday_cap")
    val settings_section_profile: String get() = I18n.tr("settings_section_profile")
    val settings_profile_subtitle: String get() = I18n.tr("settings_profile_subtitle")
    val settings_profile_status_label: String get() = I18n.tr("settings_profile_status_label")
    val settings_security_subtitle: String get() = I18n.tr("settings_security_subtitle")
    val settings_security_locking: String get() = I18n.tr("settings_security_locking")
    val settings_security_active_sessions: String get() = I18n.tr("settings_security_active_sessions")
    val settings_security_no_devices: String get() = I18n.tr("settings_security_no_devices")
    val settings_security_sessions_note: String get() = I18n.tr("settings_security_sessions_note")
    val settings_security_critical_zone: String get() = I18n.tr("settings_security_critical_zone")
    /**
     * settings_privacy_subtitle heads the privacy texts that follow: read receipts, typing
     * indicator, global auto-destruct and close behavior. Each of these is a fixed key.
     */
    val settings_privacy_subtitle: String get() = I18n.tr("settings_privacy_subtitle")
    val settings_privacy_read_receipts_label: String get() = I18n.tr("settings_privacy_read_receipts_label")
    val settings_privacy_read_receipts_desc: String get() = I18n.tr("settings_privacy_read_receipts_desc")
    val settings_privacy_typing_indicator_label: String get() = I18n.tr("settings_privacy_typing_indicator_label")
    val settings_privacy_typing_indicator_desc: String get() = I18n.tr("settings_privacy_typing_indicator_desc")
    val settings_privacy_global_autodestruct: String get() = I18n.tr("settings_privacy_global_autodestruct")
    /**
     * settings_privacy_close_behavior and the close-to-tray label and description are separate
     * from the close_* prompt texts.
     */
    val settings_privacy_close_behavior: String get() = I18n.tr("settings_privacy_close_behavior")
    val settings_privacy_close_to_tray_label: String get() = I18n.tr("settings_privacy_close_to_tray_label")
    val settings_privacy_close_to_tray_desc: String get() = I18n.tr("settings_privacy_close_to_tray_desc")
    /**
     * The storage subtitle, maintenance header, clear downloads, wipe messages and note are fixed
     * texts with no sizes inserted.
     */
    val settings_storage_subtitle: String get() = I18n.tr("settings_storage_subtitle")
    val settings_storage_maintenance_header: String get() = I18n.tr("settings_storage_maintenance_header")
    val settings_storage_clear_downloads: String get() = I18n.tr("settings_storage_clear_downloads")
    val settings_storage_wipe_messages: String get() = I18n.tr("settings_storage_wipe_messages")
    val settings_storage_note: String get() = I18n.tr("settings_storage_note")
    /**
     * settings_about_cryptography and settings_about_links are separate from about_section_crypto
     * and about_section_links.
     */
    val settings_about_cryptography: String get() = I18n.tr("settings_about_cryptography")
    val settings_about_links: String get() = I18n.tr("settings_about_links")
    /**
     * Here `deviceId` is an Int, formatted by `fmt`, and used as the fallback when a device has no
     * name.
     */
    fun settings_security_device_fallback(deviceId: Int) = I18n.fmt("settings_security_device_fallback", deviceId)
    /**
     * The order is (osName, name). Swapping them puts the OS where the device name belongs.
     */
    fun settings_security_device_subtitle(osName: String, name: String) = I18n.fmt("settings_security_device_subtitle", osName, name)
    /**
     * `mb` is a String already formatted by the caller, so rounding and the decimal separator are
     * decided before this call.
     */
    fun settings_storage_legend_database(mb: String) = I18n.fmt("settings_storage_legend_database", mb)
    /**
     * mb is preformatted, as in settings_storage_legend_database, and is inserted unchanged.
     */
    fun settings_storage_legend_files(mb: String) = I18n.fmt("settings_storage_legend_files", mb)
    /**
     * link_device_footer and link_device_completing_status are fixed texts.
     */
    val link_device_footer: String get() = I18n.tr("link_device_footer")
    val link_device_completing_status: String get() = I18n.tr("link_device_completing_status")
    /**
     * link_device_inputs_mismatch is separate from pin_setup_mismatch and
     * account_error_password_mismatch.
     */
    val link_device_inputs_mismatch: String get() = I18n.tr("link_device_inputs_mismatch")
    /**
     * add_contact_code_empty_error and group_create_name_required are fixed. The caller detects
     * the empty input.
     */
    val add_contact_code_empty_error: String get() = I18n.tr("add_contact_code_empty_error")
    val group_create_name_required: String get() = I18n.tr("group_create_name_required")
    /**
     * unlock_password_prompt and unlock_pin_prompt are two keys. The caller reads the one for the
     * active method.
     */
    val unlock_password_prompt: String get() = I18n.tr("unlock_password_prompt")
    val unlock_storage_footer: String get() = I18n.tr("unlock_storage_footer")
    /**
     * unlock_vault_corrupted and unlock_vault_not_found are distinct keys, so the caller must tell
     * these failures apart.
     */
    val unlock_vault_corrupted: String get() = I18n.tr("unlock_vault_corrupted")
    val unlock_vault_not_found: String get() = I18n.tr("unlock_vault_not_found")
    /**
     * unlock_pin_wrong and unlock_password_wrong are separate from error_password_incorrect.
     */
    val unlock_pin_wrong: String get() = I18n.tr("unlock_pin_wrong")
    val unlock_password_wrong: String get() = I18n.tr("unlock_password_wrong")
    /**
     * verify_fingerprint_unavailable_until_exchange and verify_comparison_instructions are fixed
     * texts that take no fingerprint.
     */
    val verify_fingerprint_unavailable_until_exchange: String get() = I18n.tr("verify_fingerprint_unavailable_until_exchange")
    val verify_comparison_instructions: String get() = I18n.tr("verify_comparison_instructions")
    /**
     * The name fills the template unchanged.
     */
    fun verify_contact_fingerprint(name: String) = I18n.fmt("verify_contact_fingerprint", name)
    /**
     * ttl_option_custom and contact_ttl_global are fixed labels. A custom duration is not passed
     * in here.
     */
    val ttl_option_custom: String get() = I18n.tr("ttl_option_custom")
    val contact_ttl_global: String get() = I18n.tr("contact_ttl_global")
    /**
     * `label` is expected to be an already-localized TTL label, and is inserted as is.
     */
    fun group_ttl_current_global(label: String) = I18n.fmt("group_ttl_current_global", label)
    // Valeurs par défaut localisées
    val device_name_default: String get() = I18n.tr("device_name_default")
    /**
     * link_device_no_provision_message is a fixed text with no device detail.
     */
    val link_device_no_provision_message: String get() = I18n.tr("link_device_no_provision_message")
    // Erreurs d'envoi localisées
    val error_send_no_server_connection: String get() = I18n.tr("error_send_no_server_connection")
    /**
     * error_no_recipient_device and error_send_max_retries are fixed. The retry count is not
     * passed in.
     */
    val error_no_recipient_device: String get() = I18n.tr("error_no_recipient_device")
    val error_send_max_retries: String get() = I18n.tr("error_send_max_retries")
    /**
     * The HTTP status is passed as an Int. For example, 503 is printed as "503", with no mapping
     * to a message.
     */
    fun error_server_http_code(code: Int) = I18n.fmt("error_server_http_code", code)
    /**
     * error_send_failed, error_group_no_recipients and error_send_to_group_failed are three
     * distinct send failures.
     */
    val error_send_failed: String get() = I18n.tr("error_send_failed")
    val error_group_no_recipients: String get() = I18n.tr("error_group_no_recipients")
    val error_send_to_group_failed: String get() = I18n.tr("error_send_to_group_failed")
    /**
     * error_file_send_failed and error_file_save_failed are separate from chat_file_save_failed.
     */
    val error_file_send_failed: String get() = I18n.tr("error_file_send_failed")
    val error_file_save_failed: String get() = I18n.tr("error_file_save_failed")
    /**
     * This key is distinct from `error_no_recipient_device` above, even though both concern
     * missing recipient devices.
     */
    val send_error_no_recipient_devices: String get() = I18n.tr("send_error_no_recipient_devices")
    // Libellés des phases de transfert
    val transfer_phase_encrypting: String get() = I18n.tr("transfer_phase_encrypting")
    /**
     * There is one label per transfer phase. S tracks no phase, so the caller reads the label for
     * the phase it is in.
     */
    val transfer_phase_uploading: String get() = I18n.tr("transfer_phase_uploading")
    val transfer_phase_downloading: String get() = I18n.tr("transfer_phase_downloading")
    val transfer_phase_decrypting: String get() = I18n.tr("transfer_phase_decrypting")
    // Réinitialisation d'identité
    val chat_identity_reset: String get() = I18n.tr("chat_identity_reset")
    // Informations sur les utilisations de l'invitation
    val invite_uses_info_unique: String get() = I18n.tr("invite_uses_info_unique")
    /**
     * The Int is formatted through `fmt`. The single-use case has its own fixed key,
     * `invite_uses_info_unique`.
     */
    fun invite_uses_info_n(n: Int) = I18n.fmt("invite_uses_info_n", n)

    /** Nombre d'appareils liés, au pluriel selon la quantité. */
    fun linked_devices_count(quantity: Int) = I18n.plural("linked_devices_count", quantity)

    /** Titre de notification de messages groupés (pluriel, localisé). */
    fun notif_secure_messages(quantity: Int) = I18n.plural("notif_secure_messages", quantity)
}

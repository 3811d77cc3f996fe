/*
 * Sets up the desktop entry point and the top-level windows that are built around a
 * ChatController. main either hands off to the group-call child process, when launched with the
 * IPC marker argument, or starts the Compose application whose body is appContent. The server
 * address is resolved once, when the top-level properties initialize. An explicit system property
 * wins, then a session's stored URL, then a default chosen by build type. Each call-related
 * composable reads a StateFlow from the controller and returns without opening a window unless the
 * state matches, so these windows appear and disappear purely as that state changes. Each window
 * they open is passed to ScreenCaptureGuard through CaptureShield.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.call.group.child.runGroupCallChild
import com.cyvofen.govchat.desktop.call.group.ipc.GroupCallIpc
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.provisioning.StoreSecurityMode
import com.cyvofen.govchat.desktop.security.ScreenCaptureGuard
import com.cyvofen.govchat.desktop.ui.theme.DesktopTheme
import org.jetbrains.skia.Image

private const val PROD_SERVER_BASE_URL = "https://prod-server.example"
private const val PREPROD_SERVER_BASE_URL = "http://203.0.113.10:8080"

/**
 * Read once, when the file's top-level properties initialize; a blank value counts as unset, so
 * setting the property to an empty string overrides nothing.
 */
private val EXPLICIT_SERVER_OVERRIDE: String? = System.getProperty("omniiasec.server.baseUrl")
    ?.takeIf { it.isNotBlank() }

/**
 * The override is used if present; otherwise a packaged release gets the production address and
 * any other run gets the preproduction one.
 */
internal val DEFAULT_SERVER_BASE_URL: String =
    EXPLICIT_SERVER_OVERRIDE
        ?: if (RuntimeEnv.packagedRelease) PROD_SERVER_BASE_URL else PREPROD_SERVER_BASE_URL

/**
 * Precedence is override, then the session's own serverBaseUrl, then the default, so a system
 * property beats even a persisted session.
 */
internal fun serverBaseUrlFor(session: PersistedSession): String =
    EXPLICIT_SERVER_OVERRIDE
        ?: session.serverBaseUrl
        ?: DEFAULT_SERVER_BASE_URL

/**
 * Targets 85% of the primary screen in logical units, clamped below at 960x640 and above by the
 * screen itself. Example: a 2560x1440 screen at scale 2.0 is 1280x720 logical, so the result is
 * 1088x640, because the height floor of 640 replaces 612. Any AWT failure, such as a headless
 * environment, yields the 1280x800 fallback.
 */
internal fun initialWindowSize(): DpSize {
    val fallback = DpSize(1280.dp, 800.dp)
    return runCatching {
        val toolkitSize = java.awt.Toolkit.getDefaultToolkit().screenSize
        val gc = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        // A zero or negative scale would make the division infinite or flip its sign, so it is
        // treated as 1.0.
        val scale = gc.defaultTransform.scaleX.takeIf { it > 0.0 } ?: 1.0
        val logicalWidth = toolkitSize.width / scale
        val logicalHeight = toolkitSize.height / scale
        // coerceAtMost runs after coerceAtLeast, so on a screen narrower than 960 logical units
        // the window takes the full width rather than the floor.
        val width = (logicalWidth * 0.85).coerceAtLeast(960.0).coerceAtMost(logicalWidth)
        val height = (logicalHeight * 0.85).coerceAtLeast(640.0).coerceAtMost(logicalHeight)
        DpSize(width.toFloat().dp, height.toFloat().dp)
    }.getOrDefault(fallback)
}

fun main(args: Array<String>) {
    // The same executable also serves as the group-call child process; branching first keeps the
    // child from reaching the rendering property and the main application.
    if (args.contains(GroupCallIpc.CHILD_ARG)) {
        runGroupCallChild(args)
        return
    }
    // Set before application starts, so Java2D sees it when its rendering pipeline initializes; it
    // turns off the XRender pipeline.
    System.setProperty("sun.java2d.xrender", "false")
    // The application body is appContent (AppContent.kt).
    application(content = appContent)
}

@Composable
internal fun NotificationBridge(controller: ChatController, trayState: TrayState, windowFocused: Boolean) {
    // rememberUpdatedState lets the long-lived collector below read the current focus without
    // restarting, which would otherwise re-subscribe to the notification flow on every focus
    // change.
    val focused = rememberUpdatedState(windowFocused)
    LaunchedEffect(controller) {
        controller.notifications.collect { notification ->
            if (!focused.value) {
                DesktopNotifier.notifyMessage(trayState)
            }
        }
    }
    // Regaining focus clears any shown message notifications; losing focus does nothing here.
    LaunchedEffect(windowFocused) {
        if (windowFocused) {
            DesktopNotifier.clearMessages()
        }
    }
}

@Composable
internal fun rememberAppIcon(): BitmapPainter {
    // remember keeps the decoded bitmap for the life of this composition, so each window decodes
    // the logo once rather than on every recomposition. The !! means a missing resource throws at
    // first composition.
    return remember {
        val bytes = ChatController::class.java.getResourceAsStream("/ic_app_logo.png")!!.use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}

@Composable
internal fun CaptureShield(window: java.awt.Window) {
    // Keyed on the window, so protection runs once per AWT window and again only if a different
    // window is passed.
    LaunchedEffect(window) {
        ScreenCaptureGuard.protect(window)
    }
}

@Composable
internal fun GroupCallWindow(controller: ChatController) {
    val state by controller.groupCallController.state.collectAsState()
    val videoFrames by controller.groupCallController.videoFrames.collectAsState()
    // Every state other than Idle and Incoming shows this window; invitations are handled by
    // IncomingGroupCallWindow.
    if (state is GroupCallState.Idle || state is GroupCallState.Incoming) return
    val micOn by controller.groupCallController.isMicEnabled.collectAsState()
    val camOn by controller.groupCallController.isCameraEnabled.collectAsState()
    val gc = controller.groupCallController
    val estModerateur by gc.estModerateur.collectAsState()
    val estProprietaire by gc.estProprietaire.collectAsState()
    val initiatorId by gc.initiatorId.collectAsState()
    val retiree by gc.moderationInitiateurRetiree.collectAsState()
    val coupe by gc.coupeParModerateur.collectAsState()
    val maMain by gc.maMainLevee.collectAsState()
    // Kept as a State rather than delegated, so the focus effect can read the latest value from
    // inside its coroutine.
    val focus = controller.groupCallController.focusRequest.collectAsState()
    val groupId = when (val s = state) {
        is GroupCallState.Joining -> s.groupId
        is GroupCallState.Active -> s.groupId
        else -> null
    }
    // Falls back to the generic title when the state carries no group id.
    val groupName = groupId?.let { controller.groupTitle(it) } ?: S.group_call_title
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(920.dp, 640.dp),
    )
    val painter = rememberAppIcon()
    Window(
        onCloseRequest = { controller.groupCallController.leave() },
        state = windowState,
        title = S.group_call_title + " \u00b7 " + groupName,
        icon = painter,
        resizable = true,
    ) {
        CaptureShield(window)
        // Bring the call window forward whenever a focus request is emitted.
        LaunchedEffect(focus.value) {
            // The effect restarts on each new focus value, building a GroupCallWindowFocusEffect
            // from the window state, the focus State and the window scope, then invoking it
            // immediately.
            GroupCallWindowFocusEffect(windowState, focus, this@Window)()
        }
        DesktopTheme {
            GroupCallScreen(
                controller = controller,
                groupName = groupName,
                groupCallController = gc,
                state = state,
                videoFrames = videoFrames,
                micOn = micOn,
                camOn = camOn,
                estModerateur = estModerateur,
                estProprietaire = estProprietaire,
                initiatorId = initiatorId,
                initiateurRetiree = retiree,
                coupeParModerateur = coupe,
                maMainLevee = maMain,
            )
        }
    }
}

@Composable
internal fun IncomingGroupCallWindow(controller: ChatController) {
    val state by controller.groupCallController.state.collectAsState()
    // Only the Incoming state produces this popup, and the title carried by the invitation takes
    // priority over the locally known group title.
    val st = state as? GroupCallState.Incoming ?: return
    val groupName = st.title ?: controller.groupTitle(st.groupId)
    val winState = rememberWindowState(
        position = WindowPosition(Alignment.TopEnd),
        size = DpSize(380.dp, 132.dp),
    )
    val painter = rememberAppIcon()
    // Undecorated, always on top and placed at the top-right corner, so it acts as a
    // notification-style popup; closing it dismisses the invitation.
    Window(
        onCloseRequest = { controller.groupCallController.dismissIncoming() },
        state = winState,
        title = S.group_call_incoming,
        icon = painter,
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        CaptureShield(window)
        DesktopTheme {
            IncomingGroupCallPopup(groupName = groupName, incoming = st, controller = controller)
        }
    }
}

@Composable
internal fun CallWindow(controller: ChatController) {
    // The State object itself is kept so CallWindowContent can observe later changes, while the
    // delegate drives this function's own decisions.
    val callStateRef = controller.callController.state.collectAsState()
    val callState by callStateRef
    // Only Outgoing and Active calls get this window; an incoming call is shown by
    // IncomingCallWindow.
    if (callState !is DesktopCallController.CallState.Outgoing &&
        callState !is DesktopCallController.CallState.Active
    ) return
    val isVideo = when (val s = callState) {
        is DesktopCallController.CallState.Incoming -> s.isVideo
        is DesktopCallController.CallState.Outgoing -> s.isVideo
        is DesktopCallController.CallState.Active -> s.isVideo
        else -> false
    }
    val localFrame = controller.callController.localFrame.collectAsState()
    val remoteFrame = controller.callController.remoteFrame.collectAsState()
    val remoteCameraOn = controller.callController.remoteCameraOn.collectAsState()
    // The size given here applies only on first composition; the effect below handles later
    // switches.
    val callWindowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = if (isVideo) DpSize(760.dp, 560.dp) else DpSize(400.dp, 600.dp),
    )
    // Resize and recenter when the call switches between audio and video.
    LaunchedEffect(isVideo) {
        // Video uses 760x560, while audio uses a narrow 400x600 layout.
        callWindowState.size = if (isVideo) DpSize(760.dp, 560.dp) else DpSize(400.dp, 600.dp)
        callWindowState.position = WindowPosition(Alignment.Center)
    }
    val painter = rememberAppIcon()
    Window(
        onCloseRequest = { controller.callController.hangup() },
        state = callWindowState,
        title = S.home_call_placeholder,
        icon = painter,
    ) {
        CaptureShield(window)
        DesktopTheme {
            CallWindowContent(
                controller = controller,
                isVideo = isVideo,
                callState = callStateRef,
                localFrame = localFrame,
                remoteFrame = remoteFrame,
                remoteCameraOn = remoteCameraOn,
            )
        }
    }
}

@Composable
internal fun IncomingCallWindow(controller: ChatController) {
    val callState by controller.callController.state.collectAsState()
    val st = callState as? DesktopCallController.CallState.Incoming ?: return
    val winState = rememberWindowState(
        position = WindowPosition(Alignment.TopEnd),
        size = DpSize(380.dp, 132.dp),
    )
    val painter = rememberAppIcon()
    Window(
        onCloseRequest = { controller.callController.reject() },
        state = winState,
        title = S.call_incoming_generic,
        icon = painter,
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        CaptureShield(window)
        DesktopTheme {
            IncomingCallPopup(incoming = st, controller = controller)
        }
    }
}

@Composable
internal fun CallWaitingWindow(controller: ChatController) {
    val waiting by controller.waitingCall.collectAsState()
    // A non-null waitingCall drives this popup; it is 150 dp tall, taller than the 132 dp incoming
    // popups.
    val w = waiting ?: return
    val winState = rememberWindowState(
        position = WindowPosition(Alignment.TopEnd),
        size = DpSize(380.dp, 150.dp),
    )
    Window(
        onCloseRequest = { controller.rejectWaitingCall() },
        state = winState,
        title = S.call_waiting,
        icon = rememberAppIcon(),
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        CaptureShield(window)
        DesktopTheme {
            CallWaitingPopup(waiting = w, controller = controller)
        }
    }
}

/**
 * With no stored session the user must link first; otherwise the app starts locked, and a missing
 * security mode defaults to PASSWORD.
 */
internal fun initialGate(): AppGate {
    if (!SessionStore.hasSession()) {
        return AppGate.Linking
    }
    val mode = SessionStore.readSecurityMode() ?: StoreSecurityMode.PASSWORD
    return AppGate.Locked(mode)
}

/**
 * Uses the same mode lookup as initialGate but returns the narrower Locked type and does not check
 * whether a session exists.
 */
internal fun lockedGate(): AppGate.Locked {
    val mode = SessionStore.readSecurityMode() ?: StoreSecurityMode.PASSWORD
    return AppGate.Locked(mode)
}

@Composable
internal fun DesktopRoot(
    gate: AppGate,
    onGateChange: (AppGate) -> Unit,
    windowFocused: MutableState<Boolean>,
) {
    // Copies the Compose window focus into the shared MutableState, so holders of that state see
    // the main window's current focus.
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focused) {
        windowFocused.value = focused
    }
    DesktopTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            DesktopRootContent(gate = gate, onGateChange = onGateChange)
        }
    }
}

package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.i18n.S

/** Asked on closing the unlocked window: keep running in the tray, or quit; optionally remembered. */
@Composable
fun CloseToTrayPrompt(onDone: (toTray: Boolean, remember: Boolean) -> Unit) {
    var rememberChoice by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp)) {
            Text(S.close_app_question, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            Text(S.close_prompt_message, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rememberChoice, onCheckedChange = { rememberChoice = it })
                Text(S.close_remember_choice)
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                OutlinedButton(onClick = { onDone(false, rememberChoice) }) { Text(S.tray_quit) }
                Button(onClick = { onDone(true, rememberChoice) }) { Text(S.close_minimize) }
            }
        }
    }
}

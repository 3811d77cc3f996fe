/*
 * Renders one clickable row that opens admin management, followed by a divider line. Clicking
 * anywhere on the full-width row sets the shared showManageAdmins state to true. This code never
 * sets it back to false, so resetting it is left to whatever reads that state. As an extension on
 * LazyItemScope, it is called from inside a lazy list item.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvofen.govchat.desktop.i18n.S

@Composable
fun LazyItemScope.ManageAdminsItem(showManageAdmins: MutableState<Boolean>){
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { showManageAdmins.value = true }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ){
        Icon(
            Icons.Default.Group,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onBackground
        )

        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = S.group_manage_admins,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium
            )
        }
    }


    // The divider sits outside the Row, so it is not part of the clickable area.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outline
    )
}

/*
 * Renders a deal document's heading in teal semibold, falling back to its document id when the
 * title is empty or whitespace only.
 */
package com.fenvolia.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.DealDocument
import com.fenvolia.app.ui.theme.Teal

@Composable
internal fun DocumentTitleText(doc: DealDocument) {
    Text(
        doc.title.ifBlank { doc.documentId },
        color = Teal,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

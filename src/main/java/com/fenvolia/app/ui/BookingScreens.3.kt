package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.SmartDeal
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.ui.theme.navy
import com.fenvolia.app.ui.theme.teal
import kotlinx.coroutines.launch

// Smart-deal section of a booking: the signing steps, document pages and the buttons that move the deal forward.
@Composable
private fun SmartDealCard(booking: Booking, isOwner: Boolean, isRenter: Boolean) {
    val deal = FenvoliaStore.dealFor(booking.id)
    // With no deal stored, a default SmartDeal stands in, so the checks below read its fields
    // without null handling.
    val sd = deal?.smartDeal ?: SmartDeal()
    // One flag covers document upload, document check and paper-scan check. It is passed into each
    // suspend call, and the buttons stay disabled while it is true.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only the owner can start or drive the deal, and only in the Documents, Signed or Active
    // booking states.
    val canUse = isOwner && (booking.status == BookingStatus.Documents ||
        booking.status == BookingStatus.Signed || booking.status == BookingStatus.Active)
    // Busy is set before the coroutine launches, so the buttons disable on the next recomposition
    // rather than after the upload starts.
    val docLauncher = rememberPhoneMedia(isScan = true, onJpeg = { jpeg ->
        busy.value = true
        scope.launch { attachSmartDealDocument(booking, jpeg, busy) }
    })

    // An idle deal the owner cannot start yet shows the owner only the title and stage. The renter
    // sees nothing.
    if (sd.stage == "idle" && !canUse) {
        if (isOwner) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Оформление передачи", color = navy, fontWeight = FontWeight.SemiBold)
                    Text(smartDealStageRu(sd.stage), color = teal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        return
    }

    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Оформление передачи", color = navy, fontWeight = FontWeight.SemiBold)
            Text(
                if (sd.stage == "idle")
                    "Сфотографируйте документ арендатора, сверьте данные и соберите комплект."
                else
                    "Сфотографировать документ → сверить с профилем → сформировать комплект → печать или подпись в кабинете.",
                color = Color.Gray, fontSize = 12.sp,
            )
            Text(smartDealStageRu(sd.stage), color = teal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

            if (canUse && sd.stage == "idle") {
                PrimaryButton("Оформить передачу имущества", onClick = { FenvoliaStore.startSmartDeal(booking.id) })
            }

            // Upload and check run only while a deal is in progress. They are hidden once it is
            // idle, complete or signed by both parties.
            if (isOwner && sd.stage != "idle" && sd.stage != "complete" && sd.stage != "signed_both") {
                Text(
                    "Распознавание не подтверждает подлинность документа. Подпись в приложении — не УКЭП.",
                    color = Color.Gray, fontSize = 11.sp,
                )
                if (sd.pages.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the first two pages are shown as thumbnails, whatever the page
                        // count.
                        sd.pages.take(2).forEach { p ->
                            val url = mediaUrl(p)
                            AsyncImage(
                                model = url,
                                contentDescription = null,
                                modifier = Modifier.width(72.dp).height(56.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
                PhoneMediaButtons(docLauncher, !busy.value, false)
                // Checking is offered only after at least one page has been captured.
                if (sd.pages.isNotEmpty()) {
                    PrimaryButton(
                        if (busy.value) "Проверяем…" else "Проверить документ",
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            scope.launch { checkSmartDealDocument(booking, busy) }
                        },
                    )
                }
            }

            if (sd.stage == "match_ok" && isOwner) {
                GhostButton("Сформировать документы", onClick = { FenvoliaStore.generateSmartDealPack(booking.id) })
            }
            // Generating from the profile without a match is offered only when recognition is not
            // configured.
            if (sd.stage == "needs_clarification" && isOwner && !sd.ocrConfigured) {
                GhostButton("Сформировать из профиля без сверки", onClick = {
                    FenvoliaStore.generateSmartDealPack(booking.id, allowUnsafe = true)
                })
            }
            // A mismatch offers no way forward. Both parties see only this note.
            if (sd.stage == "mismatch") {
                Text(
                    "Несовпадение с профилем. Автокомплект не запускается.",
                    color = Color(0xFFC2410C), fontSize = 12.sp,
                )
            }

            if (sd.stage == "documents_ready" && isOwner) {
                GhostButton("Бумажная подпись", onClick = { FenvoliaStore.chooseSmartDealSigning(booking.id, "paper") })
                PrimaryButton("Подписать электронно", onClick = {
                    FenvoliaStore.chooseSmartDealSigning(booking.id, "in_app")
                })
            }

            if (sd.signing.method == "in_app") {
                // Each party sees the button until their own flag is set. A user who is both owner
                // and renter keeps it until both flags are set.
                val needSign = (isRenter && !sd.signing.tenantSigned) || (isOwner && !sd.signing.landlordSigned)
                if (needSign) {
                    PrimaryButton("Отметка подписи в кабинете", onClick = {
                        FenvoliaStore.sign(booking.id)
                    })
                }
            }

            if (sd.signing.method == "paper") {
                val needPaper = (isRenter && !sd.signing.tenantSigned) || (isOwner && !sd.signing.landlordSigned)
                if (needPaper) {
                    // This launcher exists only while the party still owes a paper signature and
                    // leaves composition once they have signed.
                    val papers = rememberPhoneMedia(isScan = true, onJpeg = { jpeg ->
                        busy.value = true
                        scope.launch { checkSmartDealPaper(booking, jpeg, busy) }
                    })
                    // With 3 scans this reads "Сканов: 3". With none, the label is empty and not
                    // drawn.
                    val scansLabel = if (sd.signing.paperScans.isNotEmpty()) "Сканов: ${sd.signing.paperScans.size}" else ""
                    if (scansLabel.isNotEmpty()) {
                        Text(scansLabel, color = Color.Gray, fontSize = 12.sp)
                    }
                    PhoneMediaButtons(papers, !busy.value, false)
                    GhostButton("Подтвердить бумажную подпись", onClick = {
                        FenvoliaStore.confirmSmartDealPaper(booking.id)
                    })
                }
            }

            // Closing depends only on both signed flags, not on the signing method.
            if (isOwner && sd.signing.tenantSigned && sd.signing.landlordSigned && sd.stage != "complete") {
                PrimaryButton("Закрыть оформление", onClick = {
                    FenvoliaStore.markSmartDealComplete(booking.id)
                })
            }

            // Cancel follows the same in-progress rule as the upload controls.
            if (isOwner && sd.stage != "idle" && sd.stage != "complete" && sd.stage != "signed_both") {
                TextButton(onClick = { FenvoliaStore.cancelSmartDeal(booking.id) }) { Text("Отменить") }
            }
        }
    }
}

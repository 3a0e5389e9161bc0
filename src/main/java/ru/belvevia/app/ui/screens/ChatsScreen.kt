/*
 * Renders the chat section, showing either the list of conversation threads or the message view of
 * one open thread. ChatsScreen reads the ChatsViewModel state (threads, loading, openThreadId) and
 * hands the whole screen to ChatDetail while openThreadId is positive; going back sets it to 0 and
 * reloads the threads. ChatDetail points the AppViewModel's SSE stream at the open thread and
 * polls the view model in a loop while it is shown. When ChatDetail leaves composition, it
 * restores the "threads" subscription. ThreadRow draws one thread summary, and formatDateTime
 * turns epoch-second timestamps into short labels.
 */
package ru.belvevia.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import ru.belvevia.app.KratApp
import ru.belvevia.app.data.model.ThreadItem
import ru.belvevia.app.data.repo.Repository
import ru.belvevia.app.data.sse.SseClient
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.logic.ChatsViewModel
import ru.belvevia.app.ui.components.EmptyState
import ru.belvevia.app.ui.theme.bg
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.card
import ru.belvevia.app.ui.theme.faint
import ru.belvevia.app.ui.theme.ink
import ru.belvevia.app.ui.theme.line
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.ok

@Composable
fun ChatsScreen(vm: ChatsViewModel, appVm: AppViewModel) {
    // This effect sits before the branch below, so it stays in composition while a thread is open
    // and does not rerun on return, which is why onBack calls loadThreads itself.
    LaunchedEffect(Unit) { vm.loadThreads() }
    // A positive id means a thread is open, and 0 is the "none open" value that onBack writes
    // back.
    if (vm.openThreadId > 0) {
        ChatDetail(
            vm = vm, appVm = appVm,
            onBack = {
                vm.openThreadId = 0
                vm.loadThreads()
            }
        )
        // Returning here means the list UI is not composed at all while the detail view is shown.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Text("Чаты", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.headlineSmall)

        when {
            // The spinner appears only when there is nothing to show yet; during a reload with
            // cached threads, the old list stays on screen instead.
            vm.loading && vm.threads.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(color = brand) }
            vm.threads.isEmpty() -> EmptyState("💬", "Диалогов пока нет",
                "Откройте объект и напишите хозяину — ответ придёт мгновенно")
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by thread id keeps each row's state tied to its thread when the
                // order changes, and Compose requires these ids to be unique within the list.
                items(vm.threads, key = { it.id }) { thread ->
                    ThreadRow(thread) {
                        // Setting the id switches ChatsScreen to ChatDetail on the next
                        // recomposition, and open receives the same id.
                        vm.openThreadId = thread.id
                        vm.open(thread.id)
                    }
                }
                // The trailing spacer leaves room below the last card.
                item { Spacer(Modifier.height(20.dp)) }
            }
        }
    }
}

@Composable
private fun ThreadRow(item: ThreadItem, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(14.dp), color = card, shadowElevation = 1.dp,
        border = BorderStroke(1.dp, line)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(bg), contentAlignment = Alignment.Center) {
                // A null or blank cover falls back to the house emoji instead of requesting an
                // image.
                if (!item.listingCover.isNullOrBlank()) {
                    // The cover value is turned into a full URL by the repository before the image
                    // is loaded.
                    AsyncImage(
                        model = Repository.get(KratApp.instance).coverUrl(item.listingCover),
                        contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text("🏠", fontSize = 20.sp)
                }
            }
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // The weight with fill = false lets a short title take only its own width,
                    // while a long title is ellipsized instead of pushing the time off the row.
                    Text(item.listingTitle, style = MaterialTheme.typography.titleSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    Spacer(Modifier.weight(1f))
                    // A lastAt of zero or less means there is no timestamp, so the label is
                    // omitted, and formatDateTime would return "" for that value too.
                    if (item.lastAt > 0) {
                        Text(formatDateTime(item.lastAt), color = faint, fontSize = 11.sp)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The preview adds "Вы: " when the last message is the user's own and shows a
                    // prompt when the text is empty, and any unread count makes it bold and
                    // darker.
                    Text(
                        (if (item.lastMine) "Вы: " else "") + item.lastText.ifEmpty { "Начните диалог" },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (item.unread > 0) ink else muted,
                        fontWeight = if (item.unread > 0) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The count badge appears only while unread is positive.
                    if (item.unread > 0) {
                        Spacer(Modifier.width(8.dp))
                        Surface(shape = CircleShape, color = brand) {
                            Text(item.unread.toString(), color = Color.White, fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
                        }
                    }
                }
                Text("с " + item.partner, color = faint, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

@Composable
private fun ChatDetail(vm: ChatsViewModel, appVm: AppViewModel, onBack: () -> Unit) {
    // This is null if the open id is missing from the loaded list, and the header then falls back
    // to generic text.
    val thread = vm.threads.firstOrNull { it.id == vm.openThreadId }
    // The draft lives only in this composable, so it is lost when the user goes back to the list.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Мгновенный обмен через SSE + резервный опрос на случай обрыва.
    LaunchedEffect(Unit) {
        // The SSE channel name is built from the id, so thread 42 subscribes to "thread:42".
        appVm.restartSse("thread:" + vm.openThreadId)
        // The loop ends only when the effect is cancelled as ChatDetail leaves composition, with
        // delay acting as the cancellation point.
        while (true) {
            vm.poll()
            // Polling slows to every 3 s while SSE reports Connected and speeds up to every 1.5 s
            // otherwise, as a fallback for a dropped stream.
            delay(if (appVm.sseEvents.value is SseClient.SseEvent.Connected) 3_000L else 1_500L)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // This restores the list-level channel so the thread list keeps receiving events after
            // leaving the thread.
            appVm.restartSse("threads")
        }
    }

    // Keying on size scrolls only when messages are added or removed, not when existing ones
    // change; with 5 messages, the list scrolls to index 4.
    LaunchedEffect(vm.messages.size) {
        if (vm.messages.isNotEmpty()) listState.animateScrollToItem(vm.messages.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        // шапка диалога
        Surface(color = card, shadowElevation = 2.dp) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("‹ Чаты", color = brand) }
                Column(modifier = Modifier.weight(1f)) {
                    Text(thread?.listingTitle ?: "Диалог", style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // While the partner is typing, "печатает…" replaces the partner line.
                    Text(if (vm.partnerTyping) "печатает…" else "с " + (thread?.partner ?: ""),
                        color = if (vm.partnerTyping) ok else faint, fontSize = 12.sp,
                        fontWeight = if (vm.partnerTyping) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }

        // пузыри
        LazyColumn(modifier = Modifier.weight(1f), state = listState,
            contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The placeholder item exists only when there are no messages, so message positions
            // match list indexes for the auto-scroll above.
            if (vm.messages.isEmpty()) {
                item { Text("Начните диалог — напишите в первый раз", color = faint, fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(top = 40.dp), textAlign = TextAlign.Center) }
            }
            items(vm.messages, key = { it.id }) { message ->
                val mine = message.mine
                // Own messages are aligned to the end of the row, and the partner's messages to
                // the start.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                    // The smaller 4 dp corner forms the bubble's tail on the sender's side.
                    Surface(
                        shape = RoundedCornerShape(
                            topStart = 16.dp, topEnd = 16.dp,
                            bottomStart = if (mine) 16.dp else 4.dp, bottomEnd = if (mine) 4.dp else 16.dp
                        ),
                        color = if (mine) brand else card,
                        shadowElevation = if (mine) 0.dp else 1.dp,
                        border = if (mine) null else BorderStroke(1.dp, line),
                        modifier = Modifier.widthIn(max = 280.dp)
                    ) {
                        Column(modifier = Modifier.padding(10.dp, 7.dp)) {
                            Text(message.text, color = if (mine) Color.White else ink, fontSize = 14.sp, lineHeight = 19.sp)
                            Text(message.time, color = if (mine) Color.White.copy(alpha = 0.75f) else faint, fontSize = 10.sp)
                        }
                    }
                }
            }
        }

        // индикатор «печатает» — отдельная плашка над полем ввода
        if (vm.partnerTyping) {
            // This strip repeats the typing state above the input, in addition to the header text.
            Row(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "● ● ●",
                    color = ok,
                    fontSize = 10.sp,
                    letterSpacing = 2.sp
                )
                Spacer(Modifier.width(6.dp))
                Text("печатает…", color = ok, fontSize = 11.sp)
            }
        }

        // ввод
        Surface(color = card, shadowElevation = 10.dp) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Every change to the text, including deletions, calls notifyTyping.
                OutlinedTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        vm.notifyTyping()
                    },
                    placeholder = { Text("Сообщение…", color = faint) },
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp), modifier = Modifier.weight(1f),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brand, unfocusedBorderColor = line)
                )
                Spacer(Modifier.width(8.dp))
                // Text made only of whitespace counts as empty, so both the send button colour and
                // its clickability stay off.
                val canSend = draft.isNotBlank()
                Surface(shape = CircleShape, color = if (canSend) brand else line,
                    modifier = Modifier.clickable(enabled = canSend) {
                        // The text is captured before the draft is cleared, so the field empties
                        // at once while send receives the full message with an empty callback.
                        val text = draft; draft = ""
                        vm.send(text) {}
                    }) {
                    Text("➤", color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(10.dp))
                }
            }
        }
    }
}

/**
 * ts is in epoch seconds and is compared with the current date in the system zone; a time from
 * today shows as "HH:mm" (for example 14:05), a time from yesterday shows as "вчера", and anything
 * older shows as "d MMM" in the default locale.
 */
private fun formatDateTime(ts: Long): String {
    // Zero or negative timestamps produce an empty label instead of a 1970 date.
    if (ts <= 0) return ""
    val zone = ZoneId.systemDefault()
    val date = Instant.ofEpochSecond(ts).atZone(zone)
    val now = LocalDateTime.now()
    return when {
        date.toLocalDate() == now.toLocalDate() -> date.format(DateTimeFormatter.ofPattern("HH:mm"))
        date.toLocalDate() == now.minusDays(1).toLocalDate() -> "вчера"
        else -> date.format(DateTimeFormatter.ofPattern("d MMM"))
    }
}

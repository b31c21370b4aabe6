package info.melromex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import info.melromex.app.AppViewModel
import info.melromex.app.data.ApiException
import info.melromex.app.platform.SupportVisibility
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The support chat: the ticket list (paged), one ticket's thread (polled every 5 s, with read
 * receipts for the answers on screen), a new ticket and each ticket's settings. When the desk is
 * not configured, the other support channels open through onOpenUrl.
 */
@Composable
fun SupportChat(model: AppViewModel, onOpenUrl: (String) -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf(emptyList<JSONObject>()) }
    val configured = remember { mutableStateOf(true) }
    val moreTickets = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    var writing by remember { mutableStateOf(false) }
    val open = selected.value
    // The list is read afresh whenever it shows again, so unread counts and new tickets are current.
    LaunchedEffect(open, writing) {
        if (open != null || writing) return@LaunchedEffect
        tickets.value = emptyList()
        loadSupportTickets(tickets, model, configured, moreTickets, loaded, error)
    }
    if (open != null || writing) {
        TicketChat(model, open?.optInt("id"), { selected.value = null; writing = false }) { id ->
            writing = false
            selectTicket(JSONObject().put("id", id), selected)
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        ChatHeader("Поддержка", onDone)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (configured.value) item { OrbitPrimaryButton("Новое обращение", { writing = true }, Modifier.fillMaxWidth()) }
            else item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Чат поддержки сейчас недоступен. Напишите нам:", color = muted)
                    Action("Почта", Icons.Rounded.Email) { onOpenUrl("mailto:support@mail.example") }
                    Action("Поддержка в Telegram", Icons.AutoMirrored.Rounded.Send) { onOpenUrl("https://t.me/example_support") }
                }
            }
            if (error.value.isNotEmpty()) item { Text(error.value, color = MaterialTheme.colorScheme.error) }
            if (!loaded.value) item { CircularProgressIndicator() }
            else if (tickets.value.isEmpty() && configured.value) item {
                Text("Обращений пока нет. Опишите вопрос, и ответ придёт в этот чат.", color = muted)
            }
            val list = tickets.value
            items(list.size, key = { list[it].optInt("id") }) { index -> with(SupportChatTicketItem(list, selected)) { Content(index) } }
            if (moreTickets.value) item { with(SupportChatLoadButton(scope, model, tickets, configured, moreTickets, loaded, error)) { Content() } }
        }
    }
}

@Composable
private fun ChatHeader(title: String, back: () -> Unit, end: @Composable () -> Unit = {}) =
    Row(Modifier.fillMaxWidth().padding(start = 6.dp, end = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        OrbitBack(back)
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        end()
    }

/** One ticket's thread; a null id writes a new ticket, whose id then goes to created. */
@Composable
private fun TicketChat(model: AppViewModel, id: Int?, back: () -> Unit, created: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val rows = remember(id) { mutableStateOf(emptyList<JSONObject>()) }
    val more = remember(id) { mutableStateOf(false) }
    val ticket = remember(id) { mutableStateOf<JSONObject?>(null) }
    val loaded = remember(id) { mutableStateOf(id == null) }
    val error = remember(id) { mutableStateOf("") }
    val text = remember(id) { mutableStateOf("") }
    val pending = remember(id) { mutableStateOf<String?>(null) }
    val sending = remember(id) { mutableStateOf(false) }
    var key by remember(id) { mutableStateOf("") }
    val acknowledged = remember(id) { mutableLongStateOf(0L) }
    var settings by remember(id) { mutableStateOf(false) }
    val list = rememberLazyListState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    BackHandler(onBack = back)
    if (id != null) {
        LaunchedEffect(id) { ticketChatPoll(id, model, rows, more, ticket, loaded, error) }
        // Above the messages sits the "load more" row while older ones exist; receipts count messages.
        LaunchedEffect(id) {
            snapshotFlow { list.layoutInfo.visibleItemsInfo.map { it.index - if (more.value) 1 else 0 } }
                .collect(TicketReadReceipts(model, id, rows, acknowledged))
        }
        // While the thread is in front, notifications for this ticket stay quiet; coming back reloads it.
        DisposableEffect(id, lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    SupportVisibility.visible = true
                    SupportVisibility.ticketId = id
                    scope.launch { TicketReload(id, model, rows, more, ticket, loaded, error)() }
                } else if (event == Lifecycle.Event.ON_PAUSE) SupportVisibility.visible = false
            }
            lifecycle.addObserver(observer)
            TicketChatDisposable(lifecycle, observer)
        }
    }
    Column(Modifier.fillMaxSize()) {
        ChatHeader(ticket.value?.optString("title")?.ifBlank { null } ?: if (id == null) "Новое обращение" else "Обращение №$id", back) {
            if (id != null) IconButton({ settings = true }, Modifier.remoteFocus()) { Icon(Icons.Rounded.Settings, "Настройки обращения") }
        }
        if (!loaded.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), list, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (more.value && id != null) item {
                TextButton({
                    scope.launch {
                        try {
                            val page = model.supportMessages(id, rows.value.firstOrNull()?.optLong("id"))
                            rows.value = page.items() + rows.value
                            more.value = page.optBoolean("has_more")
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error.value = ticketError(e)
                        }
                    }
                }, Modifier.fillMaxWidth()) { Text("Загрузить ещё", color = cyan) }
            }
            val messages = rows.value
            items(messages.size, key = { messages[it].optLong("id") }) { with(TicketMessageItem(messages)) { Content(it) } }
            if (id == null && messages.isEmpty()) item { Text("Опишите вопрос: что случилось, на каком устройстве и сервере.", color = muted) }
            pending.value?.let { item { Text("Отправляется: $it", Modifier.fillMaxWidth(), color = muted, fontSize = 12.sp, textAlign = TextAlign.End) } }
        }
        if (error.value.isNotEmpty()) Text(error.value, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it.take(4_000) }, Modifier.weight(1f), placeholder = { Text("Сообщение") }, maxLines = 4)
            MelromexButton({
                // A retry of the same text keeps its key, so the server does not take it twice.
                val message = text.value.trim()
                if (pending.value != message) {
                    pending.value = message
                    key = UUID.randomUUID().toString()
                }
                sending.value = true
                scope.launch { TicketSubmit(id, created, ticket, text, pending, rows, more, error, sending, model, list, loaded, key)() }
            }, enabled = text.value.isNotBlank() && !sending.value) { Text("Отправить") }
        }
    }
    if (settings && id != null) TicketSettingsDialog(scope, model, id, ticket.value, {
        settings = false
        scope.launch { TicketReload(id, model, rows, more, ticket, loaded, error)() }
    }) { settings = false; back() }
}

@Composable
private fun TicketSettingsDialog(scope: CoroutineScope, model: AppViewModel, id: Int, ticket: JSONObject?, close: () -> Unit, deleted: () -> Unit) {
    val busy = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf(ticket?.optString("title").orEmpty()) }
    val closed = remember { mutableStateOf(ticket?.optBoolean("closed") == true) }
    val notify = remember { mutableStateOf(ticket?.optBoolean("notify", true) != false) }
    val error = remember { mutableStateOf<String?>(null) }
    val deleteError = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (deleting.value) "Удалить обращение?" else "Настройки обращения") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (deleting.value) Text("Переписка будет удалена без возможности восстановления.", color = muted) else {
                    OutlinedTextField(title.value, { title.value = it.take(80) }, label = { Text("Тема") }, singleLine = true)
                    SettingSwitch("Обращение закрыто", closed)
                    SettingSwitch("Уведомлять об ответах", notify)
                    TextButton({ deleting.value = true }) { Text("Удалить обращение", color = MaterialTheme.colorScheme.error) }
                }
                (error.value ?: deleteError.value.ifEmpty { null })?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (deleting.value) TicketSettingsDialogDeleteButton(scope, model, id, deleted, busy, deleteError, deleting)
            else SupportChatTicketSettingsContent(scope, model, id, close, busy, title, closed, notify, error)()
        },
        dismissButton = { TextButton({ if (deleting.value) deleting.value = false else close() }) { Text("Отмена") } },
    )
}

@Composable
private fun SettingSwitch(label: String, value: MutableState<Boolean>) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f))
    Switch(value.value, { value.value = it })
}

private fun JSONObject.items(): List<JSONObject> = optJSONArray("items")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

internal fun selectTicket(ticket: JSONObject, selected: MutableState<JSONObject?>) {
    selected.value = ticket
}

// The server's own text for refused requests; a lost connection gets a hint instead of its cause.
internal fun ticketError(e: Throwable): String = when {
    (e as? ApiException)?.code == "ticket_not_found" -> "Обращение не найдено"
    e is ApiException -> e.message.orEmpty()
    e is IOException -> "Нет связи с поддержкой. Проверьте подключение к интернету"
    else -> "Не удалось выполнить запрос"
}

/** The next page of tickets after those shown; failures leave the list as it is, with the reason. */
internal suspend fun loadSupportTickets(
    tickets: MutableState<List<JSONObject>>,
    model: AppViewModel,
    configured: MutableState<Boolean>,
    moreTickets: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    error: MutableState<String>,
) {
    try {
        val page = model.supportTickets(tickets.value.size)
        configured.value = page.optBoolean("configured", true)
        tickets.value = (tickets.value + page.items()).distinctBy { it.optInt("id") }
        moreTickets.value = page.optBoolean("has_more")
        error.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = ticketError(e)
    } finally {
        loaded.value = true
    }
}

/**
 * Reads the newest messages of a ticket. Older pages loaded before stay above them, and only
 * without those does the answer say whether older messages exist.
 */
internal suspend fun ticketChatLoad(
    id: Int?,
    model: AppViewModel,
    rows: MutableState<List<JSONObject>>,
    more: MutableState<Boolean>,
    ticket: MutableState<JSONObject?>,
    loaded: MutableState<Boolean>,
    error: MutableState<String>,
) {
    id ?: return
    val page = model.supportMessages(id)
    val newest = page.items()
    val first = newest.firstOrNull()?.optLong("id") ?: Long.MAX_VALUE
    val older = rows.value.filter { it.optLong("id") < first }
    rows.value = older + newest
    if (older.isEmpty()) more.value = page.optBoolean("has_more")
    ticket.value = page.optJSONObject("ticket")
    loaded.value = true
    error.value = ""
}

@Composable
internal fun TicketRowContent(ticket: JSONObject, unread: Int) = Row(
    Modifier.fillMaxWidth().padding(14.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(ticket.optString("title").ifBlank { "Обращение №${ticket.optInt("id")}" }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        ticket.optJSONObject("last_message")?.let { Text(it.optString("text"), color = muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        Text((if (ticket.optBoolean("closed")) "Закрыто" else "Открыто") + " · " + ticket.prettyTime("updated_at"), color = muted, fontSize = 11.sp)
    }
    if (unread > 0) Box(Modifier.size(24.dp).background(neon, CircleShape), contentAlignment = Alignment.Center) {
        Text("$unread", color = MaterialTheme.colorScheme.onPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun TicketMessageContent(user: Boolean, item: JSONObject) = Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    SelectionContainer { Text(item.optString("text")) }
    Text((if (user) "" else "Поддержка · ") + item.prettyTime("created_at"), color = muted, fontSize = 11.sp)
}

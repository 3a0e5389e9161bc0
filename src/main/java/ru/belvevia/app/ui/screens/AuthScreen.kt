/*
 * Shows a sign-in or sign-up screen: the user's typed login and password and the chosen mode live
 * in local remembered state, while request progress and errors come from the view model. The
 * submit button sends the credentials to the view model's login or register call, depending on the
 * mode, and passes onAuthed along as the completion callback. On each recomposition the screen
 * reads vm.authBusy and vm.authError to disable the button, show a spinner and show an error
 * panel. ModeTab draws the two segment buttons that switch the mode.
 */
package ru.belvevia.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.belvevia.app.logic.AppViewModel
import ru.belvevia.app.ui.theme.bad
import ru.belvevia.app.ui.theme.badSoft
import ru.belvevia.app.ui.theme.bg
import ru.belvevia.app.ui.theme.brand
import ru.belvevia.app.ui.theme.card
import ru.belvevia.app.ui.theme.faint
import ru.belvevia.app.ui.theme.ink
import ru.belvevia.app.ui.theme.muted
import ru.belvevia.app.ui.theme.navy
import ru.belvevia.app.ui.theme.navyLight

@Composable
fun AuthScreen(vm: AppViewModel, onAuthed: () -> Unit) {
    var mode by remember { mutableStateOf(0) }            // 0 = login, 1 = register
    // These values are kept only with remember, so they survive recomposition and mode switches
    // but not configuration changes or process death.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // The whole page scrolls vertically, so the form can still be reached when the header and
    // fields are taller than the available height.
    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState())) {
        Box(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(navy, navyLight)))
                .padding(horizontal = 24.dp).padding(top = 72.dp, bottom = 44.dp),
        ) {
            Column {
                Surface(shape = RoundedCornerShape(12.dp), color = brand) {}
                Spacer(Modifier.height(18.dp))
                Text("Краткосрочно.", color = card, style = MaterialTheme.typography.headlineLarge)
                Text("Прозрачно. Без лишнего", color = brand, style = MaterialTheme.typography.headlineLarge)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Посуточная аренда квартир, отелей и домов.\nЖивой чат с хозяином и мгновенные уведомления.",
                    color = colorOnNavy, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Column(Modifier.padding(20.dp)) {
            // The strip colour shows behind both tabs, and each tab gets weight 1f, so the two
            // split the width equally whatever the label length.
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = tabStripColor) {
                Row(Modifier.padding(4.dp), verticalAlignment = Alignment.Top) {
                    ModeTab("Вход", mode == 0, Modifier.weight(1f)) { mode = 0 }
                    ModeTab("Регистрация", mode == 1, Modifier.weight(1f)) { mode = 1 }
                }
            }
            Spacer(Modifier.height(18.dp))

            OutlinedTextField(login, { login = it }, label = { Text("") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),)
            Spacer(Modifier.height(12.dp))
            // In register mode the label names a minimum length, but this screen does not check
            // that length; it only requires the password to be non-blank before enabling the
            // button.
            OutlinedTextField(password, { password = it },
                label = { Text(if (mode == 0) "Пароль" else "Пароль (от 6 символов)") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))

            // This screen only reads authError and never clears it, so the panel stays visible in
            // either mode until the view model empties the string.
            if (vm.authError.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(10.dp), color = badSoft) {
                    Text(vm.authError, color = bad, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth().padding(12.dp))
                }
            }
            Spacer(Modifier.height(18.dp))

            // Whitespace-only input counts as blank. For example, with authBusy false, login "a"
            // and password " ", isNotBlank fails for the password, so ok is false and the button
            // stays disabled.
            val ok = !vm.authBusy && login.isNotBlank() && password.isNotBlank()
            // Both branches pass the raw, untrimmed field values and the same onAuthed callback,
            // and the current mode decides which view-model call runs.
            Button({ if (mode == 0) vm.login(login, password, onAuthed)
                     else vm.register(login, password, onAuthed) },
                enabled = ok, modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = brand),
            ) {
                // While a request is running the spinner replaces the label, and ok is false at
                // the same time, so the disabled button cannot start a second request.
                if (vm.authBusy) CircularProgressIndicator(Modifier.size(20.dp), color = card, strokeWidth = 2.dp)
                else Text(if (mode == 0) "Войти" else "Создать аккаунт",
                    fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            Spacer(Modifier.height(14.dp))
            Text("Входя в аккаунт, вы соглашаетесь с правилами сервиса",
                color = faint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * The Surface overload that takes onClick makes the whole rounded tab clickable, and the caller's
 * onClick only sets the mode value.
 */
@Composable
private fun ModeTab(title: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The active tab is drawn as a card-coloured surface with a 1dp shadow. Inactive tabs are
    // transparent and show the strip behind them in tabStripColor.
    Surface(onClick, modifier = modifier, shape = RoundedCornerShape(12.dp),
        color = if (active) card else Color.Transparent,
        shadowElevation = if (active) 1.dp else 0.dp) {
        // wrapContentSize centres the label inside the width that the parent's weight gives the
        // tab.
        Text(title, modifier = Modifier.padding(vertical = 10.dp).wrapContentSize(Alignment.Center),
            color = if (active) ink else muted, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

private val colorOnNavy @Composable get() = Color(0xFFB9C4D6)
private val tabStripColor @Composable get() = Color(0xFFEDEFF4)

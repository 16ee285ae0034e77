package app.telmerex.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
internal fun App(viewModel: TelmerexMobileViewModel = viewModel()) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding()) {
                val session = viewModel.session
                if (session == null) SignInForm(viewModel) else Dashboard(viewModel, session)
            }
        }
    }
}

@Composable
private fun SignInForm(viewModel: TelmerexMobileViewModel) {
    var host by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(host, { host = it }, label = { Text("Domínio da loja") }, singleLine = true)
        OutlinedTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            label = { Text("Senha") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        viewModel.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({ viewModel.login(host, email, password) }, enabled = !viewModel.loading) {
            if (viewModel.loading) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Entrar")
        }
    }
}

@Composable
private fun Dashboard(viewModel: TelmerexMobileViewModel, session: AndroidDashboardSession) {
    val context = LocalContext.current
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.updateNotificationPermission(context, it)
    }
    LaunchedEffect(session) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.updateNotificationPermission(context, true)
        } else {
            permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // An order from a notification opens once there is a session to open it in.
    val orderUrl = OrderNavigationBus.pendingUrl
    LaunchedEffect(orderUrl) {
        if (orderUrl != null) {
            viewModel.openOrder(orderUrl)
            OrderNavigationBus.pendingUrl = null
        }
    }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(session.tenantName, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(viewModel::logout) { Text("Sair") }
    }
    AndroidView(
        factory = {
            WebView(it).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        view.evaluateJavascript(session.bootstrapJavaScript, null)
                    }
                }
                loadUrl(session.dashboardUrl)
            }
        },
        update = { webView ->
            viewModel.pendingOrderUrl?.let {
                webView.loadUrl(it)
                viewModel.markOrderOpened()
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

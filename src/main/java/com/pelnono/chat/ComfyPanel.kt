package com.pelnono.chat

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** ComfyUI on the linked Ember CLI computer, in the plus sheet: started there when it isn't
 *  running, then a picture made for this chat from a saved workflow, or from the stock graph
 *  (Quick picture), with the words typed here as its prompt. [onMade] closes the sheet. */
@Composable
fun ComfyPanel(vm: ChatViewModel, onMade: () -> Unit) {
    val s = vm.settings
    val scope = rememberCoroutineScope()
    val port = remember { mutableStateOf(ComfyGx.port.toString()) }
    val problem = remember { mutableStateOf("") }
    val starting = remember { mutableStateOf(false) }
    // Bumped by waitForServer when it stops waiting, so ComfyUI is read again.
    val tries = remember { mutableStateOf(0) }
    // ComfyUI's node catalog and saved workflows; null while it isn't running (or not yet read).
    var comfy by remember { mutableStateOf<Pair<JSONObject, List<String>>?>(null) }
    var read by remember { mutableStateOf(false) }
    var flow by remember { mutableStateOf("") }
    var words by remember { mutableStateOf("") }
    LaunchedEffect(tries.value) {
        read = false
        withContext(Dispatchers.IO) {
            runCatching {
                // The first port ComfyUI answers on is the one its calls go to from now on.
                ComfyGx.runningPorts(s).firstOrNull()?.let { ComfyGx.port = it; ComfyGx.objectInfo(s) to ComfyGx.workflows(s) }
            }
        }.onSuccess { comfy = it }.onFailure { problem.value = plainly(it) }
        read = true
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val c = comfy
        when {
            starting.value -> Text(tr("Starting ComfyUI…"))
            !read -> Text(tr("Reading ComfyUI…"))
            c == null -> {
                Text(tr("ComfyUI isn't running on port"))
                OutlinedTextField(port.value, { port.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(onClick = { starting.value = true; problem.value = ""; scope.launch { waitForServer(port, vm, problem, starting, tries) } }) {
                    Text(tr("Start ComfyUI"))
                }
            }
            else -> {
                Text(tr("Workflow"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // "" stands for the stock graph.
                    (listOf("") + c.second).forEach { f ->
                        FilterChip(flow == f, { flow = f }, { Text(if (f.isEmpty()) tr("Quick picture") else f.removeSuffix(".json")) }, Modifier.padding(end = 8.dp))
                    }
                }
                OutlinedTextField(words, { words = it }, placeholder = { Text(tr("Describe the picture")) }, modifier = Modifier.fillMaxWidth())
                Button(enabled = words.isNotBlank(), onClick = {
                    scope.launch {
                        withContext(Dispatchers.IO) { runCatching { comfyPrompt(s, c.first, flow, words) } }
                            .onSuccess { vm.pictureFrom(PictureRequest("ComfyUI", words, "ComfyUI", it)); onMade() }
                            .onFailure { problem.value = tr("This workflow can't be run from Ember: %s").format(plainly(it)) }
                    }
                }) { Text(tr("Create image")) }
            }
        }
        if (problem.value.isNotBlank()) Text(problem.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}

/** The API prompt to queue: the saved workflow [flow] in either format, or the stock graph when it
 *  is blank, with [words] in its prompt field. */
private fun comfyPrompt(s: ProviderSettings, info: JSONObject, flow: String, words: String): JSONObject {
    val api = if (flow.isEmpty()) ComfyWf.quickImage(info) ?: throw Exception(tr("no model to draw with on that computer"))
    else ComfyWf.toApi(ComfyGx.workflow(s, flow), info)
    val prompt = ComfyWf.fields(api, info).firstOrNull { it.role == "prompt" }
    return ComfyWf.withValues(api, prompt?.let { mapOf(it.key to words) }.orEmpty())
}

package com.pelnono.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts ComfyUI workflows from the visual editor's UI-export format into the
 * API-format JSON that ComfyUI's `/prompt` endpoint accepts. Subgraphs are
 * flattened, and `Reroute`, `SetNode`/`GetNode` and bypassed nodes are resolved
 * to the real source nodes.
 *
 * ComfyUI's node metadata (`/object_info`, passed in as `info`) drives the
 * conversion and the run form: input order, widget positions, dropdown choices,
 * control-widget values and the fields' types and ranges all come from it.
 */
object ComfyWf {

    /** A normalised input slot. `link` is set for wired inputs, null for widget inputs. */
    private data class In(val name: String, val type: String, val link: Long?)

    private data class N(
        val id: String,
        val type: String,
        val mode: Int,        // 0 normal, 2 muted, 4 bypassed
        val title: String?,
        val inputs: List<In>,
        val widgets: Any?,    // JSONArray (positional, UI) or JSONObject (named, API-ish)
    )

    private data class Link(
        val id: Long,
        val originId: String,
        val originSlot: Int,
        val targetId: String,
        val targetSlot: Int,
        val type: String,
    )

    /** ComfyUI widget-type keywords; a combo can also be given as an array of choices. */
    private val WIDGET_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN", "COMBO")

    /** Node types that make a workflow a video job. */
    private val VIDEO_NODE = Regex("video|vhs_|animated|^wan|ltxv|hunyuanvideo|cosmos", RegexOption.IGNORE_CASE)

    /** object_info lookup: nodes[class_type].input.{required,optional}.name -> [type, opts]. */
    fun specOf(info: JSONObject?, cls: String, name: String): JSONArray? {
        val node = info?.optJSONObject(cls) ?: return null
        val inputs = node.optJSONObject("input") ?: return null
        /**
         * Required inputs are checked before optional ones.
         */
        inputs.optJSONObject("required")?.optJSONArray(name)?.let { return it }
        inputs.optJSONObject("optional")?.optJSONArray(name)?.let { return it }
        return null
    }

    /** Combo options for an object_info spec, or null if it isn't a combo. */
    fun optionsOf(spec: JSONArray?): List<Any>? {
        // Older specs give the choices array directly in position 0. Newer ones give the keyword
        // "COMBO" plus an options list.
        spec ?: return null
        val t = spec.opt(0)
        if (t is JSONArray) return items(t)
        // A "COMBO" spec without an options list is still a combo, with no choices.
        if (t == "COMBO") return spec.optJSONObject(1)?.optJSONArray("options")?.let { items(it) } ?: emptyList()
        return null
    }

    private fun isWidget(spec: JSONArray?): Boolean =
        spec != null && (spec.opt(0) is JSONArray || spec.opt(0) in WIDGET_TYPES)

    fun items(a: JSONArray?): List<Any> {
        a ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.opt(it) }
    }

    private fun objs(a: JSONArray?): List<JSONObject> = items(a).filterIsInstance<JSONObject>()

    /**
     * JSON null, false, 0 and "" count as false.
     */
    private fun truthy(v: Any?): Boolean =
        v != null && v != JSONObject.NULL && v != false && v != 0 && v != ""

    // ---------------------------------------------------------------------
    // API-format detection & UI -> API conversion
    // ---------------------------------------------------------------------

    /** An API-format workflow maps node-id -> { class_type, inputs }; no `nodes` array. */
    fun isApiFormat(wf: JSONObject?): Boolean {
        if (wf == null) return false
        if (wf.opt("nodes") is JSONArray) return false
        val keys = wf.keys().asSequence().toList()
        // An empty object is not API format. Every value must be an object carrying class_type.
        return keys.isNotEmpty() && keys.all { (wf.opt(it) as? JSONObject)?.has("class_type") == true }
    }

    /**
     * Whole-number ids parsed as doubles, such as 5.0, become "5", so they match ids written as
     * integers.
     */
    private fun idOf(v: Any?): String =
        if (v is Number) { if (v.toDouble() == v.toLong().toDouble()) v.toLong().toString() else v.toString() }
        else v.toString()

    private fun linkOf(l: Any?): Link? = when (l) {
        is JSONArray -> Link(l.optLong(0), idOf(l.opt(1)), l.optInt(2), idOf(l.opt(3)), l.optInt(4), l.opt(5)?.toString() ?: "")
        is JSONObject -> Link(l.optLong("id"), idOf(l.opt("origin_id")), l.optInt("origin_slot"), idOf(l.opt("target_id")), l.optInt("target_slot"), l.opt("type")?.toString() ?: "")
        else -> null
    }

    private fun nodeOf(n: JSONObject, prefix: String): N {
        val id = prefix + idOf(n.opt("id"))
        val type = n.optString("type")
        val mode = n.optInt("mode", 0)
        val title = n.optString("title").ifBlank { null }
        val inputs = objs(n.optJSONArray("inputs")).map { i ->
            In(
                name = i.optString("name"),
                type = i.opt("type")?.toString() ?: "",
                link = (i.opt("link") as? Number)?.toLong(),
            )
        }
        return N(id, type, mode, title, inputs, n.opt("widgets_values"))
    }

    /** Flatten subgraphs (nodes whose type is a definitions.subgraphs id) into top-level nodes+links. */
    private fun flatten(wf: JSONObject): Pair<List<N>, List<Link>> {
        val defs = objs(wf.optJSONObject("definitions")?.optJSONArray("subgraphs")).associateBy { it.optString("id") }
        var nodes = objs(wf.optJSONArray("nodes")).map { nodeOf(it, "") }
        var links = items(wf.optJSONArray("links")).mapNotNull { linkOf(it) }
        // Boundary and internal links get fresh ids counted up from 10,000,000. Each id is used
        // once, so inner links from several instances of one definition stay distinct.
        var nextId = 10_000_000L
        // Each pass expands one subgraph instance. Inner nodes that are themselves subgraph
        // instances get expanded in later passes, so nesting deeper than 20 expansions in total
        // stays unexpanded.
        repeat(20) {
            val inst = nodes.firstOrNull { defs.containsKey(it.type) } ?: return@repeat
            val d = defs.getValue(inst.type)
            // Inner node ids become "<instanceId>:<innerId>", for example "12:3", so copies from
            // different instances don't clash.
            val p = inst.id + ":"
            val lmap = HashMap<Long, Long>()           // internal link original id -> fresh boundary id
            val added = mutableListOf<Link>()
            val feeding = mutableListOf<Triple<Int, String, Int>>() // subgraph output slot -> inner origin id, origin slot
            for (l in items(d.optJSONArray("links")).mapNotNull { linkOf(it) }) {
                when {
                    // A link into the definition's "-20" node feeds a subgraph output. Record
                    // which inner node and slot stand behind that output so outer links can be
                    // re-pointed.
                    l.targetId == "-20" -> feeding += Triple(l.targetSlot, p + l.originId, l.originSlot)
                    // A link out of the definition's "-10" node reads a subgraph input. It is
                    // replaced by the outer link wired into the instance's input of the same name.
                    // If that outer input is unwired, no link is added, and the inner input ends
                    // up with a null link.
                    l.originId == "-10" -> {
                        val pname = d.optJSONArray("inputs")?.optJSONObject(l.originSlot)?.optString("name")
                        val slot = inst.inputs.firstOrNull { it.name == pname }
                        val outer = slot?.link?.let { ol -> links.firstOrNull { it.id == ol } }
                        if (outer != null) {
                            lmap[l.id] = nextId
                            added += Link(nextId, outer.originId, outer.originSlot, p + l.targetId, l.targetSlot, l.type); nextId++
                        }
                    }
                    else -> {
                        lmap[l.id] = nextId
                        added += Link(nextId, p + l.originId, l.originSlot, p + l.targetId, l.targetSlot, l.type); nextId++
                    }
                }
            }
            val inner = objs(d.optJSONArray("nodes")).map { nodeOf(it, p) }.map { n ->
                val m = if (inst.mode == 2 || inst.mode == 4) inst.mode else n.mode
                n.copy(
                    mode = m,
                    inputs = n.inputs.map { i -> i.copy(link = i.link?.let { lmap[it] }) },
                )
            }
            // Links into the instance are dropped, since their sources were rewired by the added
            // links. Links out of it are re-pointed at the inner node and slot feeding that
            // output.
            links = links.filter { it.targetId != inst.id }.map { l ->
                if (l.originId == inst.id) feeding.firstOrNull { it.first == l.originSlot }
                    ?.let { l.copy(originId = it.second, originSlot = it.third) } ?: l else l
            }
            nodes = nodes.filterNot { it === inst } + inner
            links = links + added
        }
        return nodes to links
    }

    /** First widget value of a node (a SetNode/GetNode's variable name), or "undefined". */
    private fun widget0(n: N?): String = (n?.widgets as? JSONArray)?.opt(0)?.toString() ?: "undefined"

    /**
     * Follows a link back through Reroute, SetNode/GetNode and bypassed nodes to the
     * node that really produces the value, with its output slot.
     */
    private fun toApiSource(
        links: Map<Long, Link>, nodes: Map<String, N>, sets: Map<String, N>, linkId: Long,
    ): Pair<N, Int>? {
        var l = links[linkId]
        var guard = 0
        // The guard ends the walk after 50 hops, so a Reroute or Set/Get cycle returns null
        // instead of looping.
        while (l != null && guard++ < 50) {
            var n = nodes[l.originId] ?: return null
            // A GetNode stands for the SetNode with the same variable name. That SetNode is then
            // followed through its first input.
            if (n.type == "GetNode") n = sets[widget0(n)] ?: return null
            if (n.type == "Reroute" || n.type == "SetNode") {
                val inp = n.inputs.firstOrNull()
                val next = inp?.link ?: return null
                l = links[next]; continue
            }
            // A bypassed node passes through its first wired input whose type matches the link's
            // type. If there is none, the source can't be resolved.
            if (n.mode == 4) {
                val t = l.type
                val piped = n.inputs.firstOrNull { it.type == t && it.link != null } ?: return null
                l = piped.link?.let { links[it] }; continue
            }
            // A muted node is left out of the prompt, so an input wired from it is left out too.
            if (n.mode == 2) return null
            return n to l.originSlot
        }
        return null
    }

    /**
     * Convert a UI-export workflow into ComfyUI's API JSON for `/prompt`.
     * An API-format workflow is returned as a copy.
     */
    fun toApi(wf: JSONObject?, info: JSONObject): JSONObject {
        // An API-format input is returned as a copy, so callers can edit the result freely.
        if (isApiFormat(wf)) return JSONObject(wf.toString())
        if (wf == null || wf.opt("nodes") !is JSONArray) throw Exception("This isn't a ComfyUI workflow.")

        val (flatNodes, flatLinks) = flatten(wf)
        val nodes = flatNodes.associateBy { it.id }
        val links = flatLinks.associateBy { it.id }
        // If two SetNodes share a variable name, the last one wins.
        val sets = flatNodes.filter { it.type == "SetNode" }.associateBy { widget0(it) }

        val api = JSONObject()
        for (n in flatNodes) {
            // Muted and bypassed nodes are left out. Links through bypassed nodes were already
            // resolved in toApiSource.
            if (n.mode == 2 || n.mode == 4) continue        // mode 2 muted, 4 bypassed
            // Node types that object_info lacks are skipped, since their inputs can't be ordered.
            val def = info.optJSONObject(n.type) ?: continue
            val inputs = JSONObject()
            // ComfyUI's input order matters for widget positions, so replicate object_info's.
            val order = mutableListOf<Pair<String, JSONArray?>>()
            // Required inputs come first, then optional ones, each in object_info's key order.
            for (part in listOf("required", "optional")) {
                val o = def.optJSONObject("input")?.optJSONObject(part) ?: continue
                val keys = o.keys()
                while (keys.hasNext()) { val k = keys.next(); order += k to o.optJSONArray(k) }
            }
            val wv = n.widgets
            var wi = 0
            for ((name, spec) in order) {
                val widget = isWidget(spec)
                val slot = n.inputs.firstOrNull { it.name == name }
                var value: Any? = null; var has = false
                // A positional array only ever feeds widget-type inputs. A named object can feed
                // any input by name.
                if (wv is JSONArray) { if (widget && wi < wv.length()) { value = wv.opt(wi); has = true } }
                else if (wv is JSONObject && wv.has(name)) { value = wv.opt(name); has = true }

                val linkId = slot?.link
                if (linkId != null) {
                    val s = toApiSource(links, nodes, sets, linkId)
                    // Sources that object_info knows become a [nodeId, slot] reference. Otherwise
                    // the source's first widget value is inlined as a literal.
                    if (s != null && info.has(s.first.type)) inputs.put(name, JSONArray().put(s.first.id).put(s.second))
                    else if (s != null && s.first.widgets is JSONArray) inputs.put(name, (s.first.widgets as JSONArray).opt(0))
                } else if (widget && has) {
                    // JSONObject.put with null would remove the key, so JSON null is stored to
                    // keep the input present.
                    inputs.put(name, value ?: JSONObject.NULL)
                }
                // A control widget (seed/noise_seed) takes an extra value
                // (fixed/increment/...) in the UI that isn't an API input.
                if (widget && wv is JSONArray) {
                    // Widget positions advance for every widget-type input, even wired ones, so
                    // later values stay aligned with the positional widgets_values.
                    wi++
                    val ctrl = truthy(spec?.optJSONObject(1)?.opt("control_after_generate")) || name == "seed" || name == "noise_seed"
                    // For example, KSampler widgets [42, "randomize", 20, ...] give seed=42, skip
                    // "randomize", then give steps=20.
                    if (ctrl && listOf<Any?>("fixed", "increment", "decrement", "randomize").contains(wv.opt(wi))) wi++
                }
            }
            api.put(
                n.id,
                JSONObject()
                    .put("class_type", n.type)
                    .put("inputs", inputs)
                    .put("_meta", JSONObject().put("title", n.title ?: def.optString("display_name").ifBlank { null } ?: n.type)),
            )
        }
        return api
    }

    /** Is this workflow a video job (by node type)? */
    fun isVideo(wf: JSONObject): Boolean {
        val types = if (wf.opt("nodes") is JSONArray) {
            // Subgraph definitions are scanned as well, so a video node hidden in a subgraph still
            // counts.
            val subs = objs(wf.optJSONObject("definitions")?.optJSONArray("subgraphs"))
                .flatMap { objs(it.optJSONArray("nodes")) }
            (objs(wf.optJSONArray("nodes")) + subs).map { it.optString("type") }
        } else wf.keys().asSequence().map { wf.optJSONObject(it)?.optString("class_type") ?: "" }.toList()
        return types.any { VIDEO_NODE.containsMatchIn(it) }
    }

    // ---------------------------------------------------------------------
    // Fixed-shape API builders
    // ---------------------------------------------------------------------

    /** The stock SD text-to-image graph, in API format. */
    fun quickImage(info: JSONObject?): JSONObject? {
        val ckpts = optionsOf(specOf(info, "CheckpointLoaderSimple", "ckpt_name")) ?: emptyList()
        // The first checkpoint choice is used. Without one the graph can't run, so null is
        // returned.
        if (ckpts.isEmpty()) return null            // no checkpoint installed/visible
        fun node(cls: String, title: String, inputs: JSONObject) =
            JSONObject().put("class_type", cls).put("inputs", inputs)
                .put("_meta", JSONObject().put("title", title))
        fun ln(id: String, slot: Int) = JSONArray().put(id).put(slot)
        // CheckpointLoaderSimple outputs are wired as slot 0 model, slot 1 clip and slot 2 vae.
        return JSONObject()
            .put("4", node("CheckpointLoaderSimple", "Model", JSONObject().put("ckpt_name", ckpts[0])))
            .put("5", node("EmptyLatentImage", "Size", JSONObject().put("width", 1024).put("height", 1024).put("batch_size", 1)))
            .put("6", node("CLIPTextEncode", "Prompt", JSONObject().put("text", "").put("clip", ln("4", 1))))
            .put("7", node("CLIPTextEncode", "Negative prompt", JSONObject().put("text", "").put("clip", ln("4", 1))))
            .put("3", node("KSampler", "Sampler", JSONObject().put("seed", 0).put("steps", 25).put("cfg", 6)
                .put("sampler_name", "euler").put("scheduler", "normal").put("denoise", 1)
                .put("model", ln("4", 0)).put("positive", ln("6", 0)).put("negative", ln("7", 0)).put("latent_image", ln("5", 0))))
            .put("8", node("VAEDecode", "Decode", JSONObject().put("samples", ln("3", 0)).put("vae", ln("4", 2))))
            .put("9", node("SaveImage", "Save", JSONObject().put("filename_prefix", "EmberMedia").put("images", ln("8", 0))))
    }

    // ---------------------------------------------------------------------
    // The run form: one typed "pin" per authored input
    // ---------------------------------------------------------------------

    data class Field(
        val key: String,        // "<nodeId>.<inputName>" — what withValues keys on
        val id: String,
        val name: String,
        val cls: String,
        val title: String,
        val value: Any?,        // default
        val type: String,       // combo | the spec's type lowercased (int, float, string, boolean, ...) | float | boolean | string
        val options: List<Any>?,
        val min: Double?, val max: Double?, val step: Double?,
        val multiline: Boolean,
        val role: String,       // prompt | negative | seed | steps | cfg | width | height | image | model | length | ""
    )

    /**
     * One editable field per literal input of an API-format workflow. Inputs wired
     * from another node are left out; types, choices and ranges come from object_info.
     */
    fun fields(api: JSONObject, info: JSONObject?): List<Field> {
        val negIds = mutableSetOf<String>()
        val ids = api.keys()
        while (ids.hasNext()) {
            val k = ids.next()
            val n = api.optJSONObject(k) ?: continue
            // The negative text encode is whichever one the sampler's negative points at.
            if (n.optJSONObject("inputs")?.opt("negative") is JSONArray) {
                // Every node id named by any node's negative input counts as a negative encoder,
                // not just the sampler's.
                negIds.add((n.optJSONObject("inputs")!!.opt("negative") as JSONArray).opt(0).toString())
            }
        }
        val out = mutableListOf<Field>()
        var promptTaken = false
        val allIds = api.keys()
        while (allIds.hasNext()) {
            val id = allIds.next()
            val n = api.optJSONObject(id) ?: continue
            val cls = n.optString("class_type")
            val ins = n.optJSONObject("inputs") ?: continue
            val names = ins.keys()
            while (names.hasNext()) {
                val name = names.next()
                val value = ins.opt(name)
                if (value is JSONArray) continue    // wired from another node
                val spec = specOf(info, cls, name)
                val opts = optionsOf(spec)
                val title = n.optJSONObject("_meta")?.optString("title")?.ifBlank { null } ?: cls
                val opt = spec?.optJSONObject(1)

                var type: String
                var role: String
                when {
                    opts != null -> { type = "combo"; role = "" }
                    // Without a spec, the type is guessed from the literal value.
                    spec == null -> {
                        type = when (value) { is Number -> "float"; is Boolean -> "boolean"; else -> "string" }
                        role = ""
                    }
                    else -> {
                        type = spec.opt(0).toString().lowercase()
                        role = ""
                    }
                }
                val isText = Regex("textencode|prompt", RegexOption.IGNORE_CASE).containsMatchIn(cls) &&
                    (name == "text" || name == "prompt" || name == "text_g")
                when {
                    // A text field is "negative" if a negative input points at its node or its
                    // title mentions negative. Otherwise only the first text field met becomes
                    // "prompt".
                    isText -> {
                        if (negIds.contains(id) || title.contains("negative", true)) role = "negative"
                        else if (!promptTaken) { role = "prompt"; promptTaken = true }
                    }
                    cls == "LoadImage" && name == "image" -> role = "image"
                    Regex("^(ckpt_name|unet_name|model_name)$").matches(name) && cls.contains("loader", true) -> role = "model"
                    name == "width" || name == "height" -> role = name
                    name == "length" || name == "num_frames" || name == "frame_count" -> role = "length"
                    name == "seed" || name == "noise_seed" -> role = "seed"
                    name == "steps" -> role = "steps"
                    name == "cfg" || name == "guidance" -> role = "cfg"
                }
                out.add(Field(
                    key = "$id.$name", id = id, name = name, cls = cls, title = title,
                    value = value, type = type, options = opts,
                    min = (opt?.opt("min") as? Number)?.toDouble(),
                    max = (opt?.opt("max") as? Number)?.toDouble(),
                    step = (opt?.opt("step") as? Number)?.toDouble(),
                    multiline = opt?.optBoolean("multiline") == true,
                    role = role,
                ))
            }
        }
        return out
    }

    /** Overlay the user's edited values onto the API JSON and strip editor metadata. */
    fun withValues(api: JSONObject, values: Map<String, Any?>): JSONObject {
        // The caller's JSON is left untouched; edits go onto a copy.
        val out = JSONObject(api.toString())
        for ((k, v) in values) {
            // The key splits at the first dot, so the node id is the part before it. Anything
            // after it, dots included, is the input name.
            val dot = k.indexOf('.'); if (dot < 0) continue
            val n = out.optJSONObject(k.substring(0, dot)) ?: continue
            val ins = n.optJSONObject("inputs") ?: continue
            val name = k.substring(dot + 1)
            // Wired inputs are never overwritten by a form value.
            if (ins.opt(name) is JSONArray) continue
            ins.put(name, v ?: JSONObject.NULL)
        }
        // Strip the editor-only _meta blocks.
        val keys = out.keys(); while (keys.hasNext()) { out.optJSONObject(keys.next())?.remove("_meta") }
        return out
    }

    /** The main-model files (checkpoints/unets) this workflow's loader nodes reference. */
    fun mainModels(wf: JSONObject?): List<String> {
        wf ?: return emptyList()
        val loaderRe = Regex("^(CheckpointLoaderSimple|CheckpointLoader|UNETLoader|UnetLoaderGGUF|ImageOnlyCheckpointLoader|DiffusionModelLoader.*)$")
        // name + widgets per node, for both formats.
        val nodes: List<Pair<String, List<Any>>> = if (wf.opt("nodes") is JSONArray) {
            // UI-format subgraph definitions are searched too, since loaders may sit inside them.
            val subs = objs(wf.optJSONObject("definitions")?.optJSONArray("subgraphs"))
                .flatMap { objs(it.optJSONArray("nodes")) }
            (objs(wf.optJSONArray("nodes")) + subs).map { it.optString("type") to items(it.optJSONArray("widgets_values")) }
        } else wf.keys().asSequence().mapNotNull { wf.optJSONObject(it) }.map { n ->
            val ins = n.optJSONObject("inputs")
            // For API format, every literal input value of a loader node is a candidate;
            // references are arrays and are dropped by the String filter.
            n.optString("class_type") to (ins?.keys()?.asSequence()?.mapNotNull { ins.opt(it) }?.toList() ?: emptyList<Any>())
        }.toList()
        return nodes.filter { loaderRe.matches(it.first) }
            .flatMap { (_, w) -> w.filterIsInstance<String>() }
    }
}

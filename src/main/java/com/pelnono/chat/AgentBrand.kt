package com.pelnono.chat

/**
 * Visible only in this file; onPc is false unless given.
 */
private class AgentBrand(val kind: String, val where: String,
                         val icon: Int,
                         val choices: List<ModelChoice>,
                         val onPc: Boolean = false) {
    // What the reply header names the agent: its brand, and where it runs.
    val name: String get() = if (where.isBlank()) kind else "$kind \u00b7 $where"
}

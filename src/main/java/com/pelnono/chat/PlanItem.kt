package com.pelnono.chat

// One item of a plan, with its state.
class PlanItem(val text: String, val state: String)

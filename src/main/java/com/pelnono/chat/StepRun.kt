package com.pelnono.chat

/** A group of step messages. */
class StepRun(val steps: List<RemoteMsg>)

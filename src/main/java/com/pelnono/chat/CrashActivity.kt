/*
 * Displays a crash report passed in the "text" extra on a black screen built in code, with buttons
 * to copy it and to restart MainActivity in a fresh task. The companion's showLast reads
 * last_crash.txt from the app's files, deletes it, then launches this activity with its contents,
 * so each saved report is shown once.
 */
package com.pelnono.chat

// Shows a crash report, with buttons to copy it or reopen the app.
class CrashActivity : android.app.Activity() {
  override fun onCreate(s: android.os.Bundle?) {
    super.onCreate(s)
    // A missing extra shows an empty report rather than failing.
    val text = intent.getStringExtra("text") ?: ""
    val d = resources.displayMetrics.density
    // 16 dp in pixels; at density 2.0 this is 32 px, and the top padding is doubled to 64.
    val pad = (16 * d).toInt()
    val root = android.widget.LinearLayout(this).apply {
      orientation = android.widget.LinearLayout.VERTICAL
      setPadding(pad, pad * 2, pad, pad)
      setBackgroundColor(android.graphics.Color.BLACK)
    }
    root.addView(android.widget.TextView(this).apply {
      this.text = "Ember closed unexpectedly"
      textSize = 20f
      setTextColor(android.graphics.Color.rgb(255, 122, 26))
    })
    root.addView(android.widget.Button(this).apply {
      this.text = "Copy"
      setOnClickListener {
        getSystemService(android.content.ClipboardManager::class.java)
          .setPrimaryClip(android.content.ClipData.newPlainText("Ember crash", text))
      }
    })
    root.addView(android.widget.Button(this).apply {
      this.text = "Open Ember"
      setOnClickListener {
        // NEW_TASK with CLEAR_TASK clears MainActivity's existing task so it starts fresh as the
        // root.
        startActivity(android.content.Intent(this@CrashActivity, MainActivity::class.java)
          .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
      }
    })
    root.addView(android.widget.ScrollView(this).apply {
      addView(android.widget.TextView(this@CrashActivity).apply {
        this.text = text
        textSize = 11f
        setTextColor(android.graphics.Color.rgb(220, 220, 220))
        setTextIsSelectable(true)
      })
    })
    setContentView(root)
  }

  companion object {
    /** Called at start: the report the last crash left (EmberApp's crash logger) opens this
     *  screen once. True when it did. */
    fun showLast(ctx: android.content.Context): Boolean {
      val f = java.io.File(ctx.filesDir, "last_crash.txt")
      // A missing or unreadable file returns false without launching anything.
      val text = runCatching { f.readText() }.getOrNull() ?: return false
      // Deleting first keeps the same report from reopening on a later start.
      f.delete()
      ctx.startActivity(android.content.Intent(ctx, CrashActivity::class.java).putExtra("text", text)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
      return true
    }
  }
}

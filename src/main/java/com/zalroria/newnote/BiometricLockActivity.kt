package com.zalroria.newnote

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The app lock screen that SecureActivity routes to. On success it marks the app unlocked and
 * relaunches the screen that was asked for, with its extras. It is not a SecureActivity itself.
 */
class BiometricLockActivity : AppCompatActivity() {
    private lateinit var message: TextView
    private lateinit var retry: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        message = TextView(this).apply { gravity = Gravity.CENTER; textSize = 18f }
        retry = Button(this).apply {
            text = getString(R.string.biometric_try_again)
            visibility = View.GONE
            setOnClickListener { unlock() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(message)
            addView(retry)
        })
        unlock()
    }

    private fun unlock() {
        message.text = getString(R.string.biometric_prompt_title)
        retry.visibility = View.GONE
        BiometricAuth.authenticate(
            this,
            R.string.biometric_prompt_title,
            onSuccess = {
                (application as App).completeBiometricUnlock()
                @Suppress("DEPRECATION")
                val target = intent.getParcelableExtra<Intent>("biometric_target_activity")
                    ?: Intent(this, MainActivity::class.java)
                startActivity(target)
                finish()
            },
            onError = {
                message.text = getString(R.string.biometric_lock_cancelled)
                retry.visibility = View.VISIBLE
            }
        )
    }
}

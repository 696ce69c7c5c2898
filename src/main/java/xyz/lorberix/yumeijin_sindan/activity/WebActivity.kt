/*
 * Loads the privacy policy address from Consts into a WebView inflated through view binding, and
 * logs the screen to analytics on each resume, so coming back to it counts again.
 * attachBaseContext wraps the context with ViewPump before onCreate runs, so the layout is
 * inflated through the wrapped context.
 */
package xyz.lorberix.yumeijin_sindan.activity

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import xyz.lorberix.yumeijin_sindan.databinding.ActivityWebBinding
import xyz.lorberix.yumeijin_sindan.other.AnalyticsManager
import xyz.lorberix.yumeijin_sindan.other.Consts

/**
 * Shows the privacy policy page, opened from the link on the top screen.
 */
class WebActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWebBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.trackScreen(this, "プライバシーポリシー画面")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.loadUrl(Consts.URL_PRIVACY_POLICY)
    }
}

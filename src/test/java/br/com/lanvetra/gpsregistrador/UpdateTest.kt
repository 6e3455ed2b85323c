package br.com.lanvetra.gpsregistrador

import android.content.Intent
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {

    private fun offer(versionCode: Int) = reply("GET app/latest-version", 200 to """{"version_name":"2.0",
        "version_code":$versionCode,"download_url":"${server.url("/api/v1/app/download")}","notes":null}""")

    @Test
    fun onlyNewerVersionShowsBannerAndTapOpensInstaller() {
        offer(BuildConfig.VERSION_CODE)
        val same = mainScreen()
        taken("GET app/latest-version")
        Thread.sleep(200) // check() answers null: nothing to wait for but its reply being read.
        idle()
        assertEquals(View.GONE, same.findViewById<View>(R.id.textUpdateAvailable).visibility)

        offer(BuildConfig.VERSION_CODE + 1)
        reply("GET app/download", 200 to "APK-BYTES")
        val activity = mainScreen()
        waitUntil { activity.findViewById<View>(R.id.textUpdateAvailable).visibility == View.VISIBLE }
        assertEquals("Nova versão 2.0 disponível — toque pra atualizar", activity.text(R.id.textUpdateAvailable))
        activity.click(R.id.textUpdateAvailable)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("APK-BYTES", File(app.cacheDir, intent.data!!.lastPathSegment!!).readText())
    }
}

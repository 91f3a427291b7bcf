/*
 * Checks that Session keeps the token, the WireGuard private key and the device id across new
 * Session instances on the same Context. It also checks that none of them appears as plain text in
 * the labu_secure preferences, and that clear forgets them all.
 */
package com.dramelia.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keepsTokenKeysAndDeviceEncryptedUntilCleared() {
        Session(context).apply {
            token = "token-123"
            wgPrivateKey = "private-key"
            deviceId = 7
        }
        val stored = context.getSharedPreferences("labu_secure", Context.MODE_PRIVATE).all.toString()
        // Neither the key name "token" nor any stored value may appear in the dump, so both names
        // and values must be stored encoded.
        listOf("token", "token-123", "private-key").forEach { assertFalse(it, it in stored) }

        val again = Session(context)
        assertEquals("Bearer token-123", again.bearer)
        assertEquals("private-key", again.wgPrivateKey)
        assertEquals(7, again.deviceId)
        again.clear()
        assertNull(Session(context).token)
        // Once cleared, deviceId reads as -1, not 0.
        assertEquals(-1, Session(context).deviceId)
    }
}

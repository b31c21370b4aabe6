/*
 * Feeds Profiles.parse three kinds of input: single vless links, subscription bodies as plain
 * lines or as Base64, and JSON config arrays. Each result is a Profile whose name and outbound
 * JSON are then checked field by field. ServerRanking.stealth is also checked on the Reality link
 * on port 443.
 */
package info.melromex.app.data

import android.app.Application
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfilesTest {
    /**
     * The fragment is percent-encoded UTF-8 for a flag emoji and a space, which the parser decodes
     * into the profile name.
     */
    private val amsterdam = "vless://0b8c7a36-1f5e-4a4e-9d1e-4a2d3b5c6d7e@nl1.example:443?type=tcp&security=reality" +
        "&sni=www.example.com&pbk=PUBLICKEY&sid=ab12&fp=chrome&flow=xtls-rprx-vision#%F0%9F%87%B3%F0%9F%87%B1%20Amsterdam"
    private val frankfurt = "vless://6d1c0f2a-3b4c-4d5e-8f90-a1b2c3d4e5f6@de1.example:8443?type=ws&security=tls&path=%2Fws&host=cdn.example#Frankfurt"

    @Test
    fun linkBecomesOneProxyOutbound() {
        val profile = Profiles.parse(amsterdam).single()
        assertEquals("🇳🇱 Amsterdam", profile.name)
        val outbound = JSONObject(profile.outbound)
        assertEquals("proxy", outbound.getString("tag"))
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("nl1.example", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        assertEquals("xtls-rprx-vision", server.getJSONArray("users").getJSONObject(0).getString("flow"))
        val reality = outbound.getJSONObject("streamSettings").getJSONObject("realitySettings")
        assertEquals("PUBLICKEY", reality.getString("publicKey"))
        assertTrue(ServerRanking.stealth(profile))
    }

    @Test
    fun subscriptionBodiesKeepStableIds() {
        val plain = Profiles.parse("$amsterdam\n$frankfurt\n")
        // The same two lines in Base64 must give equal profiles, so decoding leaves names,
        // outbounds and ids unchanged.
        val encoded = Profiles.parse(Base64.encodeToString("$amsterdam\n$frankfurt\n".toByteArray(), Base64.DEFAULT))
        assertEquals(listOf("🇳🇱 Amsterdam", "Frankfurt"), plain.map { it.name })
        assertEquals(plain, encoded)
        // Two different links must not share an id.
        assertNotEquals(plain[0].id, plain[1].id)
        val ws = JSONObject(plain[1].outbound).getJSONObject("streamSettings")
        assertEquals("/ws", ws.getJSONObject("wsSettings").getString("path"))
    }

    @Test
    fun configsTakeTheirFirstProxyOutbound() {
        // The first outbound is freedom, so the parser has to skip it, take the vless one and
        // retag it proxy.
        val configs = """[{"remarks":"Helsinki","outbounds":[{"tag":"direct","protocol":"freedom"},
            {"protocol":"vless","settings":{"vnext":[{"address":"fi1.example","port":443,"users":[{"id":"u"}]}]}}]}]"""
        val profile = Profiles.parse(configs).single()
        assertEquals("Helsinki", profile.name)
        assertEquals("vless", JSONObject(profile.outbound).getString("protocol"))
        assertEquals("proxy", JSONObject(profile.outbound).getString("tag"))
        // A lone object whose only outbound is freedom has no proxy to take and is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Profiles.parse("""{"remarks":"x","outbounds":[{"protocol":"freedom"}]}""") }
    }
}

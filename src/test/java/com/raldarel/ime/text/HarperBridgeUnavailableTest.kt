package com.raldarel.ime.text

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** Its own class, so HarperBridge initialises in a JVM where arm64-v8a is missing. */
@RunWith(RobolectricTestRunner::class)
class HarperBridgeUnavailableTest {
    @Test
    fun withoutArm64GrammarIsOffAndTextPassesThrough() {
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        assertEquals("grammar: off (not built for this phone)", HarperBridge.statusLabel(true))
        assertEquals("I have an big meeting.", HarperBridge.apply("I have an big meeting."))
    }
}

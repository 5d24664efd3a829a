/*
 * Checks that getConcatenatedString joins UNITY_SNAPSHOT_SOURCES in order with no separator, and
 * returns the same String instance when called again.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class UnitySnapshotSourcesTest {

    @Test
    public void theScriptIsEveryPieceJoinedInOrder() {
        String script = UnitySnapshotSources.getConcatenatedString();
        assertEquals(String.join("", UnitySnapshotSources.UNITY_SNAPSHOT_SOURCES), script);
        assertSame(script, UnitySnapshotSources.getConcatenatedString());
    }
}

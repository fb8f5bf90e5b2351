/*
 * Checks that Player splits a stored ";..;" value into its fields and that save writes them back
 * in the same order under the same key. It also checks that delete removes the row.
 */
package com.alrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alrorex.helper.Util;
import com.alrorex.shologuti.online.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void parsesAndSavesRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // as the lobby stores an opponent: empty about fields, photo data "null", a status
        Player p = new Player("PLAYER:-tok1", "7;..;Rita;..;3;..;null;..;;..;;..;BD;..;5");
        assertEquals("tok1", p.token);
        assertEquals(7, p.uid);
        assertEquals("Rita", p.uname);
        assertEquals(3, p.photoid);
        assertEquals("", p.aboutyou);
        assertEquals("BD", p.country);
        // The stored trailing status 5 is read as 0, while a status set in code (2 below) is saved
        // as given.
        assertEquals(0, p.status);
        p.aboutapp = "fun";
        p.status = 2;
        p.save(context);
        String stored = Util.shared().getValueByKey(context, "PLAYER:-tok1");
        // The "null" photo data and the empty about field come back unchanged in the saved value.
        assertEquals("7;..;Rita;..;3;..;null;..;;..;fun;..;BD;..;2", stored);
        assertEquals("fun", new Player("PLAYER:-tok1", stored).aboutapp);
        p.delete(context);
        assertNull(Util.shared().getValueByKey(context, "PLAYER:-tok1"));
    }
}

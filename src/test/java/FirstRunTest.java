import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new player: the sound question, then straight into the first level of the first world. */
public class FirstRunTest
{
    @Test
    public void firstRunStartsTheFirstLevel()
    {
        Host.start();
        assertTrue((Boolean) Host.get("isDialog"));
        assertEquals("Enable sound?", Host.get("currentItemText"));
        Host.key(-6);
        Host.waitUntil(() -> Host.num("turnState") == 1, "the first level");
        assertEquals(0, Host.num("gameMode"));
        assertEquals(0, Host.num("normalWorld"));
        assertEquals(1, Host.num("normalLevel"));
        assertEquals("Level 1 of 70", Host.get("hintText"));
        assertEquals(1, ((byte[]) Host.get("flagData"))[0]);
    }
}

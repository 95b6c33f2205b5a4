import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleMenu() throws Exception {
        long t0 = System.currentTimeMillis();
        GameDriver.start();
        assertTrue(System.currentTimeMillis() - t0 >= 2500);
        assertEquals("进入游戏|游戏帮助|关于|退出游戏|", GameDriver.rows(Wonder.menuCanvas));
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
   @BeforeClass
   public static void start() throws Exception {
      Host.start();
   }

   @Test
   public void startReachesMainMenu() throws Exception {
      Host.toMenu();
      assertEquals("New game", GameMidlet.readText(1));
   }
}

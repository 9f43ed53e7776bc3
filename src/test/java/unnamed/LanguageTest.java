/*
 * Picks the second entry of the language menu and checks that the main menu and the game then show
 * their German texts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import org.junit.Test;

public class LanguageTest {
   @Test
   public void theSecondLanguageShowsTheMenuAndTheGameInItsTexts() throws Exception {
      Host.start();
      waitMode(13);
      key(DOWN);
      key(FIRE);
      waitMode(3);
      assertEquals("Weiter", GameMidlet.readText(0));
      choose(1);
      waitMode(5);
      assertEquals("Spiel", game().levelStr);
   }
}

/*
 * Serves a plain orange 176 by 220 PNG from a local HTTP server and starts the MIDlet with a
 * descriptor whose More games link is empty and whose promotion settings point at that server. The
 * tests run in name order: first More games must do nothing, then New game must show the fetched
 * image before the deal, with the right soft key opening the click link and the left key moving on
 * to the deal.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

// A descriptor with no More games link and a promotion image served from this machine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest {
   static final int ORANGE = 0xff8000;
   static String base;

   @BeforeClass
   public static void start() throws Exception {
      // Every pixel is filled, so any sampled point reads ORANGE once the image is on screen.
      BufferedImage image = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
      for(int x = 0; x < 176; ++x) {
         for(int y = 0; y < 220; ++y) {
            image.setRGB(x, y, ORANGE);
         }
      }

      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      // Port 0 lets the system pick a free port; base is built from the one actually bound.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Every request for the image gets the same bytes; the click link is only looked for in the
      // log, so no context serves it.
      server.createContext("/promo.png", exchange -> {
         exchange.sendResponseHeaders(200, png.size());
         exchange.getResponseBody().write(png.toByteArray());
         exchange.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      // The empty value replaces the shipped More games link, turning that item off.
      Host.start(jad("More-Games-URL: ", "Promo-Image-URL: " + base + "/promo.png", "Promo-Click-URL: " + base + "/visit", "Promo-Label: Visit"));
      toMenu();
   }

   @Test
   public void a_withNoLinkMoreGamesIsOff() throws Exception {
      log.clear();
      choose(4);
      assertEquals(3, screen().screenMode);
      assertEquals(2, screen().phase);
      // No platform request appears in the log, and the menu stays as it was.
      assertFalse(log.toString().contains("MIDlet requests"));
   }

   @Test
   public void b_thePromotionShowsBetweenDealsAndOpensItsLink() throws Exception {
      // The image was fetched and stored while the MIDlet started, before the menu appeared.
      assertTrue(GameMidlet.fontCache.isAdReady());
      choose(1);
      waitMode(5);
      // State 1 is the promotion shown ahead of the deal.
      assertEquals(1, game().state);
      // Waits until the image is drawn at the centre and the right soft key's bounds exist.
      waitFor(() -> pixel(88, 100) == ORANGE && canvas().rightBounds[2] > 0);
      key(GameCanvas.rightSoftKey);
      waitFor(() -> log.toString().contains(base + "/visit"));
      key(GameCanvas.leftSoftKey);
      // The left key dismisses the promotion to the waiting deal.
      assertEquals(0, game().state);
   }
}

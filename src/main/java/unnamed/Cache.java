/*
 * Copies the publisher settings from the application properties into RmsEntry records and reads
 * them back by case-insensitive key. The constructor loads the level limit, the more-games link
 * and any stored promotion image. When the image URL is an http address and no image loaded, it
 * raises the current screen's pendingTasks and downloads the image on a background thread. run()
 * lowers that counter again in a finally block, whether or not the download succeeds. The ad
 * getters, showAd and openLink hand URLs to the platform.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// The publisher's settings from the MIDlet descriptor and the in-game promotion, kept as RmsEntry records.
public final class Cache implements Runnable {
   public static final String zoneIdKey = "Vserv-Zone-Id";
   public static final String linkKey = "More-Games-URL";
   public static final String levelsKey = "Free-Levels";
   public static final String imageKey = "Promo-Image-URL";
   public static final String clickKey = "Promo-Click-URL";
   public static final String labelKey = "Promo-Label";
   // one fixed order, so each setting keeps its rms_mg_N record
   private static final String[] keys = new String[]{zoneIdKey, linkKey, levelsKey, imageKey, clickKey, labelKey};
   public int levelLimit;
   public String link;
   private String imageUrl;

   public Cache() {
      // init() must run first, because the reads below look up the records it has just written.
      init();
      this.levelLimit = GameMidlet.readAppInt(levelsKey, 2);
      this.link = getValue(linkKey);
      RmsEntry entry = entry(imageKey);
      this.imageUrl = entry.value;
      entry.loadImage();
      // stored again so that REMOVE withdraws an image kept from before
      RmsEntry.setValue(imageKey, this.imageUrl);
      // A download starts only for an http address with no image loaded yet. pendingTasks is
      // raised before the thread starts, so the screen sees the work before run() can lower it.
      if (this.imageUrl.startsWith("http") && !entry.imageLoaded) {
         ++GameMidlet.currentScreen.pendingTasks;
         new Thread(this).start();
      }
   }

   /**
    * A property missing from the descriptor is stored as the empty string instead of null, and the
    * others are trimmed.
    */
   public static final void init() {
      for(int index = 0; index < keys.length; ++index) {
         String value = GameMidlet.sMain.getAppProperty(keys[index]);
         RmsEntry.setValue(keys[index], value == null ? "" : value.trim());
      }
   }

   public static final String getValue(String key) {
      RmsEntry entry = entry(key);
      return entry == null ? null : entry.value;
   }

   private static final RmsEntry entry(String key) {
      // This walks the RmsEntry list from its head and compares keys without regard to case. The
      // first match wins, and null means no record has that key.
      for(RmsEntry entry = RmsEntry.head; entry != null; entry = entry.next) {
         if (entry.key.equalsIgnoreCase(key)) {
            return entry;
         }
      }

      return null;
   }

   // fetches the promotion image and stores it
   public final void run() {
      try {
         HttpConnection connection = (HttpConnection)Connector.open(this.imageUrl);
         InputStream input = connection.openInputStream();
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         // The response is copied one byte at a time until read() returns -1 at the end of the
         // stream.
         for(int read = input.read(); read >= 0; read = input.read()) {
            data.write(read);
         }

         input.close();
         connection.close();
         entry(imageKey).saveImage(data.toByteArray());
      } catch (Throwable thrown) {
      } finally {
         // This runs whether the download succeeded or threw, so the count raised in the
         // constructor comes back down.
         --GameMidlet.currentScreen.pendingTasks;
      }
   }

   public final boolean isAdReady() {
      return entry(imageKey).imageLoaded;
   }

   public final Image getAdImage() {
      return entry(imageKey).loadImage();
   }

   // the promotion's click-through URL, "-" for none
   public final String getAdText() {
      String url = getValue(clickKey);
      // An empty click URL becomes the "-" marker, which showAd treats as nothing to open.
      return url.length() == 0 ? "-" : url;
   }

   public final String getAdLabel() {
      return getValue(labelKey);
   }

   public final void showAd(String url) {
      if (!url.equals("-")) {
         this.openLink(url);
      }
   }

   public final boolean hasLink() {
      return this.link.length() > 0;
   }

   public final void openLink(String url) {
      try {
         // Any exception from platformRequest is dropped, so a refused request leaves the game
         // running as before.
         GameMidlet.sMain.platformRequest(url);
      } catch (Exception e) {
      }
   }
}

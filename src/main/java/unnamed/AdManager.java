/*
 * Prepares an ad session. initAds calls Cache.init before reading the zone id into the parameter
 * table, remembers the currently shown screen and creates the ad manager. restoreDisplay later
 * puts that remembered screen back, so it relies on initAds having run first.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import vAdEngine.VservManager;

public final class AdManager {
   private Displayable savedDisplayable;
   private VservManager manager;

   public final void restoreDisplay(MIDlet midlet) {
      Display.getDisplay(midlet).setCurrent(this.savedDisplayable);
   }

   public final void initAds(MIDlet midlet) {
      Hashtable params = new Hashtable();
      Cache.init();
      params.put("showAt", "mid");
      params.put("zoneId", Cache.getValue(Cache.zoneIdKey));
      this.savedDisplayable = Display.getDisplay(midlet).getCurrent();
      this.manager = new VservManager(midlet, params);
   }
}

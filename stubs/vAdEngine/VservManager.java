// Stand-in for the Vserv ad SDK (vAdEngine), which is not rebuilt here:
// it shows no ad and hands straight back to the MIDlet through the callback
// that the "showAt" slot asks for.
package vAdEngine;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
   public VservManager(MIDlet midlet, Hashtable params) {
      if ("mid".equals(params.get("showAt"))) {
         ((VservInterface) midlet).resumeMainApp();
      }
   }
}

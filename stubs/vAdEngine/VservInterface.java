// Stand-in for the Vserv ad SDK (vAdEngine), which is not rebuilt here:
// the callbacks the SDK makes into the MIDlet once an ad slot is done.
package vAdEngine;

public interface VservInterface {
   void constructorMainApp();

   void startMainApp();

   void resumeMainApp();
}

// Stand-in for a class of an outside device SDK (not available here): the headline and footer it would read are empty.
package platform.device;

import javax.microedition.midlet.MIDlet;

public class DeviceInfo {
   public DeviceInfo(MIDlet midlet) {
   }

   public String readHeadline() {
      return "";
   }

   public String readFooter() {
      return "";
   }
}

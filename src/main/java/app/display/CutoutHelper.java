/*
 * Sets the display cutout mode on window layout parameters, which take effect only once they are
 * reapplied to the window.
 */
package app.display;

import android.view.WindowManager;

public abstract class CutoutHelper {
  public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
    attributes.layoutInDisplayCutoutMode = mode;
  }
}

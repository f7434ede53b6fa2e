/*
 * Shows the settings from R.xml.settings, stored under MiaBellaShapes.PREFS_NAME; the name is set
 * before the preferences are added so they use that file.
 */
package shapes.com.miabellallc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The wallpaper's settings screen; the engine reads its values from MiaBellaShapes.PREFS_NAME. */
public class MBSA extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getPreferenceManager().setSharedPreferencesName(MiaBellaShapes.PREFS_NAME);
    addPreferencesFromResource(R.xml.settings);
  }
}

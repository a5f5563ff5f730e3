/*
 * Mutable app settings with defaults. The constructor replaces the field-initialized resolution
 * and playback objects with the automatic and minlatency presets.
 */
package app.main;

import app.billing.PlaybackMode;
import app.billing.ResolutionPreset;

import net.dortevo.xctool.XCXID;

public class AppSettings {
  public XCXID userId = new XCXID();
  public byte[] avatar = new byte[0];
  public boolean audioCapture = true;
  public Integer udpPort = 58149;
  public ResolutionPreset resolution = new ResolutionPreset();
  public PlaybackMode playbackMethod = new PlaybackMode();

  public AppSettings() {
    resolution = new ResolutionPreset("automatic");
    playbackMethod = new PlaybackMode("minlatency");
  }
}

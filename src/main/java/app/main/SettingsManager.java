/*
 * Reads and writes the app settings in an XML store plus a separate avatar file, and pushes them
 * into the shared AppConfig. load seeds a key map with typed defaults, lets the XML store fill it,
 * casts each value into a new AppSettings, and falls back to pure defaults if any step fails. save
 * writes the same keys as a settings tree. Both paths call applyToEngine, which can downgrade
 * playback and resolution inside the settings object it is given.
 */
package app.main;

import android.content.Context;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.ImageBytes;
import app.billing.KeyedValue;
import app.billing.PlaybackMode;
import app.billing.ResolutionPreset;
import app.billing.StorageUtil;
import app.billing.StringKey;
import app.billing.TreeNode;
import app.billing.ValueHolder;
import app.billing.XmlSettingsStore;

import java.util.ArrayList;
import java.util.HashMap;

import net.dortevo.xctool.XCXID;

public class SettingsManager {
  public static volatile SettingsManager singleton;

  public static SettingsManager getInstance() {
    if (singleton == null) {
      synchronized (SettingsManager.class) {
        if (singleton == null)
          singleton = new SettingsManager();
      }
    }
    return singleton;
  }

  public AppSettings load(Context ctx) {
    String name;
    ValueHolder vh;
    HashMap<StringKey, ValueHolder> map;
    ArrayList<HashMap<StringKey, ValueHolder>> config;
    StringKey vkey, akey, ukey, skey, rkey, mkey;
    AppSettings settings = new AppSettings();

    name = "drarera.main.xml";
    /*
     * load
     */
    map = new HashMap<StringKey, ValueHolder>();
    // Keys are slash paths that mirror the tree save builds: settings, then a group node, then the
    // item name.
    vkey = new StringKey("settings/version");
    ukey = new StringKey("settings/general/user.info.name");
    akey = new StringKey("settings/streamer/network.udp.port");
    skey = new StringKey("settings/streamer/audio.capture.enable");
    rkey = new StringKey("settings/streamer/video.resolution.profile");
    mkey = new StringKey("settings/viewer/playback.method");
    // Each key is seeded with a value of the type the casts below expect.
    map.put(vkey, new ValueHolder(new Integer(0)));
    map.put(ukey, new ValueHolder(new XCXID()));
    map.put(akey, new ValueHolder(new Integer(0)));
    map.put(skey, new ValueHolder(new Boolean(true)));
    map.put(rkey, new ValueHolder(new ResolutionPreset()));
    map.put(mkey, new ValueHolder(new PlaybackMode()));
    config = XmlSettingsStore.loadValues(ctx, name, map, "");
    // Only the first returned map is used. With none, the empty map makes the first lookup return
    // null, and reading its value throws into the catch below.
    if (config.size() == 0)
      map = new HashMap<StringKey, ValueHolder>();
    else
      map = config.get(0);
    // Any missing key, wrong type or avatar read failure discards everything read so far and
    // yields the constructor defaults.
    try {
      vh = map.get(vkey);
      Integer version = (Integer) vh.value;
      vh = map.get(ukey);
      settings.userId = (XCXID) vh.value;
      vh = map.get(skey);
      settings.audioCapture = (Boolean) vh.value;
      vh = map.get(akey);
      settings.udpPort = (Integer) vh.value;
      vh = map.get(rkey);
      settings.resolution = (ResolutionPreset) vh.value;
      vh = map.get(mkey);
      settings.playbackMethod = (PlaybackMode) vh.value;
      settings.avatar = StorageUtil.readFile(ctx, "drarera.avatar");
    } catch (Exception e) {
      settings = new AppSettings();
    }
    // Runs on the fallback defaults as well, so the engine config is set on every load.
    applyToEngine(ctx, settings);
    return settings;
  }

  public int save(Context ctx, AppSettings settings) {
    String name;
    TreeNode root;
    int result;
    KeyedValue kv;
    StringKey key;
    ValueHolder vh;
    TreeNode settingsNode, generalNode, streamerNode, viewerNode, versionNode;

    name = "drarera.main.xml";
    /*
     * save
     */
    root = new TreeNode("root");
    settingsNode = new TreeNode("settings");
    versionNode = new TreeNode("version");
    generalNode  = new TreeNode("general");
    streamerNode = new TreeNode("streamer");
    viewerNode   = new TreeNode("viewer");
    // Runs before the tree is built, so without the purchase the basic playback and resolution are
    // what get saved, because applyToEngine overwrites them in settings.
    applyToEngine(ctx, settings);

    // The version is written as 1 under an empty key directly inside the version node, which
    // matches the settings/version path that load reads.
    key = new StringKey("");
    vh  = new ValueHolder(Integer.valueOf(1));
    kv  = new KeyedValue(key, vh);
    versionNode.children.add(kv);

    key = new StringKey("user.info.name");
    // The user id is written as its hex string.
    vh = new ValueHolder(settings.userId.getHexString());
    kv = new KeyedValue(key, vh);
    generalNode.children.add(kv);

    key = new StringKey("network.udp.port");
    vh = new ValueHolder(settings.udpPort);
    kv = new KeyedValue(key, vh);
    streamerNode.children.add(kv);

    key = new StringKey("audio.capture.enable");
    vh = new ValueHolder(settings.audioCapture);
    kv = new KeyedValue(key, vh);
    streamerNode.children.add(kv);

    key = new StringKey("video.resolution.profile");
    // Resolution and playback are saved as their preset and mode fields rather than as whole
    // objects.
    vh = new ValueHolder(settings.resolution.preset);
    kv = new KeyedValue(key, vh);
    streamerNode.children.add(kv);

    key = new StringKey("playback.method");
    vh = new ValueHolder(settings.playbackMethod.mode);
    kv = new KeyedValue(key, vh);
    viewerNode.children.add(kv);

    settingsNode.addChild(versionNode);
    settingsNode.addChild(generalNode);
    settingsNode.addChild(streamerNode);
    settingsNode.addChild(viewerNode);
    root.addChild(settingsNode);

    // The avatar file is written before the XML, and its outcome does not affect the returned
    // result, which is whatever saveValues reports.
    StorageUtil.writeFile(ctx, "drarera.avatar", settings.avatar);
    result = XmlSettingsStore.saveValues(ctx, name, root);
    return result;
  }

  /**
   * Sets the shared AppConfig from settings using newly constructed objects, and returns the same
   * settings instance it was given, possibly changed.
   */
  public final AppSettings applyToEngine(Context ctx, AppSettings settings) {
    AppConfig config = AppConfig.getInstance();

    config.avatar = new ImageBytes(settings.avatar);
    config.userId = new XCXID(settings.userId);

    // Without the purchase, playback and resolution fall back to the basic options.
    boolean isPlaybackPro = AppUtils.isProductConfigured(ctx, new SkuProvider(), 0);
    // Checked on every call, so losing the purchase downgrades the settings on the next load or
    // save.
    if (!isPlaybackPro) {
      settings.playbackMethod = new PlaybackMode("smooth");
      settings.resolution = new ResolutionPreset("low");
    }

    config.audioCaptureEnabled = settings.audioCapture;
    config.syncMode = new PlaybackMode(settings.playbackMethod);
    config.mainPort = settings.udpPort;
    config.resolution = new ResolutionPreset(settings.resolution);
    return settings;
  }
}

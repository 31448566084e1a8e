/*
 * Wraps a platform WebSettings object and forwards every overridden setter and getter to it
 * unchanged, so callers hold one WebSettings reference whose backing object can be replaced at
 * runtime. The only state is that delegate reference, which the constructor and setSettings both
 * keep non-null. Many forwarding methods are synchronized on the wrapper, so those calls run one
 * at a time per wrapper; the rest forward without taking any lock. setJavaScriptEnabled is the
 * only method that catches an exception from the delegate instead of letting it reach the caller.
 */
package android.webkit;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;

public class SafeWebSettingsWrapper extends WebSettings {

  /**
   * The delegate that receives every forwarded call and holds all actual setting values; the
   * wrapper stores none itself. Replacing it copies nothing across, so values applied to the old
   * delegate are not seen through the new one.
   */
  @NonNull
  private WebSettings mSettings;

  public SafeWebSettingsWrapper(@NonNull WebSettings settings) {
    // Null is rejected before the assignment, so the field never holds null and later forwarding
    // calls cannot fail on the reference itself. A null argument throws IllegalArgumentException
    // and no wrapper is created.
    checkWebSettings(settings);
    this.mSettings = settings;
  }

  @NonNull
  public WebSettings getSettings() {
    // Returns the delegate reference itself, so changes made directly on it show up through this
    // wrapper's getters, and the reverse.
    return mSettings;
  }

  public void setSettings(@NonNull WebSettings settings) {
    // Validation runs before the swap, so a null argument throws and leaves the current delegate
    // in place. This method is not synchronized, so it does not wait for a synchronized forwarding
    // call already running on another thread.
    checkWebSettings(settings);
    this.mSettings = settings;
  }

  private void checkWebSettings(WebSettings settings) {
    // The @NonNull annotations only inform tooling and are not enforced at runtime, so this
    // explicit check is what actually rejects null.
    if (settings == null)
      throw new IllegalArgumentException("wrapper WebSettings cannot be null");
  }

  @Override
  public synchronized void setJavaScriptEnabled(boolean flag) {
    // A NullPointerException thrown inside the delegate is caught and dropped, so the call returns
    // normally even though the JavaScript setting may be left unchanged. Any other exception type
    // still propagates.
    try {
      mSettings.setJavaScriptEnabled(flag);
    } catch (NullPointerException npe) {
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void setAllowUniversalAccessFromFileURLs(boolean flag) {
    mSettings.setAllowUniversalAccessFromFileURLs(flag);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void setAllowFileAccessFromFileURLs(boolean flag) {
    mSettings.setAllowFileAccessFromFileURLs(flag);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public boolean getAllowUniversalAccessFromFileURLs() {
    return mSettings.getAllowUniversalAccessFromFileURLs();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public boolean getAllowFileAccessFromFileURLs() {
    return mSettings.getAllowFileAccessFromFileURLs();
  }

  @Override
  public void setSupportZoom(boolean support) {
    mSettings.setSupportZoom(support);
  }

  @Override
  public boolean supportZoom() {
    return mSettings.supportZoom();
  }

  /**
   * Same lint-only annotation as above: calling this on a platform older than the named level
   * reaches the delegate without any version check in the wrapper.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public void setMediaPlaybackRequiresUserGesture(boolean require) {
    mSettings.setMediaPlaybackRequiresUserGesture(require);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public boolean getMediaPlaybackRequiresUserGesture() {
    return mSettings.getMediaPlaybackRequiresUserGesture();
  }


  @Override
  public void setBuiltInZoomControls(boolean enabled) {
    mSettings.setBuiltInZoomControls(enabled);
  }

  @Override
  public boolean getBuiltInZoomControls() {
    return mSettings.getBuiltInZoomControls();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void setDisplayZoomControls(boolean enabled) {
    mSettings.setDisplayZoomControls(enabled);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean getDisplayZoomControls() {
    return mSettings.getDisplayZoomControls();
  }

  @Override
  public void setAllowFileAccess(boolean allow) {
    mSettings.setAllowFileAccess(allow);
  }

  @Override
  public boolean getAllowFileAccess() {
    return mSettings.getAllowFileAccess();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void setAllowContentAccess(boolean allow) {
    mSettings.setAllowContentAccess(allow);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean getAllowContentAccess() {
    return mSettings.getAllowContentAccess();
  }

  @Override
  public void setLoadWithOverviewMode(boolean overview) {
    mSettings.setLoadWithOverviewMode(overview);
  }

  @Override
  public boolean getLoadWithOverviewMode() {
    return mSettings.getLoadWithOverviewMode();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void setEnableSmoothTransition(boolean enable) {
    mSettings.setEnableSmoothTransition(enable);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean enableSmoothTransition() {
    return mSettings.enableSmoothTransition();
  }

  @Override
  public void setSaveFormData(boolean save) {
    mSettings.setSaveFormData(save);
  }

  @Override
  public boolean getSaveFormData() {
    return mSettings.getSaveFormData();
  }

  @Override
  public void setSavePassword(boolean save) {
    mSettings.setSavePassword(save);
  }

  @Override
  public boolean getSavePassword() {
    return mSettings.getSavePassword();
  }

  /**
   * The zoom value is passed through as given with no range check here, so any limit or rejection
   * comes from the delegate. Because the method is synchronized, it cannot interleave with another
   * synchronized call on the same wrapper.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public synchronized void setTextZoom(int textZoom) {
    mSettings.setTextZoom(textZoom);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public synchronized int getTextZoom() {
    return mSettings.getTextZoom();
  }

  /**
   * The enum value, null included, is forwarded as is; the wrapper adds no default.
   */
  @Override
  public synchronized void setTextSize(TextSize t) {
    mSettings.setTextSize(t);
  }

  @Override
  public synchronized TextSize getTextSize() {
    return mSettings.getTextSize();
  }

  @Override
  public void setDefaultZoom(ZoomDensity zoom) {
    mSettings.setDefaultZoom(zoom);
  }

  @Override
  public ZoomDensity getDefaultZoom() {
    return mSettings.getDefaultZoom();
  }

  @Override
  public void setLightTouchEnabled(boolean enabled) {
    mSettings.setLightTouchEnabled(enabled);
  }

  @Override
  public boolean getLightTouchEnabled() {
    return mSettings.getLightTouchEnabled();
  }

  @Override
  public synchronized void setUseWideViewPort(boolean use) {
    mSettings.setUseWideViewPort(use);
  }

  @Override
  public synchronized boolean getUseWideViewPort() {
    return mSettings.getUseWideViewPort();
  }

  @Override
  public synchronized void setSupportMultipleWindows(boolean support) {
    mSettings.setSupportMultipleWindows(support);
  }

  @Override
  public synchronized boolean supportMultipleWindows() {
    return mSettings.supportMultipleWindows();
  }

  @Override
  public synchronized void setLayoutAlgorithm(LayoutAlgorithm l) {
    mSettings.setLayoutAlgorithm(l);
  }

  @Override
  public synchronized LayoutAlgorithm getLayoutAlgorithm() {
    return mSettings.getLayoutAlgorithm();
  }

  /**
   * Font family names are forwarded untouched, so null or empty strings get whatever handling the
   * delegate gives them. Each of the font getters and setters below follows this same pattern.
   */
  @Override
  public synchronized void setStandardFontFamily(String font) {
    mSettings.setStandardFontFamily(font);
  }

  @Override
  public synchronized String getStandardFontFamily() {
    return mSettings.getStandardFontFamily();
  }

  @Override
  public synchronized void setFixedFontFamily(String font) {
    mSettings.setFixedFontFamily(font);
  }

  @Override
  public synchronized String getFixedFontFamily() {
    return mSettings.getFixedFontFamily();
  }

  @Override
  public synchronized void setSansSerifFontFamily(String font) {
    mSettings.setSansSerifFontFamily(font);
  }

  @Override
  public synchronized String getSansSerifFontFamily() {
    return mSettings.getSansSerifFontFamily();
  }

  @Override
  public synchronized void setSerifFontFamily(String font) {
    mSettings.setSerifFontFamily(font);
  }

  @Override
  public synchronized String getSerifFontFamily() {
    return mSettings.getSerifFontFamily();
  }

  @Override
  public synchronized void setCursiveFontFamily(String font) {
    mSettings.setCursiveFontFamily(font);
  }

  @Override
  public synchronized String getCursiveFontFamily() {
    return mSettings.getCursiveFontFamily();
  }

  @Override
  public synchronized void setFantasyFontFamily(String font) {
    mSettings.setFantasyFontFamily(font);
  }

  @Override
  public synchronized String getFantasyFontFamily() {
    return mSettings.getFantasyFontFamily();
  }

  /**
   * Font sizes are not clamped or validated here; any int reaches the delegate unchanged.
   */
  @Override
  public synchronized void setMinimumFontSize(int size) {
    mSettings.setMinimumFontSize(size);
  }

  @Override
  public synchronized int getMinimumFontSize() {
    return mSettings.getMinimumFontSize();
  }

  @Override
  public synchronized void setMinimumLogicalFontSize(int size) {
    mSettings.setMinimumLogicalFontSize(size);
  }

  @Override
  public synchronized int getMinimumLogicalFontSize() {
    return mSettings.getMinimumLogicalFontSize();
  }

  @Override
  public synchronized void setDefaultFontSize(int size) {
    mSettings.setDefaultFontSize(size);
  }

  @Override
  public synchronized int getDefaultFontSize() {
    return mSettings.getDefaultFontSize();
  }

  @Override
  public synchronized void setDefaultFixedFontSize(int size) {
    mSettings.setDefaultFixedFontSize(size);
  }

  @Override
  public synchronized int getDefaultFixedFontSize() {
    return mSettings.getDefaultFixedFontSize();
  }

  @Override
  public synchronized void setLoadsImagesAutomatically(boolean flag) {
    mSettings.setLoadsImagesAutomatically(flag);
  }

  @Override
  public synchronized boolean getLoadsImagesAutomatically() {
    return mSettings.getLoadsImagesAutomatically();
  }

  @Override
  public synchronized void setBlockNetworkImage(boolean flag) {
    mSettings.setBlockNetworkImage(flag);
  }

  @Override
  public synchronized boolean getBlockNetworkImage() {
    return mSettings.getBlockNetworkImage();
  }

  @Override
  public synchronized void setBlockNetworkLoads(boolean flag) {
    mSettings.setBlockNetworkLoads(flag);
  }

  @Override
  public synchronized boolean getBlockNetworkLoads() {
    return mSettings.getBlockNetworkLoads();
  }

  /**
   * The PluginState value is forwarded without checks, and getPluginState further down reads it
   * straight back from the delegate rather than from any copy held here.
   */
  @Override
  public synchronized void setPluginState(PluginState state) {
    mSettings.setPluginState(state);
  }

  /**
   * The path strings set here and in the following storage methods are passed through unchanged;
   * the wrapper never reads or creates the directories they name.
   */
  @Override
  public synchronized void setDatabasePath(String databasePath) {
    mSettings.setDatabasePath(databasePath);
  }

  @Override
  public synchronized void setGeolocationDatabasePath(String databasePath) {
    mSettings.setGeolocationDatabasePath(databasePath);
  }

  @Override
  public synchronized void setAppCacheEnabled(boolean flag) {
    mSettings.setAppCacheEnabled(flag);
  }

  @Override
  public synchronized void setAppCachePath(String appCachePath) {
   mSettings.setAppCachePath(appCachePath);
  }

  /**
   * The long size is forwarded as given, so zero or negative values are handled only by the
   * delegate.
   */
  @Override
  public synchronized void setAppCacheMaxSize(long appCacheMaxSize) {
    mSettings.setAppCacheMaxSize(appCacheMaxSize);
  }

  @Override
  public synchronized void setDatabaseEnabled(boolean flag) {
    mSettings.setDatabaseEnabled(flag);
  }

  @Override
  public synchronized void setDomStorageEnabled(boolean flag) {
    mSettings.setDomStorageEnabled(flag);
  }

  @Override
  public synchronized boolean getDomStorageEnabled() {
    return mSettings.getDomStorageEnabled();
  }

  @Override
  public synchronized String getDatabasePath() {
    return mSettings.getDatabasePath();
  }

  @Override
  public synchronized boolean getDatabaseEnabled() {
    return mSettings.getDatabaseEnabled();
  }

  @Override
  public synchronized void setGeolocationEnabled(boolean flag) {
    mSettings.setGeolocationEnabled(flag);
  }

  /**
   * Unlike its setter, this getter catches nothing, so a NullPointerException from the delegate
   * reaches the caller.
   */
  @Override
  public synchronized boolean getJavaScriptEnabled() {
    return mSettings.getJavaScriptEnabled();
  }

  @Override
  public synchronized PluginState getPluginState() {
    return mSettings.getPluginState();
  }

  @Override
  public synchronized void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
    mSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
  }

  @Override
  public synchronized boolean getJavaScriptCanOpenWindowsAutomatically() {
    return mSettings.getJavaScriptCanOpenWindowsAutomatically();
  }

  @Override
  public synchronized void setDefaultTextEncodingName(String encoding) {
    mSettings.setDefaultTextEncodingName(encoding);
  }

  @Override
  public synchronized String getDefaultTextEncodingName() {
    return mSettings.getDefaultTextEncodingName();
  }

  /**
   * The user agent string is passed through as is; a null or empty value is not replaced with a
   * default here.
   */
  @Override
  public synchronized void setUserAgentString(String ua) {
    mSettings.setUserAgentString(ua);
  }

  @Override
  public synchronized String getUserAgentString() {
    return mSettings.getUserAgentString();
  }

  /**
   * Not synchronized, unlike the neighbouring user-agent and render-priority methods, so it can
   * run while another thread holds the wrapper lock.
   */
  @Override
  public void setNeedInitialFocus(boolean flag) {
    mSettings.setNeedInitialFocus(flag);
  }

  @Override
  public synchronized void setRenderPriority(RenderPriority priority) {
    mSettings.setRenderPriority(priority);
  }

  /**
   * The mode int is forwarded without validation, so an out-of-range value reaches the delegate as
   * given; getCacheMode reads the current value back from the delegate.
   */
  @Override
  public void setCacheMode(int mode) {
    mSettings.setCacheMode(mode);
  }

  @Override
  public int getCacheMode() {
    return mSettings.getCacheMode();
  }

  /**
   * The mixed-content mode int is not checked against any set of allowed values here; the delegate
   * decides how to treat it.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void setMixedContentMode(int mode) {
    mSettings.setMixedContentMode(mode);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public int getMixedContentMode() {
    return mSettings.getMixedContentMode();
  }

  /**
   * Lint-only annotation for a later platform level; with no runtime check in the wrapper, callers
   * must verify the device level before calling this or its getter.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void setOffscreenPreRaster(boolean enabled) {
    mSettings.setOffscreenPreRaster(enabled);
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean getOffscreenPreRaster() {
    return mSettings.getOffscreenPreRaster();
  }

  /**
   * The int is forwarded whole, so a combined value carrying several menu-item flags reaches the
   * delegate exactly as the caller built it, and the getter returns the delegate's current
   * combined value.
   */
  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public void setDisabledActionModeMenuItems(int menuItems) {
    mSettings.setDisabledActionModeMenuItems(menuItems);
  }

  @TargetApi(Build.VERSION_CODES.N)
  @Override
  public int getDisabledActionModeMenuItems() {
    return mSettings.getDisabledActionModeMenuItems();
  }
}

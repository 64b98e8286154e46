// Stand-in for the Wear OS platform class android.support.wearable.watchface.WatchFaceStyle
// (not served by any package registry), written from its callers in this app.
// The Builder keeps what is set; build() returns an immutable style whose getters return it.
package android.support.wearable.watchface;

import android.app.Service;
import android.content.ComponentName;

/**
 * Unlike the platform WatchFaceStyle, which implements Parcelable, this stub cannot be written to
 * a Parcel or a Bundle. It only holds the builder's values for its getters to return.
 */
public class WatchFaceStyle {
    private final ComponentName component;
    private final int cardPeekMode, backgroundVisibility, statusBarGravity, peekOpacityMode, ambientPeekMode;
    private final boolean showSystemUiTime, hideStatusBar, acceptsTapEvents, showUnreadCountIndicator,
            hideNotificationIndicator;

    private WatchFaceStyle(Builder b) {
        component = b.component;
        cardPeekMode = b.cardPeekMode;
        backgroundVisibility = b.backgroundVisibility;
        statusBarGravity = b.statusBarGravity;
        peekOpacityMode = b.peekOpacityMode;
        ambientPeekMode = b.ambientPeekMode;
        showSystemUiTime = b.showSystemUiTime;
        hideStatusBar = b.hideStatusBar;
        acceptsTapEvents = b.acceptsTapEvents;
        showUnreadCountIndicator = b.showUnreadCountIndicator;
        hideNotificationIndicator = b.hideNotificationIndicator;
    }

    public ComponentName getComponent() { return component; }
    public int getCardPeekMode() { return cardPeekMode; }
    public int getBackgroundVisibility() { return backgroundVisibility; }
    public int getStatusBarGravity() { return statusBarGravity; }
    public int getPeekOpacityMode() { return peekOpacityMode; }
    public int getAmbientPeekMode() { return ambientPeekMode; }
    public boolean getShowSystemUiTime() { return showSystemUiTime; }
    public boolean getHideStatusBar() { return hideStatusBar; }
    public boolean getAcceptsTapEvents() { return acceptsTapEvents; }
    public boolean getShowUnreadCountIndicator() { return showUnreadCountIndicator; }
    public boolean getHideNotificationIndicator() { return hideNotificationIndicator; }

    public static class Builder {
        private final ComponentName component;
        private int cardPeekMode, backgroundVisibility, statusBarGravity, peekOpacityMode, ambientPeekMode;
        private boolean showSystemUiTime, hideStatusBar, acceptsTapEvents, showUnreadCountIndicator,
                hideNotificationIndicator;

        public Builder(Service service) {
            component = new ComponentName(service, service.getClass());
        }

        public Builder setCardPeekMode(int mode) { cardPeekMode = mode; return this; }
        public Builder setBackgroundVisibility(int visibility) { backgroundVisibility = visibility; return this; }
        public Builder setStatusBarGravity(int gravity) { statusBarGravity = gravity; return this; }
        public Builder setPeekOpacityMode(int mode) { peekOpacityMode = mode; return this; }
        public Builder setAmbientPeekMode(int mode) { ambientPeekMode = mode; return this; }
        public Builder setShowSystemUiTime(boolean show) { showSystemUiTime = show; return this; }
        public Builder setHideStatusBar(boolean hide) { hideStatusBar = hide; return this; }
        public Builder setAcceptsTapEvents(boolean accepts) { acceptsTapEvents = accepts; return this; }
        public Builder setShowUnreadCountIndicator(boolean show) { showUnreadCountIndicator = show; return this; }
        public Builder setHideNotificationIndicator(boolean hide) { hideNotificationIndicator = hide; return this; }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}

package co.garlador.garlador;

import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;

/**
 * Configure and fill the contents of Share messages using this configuration object.
 */
public class ShareConfig {

    // Recording id from which to grab the video
    String recordingId;
    // Overlay image for the last frame of the video
    @DrawableRes
    int lastFrameOverlay;
    /**
     * Resource ids are 0 when not set on the builder.
     */
    @DrawableRes
    int fallbackImage;
    /**
     * Optional; stays null unless share() is called.
     */
    Share share;
    /**
     * Url of the fallback image
     */
    String fallbackImageUrl;

    /**
     * Builder for setting the share content.
     *
     * @return new Builder for constructing a config
     */
    @Keep
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Every call changes this single instance, and build() returns it without copying, so
         * builder calls made after build() still change the returned config.
         */
        private ShareConfig config;

        Builder() {
            this.config = new ShareConfig();
        }

        /**
         * Set the overlay image for the last frame.
         *
         * @param lastFrameOverlay id for the image
         * @return reference to this builder object
         */
        @Keep
        public Builder lastFrameOverlay(@DrawableRes int lastFrameOverlay) {
            config.lastFrameOverlay = lastFrameOverlay;
            return this;
        }

        /**
         * Set the recordingId explicitly.
         *
         * @param recordingId of the recorded video that will be shared
         * @return reference to current Builder
         */
        @Keep
        public Builder recordingId(String recordingId) {
            this.config.recordingId = recordingId;
            return this;
        }

        /**
         * Set the url of the fallback image
         *
         * @param fallbackImageUrl url of the fallback image
         * @return Reference to the current builder
         */
        @Keep
        public Builder fallbackImageUrl(String fallbackImageUrl) {
            config.fallbackImageUrl = fallbackImageUrl;
            return this;
        }

        @Keep
        public Builder fallbackImage(@DrawableRes int resId) {
            config.fallbackImage = resId;
            return this;
        }

        /**
         * Set the share that should be used (optional)
         *
         * @param share to set
         * @return reference to current Builder
         */
        @Keep
        public Builder share(Share share) {
            config.share = share;
            return this;
        }

        @Keep
        public ShareConfig build() {
            return config;
        }
    }
}

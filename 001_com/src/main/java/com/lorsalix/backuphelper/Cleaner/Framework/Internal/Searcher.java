package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.content.Context;
import android.content.res.Configuration;

public interface Searcher {

    /**
     * Initializes this object for use at the first time.
     *
     * @param config the configuration structure of this Searcher.
     */
    void initialize(Context context, SearcherConfig config);

    /**
     * Return {@code true} has been initialized, and {@code false} if not.
     */
    boolean isInitialized();

    /**
     * notify that the environment configuration has been changed. such as the orientation and so on.
     *
     * @param newEnvConfig the environment configuration.
     */
    void notifyEnvChanged(Configuration newEnvConfig);

    /**
     * destroy this object.
     */
    void destroy();

    /**
     * return {@code true} if destroyed this object, {@code false} if not.
     */
    boolean isDestroyed();

    /**
     * Immutable; it can only be built through Builder, whose public field is copied at build time.
     */
    final class SearcherConfig {
        public final String rootDirectoryPath;

        private SearcherConfig(Builder builder) {
            this.rootDirectoryPath = builder.rootDirectoryPath;
        }

        public static final class Builder {
            public String rootDirectoryPath;

            /**
             * Assemble all the parameters into a configuration information.
             */
            public SearcherConfig build() {
                // The value is copied, so later changes to the builder do not affect configs
                // already built.
                return new SearcherConfig(this);
            }
        }

    }

}

// Stand-in for Google Play services location (com.google.android.gms:play-services-location), LocationRequest:
// these machines lack Play services' fused location provider; FusedLocationProviderClient hands this request
// on to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final float minUpdateDistanceMeters;
    private final boolean waitForAccurateLocation;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        // Unset, the fastest rate is the interval itself.
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis < 0 ? builder.intervalMillis : builder.minUpdateIntervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
        waitForAccurateLocation = builder.waitForAccurateLocation;
    }

    int getPriority() {
        return priority;
    }

    long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1;
        private float minUpdateDistanceMeters = 0;
        private boolean waitForAccurateLocation = false;

        /**
         * Takes any priority and interval without checking them, unlike Play services, whose
         * builder throws IllegalArgumentException for a negative interval or an unknown priority.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        /**
         * Accepts a negative distance, which Play services rejects with IllegalArgumentException.
         */
        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            this.minUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}

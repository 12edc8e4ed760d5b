// Stand-in for the Baidu map SDK's MyLocationData: the fix the my-location layer shows; see README.
package com.baidu.mapapi.map;

/**
 * Holds one fix; build returns the builder's single instance, so later setter calls alter it.
 */
public class MyLocationData {
    double latitude;
    double longitude;
    float accuracy;
    float direction;

    public static class Builder {
        private final MyLocationData data = new MyLocationData();

        public Builder accuracy(float accuracy) {
            data.accuracy = accuracy;
            return this;
        }

        public Builder direction(float direction) {
            data.direction = direction;
            return this;
        }

        public Builder latitude(double latitude) {
            data.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            data.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return data;
        }
    }
}

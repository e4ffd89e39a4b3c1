// Stand-in for play-services-vision's Frame (not served): an image handed to a Detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    public ByteBuffer imageData;
    public int width;
    public int height;
    public int format;
    public int id;
    public long timestampMillis;
    public int rotation;

    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * Any buffer and format are taken here, while the vision Builder rejects null or
         * undersized data and unsupported formats.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}

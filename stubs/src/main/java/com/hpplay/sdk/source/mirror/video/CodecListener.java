/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): how VideoDataSender tells the encoder
 * to slow down, speed up, hold or go on, and that the link broke.
 */
package com.hpplay.sdk.source.mirror.video;

public interface CodecListener {
    void onBandwidthReduce(int level);

    void onBandwidthRise();

    void blockCodec();

    void unlockCodec();

    void onBroken();
}

package com.obrenix.speedtest;

/**
 * Speed test stages.
 */
enum SPEED_TEST_STAGE {
    /**
     * Reordering these constants changes their ordinal values and compare order.
     */
    STAGE_DNS,
    STAGE_PING,
    STAGE_SPEED,
    STAGE_RESULT
}

/*
 * Replacement for the fr.bmartel.speedtest download API in the form the app calls (Maven Central
 * serves jspeedtest only with another listener API): a real HTTP download on its own thread.
 */
package fr.bmartel.speedtest;

import java.math.BigDecimal;

public class SpeedTestReport {
    private final BigDecimal transferRateOctet;

    SpeedTestReport(BigDecimal transferRateOctet) {
        this.transferRateOctet = transferRateOctet;
    }

    /**
     * Bytes per second.
     */
    public BigDecimal getTransferRateOctet() {
        return transferRateOctet;
    }
}

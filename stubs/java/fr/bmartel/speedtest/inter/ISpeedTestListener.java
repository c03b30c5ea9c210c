/*
 * Replacement for the fr.bmartel.speedtest download API in the form the app calls (Maven Central
 * serves jspeedtest only with another listener API): a real HTTP download on its own thread.
 */
package fr.bmartel.speedtest.inter;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.model.SpeedTestError;

public interface ISpeedTestListener {
    void onDownloadFinished(SpeedTestReport report);

    void onDownloadProgress(float percent, SpeedTestReport report);

    void onDownloadError(SpeedTestError speedTestError, String errorMessage);

    void onUploadFinished(SpeedTestReport report);

    void onUploadError(SpeedTestError speedTestError, String errorMessage);

    void onUploadProgress(float percent, SpeedTestReport report);

    void onInterruption();
}

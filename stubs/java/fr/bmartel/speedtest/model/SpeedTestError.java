/*
 * Replacement for the fr.bmartel.speedtest download API in the form the app calls (Maven Central
 * serves jspeedtest only with another listener API): a real HTTP download on its own thread.
 */
package fr.bmartel.speedtest.model;

public enum SpeedTestError {
    INVALID_HTTP_RESPONSE,
    SOCKET_ERROR
}

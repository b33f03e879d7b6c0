/*
 * Receives one age-check result: a status, an install id or error message, and two age bounds.
 */
package com.evlarix.ageverifier;

public interface VerifierCallbackListener {
    void onDataReceived(int userStatus, String message, int minValue, int maxValue);
}

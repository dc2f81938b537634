/*
 * Declares one no-argument callback method for camera-screen touch events.
 */
package fr.draroria.Interfaces;

public interface OnCameraScreenTouch {
    void onCameraScreenTouch();
}

/*
 * Phases of VideoService's polling loop, stored in its state field.
 */
package fr.draroria.Services;

enum VideosState {
    pause,
    processing,
    waitStream;
}

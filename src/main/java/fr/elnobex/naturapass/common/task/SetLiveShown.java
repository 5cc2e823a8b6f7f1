/*
 * Callback receiving the Boolean outcome delivered by SetLiveShowResume.
 */
package fr.elnobex.naturapass.common.task;

public interface SetLiveShown {
 void onCompleted(final Boolean completed);
}

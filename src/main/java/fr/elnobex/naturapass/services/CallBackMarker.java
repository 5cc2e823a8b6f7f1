/*
 * A single-method contract, so any dialog holder can hand itself to a row.
 */
package fr.elnobex.naturapass.services;

/**
 * What a row of the publications waiting to be sent asks of the dialog that lists them: to close
 * once the row's place is shown.
 */
public interface CallBackMarker {

    void dismissDialog();
}

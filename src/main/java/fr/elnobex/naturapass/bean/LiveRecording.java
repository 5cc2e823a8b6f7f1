/*
 * Recording session with start and end times, user, status and agenda id.
 */
package fr.elnobex.naturapass.bean;

public class LiveRecording {

    public int id;

    public long startTime;

    public long endTime;

    public int userId;

    public int status;

    public int agendaId;
}

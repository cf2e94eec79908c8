/*
 * Holds one service that a client received at an appointment, linked by appointmentId, with the
 * price kept as text. All fields are set once in the constructor, and there are no setters.
 */
package com.evmevik.clientmanager;

public class ClientServiceHistory {
    private int appointmentId;
    private String date;
    private String time;
    private String serviceName;
    private String servicePrice;
    private String serviceComment;

    public ClientServiceHistory(int appointmentId, String date, String time,
                                String serviceName, String servicePrice, String serviceComment) {
        this.appointmentId = appointmentId;
        this.date = date;
        this.time = time;
        this.serviceName = serviceName;
        this.servicePrice = servicePrice;
        this.serviceComment = serviceComment;
    }

    public int getAppointmentId() { return appointmentId; }
    public String getDate() { return date; }
    public String getTime() { return time; }
    public String getServiceName() { return serviceName; }
    public String getServicePrice() { return servicePrice; }
    public String getServiceComment() { return serviceComment; }

    /**
     * Joins date and time with one space; a null date or time appears as the text "null" in the
     * result.
     */
    public String getFormattedDateTime() {
        return date + " " + time;
    }
}

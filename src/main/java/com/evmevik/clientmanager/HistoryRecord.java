/*
 * Holds one past appointment: the client's id, name and phone, the date and time, the services
 * provided, the total amount and a comment. Fields are set only in the constructor and have no
 * setters, but the services list is stored and returned as the same reference. So any change made
 * through the caller's list or through getServices shows up in the record.
 */
package com.evmevik.clientmanager;

import java.util.List;

public class HistoryRecord {
    private int appointmentId;
    private int clientId;
    private String clientName;
    private String clientPhone;
    private String date;
    private String time;
    /**
     * May hold null or an empty list; nothing here checks it, and totalAmount is passed in
     * separately rather than summed from these items.
     */
    private List<ServiceItem> services;
    private double totalAmount;
    private String comment;

    public HistoryRecord(int appointmentId, int clientId, String clientName, String clientPhone,
                         String date, String time, List<ServiceItem> services,
                         double totalAmount, String comment) {
        this.appointmentId = appointmentId;
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientPhone = clientPhone;
        this.date = date;
        this.time = time;
        this.services = services;
        this.totalAmount = totalAmount;
        this.comment = comment;
    }

    // Геттеры
    public int getAppointmentId() { return appointmentId; }
    public int getClientId() { return clientId; }
    public String getClientName() { return clientName; }
    public String getClientPhone() { return clientPhone; }
    public String getDate() { return date; }
    public String getTime() { return time; }
    public List<ServiceItem> getServices() { return services; }
    public double getTotalAmount() { return totalAmount; }
    public String getComment() { return comment; }

    /**
     * Joins date and time with one space; a null part appears as the text "null".
     */
    public String getFormattedDateTime() {
        return date + " " + time;
    }
}

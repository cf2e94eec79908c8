/*
 * Plain holder for one appointment: client id and name, date and time as text, status, comment,
 * notification flag and the booked ServiceItems. ClientRegistrationActivity fills it through the
 * setters before sending it. The calendar, finance and history screens read it back.
 */
package com.evmevik.clientmanager;

import java.util.List;

/**
 * A client's visit on a date and time, with the services booked for it.
 */
public class Appointment {
    private int id;
    private int clientId;
    private String clientName;
    /**
     * Written as yyyy-MM-dd by ClientRegistrationActivity, and the screens look appointments up
     * with keys in that same form.
     */
    private String appointmentDate;
    /**
     * Text in HH:mm form as the booking screen writes it; MainActivity shows it as it is.
     */
    private String appointmentTime;
    private String status;
    private String comment;
    private boolean sendNotification;
    /**
     * FinanceActivity and HistoryActivity call size and totalPrice on this list without a null
     * check, so a loaded appointment needs a list, possibly an empty one.
     */
    private List<ServiceItem> services;

    public Appointment() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public String getAppointmentDate() { return appointmentDate; }
    public void setAppointmentDate(String appointmentDate) { this.appointmentDate = appointmentDate; }

    public String getAppointmentTime() { return appointmentTime; }
    public void setAppointmentTime(String appointmentTime) { this.appointmentTime = appointmentTime; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    public boolean isSendNotification() { return sendNotification; }
    public void setSendNotification(boolean sendNotification) { this.sendNotification = sendNotification; }

    public List<ServiceItem> getServices() { return services; }
    public void setServices(List<ServiceItem> services) { this.services = services; }
}

/*
 * Mutable holder for one date's finance figures: the number of services, the number of
 * appointments and the total amount. The no-argument constructor leaves date null and the numbers
 * at zero so they can be filled in through the setters, while the four-argument constructor sets
 * everything at once.
 */
package com.evmevik.clientmanager;

public class FinanceData {
    private String date;
    private int servicesCount;
    private double totalAmount;
    private int appointmentsCount;

    public FinanceData() {}

    public FinanceData(String date, int servicesCount, double totalAmount, int appointmentsCount) {
        this.date = date;
        this.servicesCount = servicesCount;
        this.totalAmount = totalAmount;
        this.appointmentsCount = appointmentsCount;
    }

    // Геттеры и сеттеры
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public int getServicesCount() { return servicesCount; }
    public void setServicesCount(int servicesCount) { this.servicesCount = servicesCount; }

    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    public int getAppointmentsCount() { return appointmentsCount; }
    public void setAppointmentsCount(int appointmentsCount) { this.appointmentsCount = appointmentsCount; }
}

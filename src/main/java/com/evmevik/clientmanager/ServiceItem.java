package com.evmevik.clientmanager;

/**
 * One service within an appointment, with the comment made for that appointment.
 */
public class ServiceItem {
    private String id;
    private String name;
    private String price;
    private String comment;

    public ServiceItem(String id, String name, String price, String comment) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.comment = comment;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPrice() { return price; }
    public String getComment() { return comment; }

    /**
     * The number in a price text such as "1500 руб." or "1 200,50", or 0 when there is none.
     */
    public double getPriceValue() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+([.,]\\d+)?")
                .matcher(price == null ? "" : price.replaceAll("\\s", ""));
        return m.find() ? Double.parseDouble(m.group().replace(',', '.')) : 0;
    }
}

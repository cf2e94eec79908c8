package com.evmevik.clientmanager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One service within an appointment, with the comment made for that appointment.
 */
public class ServiceItem {
    private static final Pattern PRICE_NUMBER = Pattern.compile("\\d+([.,]\\d+)?");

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
        Matcher m = PRICE_NUMBER.matcher(price == null ? "" : price.replaceAll("\\s", ""));
        return m.find() ? Double.parseDouble(m.group().replace(',', '.')) : 0;
    }

    /** The sum of the services' prices. */
    public static double totalPrice(List<ServiceItem> services) {
        double total = 0;
        for (ServiceItem service : services) {
            total += service.getPriceValue();
        }
        return total;
    }

    /** An amount as the screens show it, such as "1500 руб.", with at most two decimals. */
    public static String formatAmount(double amount) {
        return new DecimalFormat("0.##").format(amount) + " руб.";
    }

    /** The services' names, joined with ", ". */
    public static String names(List<ServiceItem> services) {
        List<String> names = new ArrayList<>();
        for (ServiceItem service : services) {
            names.add(service.getName());
        }
        return String.join(", ", names);
    }
}

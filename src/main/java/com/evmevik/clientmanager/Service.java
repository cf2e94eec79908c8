package com.evmevik.clientmanager;

import java.util.UUID;

/**
 * A service the salon offers. A new service gets its own random text id, which the local database
 * uses as its primary key; services from the server get their numeric id through setId.
 */
public class Service {
    private String id;
    private String name;
    private String price;
    private String comment;

    public Service(String name, String price, String comment) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.price = price;
        this.comment = comment;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public String getPrice() { return price; }
    public String getComment() { return comment; }
}

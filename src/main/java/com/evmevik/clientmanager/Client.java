/*
 * Plain holder of a client's contact fields and avatar. ClientDetailsActivity and HistoryActivity
 * get it from OnlineDataManager by id.
 */
package com.evmevik.clientmanager;

/**
 * A client of the salon as the server and the local database keep it.
 */
public class Client {
    private int id;
    private String name;
    private String phone;
    private String vk;
    private String instagram;
    private String comment;
    /**
     * The avatar can be kept as a URI text, as raw bytes or as a resource id; the resource id has
     * only a setter.
     */
    private String avatarUri;
    private byte[] avatarBytes;
    private int avatarResId;

    public Client() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getVk() { return vk; }
    public void setVk(String vk) { this.vk = vk; }

    public String getInstagram() { return instagram; }
    public void setInstagram(String instagram) { this.instagram = instagram; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    public String getAvatarUri() { return avatarUri; }
    public void setAvatarUri(String avatarUri) { this.avatarUri = avatarUri; }

    public byte[] getAvatarBytes() { return avatarBytes; }
    public void setAvatarBytes(byte[] avatarBytes) { this.avatarBytes = avatarBytes; }

    public void setAvatarResId(int avatarResId) { this.avatarResId = avatarResId; }
}

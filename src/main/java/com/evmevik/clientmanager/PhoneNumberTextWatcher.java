package com.evmevik.clientmanager;

/**
 * Phone number helpers: the cleaned form keeps only digits and '+'.
 */
public class PhoneNumberTextWatcher {

    /**
     * "+7 (916) 123-45-67" gives "+79161234567" and "8 916 123-45-67" gives "89161234567".
     */
    public static String cleanPhoneNumber(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9+]", "");
    }
}

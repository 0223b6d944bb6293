/*
 * Holds one process-wide note string shared through getInstance; it starts null, and setNote(null)
 * clears it.
 */
package com.game.ui.international;

public class UserNoteSingleton {
    private static final UserNoteSingleton INSTANCE = new UserNoteSingleton();
    public String note;
    private UserNoteSingleton() {
    }

    public static UserNoteSingleton getInstance() {
        return INSTANCE;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}

package de.lorvenix.gba.event;

public class UserCredentialsChangedEvent {

    public final String user;
    public final String pass;

    public UserCredentialsChangedEvent(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }
}

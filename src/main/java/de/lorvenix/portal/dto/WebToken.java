/*
 * Read-only wrapper around one token string, exposed by getTokenValue.
 */
package de.lorvenix.portal.dto;

public class WebToken {

    private String tokenValue;

    public String getTokenValue() {
        return tokenValue;
    }
}

package de.lorvenix.gba.services;

/**
 * the application's store; the data itself is kept in Paper
 */
public class DataStore {
}

package de.lorvenix.gba.services;

public class DataStore {
}

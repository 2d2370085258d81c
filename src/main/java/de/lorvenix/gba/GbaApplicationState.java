package de.lorvenix.gba;

import io.paperdb.Paper;

public class GbaApplicationState {


	public GbaApplicationState(GbaApplication app) {
	}


/**
 * should the application be restored into the base state?
 */
public boolean isRestart() {
	return Paper.book("appState").read("restart",true);
}

public void setRestart(boolean state) {
	Paper.book("appState").write("restart",state);
}


/**
 * is AdminMode
 */
public boolean isAdminMode() {
	return Paper.book("appState").read("admin",false);
}

public void setAdminMode(boolean state) {
	Paper.book("appState").write("admin",state);
}


/**
 * is an activtiy started.
 */
public boolean isActivityStarted() {
	return Paper.book("appState").read("activity",false);
}

public void setActivityStarted(boolean state) {
	Paper.book("appState").write("activity",state);
}

	
}

/*
 * Read-only result of a sync exchange: a success flag, a message, an event id and title, the
 * resources received, and the ids the other side reports as transferred. The collections can be
 * absent; getCountRessources treats a missing resource list as zero entries.
 */
package de.ixralio.checkin.ressource.model;

import java.util.ArrayList;

public class SyncResponse {
	
	private boolean success;
	private String message;
	private int event_id;
	private String event_title;
	private ArrayList<Ressource> ressources;
	private ArrayList<Long> transfered;
	
	/**
	 * Returns null when the index is at or past the count, including when there is no list; a
	 * negative index is passed on to ArrayList.get.
	 */
	public Ressource getRessource(int index) {
		Ressource ressource = null;
		if ( index < getCountRessources() ) {
			ressource = ressources.get( index );
		}
		return ressource;
	}

	
	public ArrayList<Long> getTransfered() {
		return transfered;
	}
	
	public boolean isSuccess() { 
		return success; 
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getCountRessources() { 
		return ( ressources != null ) ? ressources.size() : 0;
	}
	
	public int getEventId() {
		return event_id;
	}
	
	public String getEventTitle() {
		return event_title;
	}
}

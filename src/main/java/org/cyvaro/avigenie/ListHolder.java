package org.cyvaro.avigenie;

import java.util.ArrayList;

/**
 * items and history start out null until assigned.
 */
public final class ListHolder {

	final AVIGenieApplication application;
	
	public ArrayList items;
	public ArrayList history;
	
	
	public ListHolder(AVIGenieApplication application){
		super();
		this.application = application;
	}
}

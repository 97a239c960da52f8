package org.cyvaro.avigenie;

import java.util.ArrayList;

/**
 * items and values start out null until assigned.
 */
public final class ListHolder {

	final AVIGenieApplication application;
	
	public ArrayList items;
	public ArrayList values;
	
	
	public ListHolder(AVIGenieApplication application){
		super();
		this.application = application;
	}
}

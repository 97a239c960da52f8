/*
 * Holds an int for the application; it is 5 unless another value is given, and getValue returns
 * it.
 */
package org.cyvaro.avigenie;

public final class ValueHolder {

	final AVIGenieApplication application; 
	
	int value;
	
	
	public ValueHolder(AVIGenieApplication application){
		super();
		this.application = application;
		this.value = 5;
	}
	
	public ValueHolder(AVIGenieApplication application, int value){
		super();
		this.application = application;
		this.value = value;
	}

	
	public final int getValue(){
		return this.value;
	}
}

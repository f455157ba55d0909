/*
 * Holds an index, a count and a type; the constructor accepts any int, and TYPE_CHILD or
 * TYPE_PARENT are the named choices.
 */
package com.garlato.dashlite.models;

public class PHDModel
{
	public int index;
	public int count;
	public int type;
	public static final int TYPE_CHILD = 111;
	public static final int TYPE_PARENT = 222;
	
	public PHDModel(int index, int count, int type){
		this.index = index;
		this.count = count;
		this.type = type;
	}
}

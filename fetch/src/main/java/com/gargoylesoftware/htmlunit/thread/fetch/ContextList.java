/*
 * Ordered registry of the VarContext objects for one run. Its closed flag is checked by
 * VarContext.setVar so that values arriving late are released at once.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContextList implements Iterable<VarContext>{
	
	List<VarContext> contexts = new ArrayList<VarContext>();
	private boolean closed = false;
	
	protected ContextList(){
		
	}
	void add(VarContext context){
		contexts.add(context);
	}
	protected void close(){
		closed = true;
	}
	boolean isClosed(){
		return closed;
	}
	@Override
	public Iterator iterator() {
		
		return contexts.iterator();
	}
	public VarContext get(Integer i){
		return contexts.get(i);
	}
}

/*
 * Per-batch holder that links a value and its parameters to a handler; constructing one registers
 * it in the given ContextList. setVar stores the value and, if that list is already closed, passes
 * the context to closeCell with a null params array.
 */
package com.gargoylesoftware.htmlunit.thread.fetch;

public class VarContext<T> {
	CellHandler runner = null;
	ContextList cellList = null;
	Object[] params = null;
	public VarContext(CellHandler runner,ContextList cellList){
		this.runner = runner;
		cellList.add(this);
		this.cellList = cellList;
	}
	public Object[] getParams() {
		return params;
	}
	public void setParams(Object[] params) {
		this.params = params;
	}
	T value = null;
	public T getVar() {
		return value;
	}

	public void setVar(T value) {
		if(cellList!=null){
			synchronized (cellList) {
				this.value = value;
				if(cellList.isClosed()){
					runner.closeCell(this, null);//列表已关闭，直接释放资源
				}
			}
		}
		
	}

}

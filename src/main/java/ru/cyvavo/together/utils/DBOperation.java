/*
 * Holds an ArrayUtil.DBOType and an Integer order, both set in the constructor and only read
 * through getters.
 */
package ru.cyvavo.together.utils;

public class DBOperation {

	private ArrayUtil.DBOType type;
	private Integer order;
	
	public DBOperation(ArrayUtil.DBOType type, Integer order) {
		this.type= type;
		this.order=order;
	}

	public ArrayUtil.DBOType getType() {
		return type;
	}

	public Integer getOrder() {
		return order;
	}
	
	
}

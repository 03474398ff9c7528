/*
 * Pairs a permission name with a description; both are public and mutable.
 */
package com.beldelia.server.user;

public class UserPermission  {


	public String name = "";
	public String description = "";

	public UserPermission(String name,String desc) {
		this.name=name;
		this.description=desc;
	}
}

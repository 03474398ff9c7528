/*
 * Names of the rights that User stores and checks by name.
 */
package com.beldelia.server.user;

public enum UserRights {
		ADD,
		START,
		ALERTS,
		WHITE_LIST
}

package com.beldelia.server.user;

/**
 * User levels as byte codes. admin() and moderator() compare exact codes, not ranges.
 */
public class UserType{
		public static final byte UNKNOWN = 0x0; //Not set
		public static final byte GUEST = 0x1;
		public static final byte MODERATOR = 0x14;
		public static final byte ADMIN = 0x1e; //User with full control rights
		public static final byte SUPER = 0x63;
}

/*
 * Supplies the file extension appended to ad list URLs.
 */
package com.zenmebex.inhousead;

public final class ExtensionFileConstant {

	public static final String JSON_SUFFIX = ".json";
	
}

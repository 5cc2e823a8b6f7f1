/*
 * Result of a web call; an instance never filled in reads as code 400 with empty, non-null
 * content.
 */
package fr.elnobex.naturapass.bean;

public class WebResponse {
	public int code = 400;
	public String content = "";
}

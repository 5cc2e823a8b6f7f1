/*
 * Checked exception with no members of its own; it carries only what Exception provides.
 */
package fr.elnobex.naturapass.common.exception;

public class ForbiddenException extends Exception
{

}

/*
 * IOException subtype with no members, so any catch for IOException also catches it.
 */
package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

public class NotFoundException extends IOException
{

}

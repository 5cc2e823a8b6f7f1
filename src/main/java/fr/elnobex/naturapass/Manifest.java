/*
 * String constants for two permission names under the app's package, grouped in a nested class.
 */
package fr.elnobex.naturapass;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "fr.elnobex.naturapass.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "fr.elnobex.naturapass.MAPS_RECEIVE";
  }
}

package fr.elnobex.naturapass.bean;

/**
 * A group of the user as the sharing screen lists it. It is a MesGroupItem under this name: every
 * member its callers use (id, name, tag, description, selection) is MesGroupItem's.
 */
public class MesGroupes extends MesGroupItem {
}

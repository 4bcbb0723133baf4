/*
 * A textual identifiable that also exposes a name and a description.
 */
package de.evtevo.jm.id.text;

public interface Entity extends TextualIdentifiable {
 String name();
 String descripton();
}

/*
 * Marks an identifiable whose identifier is a string returned by id().
 */
package de.evtevo.jm.id.text;

import de.evtevo.jm.id.Identifiable;

public interface TextualIdentifiable extends Identifiable {

 final long serialVersionUID = 1909L;

 String id();

}

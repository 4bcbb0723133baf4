/*
 * Wraps a string as an identifier under an optional root Identifiable, passing string, root and
 * check flag to BasicIdentifiable and keeping the string for id(). Equality goes through
 * equalsIntern, which accepts only a BasicTextId and then defers to the parent comparison.
 */
package de.evtevo.jm.id.text;

import de.evtevo.jm.id.BasicIdentifiable;
import de.evtevo.jm.id.Identifiable;

public class BasicTextId extends BasicIdentifiable implements TextualIdentifiable {
 
 private static final long serialVersionUID = TextualIdentifiable.serialVersionUID;

 private static final Class<BasicTextId> ownClass = BasicTextId.class;
 private static final String ownSimpleName = ownClass.getSimpleName();

 private final String id;

 public BasicTextId(final String id) {
    // The one-argument form passes a null root and asks the parent to check the id.
    this(id,null,true);
 }

 public BasicTextId(final String id, final Identifiable root) {
    this(id,root,true);
 }

 public BasicTextId(final String id, final Identifiable root, final boolean checkId) {
    super(root,id,checkId);
    this.id = id;
 }

 /*############################################################ *\
 |#####                IdentifierWithString               #####|
 \*############################################################ */ 
 @Override public String id() {
    return id;
 }

 /*############################################################ *\
 |#####                     ObjectIdentity                #####|
 \*############################################################ */ 
 @Override protected boolean equalsIntern(final BasicIdentifiable object) {
    return ((object instanceof BasicTextId) && equals((BasicTextId) object,true));
 }

 public final boolean equals(BasicTextId object) {
    return equals(object,true);
 }

 protected final boolean equals(BasicTextId object, boolean compareClass) {
    // With compareClass true a subclass instance is rejected even when its id matches; the parent
    // is called with false because the class test is already done here.
    return (object != null) && (!compareClass || ownClass.equals(object.getClass())) && super.equals(object,false);
 }

}

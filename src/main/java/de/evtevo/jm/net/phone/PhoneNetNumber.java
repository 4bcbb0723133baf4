/*
 * Represents one numeric level of a phone network, such as a country or area code, placed under a
 * root or a parent level through BasicNumerable. Its required name is normalized on construction.
 * The hierarchy string built by the parent gives both the formatted number and the key under which
 * PhoneNumberManager stores the level. Two instances are equal only when class, parent comparison
 * and name all match.
 */
package de.evtevo.jm.net.phone;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.id.BasicIdentifiable;
import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.id.number.BasicNumerable;
import de.evtevo.jm.id.number.NamedNumber;

public class PhoneNetNumber extends BasicNumerable implements NamedNumber {

 private static final long serialVersionUID = 1911L;

 private static Class<PhoneNetNumber> ownClass = PhoneNetNumber.class;
 private static String ownSimpleName = ownClass.getSimpleName();

 private final String name;
 private String formattedNumber;

 public PhoneNetNumber(final int id, final Identifiable root, final String name ) {
    super(id,root);
    String normalizedName = TextUtil.normalize(name);
    // A name that normalizes to zero length is rejected, so name() never returns an empty string.
    if (normalizedName.length() == 0) {
       throw new IllegalArgumentException("name must neither be null nor 'empty'");
    }
    this.name = normalizedName;
 }

 /*############################################################ *\
 |#####                      NamedIdentity                #####|
 \*############################################################ */ 
 @Override public String name() {
    return name;
 }


 public String formattedNumber() {
    // Computed once and cached; every ':' becomes a space, so a hierarchy such as phone:49:30 is
    // shown as phone 49 30.
    if (formattedNumber == null) {
       formattedNumber = hierarchy().replace(':',' ');
    }
    return formattedNumber;
 }
  

 /*############################################################ *\
 |#####                         toString                  #####|
 \*############################################################ */ 
 @Override public String toString() {
    return new StringBuilder(super.toString()).append('/').append(name).toString();
 }

 /*############################################################ *\
 |#####                     ObjectIdentity                #####|
 \*############################################################ */ 
 @Override protected boolean equalsIntern(final BasicIdentifiable object) {
    return ((object instanceof PhoneNetNumber) && equals((PhoneNetNumber) object,true));
 }

 public final boolean equals(PhoneNetNumber object) {
    return equals(object,true);
 }

 protected final boolean equals(PhoneNetNumber object, boolean compareClass) {
    // The name is part of equality, so two levels with the same code under the same parent but
    // different names are not equal.
    return (object != null) && (!compareClass || ownClass.equals(object.getClass())) && super.equals(object,false) && name.equals(object.name);
 }    
}

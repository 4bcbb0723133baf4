package de.evtevo.jm.net.phone;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.id.BasicIdentifiable;
import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.id.number.BasicLongNumerable;
import de.evtevo.jm.id.number.NamedLongNumber;

/**
 * A subscriber number under a root or a network level. A number written with leading zeros keeps
 * those zeros in its hierarchy, because the long value cannot hold them.
 */
public class PhoneSubscriberNumber extends BasicLongNumerable implements NamedLongNumber {

 private static final long serialVersionUID = 1911L;

 private static Class<PhoneSubscriberNumber> ownClass = PhoneSubscriberNumber.class;
 private static String ownSimpleName = ownClass.getSimpleName();

 private final String name;
 private final String hisHierarchy;     // hierarchy with leading zeros, otherwise null
 private String formattedNumber;

 /**
  * Creates a phone number, with a name entry, without leading zero.
  */
 public PhoneSubscriberNumber(long number, Identifiable root, String name) {
    this(false,number,root,name);
 }

 /**
  * Creates a phone number, with a name entry. With hasLeadingZero a '0' is
  * inserted before the number part of the hierarchy.
  */
 public PhoneSubscriberNumber(boolean hasLeadingZero, long number, Identifiable root, String name) {
    this(hasLeadingZero ? 1 : 0,number,root,name);
 }

 /**
  * Creates a phone number, with a name entry. As many '0' as leadingZeros are
  * inserted before the number part of the hierarchy.
  */
 public PhoneSubscriberNumber(int leadingZeros, long number, Identifiable root, String name) {
    super(number,root);
    String normalizedName = TextUtil.normalize(name);
    if (normalizedName.length() == 0) {
       throw new IllegalArgumentException("name must neither be null nor 'empty'");
    }
    this.name = normalizedName;
    if (leadingZeros > 0) {
       // The zeros go right after the last ':', so phone:49:30:1234 becomes phone:49:30:01234. If
       // there is no ':', lastIndexOf gives -1, plus 1 is 0, and the zeros go at the very start.
       String parentHierarchy = super.hierarchy();
       int indexLastSeparator = parentHierarchy.lastIndexOf(':') + 1;
       StringBuilder hierarchyBuilder = new StringBuilder(parentHierarchy);
       for (int indexZero = 0; indexZero < leadingZeros; indexZero++) {
          hierarchyBuilder.insert(indexLastSeparator,'0');
       }
       hisHierarchy = hierarchyBuilder.toString();
    } else {
       hisHierarchy = null;
    }
 }

 /*############################################################ *\
 |#####                      NamedIdentity                #####|
 \*############################################################ */ 
 @Override public String name() {
    return name;
 }

 /*############################################################ *\
 |#####                   PhoneSubscriberNumber           #####|
 \*############################################################ */ 
 public boolean hasLeadingZero() {
    // No separate flag is stored. A non-null hisHierarchy is the flag.
    return hisHierarchy != null;
 }

 public int leadingZeros() {
    // The number part of the hierarchy is longer than the long value's text by its leading zeros.
    String hierarchy = hierarchy();
    return hierarchy.length() - hierarchy.lastIndexOf(':') - 1 - String.valueOf(id()).length();
 }

 /*############################################################ *\
 |#####               PhoneSubscriberNumber parent        #####|
 \*############################################################ */ 
 @Override public String hierarchy() {
  	return hisHierarchy == null ? super.hierarchy() : hisHierarchy;
 }

 public String formattedNumber() {
    // Cached, and it keeps the leading zero: phone:49:30:01234 gives "phone 49 30 01234".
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
    return ((object instanceof PhoneSubscriberNumber) && equals((PhoneSubscriberNumber) object,true));
 }

 public final boolean equals(PhoneSubscriberNumber object) {
    return equals(object,true);
 }

 protected final boolean equals(PhoneSubscriberNumber object, boolean compareClass) {
    // Numbers with other leading zeros never compare equal, even when their value and name match.
    return (object != null) && (!compareClass || ownClass.equals(object.getClass())) && super.equals(object,false) && hierarchy().equals(object.hierarchy()) && name.equals(object.name);
 }    

}

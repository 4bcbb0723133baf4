/*
 * Keeps a per-instance registry of phone numbers built from RFC 3966 text or from national digits,
 * so a number that is parsed again resolves to the stored PhoneSubscriberNumber. Parsing an
 * international number walks its dash-separated segments, creating and caching a PhoneNetNumber in
 * the network map for each unseen level under COMMON_ROOT. National numbers instead hang under one
 * BasicTextId root per country, kept in localRoots. Every subscriber is stored through
 * addPhoneSubcriber, which keys the subscribers map by hierarchy string including leading zeros
 * and throws ConcurrentIdException when a known number arrives with another name. Locale-dependent
 * dialing prefixes are read once in the constructor.
 */
package de.evtevo.jm.net.phone;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.common.util.NumberUtil;
import de.evtevo.jm.id.ConcurrentIdException;
import de.evtevo.jm.id.IdUtil;
import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.id.number.Numerable;
import de.evtevo.jm.id.text.BasicTextId;
import de.evtevo.jm.id.text.TextualIdentifiable;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class PhoneNumberManager implements Serializable {

 public static final String COMMON_PREFIX_TEXT = "phone";
 public static final char INTERNATIONAL_NUMBER_PREFIX_CHAR = '+';

 /**
  * phoneNumberForRfc3966 accepts only text that starts with this exact prefix; segment parsing
  * begins right after it.
  */
 private static final String RFC3966_START = "tel:+";
 private static final long serialVersionUID = 1909L;
 private static Class<PhoneNumberManager> ownClass = PhoneNumberManager.class;
 private static String ownSimpleName = ownClass.getSimpleName();

 /**
  * Shared root of every network level parsed from RFC 3966 text; the network keys built during
  * parsing start with the same prefix text.
  */
 public static final TextualIdentifiable COMMON_ROOT = new BasicTextId(COMMON_PREFIX_TEXT);
 private static final int COMMON_PREFIX_TEXT_LENGTH = COMMON_PREFIX_TEXT.length();
 private static final int RFC3966_START_LENGTH = RFC3966_START.length();

 private final Locale locale;
 protected final String localeCountry;

 protected final String localIddPrefix;       // a network accessor code for International Direct Dialing (IDD)
 protected final int localIddPrefixAdditionalLength;
 private final String[] localIddPrefixAdditionals; 
 private final String[] localAlternativeIddPrefixes;
 protected final String localTrunkPrefix;

 /**
  * Network levels keyed by hierarchy string such as phone:49:30, reused so that later numbers in
  * the same area share the same parent objects.
  */
 private final Map<String,Numerable> network;
 private final Map<String,TextualIdentifiable> localRoots; // keyed by country code
 /**
  * Registered subscribers keyed by PhoneSubscriberNumber.hierarchy(), leading zeros included.
  */
 private final Map<String,PhoneSubscriberNumber> subscribers;

 public PhoneNumberManager(Locale defaultLocale) {
    // A null locale falls back to the JVM default, so every dialing prefix below is derived from
    // some locale.
    locale = defaultLocale == null ? Locale.getDefault() : defaultLocale;
    localeCountry = locale.getCountry();
    // A country code that is not two letters is only reported on standard error; construction goes
    // on with that value.
    if (localeCountry.length() != 2) {
       System.err.println("ISO code of " + locale + " is " + localeCountry);
    }
    localIddPrefix = PhoneUtil.iddPrefixFor(locale);
    localIddPrefixAdditionalLength = PhoneUtil.iddPrefixAdditionalLengthFor(locale);
    localIddPrefixAdditionals = PhoneUtil.iddPrefixAdditionalsFor(locale);
    localAlternativeIddPrefixes = PhoneUtil.alternativeIddPrefixesFor(locale);
    localTrunkPrefix = PhoneUtil.trunkPrefixFor(locale);

    network = new HashMap<String,Numerable>();
    localRoots = new HashMap<String,TextualIdentifiable>();
    subscribers = new HashMap<String,PhoneSubscriberNumber>();
 }

 /**
  * Create readable phone number, if phone number use standard.
  * Otherwise return the original
  */
 public static String formattedPhoneNumber( PhoneSubscriberNumber phoneNumber) {
    String phoneNumberFormatted = phoneNumber.formattedNumber();
    // Trace: phone:49:30:1234 is formatted as phone 49 30 1234, and cutting the prefix text keeps
    // the following space, giving + 49 30 1234; numbers under a country root come back unchanged.
    if (phoneNumberFormatted.startsWith(COMMON_PREFIX_TEXT)) {
       phoneNumberFormatted = INTERNATIONAL_NUMBER_PREFIX_CHAR + phoneNumberFormatted.substring(COMMON_PREFIX_TEXT_LENGTH);
    }
    return phoneNumberFormatted;
 }

 /**
  * information about the country in general
  */
 public String localCountryCode() {
    return localeCountry;
 }

 protected String[] localIddPrefixAdditionals() {
    // Clones are returned so callers cannot alter the arrays held by this manager.
    return localIddPrefixAdditionals.clone();
 }

 protected String[] localAlternativeIddPrefixes() {
    return localAlternativeIddPrefixes.clone();
 }

 /**
  * Returns the known phone number for the given RFC 3966 number, otherwise a new one.
  * Unknown networks on the way are registered. Returns null, if the number can not be parsed.
  * If the number is known with another name, a ConcurrentIdException is thrown.
  */
 public PhoneSubscriberNumber phoneNumberForRfc3966( String numberWrongRfc3966, String subscriberName) {
    String name = TextUtil.normalize(subscriberName);
    String numberRfc3966 = TextUtil.normalize(numberWrongRfc3966);
    int numberRfc3966Length = numberRfc3966.length();

    String messageError = null;   // means 'no error'
    // Checks run in this order and only the first failure is reported.
    if (name.length() == 0) {
       messageError = "name must neither be null nor empty";
    } else if (numberRfc3966Length == 0) {
       messageError = "RFC 3966 number must neither be null nor empty";
    } else if (!numberRfc3966.startsWith(RFC3966_START)) {
       messageError = "RFC 3966 number must start with " + RFC3966_START + ", but not with: " + numberRfc3966;
    }
    if (messageError != null) {
       throw new IllegalArgumentException(messageError);
    }

    int indexOperator = RFC3966_START_LENGTH;
    int dashIndex = numberRfc3966.indexOf('-',indexOperator);
    boolean isWrong = false;
    Numerable nextNetwork = null;
    // The id and builder grow by one ':'-separated code per segment; nextNetwork stays null until
    // the first segment is handled.
    String nextNetId = COMMON_PREFIX_TEXT;
    StringBuilder nextNetBuilder = new StringBuilder(COMMON_PREFIX_TEXT);
    // Each segment before a dash is a network level: for tel:+49-30-1234 the loop handles 49, then
    // 30, and 1234 remains for the subscriber. Two dashes in a row make dashIndex equal
    // indexOperator and end the loop.
    while ((dashIndex > indexOperator) && !isWrong) {
       /*
        * collecting country code and required area, which may be added to the root again
        */
       int nextNetCode = NumberUtil.parseInteger(numberRfc3966,indexOperator,dashIndex);
       // The flag ends the loop and makes the method return null.
       if (nextNetCode == Integer.MIN_VALUE) {   // not a number
          isWrong = true;
       } else {
          nextNetId = nextNetBuilder.append(':').append(nextNetCode).toString();
          // A known level is reused, so a deeper level is created under the stored object rather
          // than under a new copy.
          Numerable knownNetwork = network.get(nextNetId);
          if (knownNetwork != null) {
             nextNetwork = knownNetwork;
          } else {
             // Only the first level gets a country name; deeper levels are named by their own
             // code.
             if (nextNetwork == null) {
                String[] countryCodes = PhoneUtil.countryCodesFor(numberRfc3966,indexOperator);
                String netName = null;   
                // One matching country gives its code as the name, several are joined with '/',
                // and none gives a generic label with the numeric code.
                switch(countryCodes.length) {
                    case 1:   netName = countryCodes[0];   
                              break;
                    case 0:   netName = "country-net " + String.valueOf(nextNetCode);        // TODO find corresponding country
                              break;
                    default:  StringBuilder countries = new StringBuilder();
                              countries.append(countryCodes[0]);
                              for (int indexCountries = 1; indexCountries < countryCodes.length; indexCountries++) {
                                 countries.append("/").append(countryCodes[indexCountries]);
                              }
                              netName = countries.toString();
                              break;
                              
                }
                nextNetwork = new PhoneNetNumber(nextNetCode, COMMON_ROOT, netName);
             } else {
                nextNetwork = new PhoneNetNumber(nextNetCode,nextNetwork,String.valueOf(nextNetCode));
             }
             // Stored under the new object's own hierarchy, which has to equal nextNetId for the
             // lookup above to find it on a later call.
             network.put(nextNetwork.hierarchy(),nextNetwork);
          }
          indexOperator = dashIndex + 1;
          dashIndex = numberRfc3966.indexOf('-',indexOperator);
       }
    }
    PhoneSubscriberNumber phoneSubscriberNumber = null;
    // When nothing follows the last dash, as in tel:+49-, phoneSubscriberNumber stays null and so
    // does the result, though the network level is already registered.
    if (!isWrong && (indexOperator < numberRfc3966Length)) {
       long subscriber = NumberUtil.parseLong(numberRfc3966,indexOperator,numberRfc3966Length);
       if (subscriber == Long.MIN_VALUE) {   // not a number
          isWrong = true;
       } else {
          // The long value drops the zeros at the segment's start, so they are counted here:
          // "0142" has one, "0000" three.
          int leadingZeros = 0;
          // The bound one before the end keeps the last character out of the count, so an all-zero
          // segment still leaves one digit for the value 0.
          while ((indexOperator + leadingZeros < numberRfc3966Length - 1) && (numberRfc3966.charAt(indexOperator + leadingZeros) == '0')) {
             leadingZeros++;
          }
          // The prefix text is used only in a conflict message, for example "For 49 30 1234". A
          // number without any dash has no network level and goes right under COMMON_ROOT.
          phoneSubscriberNumber = addPhoneSubcriber(nextNetwork == null ? COMMON_ROOT : nextNetwork,leadingZeros,subscriber,name,"For " + numberRfc3966.substring(RFC3966_START_LENGTH).replace('-',' '));
       }
    }
    return isWrong ? null : phoneSubscriberNumber;
 }

 public PhoneSubscriberNumber nationalPhoneNumberFor(String number, String name) {
    // Uses the locale chosen in the constructor.
    return nationalPhoneNumberFor(locale,number,name);
 }

 public PhoneSubscriberNumber nationalPhoneNumberFor(Locale locale, String number, String name) {
    name = TextUtil.normalize(name);
    number = TextUtil.normalize(number);
    int numberLength = number.length();

    String messageError = null;
    if (locale == null) {
       messageError = "locale must be provided";
    }
    if (name.length() == 0) {
       messageError = "name must neither be null nor empty";
    } else if (numberLength == 0) {
       messageError = "number must neither be null nor empty";
    } 

    if (messageError != null) {
       throw new IllegalArgumentException(messageError);
    }

    // Long.MIN_VALUE marks text that is not a number; then null is returned and nothing is
    // registered.
    long subscriber = NumberUtil.parseLong(number,true);    // TODO problem with leading zero!!!
    if (subscriber == Long.MIN_VALUE) {   // not a number
       return null;
    }
    // Only the first character is tested, so at most one leading zero is passed on; 0301234 gives
    // 1.
    boolean hasLeadingZero = number.indexOf('0') == 0;
    // TODO build tree, if possible and remove leading zero
    String iso = locale.getCountry();
    // Country roots are created on first use and reused, so all national numbers of one country
    // share a single BasicTextId root.
    TextualIdentifiable rootPhoneN = localRoots.get(iso);
    if (rootPhoneN == null) {
       rootPhoneN = new BasicTextId(iso);
       localRoots.put(iso,rootPhoneN);
    } 
    // The last text is used only in a conflict message, for example For DE 0301234.
    return addPhoneSubcriber(rootPhoneN, hasLeadingZero ? 1 : 0, subscriber, (name.length() == 0 ? "Phone subscriber number " + iso + " " + number : name), "For " + iso + " " + number);
  }

  public PhoneSubscriberNumber addPhoneNumber(PhoneSubscriberNumber phoneSubscriberNumber) {
     // The entry before the last one in the hierarchy array serves as root, and the number's own
     // leading zeros, value and name are registered again through addPhoneSubcriber.
     Identifiable[] idsOfId = IdUtil.hierarchyOf(phoneSubscriberNumber);
     Identifiable root = idsOfId[idsOfId.length - 2];
     return addPhoneSubcriber(root, phoneSubscriberNumber.leadingZeros(), phoneSubscriberNumber.id(), phoneSubscriberNumber.name(), "For " + phoneSubscriberNumber.formattedNumber());
  }  

  /**
   * Returns the stored object when key and name match, stores a new one when the key is unknown,
   * and throws ConcurrentIdException when the key is known under another name.
   */
  private PhoneSubscriberNumber addPhoneSubcriber(Identifiable root, int leadingZeros, long subscriber, String newName, String prefix) {
     StringBuilder hierarchyBuilder = new StringBuilder(root.hierarchy());
     hierarchyBuilder.append(':');
     // The zeros must go right after the last ':' so that the key equals
     // PhoneSubscriberNumber.hierarchy(). Root phone:49:30 with subscriber 1234 and a leading zero
     // gives phone:49:30:01234.
     for (int indexZero = 0; indexZero < leadingZeros; indexZero++) {
         hierarchyBuilder.append('0');
     }
     // The key is built by hand, so no object is created when the number is already known.
     PhoneSubscriberNumber phoneSubscriberNumber = subscribers.get(hierarchyBuilder.append(subscriber).toString());
     if (phoneSubscriberNumber == null) {
        phoneSubscriberNumber = new PhoneSubscriberNumber(leadingZeros,subscriber,root,newName);
        subscribers.put(phoneSubscriberNumber.hierarchy(),phoneSubscriberNumber);
     } else {
        String name = phoneSubscriberNumber.name();
        // Every caller passes a normalized name and stored names are normalized too, so this is an
        // exact, case-sensitive comparison.
        if (newName.equals(name)) {
           // name has not changed
        } else {
           // name has changed
           String messageError = prefix + " there is already another phone number with name '" + name + "' known. May be it is suitable to edit this one and change its name to " + newName;
           throw new ConcurrentIdException(phoneSubscriberNumber, messageError);
        }
     }
     return phoneSubscriberNumber;
  }

  public boolean removePhoneNumber(PhoneSubscriberNumber number) {
     // The two-argument remove deletes the entry only when the key maps to an object equal to
     // number, so a different object under the same hierarchy stays.
     return subscribers.remove(number.hierarchy(),number);     
  }

  public PhoneSubscriberNumber[] knownPhoneNumbersOfRoot(TextualIdentifiable root) {
     // The trailing ':' keeps a root such as phone:4 from matching phone:49 keys; matches are then
     // kept only when IdUtil.rootOf equals root.
     String hierarchy = root.hierarchy() + ':';
     Set<PhoneSubscriberNumber> knownNumbers = new HashSet<PhoneSubscriberNumber>();
     for (String hierarchyPhoneNumber : subscribers.keySet()) {
        if (hierarchyPhoneNumber.startsWith(hierarchy)) {
           PhoneSubscriberNumber phoneNumber = subscribers.get(hierarchyPhoneNumber);
           Identifiable phoneRoot = IdUtil.rootOf(phoneNumber);
           if (root.equals(phoneRoot)) {
              knownNumbers.add(phoneNumber);
           }
        }
     }
     // Collected in a HashSet, so the order of the returned array is not defined.
     return knownNumbers.toArray(new PhoneSubscriberNumber[knownNumbers.size()]);
  }

  public PhoneSubscriberNumber[] knownPhoneNumbersOf(PhoneNetNumber phoneNetNumber) {
     // A null net returns every registered number.
     if (phoneNetNumber == null) {
        Collection<PhoneSubscriberNumber> allKnownPhoneSubscribers = subscribers.values();
        return allKnownPhoneSubscribers.toArray(new PhoneSubscriberNumber[allKnownPhoneSubscribers.size()]);
     }
     String hierarchyOfCurrentNetId = phoneNetNumber.hierarchy() + ':';
     Identifiable[] idsOfId = IdUtil.hierarchyOf(phoneNetNumber);
     int indexOfCurrentNetId = idsOfId.length;
     Set<PhoneSubscriberNumber> knownPhoneNumbers = new HashSet<PhoneSubscriberNumber>();
     for (String hierarchyPhoneNumber : subscribers.keySet()) {
        // The prefix plus ':' selects numbers at any depth below this level, so phone:49: matches
        // phone:49:30:1234.
        if (hierarchyPhoneNumber.startsWith(hierarchyOfCurrentNetId)) {
           PhoneSubscriberNumber phoneNumber = subscribers.get(hierarchyPhoneNumber);
           Identifiable[] phoneNumberIds = IdUtil.hierarchyOf(phoneNumber);
           // Numbers whose id chain is shorter than the net's chain are left out.
           if (phoneNumberIds.length >= indexOfCurrentNetId) {
              for (int indexId = 0; indexId < indexOfCurrentNetId; indexId++) {
                 Identifiable phoneNetId = idsOfId[indexId];
                 Identifiable phoneNumberId = phoneNumberIds[indexId];
                 if (phoneNetId.equals(phoneNumberId)) {
                    // continue
                 }
              }
              knownPhoneNumbers.add(phoneNumber);
           }
        }
     }
     return knownPhoneNumbers.toArray(new PhoneSubscriberNumber[knownPhoneNumbers.size()]);
  }

  /**
   * toStringRepresentation must equal the hierarchy of a known phone number
   */
  public PhoneSubscriberNumber knownPhoneNumberOf( String toStringRepresentation) {
     System.out.println(this + ".knownPhoneNumberOf(" + toStringRepresentation + ")");
     // The key must include any leading zeros, such as phone:49:30:01234; an unknown key returns
     // null.
     return subscribers.get(toStringRepresentation);
  }

  public void clearPhoneNumbers() {
     // Only subscribers are removed; network levels and country roots stay cached.
     subscribers.clear();
  }

  public void clear() {
     clearPhoneNumbers();
     // With the network map emptied, later parsing builds fresh PhoneNetNumber objects even for
     // codes seen before.
     network.clear();
     localRoots.clear(); // TODO distinct local/non local root
  }

 public abstract PhoneSubscriberNumber phoneNumberFor( String number, String name);

 /*############################################################ *\
 |#####                     ObjectIdentity                #####|
 \*############################################################ */ 
 @Override public String toString() {
    // Uses the runtime class name, so a subclass shows its own name followed by the country in
    // brackets.
    return new StringBuilder(getClass().getSimpleName()).append(" [").append(localeCountry).append("] ").toString();
  }

}

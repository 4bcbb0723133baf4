package de.evtevo.pia.data;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.id.ConcurrentIdException;
import de.evtevo.jm.id.IdUtil;
import de.evtevo.jm.net.phone.PhoneNumberManager;
import de.evtevo.jm.net.phone.PhoneSubscriberNumber;
import de.evtevo.pia.CommonConstants;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manager of users, allowing to add and keep users, to ignore double entries by not adding the
 * entry to this list
 */
public class UserManager implements Serializable {

  /**
   * Non-static, so each instance is tied to its UserManager.
   */
  private class NumberManager extends PhoneNumberManager {

    private String iddPrefix;
    private boolean iddPrefixCalculated;

    /**
     * @param defaultLocale
     */
    private NumberManager(Locale defaultLocale) {
      super(defaultLocale);
    }

    @Override
    public PhoneSubscriberNumber phoneNumberFor(String number, String name) {
      number = TextUtil.normalize(number);
      if (number.length() == 0) {
        throw new IllegalArgumentException("number must neither be null nor empty");
      }
      // avoid IDD prefix(es)
      if (number.startsWith(localIddPrefix)) {
        int len = localIddPrefix.length();
        // A negative length means the additional prefixes differ in length. Each is tried directly
        // after the IDD prefix and the first match wins. Otherwise, that fixed number of chars is
        // skipped without checking it.
        if (localIddPrefixAdditionalLength < 0) {
          // we care for additional prefixes if there
          for (String additional : localIddPrefixAdditionals()) {
            if (number.startsWith(additional, len)) {
              // For example, prefix P plus additional A plus "49..." becomes "+49...".
              number = "+" + number.substring(len + additional.length());
              break;
            }
          }
        } else {
          number = "+" + number.substring(len + localIddPrefixAdditionalLength);
        }
      }

      number = PhoneNumberUtils.formatNumberToRFC3966(number, localeCountry);
      // A null result means the number could not be formatted for localeCountry. The caller gets
      // null, not an exception.
      if (number == null) {
        return null;
      }
      return phoneNumberForRfc3966(number, name);
    }

    /**
     * The local IDD prefix, extended by the first additional prefix if there is more than one.
     */
    public String localIddPrefix() {
      // Computed once; later changes to the inherited prefix fields are not picked up.
      if (iddPrefixCalculated) {
        return iddPrefix;
        }
      iddPrefix = localIddPrefix;
      if (localIddPrefixAdditionalLength != 0) {
        String[] additionals = localIddPrefixAdditionals();
        if (additionals != null && additionals.length > 1) {
          iddPrefix = iddPrefix + additionals[0];
        }
      }
      iddPrefixCalculated = true;
      return iddPrefix;
    }
  }

	/**
	 * Keep it fixed so serialized managers stay readable.
	 */
	private static final long serialVersionUID = 1911L;

	private static Class<UserManager> CL = UserManager.class;
	private static String CN = CL.getSimpleName();

  private final NumberManager numberManager;

  /**
   * Keys are names; at most one user per name.
   */
  private final Map<String, User> nameMap;

  public UserManager(Locale defaultLocale) {
    this.numberManager = new NumberManager(defaultLocale);
    this.nameMap = new HashMap<String, User>();
  }

  public String localCountryCode() {
    return numberManager.localCountryCode();
  }

  public String localIddPrefix() {
    return numberManager.localIddPrefix();
  }

  /**
   * Get the current users as array
   *
   * @return the array
   */
  public User[] currentUsers() {
    Collection<User> values = nameMap.values();
    // A snapshot: later adds or removals don't change the returned array.
    return values.toArray(new User[values.size()]);
  }

  /**
   * Get the {@link #currentUsers()} based on name, which is a fast operation
   *
   * @param name to search for
   * @return corresponding user, may be {@code null}
   */
  public User currentUserByName(String name) {
    // The lookup is exact, so pass the normalized name under which users are stored.
    return nameMap.get(name);
  }

  public User userFor(String number, String name) {
    name = checkAndNormalizeName(name);
    // The name is checked before the number, so an invalid name throws even when the number would
    // give null.
    PhoneSubscriberNumber psn = numberManager.phoneNumberFor(number, name);
    if (psn == null) {
      return null;
    }
    // Matching is by name only. The same number under another name yields a second user.
    User result = nameMap.get(name);
    if (result == null) {
      result = new User(psn);
      nameMap.put(name, result);
    } else {
      PhoneSubscriberNumber oldPsn = result.phoneNumber();
      if (!oldPsn.equals(psn)) {
        String message //
            = "For name '" + name + "' there is already another phone number " +
            PhoneNumberManager.formattedPhoneNumber(oldPsn) + " known.";
        // On a name conflict, the rejected number is removed from numberManager before throwing.
        numberManager.removePhoneNumber(psn);
        throw new ConcurrentIdException(result, message);
      }
    }
    return result;
  }

  /**
   * Mirrors userFor but parses a national number; keep both branches in step.
   */
  public User nationalUserFor(String number, String name) {
    name = checkAndNormalizeName(name);
    PhoneSubscriberNumber psn = numberManager.nationalPhoneNumberFor(number, name);
    if (psn == null) {
      return null;
    }
    User result = nameMap.get(name);
    if (result == null) {
      result = new User(psn);
      nameMap.put(name, result);
    } else {
      PhoneSubscriberNumber oldPsn = result.phoneNumber();
      if (!oldPsn.equals(psn)) {
        String message //
                = "For name '" + name + "' there is already another phone number " +
                PhoneNumberManager.formattedPhoneNumber(oldPsn) + " known.";
        numberManager.removePhoneNumber(psn);
        throw new ConcurrentIdException(result, message);
      }
    }
    return result;
  }

  /**
   * Add a user to this list. If there is no user with the given user's name, the given user (or
   * one with the phone number as registered) is added and returned. If a user with this name
   * already exists, the existing instance is returned; if it has another phone number or another
   * location, a {@code ConcurrentIdException} is thrown.
   * 
   * @param user
   *          to be added
   * @return the user held here
   */
  public User add(User user) {
    String name = user.name();
    PhoneSubscriberNumber psn = user.phoneNumber();
    User result = nameMap.get(name);
    if (result == null) {
      psn = numberManager.addPhoneNumber(psn);
      // A new User is made when the manager returns another number instance. Its location is then
      // null, not copied from the given user.
      if (!user.phoneNumber().equals(psn)) {
        user = new User(psn);
      }
      nameMap.put(name, user);
      result = user;
    } else if (!user.equals(result)) {
      String message = null;
      if (!user.samePhoneNumber(result)) {
        message = "For " + name + " there is already another phone number " + //
            PhoneNumberManager.formattedPhoneNumber(result.phoneNumber()) + " known.";
      } else if (!user.sameLocation(result)) {
        message = "For " + name + " there is already another instance with different " +
            "current location (" + result.currentLocation() + " not " + user.currentLocation() +
            ") knonw.";
      }
      if (message != null) {
        throw new ConcurrentIdException(result, message);
      }
      // same number and location, but not equal - the stored instance is kept (logging this)
      LocationInfo lo = user.currentLocation();
      LocationInfo so = result.currentLocation();
      if (lo != null) {
        lo.equals(so);
      }
      Log.w(CN, "add(...) - same but not equal locations: " + lo + " vs. " + so);
    }
    return result;
  }

  /**
   * Remove the user's current location, that means, setting it to {@code null}, if the given
   * location matches a currently held user's current location.
   * 
   * @param location
   *          to remove, {@code null} returns {@code false}
   * @return {@code true} if the current location entity was stored, and now is exchanged with a
   *         {@code null}
   */
  public boolean remove(LocationInfo location) {
    if (location == null) {
      return false;
    }
    String locationName = location.name();
    // Only location names starting with "PIA: " belong to users. The rest, after
    // CommonConstants.PIA_USER_PRE_LENGTH chars and trimmed, is taken as the user name.
    if (locationName == null || !locationName.startsWith(CommonConstants.PIA_USER_PRE)) {
      Log.w(CN, "remove(LocationInfo) - " + location + " not found here");
      return false;
    }
    User user = nameMap.get(locationName.substring(CommonConstants.PIA_USER_PRE_LENGTH).trim());
    // Clears only when this exact location is the user's current one.
    if (user != null && location.equals(user.currentLocation())) {
      user.currentLocation(null);
      return true;
    }
    Log.w(CN, "remove(LocationInfo) - " + location + " not found here");
    return false;
  }

  /**
   * Remove the user from this holder
   * 
   * @param user
   *          to remove
   * @return {@code true} if the user was removed from the name map
   */
  public boolean remove(User user) {
    // The map entry goes only if the name maps to an entry equal to user. The number removal runs
    // regardless, and a mismatch is only logged.
    boolean result = nameMap.remove(user.name(), user);
    boolean numberRemoved = numberManager.removePhoneNumber(user.phoneNumber());
    if (result != numberRemoved) {
      Log.w(CN, "remove(" + user + ") removed vs. number-removed = " + result + " <-> " +
          numberRemoved);
    }
    return result;
  }

  @Override
  public String toString() {
    return new StringBuilder(CN) //
        .append(" [").append(nameMap.size()).append(" entries, ").append(numberManager)
        .append("] ").toString();
  }

  /**
   * Check if this string is correct as name and return it normalized
   *
   * @param name to check
   * @return the normalized name
   * @throws IllegalArgumentException if the name contains characters not permitted
   */
  private String checkAndNormalizeName(String name) {
    name = TextUtil.normalize(name);
    String prohibited = IdUtil.checkAsName(name);
    // A non-empty result lists the characters that are not allowed.
    if (prohibited.length() > 0) {
      throw new IllegalArgumentException(name
          + " - can not be used as name, as it contains '" + prohibited
          + "' which are not permitted");
    }
    return name;
  }

}

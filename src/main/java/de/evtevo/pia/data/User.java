package de.evtevo.pia.data;

import de.evtevo.jm.geo.LocationInfo;
import de.evtevo.jm.id.BasicIdentifiable;
import de.evtevo.jm.id.text.BasicTextId;
import de.evtevo.jm.id.text.TextualIdentifiable;
import de.evtevo.jm.net.phone.PhoneNumberManager;
import de.evtevo.jm.net.phone.PhoneSubscriberNumber;

/**
 * User identified by phone number and name, with an optional current location.
 */
public class User extends BasicIdentifiable {

  /**
   * Delimiter used to separate user name from user number in standard text format
   */
  public static final char NAME_NUMBER_DELIM = '/';

	private static final long serialVersionUID = 1911L;

	private static final Class<User> CL = User.class;
	private static final String CN = CL.getSimpleName();

	private static final TextualIdentifiable ROOT = new BasicTextId("PIA-user");

  private final PhoneSubscriberNumber phoneNumber;

  private final String numberString;

  /**
   * Current location, may be {@code null}
   */
  private LocationInfo currentLocation;

  /**
   * Create a user for the given phone number, which includes the name
   * 
   * @param phoneNumber
   *          of the user
   */
  public User(PhoneSubscriberNumber phoneNumber) {
    // The identifiable text is the phone number's name, so phoneNumber must not be null.
    super(ROOT, phoneNumber.name(), false);
    this.phoneNumber = phoneNumber;
    // Formatted once; number() returns this cached string.
    this.numberString = PhoneNumberManager.formattedPhoneNumber(phoneNumber);
  }
  
  @SuppressWarnings("javadoc")
  public String name() {
	    return phoneNumber.name();
  }

  /**
   * The formatted phone number
   */
  @SuppressWarnings("javadoc")
  public String number() {
    return numberString;
  }

  @SuppressWarnings("javadoc")
  public PhoneSubscriberNumber phoneNumber() {
    return phoneNumber;
  }

  /**
   * Set the current (location) information
   * 
   * @param currentLocation
   *          to set
   */
  public void currentLocation(LocationInfo currentLocation) {
    // Changes the results of hashCode() and equals(). Don't change it while the user sits in a
    // hash-based collection.
    this.currentLocation = currentLocation;
  }

  /**
   * Get the current (location) information, which may be {@code null}
   * 
   * @return the current (location) information
   */
  public LocationInfo currentLocation() {
    return currentLocation;
  }

  /**
   * Check if this user has the same number as given
   * 
   * @param other
   *          an instance to check
   * @return if both users have the same phone number
   */
  public boolean samePhoneNumber(User other) {
    // Compares only phone numbers, ignoring name and location.
    return other != null && phoneNumber.equals(other.phoneNumber);
  }

  /**
   * Check if this user has the same location as the other one
   *
   * @param other
   *          an instance to check
   * @return if both users have the same location, or if the other is not {@code null} and both
   *         have no location
   */
  public boolean sameLocation(User other) {
    LocationInfo otherLocation = other == null ? null : other.currentLocation;
    return currentLocation == null ? other != null && otherLocation == null : currentLocation
      .sameLocationAs(otherLocation);
  }

  /**
   * Get a hash code based on phone number and current location's hash code.
   *
   * @return as mentioned
   */
  @Override
  public int hashCode() {
    // Uses only fields that equals(User, boolean) compares, so equal users share a hash code.
    int result = phoneNumber.hashCode();
    if (currentLocation != null) {
      result ^= currentLocation.hashCode();
    }
    return result;
  }

  /**
   * Returns {@code this.equals([other], true)}.
   * 
   * @see #equals(User, boolean)
   */
  public boolean equals(User other) {
  	// This overloads rather than overrides equals(Object). Calls typed as Object never reach it.
  	return this.equals(other, true);
  }

  /**
   * Check if the other user is equal to this one: not {@code null}, of the same class if
   * {@code checkType} is set, equal as identifiable, with equal phone number and equal current
   * location (or both without location).
   * 
   * @param other
   *          to compare
   * @param checkType
   *          if {@code true} then an instance of another type always returns {@code false}.
   * @return if this is equal to the other
   */
  public boolean equals(User other, boolean checkType) {
    if (other == null //
        || (checkType && !CL.equals(other.getClass()))
        || !super.equals(other, false)
        || !phoneNumber.equals(other.phoneNumber)) {
      return false;
    }
    if (currentLocation != null) {
      return currentLocation.equals(other.currentLocation);
    }
    return other.currentLocation == null;
  }

  /**
   * Get this user informations as readable string
   * 
   * @return the readable string
   */
  @Override
  public String toString() {
    // Gives "name / number", with NAME_NUMBER_DELIM between spaces.
    return new StringBuilder(this.phoneNumber.name()).append(" ").append(NAME_NUMBER_DELIM)
      .append(" ").append(this.numberString).toString();
  }

}

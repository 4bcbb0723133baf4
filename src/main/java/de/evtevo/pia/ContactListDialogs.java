/*
 * Shows the add, edit and delete dialogs for the user list and turns the answers into changes on a
 * UserManager. The public addUser, edit and delete methods record the user in question in
 * currentUser and open a dialog. The overridden perform, handleNeutralButton and
 * processYesNoAnswer then receive the dialog results. perform sends add and edit through the
 * private addUser, which checks the input, takes the old user out of the manager while it looks up
 * the new one, and opens a yes/no dialog for every outcome other than success. processYesNoAnswer
 * reads currentUser to decide which user ends up stored.
 */
package de.evtevo.pia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import de.evtevo.and.general.app.ListManagerDialogs;
import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.id.ConcurrentIdException;
import de.evtevo.jm.id.IdUtil;
import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.net.phone.PhoneNumberManager;
import de.evtevo.jm.net.phone.PhoneSubscriberNumber;
import de.evtevo.pia.data.User;
import de.evtevo.pia.data.UserManager;

import java.util.function.Function;

/** Dialogs to add, edit and delete users. */
public class ContactListDialogs extends ListManagerDialogs<User> {

  private static Class<ContactListDialogs> CL = ContactListDialogs.class;
  private static String TAG = CL.getSimpleName();

  /**
   * Dialog texts below are loaded from resources on first use and then cached; null means not yet
   * loaded.
   */
  private String txtContacts;
  private String txtNameConflictTitle, txtNameConflictText;
  private String txtNumberConflictTitle, txtNumberConflictChange, txtNumberConflictAdd;
  private String txtErrorPrefix;
  private String txtYes, txtNo;

  private String txtMissingDataTitle, txtMissingDataName, txtMissingDataNumber;
  private String txtInvalidChars, txtLocalNumberOnly;
  private final UserManager userManager;
  private final int contactAppRequestCode;

  private final Activity activity;
  /**
   * User being edited or deleted, or null while adding; processYesNoAnswer stores it back or
   * returns it after a yes answer.
   */
  private User currentUser;

  /**
   * Creates the dialogs for the given parent, which reacts to the dialog results.
   *
   * @param userManager manager for registered pia users
   * @param parent calling parent that will be notified on dialog results
   * @param contactAppRequestCode code to start a contact app, must be > 0
   */
  public <T extends Activity & Caller<User>> ContactListDialogs(
      UserManager userManager, T parent, int contactAppRequestCode) {
    // The list shows each user's name and its number without the local country prefix.
    super(
        parent,
        User::name,
        numberRepresentationFor(userManager.localCountryCode()),
        null,
        parent.getString(R.string.wayuser_dialog_phonenumber),
        true);

    if (userManager == null) {
      throw new NullPointerException("userManaager");
    }
    // Android returns no result for a negative request code, so callContacts needs a positive one;
    // zero is rejected as well.
    if (contactAppRequestCode <= 0) {
      throw new IllegalArgumentException(
          "request code to start an activity for result "
              + "must be > 0, but not: "
              + contactAppRequestCode);
    }
    this.userManager = userManager;
    this.activity = parent;
    this.contactAppRequestCode = contactAppRequestCode;
    var addUserTitle = activity.getString(R.string.wayuser_dialog_add_pia_user_title);

    if (addUserTitle != null) {
      setDialogTitle(DialogType.ADD, addUserTitle);
    }
  }

  /** Displays the user's number without the local country code prefix. */
  private static Function<User, String> numberRepresentationFor(String countryCode) {
    // Strips the prefix only when the number starts with it: with code "49", "4930123" shows as
    // "30123", while "030123" stays as it is. compose applies user.number() first and the
    // stripping second.
    return ((Function<String, String>)
            phoneNumber -> phoneNumber.startsWith(countryCode) ? phoneNumber.substring(countryCode.length()) : phoneNumber)
        .compose(
            user -> user.number());
  }

  public void addUser(String name, String number) {
    // Clearing currentUser marks an add, so a later yes answer in processYesNoAnswer has no old
    // user to restore.
    this.currentUser = null;
    if (txtContacts == null) {
      txtContacts = activity.getString(R.string.wayuser_list_dialog_add_pia_user_contacts);
    }
    // The contacts text goes with the ADD dialog, whose neutral button handleNeutralButton answers
    // with the contact picker.
    displayDialog(DialogType.ADD, name, number, null, txtContacts, true);
  }

  public void edit(User user) {
    if (user == null) {
      return;
    }
    // Remembered so that processYesNoAnswer can store this user again after a yes answer.
    this.currentUser = user;
    displayDialog(DialogType.EDIT, user);
  }

  public void delete(User user) {
    if (user == null) {
      return;
    }
    this.currentUser = user;
    displayDialog(DialogType.DELETE, user);
  }

  @Override
  protected User perform(DialogType dlgType, String name, String number, User user) {

    if (dlgType == null) {
      displayToast("perform  called, but no dialog type given");
      return null;
    }

    switch (dlgType) {
      case ADD:
      case EDIT:
        // Add and edit share one path; for EDIT the old user is passed so the new entry can
        // replace it.
        return addUser(name, number, user);
      case DELETE:
        boolean userRemoved = userManager.remove(user);
        if (!userRemoved) {
          displayToast(user + " couldn't be deleted");
        }
        // A successful delete returns null and a failed one returns the user still held by the
        // manager; currentUser is cleared in both cases.
        currentUser = null;
        return userRemoved ? null : user;
      default:
        displayToast(TAG + " not supports perform for " + dlgType + " - dialogs");
    }
    return null;
  }

  @Override
  protected void handleNeutralButton(DialogType dlgType, String name, String number, User user) {
    if (dlgType == null) {
      displayToast("handle neutral button called, but no dialog type given");
      return;
    }

    switch (dlgType) {
      case ADD:
        callContacts();
        break;
      default:
        displayToast(TAG + " not supports handle neutral button for " + dlgType + " - dialogs");
    }
  }

  @Override
  protected User processYesNoAnswer(boolean yes, User user) {
    // With yes, the user carried by the dialog is removed and currentUser, if set, is added and
    // returned. For example, a national-number user answered with "change" is dropped and the
    // edited user comes back. With no, that user becomes currentUser and is returned. With no
    // user, as after missing data, yes returns currentUser and no returns null.
    if (user != null) {
      if (yes) {
        userManager.remove(user);
        if (currentUser != null) {
          userManager.add(currentUser);
        }
      } else {
        currentUser = user;
      }
    }
    return yes ? currentUser : user;
  }

  /**
   * Returns the old user unchanged whenever it opens a dialog instead of storing a new user.
   */
  private User addUser(final String name, final String number, final User oldUser) {

    String nm = TextUtil.normalize(name);
    String nr = TextUtil.normalize(number);
    String yesNoTitle = null;
    String yesNoQuestion = null;

    // Name is checked before number, so with both empty only the missing-name text is shown.
    if (nm.length() == 0) {
      if (txtMissingDataName == null) {
        txtMissingDataName = activity.getString(R.string.list_manager_dialogs_data_error_no_name);
      }
      yesNoQuestion = txtMissingDataName;
    } else if (nr.length() == 0) {
      if (txtMissingDataNumber == null) {
        txtMissingDataNumber = activity.getString(R.string.wayuser_list_data_error_no_number);
      }
      yesNoQuestion = txtMissingDataNumber;
    }

    if (yesNoQuestion != null) {
      if (txtMissingDataTitle == null) {
        txtMissingDataTitle = activity.getString(R.string.list_manager_dialogs_data_error_title);
      }
      if (txtYes == null) {
        txtYes = activity.getString(R.string.common_text_edit);
      }
      if (txtNo == null) {
        txtNo = activity.getString(R.string.common_text_cancel);
      }
      displayYesNoDialog(txtMissingDataTitle, yesNoQuestion, null, txtYes, txtNo);
      return oldUser;
    }
    // The old user leaves the manager before the lookup. It is added back on each path that ends
    // without a new user, except when a national user was made; there processYesNoAnswer decides.
    if (oldUser != null) {
      userManager.remove(oldUser);
    }
    User u = null;
    Exception error = null;
    try {
      u = userManager.userFor(nr, nm);
    } catch (Exception e) {
      error = e;
    }
    // A user from userFor is the result, and the old user stays removed, so the edit replaces it.
    if (u != null) {
      return u;
    }
    // Without an error, userFor gave no user, so the number is tried as a national one. Either way
    // the invalid-number dialog is shown. An unreadable number puts the old user back at once; a
    // national user stays until the answer, and "change" puts the old user back.
    if (error == null) {
      try {
        u = userManager.nationalUserFor(nr, nm);
        if (u == null && oldUser != null) {
          userManager.add(oldUser);
        }
        displayInvalidNumberDialog(u, nm, nr);
        return oldUser;
      } catch (Exception e) {
        error = e;
      }
    }
    if (oldUser != null) {
      userManager.add(oldUser);
    }
    if (txtYes == null) {
      txtYes = activity.getString(R.string.common_text_edit);
    }
    if (txtNo == null) {
      txtNo = activity.getString(R.string.common_text_cancel);
    }
    // A ConcurrentIdException names the clashing entry: a phone number owned by someone or a user
    // with the same name. NUMBER and NAME in the resource text are replaced with that entry's
    // data. The number-conflict text also differs for an edit and an add.
    if (error instanceof ConcurrentIdException) {
      Identifiable ci = ((ConcurrentIdException) error).concurrentId();
      if (ci instanceof PhoneSubscriberNumber) {
        final var psn = (PhoneSubscriberNumber) ci;
        if (txtNumberConflictTitle == null) {
          txtNumberConflictTitle = activity.getString(R.string.wayuser_list_number_conflict_title);
        }
        yesNoTitle = txtNumberConflictTitle;
        if (oldUser != null) {
          if (txtNumberConflictChange == null) {
            txtNumberConflictChange =
                activity.getString(R.string.wayuser_list_number_conflict_change);
          }
          yesNoQuestion = txtNumberConflictChange;
        } else {
          if (txtNumberConflictAdd == null) {
            txtNumberConflictAdd = activity.getString(R.string.wayuser_list_number_conflict_add);
          }
          yesNoQuestion = txtNumberConflictAdd;
        }
        yesNoQuestion =
            yesNoQuestion.replace("NUMBER", PhoneNumberManager.formattedPhoneNumber(psn));
        yesNoQuestion = yesNoQuestion.replace("NAME", psn.name());
      } else if (ci instanceof User) {
        final var usr = (User) ci;
        if (txtNameConflictTitle == null) {
          txtNameConflictTitle = activity.getString(R.string.wayuser_list_name_conflict_title);
        }
        yesNoTitle = txtNameConflictTitle;
        if (txtNameConflictText == null) {
          txtNameConflictText = activity.getString(R.string.wayuser_list_name_conflict_text);
        }
        yesNoQuestion = txtNameConflictText;
        yesNoQuestion = yesNoQuestion.replace("NUMBER", usr.number());
        yesNoQuestion = yesNoQuestion.replace("NAME", usr.name());
      }
    } else {
      // Any other failure is logged with the normalized input and shown with the exception's name
      // in the title.
      Log.e(
          TAG,
          "addPrewayUser(String: name, number)"
              + " - name / number = "
              + nm
              + " / "
              + nr,
          error);
      if (txtErrorPrefix == null) {
        txtErrorPrefix = activity.getString(R.string.common_text_error_prefix);
      }
      yesNoTitle = txtErrorPrefix + TextUtil.nameOf(error);
      yesNoQuestion = exceptionToShortString(error);
    }

    displayYesNoDialog(yesNoTitle, yesNoQuestion, oldUser, txtYes, txtNo);
    return oldUser;
  }

  private void displayInvalidNumberDialog(User user, String name, String number) {
    // A null user means no user could be made from the number. Otherwise CC in the text is
    // replaced with the hierarchy of the root of the user's phone number.
    var noUserFound = user == null;
    var title = activity.getString(R.string.wayuser_list_dialog_invalid_number_title);
    var question = "";
    if (noUserFound) {
      if (txtInvalidChars == null) {
        txtInvalidChars =
            activity.getString(R.string.wayuser_list_dialog_invalid_number_invalid_chars);
      }
      question = txtInvalidChars.replace("NAME", name);
    } else {
      if (txtLocalNumberOnly == null) {
        txtLocalNumberOnly =
            activity.getString(R.string.wayuser_list_dialog_invalid_number_only_local);
      }
      var psn = user.phoneNumber();
      var countryCode = IdUtil.rootOf(psn).hierarchy();
      question = txtLocalNumberOnly.replace("CC", countryCode);
    }

    question = question.replace("NUMBER", number);
    // Yes is always the "change" button. No reads "cancel" when no user was made and "store" when
    // one was, so answering no keeps that user as currentUser.
    displayYesNoDialog(
        title,
        question,
        user,
        activity.getString(R.string.common_text_change),
        activity.getString(noUserFound ? R.string.common_text_cancel : R.string.common_text_store));
  }

  private void callContacts() {

    var contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    var pickContactIntent = new Intent(Intent.ACTION_PICK, contactUri);

    // resolveActivity returns null when no installed app handles ACTION_PICK on phone contacts, so
    // an error is shown instead of starting the intent.
    if (pickContactIntent.resolveActivity(activity.getPackageManager()) == null) {
      displayError("no contact app()");
    } else {
      activity.startActivityForResult(pickContactIntent, contactAppRequestCode);
    }
  }
}

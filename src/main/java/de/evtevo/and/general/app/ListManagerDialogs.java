/*
 * Runs add, edit and delete dialogs for the entries of a list and reports each outcome to the
 * hosting activity through Caller.dialogResult. A flow starts with displayDialog, which stores the
 * entry, its texts and the button options in the current... fields; displayMainDialog then shows
 * either the name/detail input dialog (ADD, EDIT) or a yes/no question (DELETE). A single
 * DialogListener takes every click and cancel from both dialogs, calls the subclass hooks perform,
 * processYesNoAnswer and handleNeutralButton, and either ends the flow with resetCurrent or shows
 * the main dialog again. While currentType is non-null a flow is open and further displayDialog
 * calls are ignored.
 */
package de.evtevo.and.general.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.evtevo.and.general.R;
import de.evtevo.jm.common.text.TextUtil;

import java.util.function.Function;

/**
 * Subclasses supply the entry logic through the three abstract hooks; the dialogs, their buttons
 * and the flow state live here and are reused across flows.
 */
public abstract class ListManagerDialogs<E> extends CommonDialogs {

    /**
     * Kept only to derive the log tag below.
     */
    @SuppressWarnings("rawtypes")
    private static Class<ListManagerDialogs> CL = ListManagerDialogs.class;
    private static String TAG = CL.getSimpleName();

    /**
     * Receiver of every finished flow; changed tells whether the list was modified, and entry is
     * the new, current or null entry depending on the type and the hook results.
     */
    public interface Caller<E> {
        void dialogResult(DialogType type, E entry, boolean changed);
    }

    public enum DialogType {
        ADD, EDIT, DELETE
    }

    private final Activity activity;
    /**
     * The same object as activity, cast once so results can be reported without a further check.
     */
    private final Caller<E> caller;
    /**
     * Optional mappers from an entry to the texts shown in the name and detail fields; without
     * them the name is toString() and the detail is null.
     */
    private final Function<E, String> nameRepresentation;
    private final Function<E, String> detailRepresentation;
    /**
     * Optional labels for the two input fields; when they have no content the labels from the
     * layout stay.
     */
    private final String txtNameTitle;
    private final String txtDetailTitle;
    /**
     * When false, the EDIT dialog hides both field labels; ADD always shows them.
     */
    private final boolean editDialogDisplaysFieldTitle;
    /**
     * One listener instance is attached to every button and cancel event of both dialogs and tells
     * them apart by comparing against dialogYesNo.
     */
    private final DialogListener listener;

    /**
     * Titles set through setDialogTitle, or filled lazily from string resources the first time a
     * dialog of that type is shown.
     */
    private String txtTitleAdd;
    private String txtTitleEdit;
    private String txtTitleDelete;
    private String txtNotSupported;

    /**
     * The input dialog and its views; the views are looked up again each time ensureDialog builds
     * a new dialog.
     */
    private AlertDialog dialogMain;
    private TextView txvNameTitle;
    private EditText txeName;
    private TextView txvDetailTitle;
    private EditText txeDetail;
    private Button btnPositive;
    private Button btnNegative;
    private Button btnNeutral;
    /**
     * The yes/no dialog, used for DELETE and for questions a subclass asks during ADD or EDIT.
     */
    private AlertDialog dialogYesNo;

    /**
     * Non-null exactly while a flow is open; resetCurrent sets it back to null, and the dismiss
     * listener and click handler use it to decide whether the flow goes on.
     */
    private DialogType currentType;
    /**
     * The entry the flow works on; null is allowed for ADD.
     */
    private E currentRelated;
    /**
     * Texts shown in the main dialog; a positive click in ADD or EDIT overwrites them with the
     * trimmed input, so a re-shown dialog keeps what the user typed.
     */
    private String currentName;
    private String currentDetail;
    private boolean currentNameEditable;
    private boolean currentDetailEditable;

    /**
     * The object handed to displayYesNoDialog, passed back to processYesNoAnswer when that dialog
     * is answered.
     */
    private E currentYesNoRelated;
    /**
     * Titles of the dialogs currently in use, read by displayedDialog to describe what is on
     * screen.
     */
    private String currentTitleMain;
    private String currentTitleYesNo;

    /**
     * Trimmed text for the extra button, or null when there is none.
     */
    private String txtButtonNeutral;
    /**
     * When true, the extra action uses the negative slot and Cancel moves to the neutral slot; the
     * click handler swaps its meaning of the two slots the same way.
     */
    private boolean changedButtonNegativeNeutral;

    /**
     * Uses the field labels from the layout by passing null for both titles.
     */
    public <T extends Activity & Caller<E>> ListManagerDialogs(T activity, Function<E, String> nameRepresentation,
            Function<E, String> detailRepresentation, boolean editDialogDisplaysFieldTitle) {
        this(activity, nameRepresentation, detailRepresentation, null, null, editDialogDisplaysFieldTitle);
    }

    /**
     * The bound T extends Activity & Caller<E> makes the unchecked cast to Caller safe for every
     * caller of this constructor.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity & Caller<E>> ListManagerDialogs(T activity, Function<E, String> nameRepresentation,
            Function<E, String> detailRepresentation, String txtNameTitle, String txtDetailTitle,
            boolean editDialogDisplaysFieldTitle) {
        super(activity);
        this.activity = activity;
        this.caller = (Caller<E>) activity;
        this.nameRepresentation = nameRepresentation;
        this.detailRepresentation = detailRepresentation;
        this.txtNameTitle = txtNameTitle;
        this.txtDetailTitle = txtDetailTitle;
        this.editDialogDisplaysFieldTitle = editDialogDisplaysFieldTitle;
        this.listener = new DialogListener();
    }

    /**
     * Titles whose normalized text is empty, or a null type, are ignored, so the lazily loaded
     * resource title stays in use.
     */
    protected void setDialogTitle(DialogType type, String title) {
        String newTitle = TextUtil.normalize(title);
        if (type != null && newTitle.length() != 0) {
            switch (type) {
                case ADD: {
                    this.txtTitleAdd = newTitle;
                    break;
                }
                case EDIT: {
                    this.txtTitleEdit = newTitle;
                    break;
                }
                case DELETE: {
                    this.txtTitleDelete = newTitle;
                    break;
                }
                default: {
                    throw new UnsupportedOperationException(type + " currently not supported");
                }
            }
        }
    }

    /**
     * Starts a flow with both fields editable and no extra button; related must not be null when
     * no nameRepresentation is set, since its toString() is called.
     */
    protected void displayDialog(DialogType type, E related) {
        String name = this.nameRepresentation == null ? related.toString() : this.nameRepresentation.apply(related);
        String detail = this.detailRepresentation == null ? null : this.detailRepresentation.apply(related);
        this.displayDialog(type, name, detail, true, true, related, null, false);
    }

    /**
     * Like the simple form, with an extra button labelled txtNegative;
     * changedButtonNegativeNeutral decides whether it takes the negative or the neutral slot.
     */
    protected void displayDialog(DialogType type, E related, String txtNegative, boolean changedButtonNegativeNeutral) {
        String name = this.nameRepresentation == null ? related.toString() : this.nameRepresentation.apply(related);
        String detail = this.detailRepresentation == null ? null : this.detailRepresentation.apply(related);
        this.displayDialog(type, name, detail, true, true, related, txtNegative, changedButtonNegativeNeutral);
    }

    /**
     * Lets the caller disable either field, for example to show a fixed name while only the detail
     * may change.
     */
    protected void displayDialog(DialogType type, E related, boolean nameEditable, boolean detailEditable) {
        String name = this.nameRepresentation == null ? related.toString() : this.nameRepresentation.apply(related);
        String detail = this.detailRepresentation == null ? null : this.detailRepresentation.apply(related);
        this.displayDialog(type, name, detail, nameEditable, detailEditable, related, null, false);
    }

    /**
     * Combines per-field editability with the extra button; every entry-based overload resolves
     * the texts the same way and delegates to the full form.
     */
    protected void displayDialog(DialogType type, E related, boolean nameEditable, boolean detailEditable, String txtNegative,
            boolean changedButtonNegativeNeutral) {
        String name = this.nameRepresentation == null ? related.toString() : this.nameRepresentation.apply(related);
        String detail = this.detailRepresentation == null ? null : this.detailRepresentation.apply(related);
        this.displayDialog(type, name, detail, nameEditable, detailEditable, related, txtNegative, changedButtonNegativeNeutral);
    }

    /**
     * Takes the texts directly instead of deriving them from related, which allows an ADD flow
     * with a null entry.
     */
    protected void displayDialog(DialogType type, String name, String detail, E related) {
        this.displayDialog(type, name, detail, true, true, related, null, false);
    }

    protected void displayDialog(DialogType type, String name, String detail, E related, String txtNegative, boolean changedButtonNegativeNeutral) {
        this.displayDialog(type, name, detail, true, true, related, txtNegative, changedButtonNegativeNeutral);
    }

    /**
     * Display the ListManager_Dialogs_Dialog (delete, edit, add)
     */
    protected void displayDialog(DialogType type, String name, String detail, boolean nameEditable, boolean detailEditable, E related,
            String neutralButtonText, boolean changedButtonNegativeNeutral) {
        // Refuses to start while a flow is open, and then throws if any dialog, including one
        // known to CommonDialogs, is still displayed.
        Log.d(TAG, "displayDialog(...) type / name / detail / related = " + type + " / " + name + " / " + detail + " / " + related);
        // A second request during an open flow is only logged and dropped, so the first flow and
        // its state stay intact.
        if (this.currentType != null) {
            String msg = "Currently processing " + this.currentType + " - Dialog, related = " + this.currentRelated;
            Log.w(TAG, "displayDialog(" + type + ", " + name + "..., " + related + ") - " + msg);
            return;
        }
        // displayedDialog falls back to the superclass, so dialogs shown by CommonDialogs also
        // block a new flow.
        String currDisp = this.displayedDialog();
        if (currDisp != null) {
            throw new IllegalStateException("Currently displaying dialog: " + currDisp);
        }
        this.currentType = type;
        this.currentRelated = related;
        this.currentName = name;
        this.currentDetail = detail;
        this.currentNameEditable = nameEditable;
        this.currentDetailEditable = detailEditable;
        // Blank texts count as no extra button, so ensureDialog adds none.
        this.txtButtonNeutral = TextUtil.hasContent(neutralButtonText) ? neutralButtonText.trim() : null;
        this.changedButtonNegativeNeutral = changedButtonNegativeNeutral;
        this.displayMainDialog();
    }

    /**
     * Shows the dialog that belongs to currentType; callers must have set currentType, the switch
     * fails on null.
     */
    private void displayMainDialog() {
        Log.d(TAG, "displayMainDialog()");
        String title = null;
        int titleVis = View.VISIBLE;
        // Only one of the two dialogs is on screen at a time, so returning to the main dialog
        // hides the yes/no question.
        if (this.dialogYesNo != null) {
            this.dialogYesNo.hide();
        }
        switch (this.currentType) {
            case ADD: {
                if (this.txtTitleAdd == null) {
                    this.txtTitleAdd = this.activity.getString(R.string.list_manager_dialogs_title_add);
                }
                title = this.currentTitleMain = this.txtTitleAdd;
                break;
            }
            case EDIT: {
                if (this.txtTitleEdit == null) {
                    this.txtTitleEdit = this.activity.getString(R.string.list_manager_dialogs_title_edit);
                }
                title = this.currentTitleMain = this.txtTitleEdit;
                // With field labels hidden, only the input fields and the dialog title are left.
                if (!this.editDialogDisplaysFieldTitle) {
                    titleVis = View.GONE;
                }
                break;
            }
            case DELETE: {
                if (this.txtTitleDelete == null) {
                    this.txtTitleDelete = this.activity.getString(R.string.list_manager_dialogs_title_delete);
                }
                // set Yes/No - Dialog and return
                String question = TextUtil.hasContent(this.currentDetail)
                        ? new StringBuilder(this.currentName).append(" / ").append(this.currentDetail).toString()
                        : this.currentName;
                // The question joins name and detail, e.g. name "Milk" and detail "2 l" give "Milk
                // / 2 l"; related is null, so the yes/no answer in a DELETE flow is handled as a
                // positive or negative click of the flow itself.
                this.displayYesNoDialog(this.txtTitleDelete, question, null, null, null);
                return;
            }
            // Ends the flow before the alert so its state does not block later dialogs.
            default: {
                String dTitle = this.currentType + " - Dialog";
                if (this.txtNotSupported == null) {
                    this.txtNotSupported = "currently not supported";
                }
                String msg = this.currentType + " " + this.txtNotSupported;
                this.resetCurrent();
                this.displayAlertDialog(dTitle, msg);
                return;
            }
        }
        // reaching this line means, that this.currentType == ADD || this.currentType == EDIT
        Log.d(TAG, "displayMainDialog() - name / detail = " + currentName + " / " + currentDetail);
        // Positive and negative keep their default texts; only the extra button text is passed.
        this.ensureDialog(null, null, this.txtButtonNeutral);
        // Replaces the placeholder title set by ensureDialog for a newly built dialog.
        this.dialogMain.setTitle(title);

        this.txvNameTitle.setVisibility(titleVis);
        this.txeName.setText(this.currentName);
        this.txeName.setEnabled(this.currentNameEditable);

        this.txvDetailTitle.setVisibility(titleVis);
        this.txeDetail.setText(this.currentDetail);
        this.txeDetail.setEnabled(this.currentDetailEditable);
        // Focus goes to the name field so typing starts there.
        this.txeName.requestFocus();

        this.dialogMain.show();
    }

    /**
     * Display an alert-dialog with yes / no.
     * 
     * @param title
     *            - title:<br>
     *            a short version of the message. May be displayed on minimized dialogs or in lists.<br>
     *            mandatory
     * @param message
     *            - message:<br>
     *            short text asking for yes/no
     * @param related
     *            - related object
     * @param positiveButtonText
     *            - positive answer
     * @param negativeButtonText
     *            - negative answer
     */
    protected void displayYesNoDialog(String title, String message, E related, String positiveButtonText, String negativeButtonText) {
        // During ADD or EDIT a subclass may ask a question while the main dialog is showing;
        // otherwise, including when no flow is open, any displayed dialog makes this throw.
        if (this.currentType != DialogType.EDIT && this.currentType != DialogType.ADD) {
            String currDisp = this.displayedDialog();
            if (currDisp != null) {
                throw new IllegalStateException("Currently displaying dialog: " + currDisp);
            }
        }
        // Title and message must keep content after normalization, otherwise an
        // IllegalArgumentException is thrown before any dialog changes.
        title = TextUtil.normalize(title);
        if (title.length() == 0) {
            throw new IllegalArgumentException("no text for title");
        }
        message = TextUtil.normalize(message);
        if (message.length() == 0) {
            throw new IllegalArgumentException("no text for question");
        }

        // The main dialog is hidden, not dismissed, so its dismiss listener does not fire and its
        // input stays for a later displayMainDialog.
        if (this.dialogMain != null) {
            this.dialogMain.hide();
        }
        // Stored for the listener, which passes it back to processYesNoAnswer.
        this.currentYesNoRelated = related;
        this.currentTitleYesNo = title;

        // A showing dialog is updated in place; a hidden one, for example after displayMainDialog
        // hid it, is replaced by a new one.
        if (this.dialogYesNo != null && this.dialogYesNo.isShowing()) {
            Log.d(TAG, "displayYesNoDialog(...) - use existing Yes/N0 - dialog");
            this.dialogYesNo.setTitle(title);
            this.dialogYesNo.setMessage(message);
            Button posButton = this.dialogYesNo.getButton(DialogInterface.BUTTON_POSITIVE);
            if (TextUtil.hasContent(positiveButtonText)) {
                posButton.setText(positiveButtonText);
            } else {
                posButton.setText(R.string.common_text_ok);
            }
            Button negButton = this.dialogYesNo.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (TextUtil.hasContent(negativeButtonText)) {
                negButton.setText(negativeButtonText);
            } else {
                negButton.setText(R.string.common_text_cancel);
            }
        } else {
            // completely new dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(title);
            builder.setMessage(message);
            if (TextUtil.hasContent(positiveButtonText)) {
                builder.setPositiveButton(positiveButtonText, this.listener);
            } else {
                builder.setPositiveButton(R.string.common_text_ok, this.listener);
            }
            if (TextUtil.hasContent(negativeButtonText)) {
                builder.setNegativeButton(negativeButtonText, this.listener);
            } else {
                builder.setNegativeButton(R.string.common_text_cancel, this.listener);
            }
            // Back key or outside touch counts as the negative answer.
            builder.setOnCancelListener(dInterface -> {
                this.listener.onClick(dInterface, DialogInterface.BUTTON_NEGATIVE);
            });
            this.dialogYesNo = builder.create();
        }
        // Shown in both cases, so a question asked from perform replaces the main dialog on
        // screen.
        this.dialogYesNo.show();
    }

    /**
     * Ends any open flow without telling the caller, dismissing both dialogs.
     */
    public void reset() {
        this.resetCurrent();
    }

    /**
     * Clears every field of the flow so a new displayDialog is accepted; dialog references are
     * dropped after dismissing, so the next display builds fresh dialogs.
     */
    private void resetCurrent() {
        Log.d(TAG, "resetCurrent()");
        // Setting dialogMain to null before listeners run makes the dismiss listener's identity
        // check fail, so the dialog is not shown again.
        if (this.dialogMain != null) {
            this.dialogMain.dismiss();
            this.dialogMain = null;
        }
        if (this.dialogYesNo != null) {
            this.dialogYesNo.dismiss();
            this.dialogYesNo = null;
        }
        this.currentType = null;
        this.currentRelated = null;
        this.currentYesNoRelated = null;
        this.currentTitleMain = null;
        this.currentTitleYesNo = null;
        this.currentName = null;
        this.currentDetail = null;
        this.currentNameEditable = false;
        this.currentDetailEditable = false;
        this.txtButtonNeutral = null;
        this.changedButtonNegativeNeutral = false;
    }

    @Override
    public String displayedDialog() {
        // Titles are reported only for dialogs actually showing; with both showing, e.g. "Edit"
        // and "Confirm" give "Edit / Confirm".
        String title = this.dialogMain != null && this.dialogMain.isShowing() ? this.currentTitleMain : null;
        String titleYesNo = this.dialogYesNo != null && this.dialogYesNo.isShowing() ? this.currentTitleYesNo : null;
        if (titleYesNo != null) {
            if (title == null) {
                title = titleYesNo;
            } else {
                title = title + " / " + titleYesNo;
            }
        }
        // null means nothing is displayed here or in CommonDialogs.
        return title == null ? super.displayedDialog() : title;
    }

    /**
     * Reuses the main dialog only while it is showing and then just updates button texts and
     * visibility; otherwise it builds a new dialog with the inflated layout and attaches all
     * listeners.
     */
    private void ensureDialog(String txtPositive, String txtNegative, String txtNeutral) {
        if (this.dialogMain != null && this.dialogMain.isShowing()) {
            Log.d(TAG, "ensureDialog() - use an existing main dialog");
            // Button references are fetched lazily from the showing dialog; a toast reports a
            // button that does not exist yet.
            if (this.btnPositive == null) {
                this.btnPositive = this.dialogMain.getButton(DialogInterface.BUTTON_POSITIVE);
            }
            if (this.btnPositive == null) {
                this.displayToast("Positive button not yet created");
            } else if (TextUtil.hasContent(txtPositive)) {
                this.btnPositive.setText(txtPositive);
            }
            // With swapped slots, btnNeutral holds the negative-slot button and btnNegative the
            // neutral-slot button.
            if (this.changedButtonNegativeNeutral) {
                if (this.btnNeutral == null) {
                    this.btnNeutral = this.dialogMain.getButton(DialogInterface.BUTTON_NEGATIVE);
                }
                if (this.btnNeutral == null) {
                    this.displayToast("Negative button not yet created");
                } else if (TextUtil.hasContent(txtNegative)) {
                    this.btnNeutral.setText(txtNegative);
                }
                // An extra button text adds the button once, or updates and shows an existing one;
                // without text it is hidden.
                if (TextUtil.hasContent(txtNeutral)) {
                    if (this.btnNegative == null) {
                        this.dialogMain.setButton(DialogInterface.BUTTON_NEUTRAL, txtNeutral, this.listener);
                    } else {
                        this.btnNegative.setText(txtNeutral);
                        this.btnNegative.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (this.btnNegative == null) {
                        this.btnNegative = this.dialogMain.getButton(DialogInterface.BUTTON_NEUTRAL);
                    }
                    if (this.btnNegative != null) {
                        this.btnNegative.setVisibility(View.GONE);
                    }
                }
            } else {
                // negative would be Cancel
                if (this.btnNegative == null) {
                    // In the normal layout the negative slot is Cancel and keeps its text unless
                    // txtNegative has content.
                    this.btnNegative = this.dialogMain.getButton(DialogInterface.BUTTON_NEGATIVE);
                }
                if (this.btnNegative == null) {
                    this.displayToast("Negative button not yet created");
                } else if (TextUtil.hasContent(txtNegative)) {
                    this.btnNegative.setText(txtNegative);
                }
                // neutral would be neutralText
                if (TextUtil.hasContent(txtNeutral)) {
                    // The neutral slot carries the extra action here and follows the same add,
                    // update or hide rule.
                    if (this.btnNeutral == null) {
                        this.dialogMain.setButton(DialogInterface.BUTTON_NEUTRAL, txtNeutral, this.listener);
                    } else {
                        this.btnNeutral.setText(txtNeutral);
                        this.btnNeutral.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (this.btnNeutral == null) {
                        this.btnNeutral = this.dialogMain.getButton(DialogInterface.BUTTON_NEUTRAL);
                    }
                    if (this.btnNeutral != null) {
                        this.btnNeutral.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // A newly built dialog replaces any hidden one; the dismiss listener below checks
            // identity, so an older dialog cannot re-show the flow.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Placeholder only; displayMainDialog sets the real title right after.
            builder.setTitle("dialogMain title");
            // The field views come from this layout and stay referenced until the next build.
            View layoutView = this.activity.getLayoutInflater().inflate(R.layout.list_manager_dialogs, null);
            this.txvNameTitle = (TextView) layoutView.findViewById(R.id.list_manager_dialogs_field_name_title);
            this.txeName = (EditText) layoutView.findViewById(R.id.list_manager_dialogs_field_name);
            this.txvDetailTitle = (TextView) layoutView.findViewById(R.id.list_manager_dialogs_field_detail_title);
            this.txeDetail = (EditText) layoutView.findViewById(R.id.list_manager_dialogs_field_detail);
            builder.setView(layoutView);
            // Custom labels override the layout's labels only when they have content.
            if (TextUtil.hasContent(txtNameTitle)) {
                this.txvNameTitle.setText(txtNameTitle);
            }
            if (TextUtil.hasContent(txtDetailTitle)) {
                this.txvDetailTitle.setText(txtDetailTitle);
            }
            // Positive is always present, labelled OK unless a text is given.
            if (TextUtil.hasContent(txtPositive)) {
                builder.setPositiveButton(txtPositive, this.listener);
            } else {
                builder.setPositiveButton(R.string.common_text_ok, this.listener);
            }
            // With swapped slots the extra action goes to negative and Cancel to neutral; without
            // an extra text the negative slot stays empty.
            if (this.changedButtonNegativeNeutral) {
                // negative would be text for neutralText
                if (TextUtil.hasContent(txtNeutral)) {
                    builder.setNegativeButton(txtNeutral, this.listener);
                }
                // neutral would be Cancel
                if (TextUtil.hasContent(txtNegative)) {
                    builder.setNeutralButton(txtNegative, this.listener);
                } else {
                    builder.setNeutralButton(R.string.common_text_cancel, this.listener);
                }
            } else {
                // Negative - would be Cancel
                if (TextUtil.hasContent(txtNegative)) {
                    builder.setNegativeButton(txtNegative, this.listener);
                } else {
                    builder.setNegativeButton(R.string.common_text_cancel, this.listener);
                }
                // neutral would be text for neutralText
                if (TextUtil.hasContent(txtNeutral)) {
                    builder.setNeutralButton(txtNeutral, this.listener);
                }
            }
            // Cancelling, by the back key or an outside touch, is handled like the Cancel button,
            // which sits in the neutral slot when the buttons are swapped.
            builder.setOnCancelListener(dInterface -> {
                this.listener.onClick(dInterface,
                        this.changedButtonNegativeNeutral ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE);
            });
            // A button click dismisses the dialog. If the flow is still open and no other dialog
            // has taken its place, perform kept the dialog open, so it is shown again.
            builder.setOnDismissListener(dInterface -> {
                if (dInterface == this.dialogMain && this.currentType != null && this.displayedDialog() == null) {
                    this.displayMainDialog();
                }
            });
            // Created but not shown; displayMainDialog fills and shows it.
            this.dialogMain = builder.create();
        }
    }

    /**
     * ADD and EDIT receive the trimmed input, DELETE receives null name and detail. ADD ends with
     * a non-null result reported as changed; null keeps the flow open. EDIT ends when the result
     * differs from related, reported as changed only if non-null; an equal result keeps the flow.
     * DELETE always ends, and a null result is reported as changed.
     */
    protected abstract E perform(DialogType type, String name, String detail, E related);

    /**
     * Runs after the flow has been reset, with the texts last stored, which are the displayDialog
     * values or the input from the last positive click, so it may open a new flow.
     */
    protected abstract void handleNeutralButton(DialogType type, String name, String detail, E related);

    /**
     * During ADD or EDIT, null ends the flow unchanged, a result equal to the current entry
     * returns to the main dialog, and any other result is reported as changed.
     */
    protected abstract E processYesNoAnswer(boolean positive, E related);

    /**
     * Inner class so it can read and reset the enclosing flow state directly.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

        /**
         * Yes/no answers outside a DELETE flow are handled first; everything else is routed by
         * button slot and currentType, where the swap flag decides which slot means Cancel and
         * which the extra action.
         */
        @Override
        public void onClick(DialogInterface dInterface, int which) {
            Log.d(TAG, "DialogListener.onClick() - current = " + ListManagerDialogs.this.currentType);
            // Set when a case was recognised; unrecognised cases end the flow with an alert.
            boolean handled = false;
            // A DELETE question is answered through the main handling below, where positive
            // performs the delete and negative cancels.
            if (dInterface == ListManagerDialogs.this.dialogYesNo && ListManagerDialogs.this.currentType != DialogType.DELETE) {
                // handle Add / Edit with Yes/No-Dialog
                Log.d(TAG, "DialogListener.onClick() - Yes/No - Dialog, currentRelated = " + ListManagerDialogs.this.currentRelated);
                handled = true;
                // check whether yes or no was pressed
                E newRelated = null;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // A positive answer in ADD without an entry cannot produce a result yet,
                        // so the user returns to the input dialog.
                        newRelated = ListManagerDialogs.this.processYesNoAnswer(true, ListManagerDialogs.this.currentYesNoRelated);
                        if (ListManagerDialogs.this.currentType == DialogType.ADD && ListManagerDialogs.this.currentRelated == null) {
                            // a new entry is to add - nothing to tell the caller yet
                            // the related can only be generated by filling the required fields
                            Log.d(TAG, "DialogListener.onClick() - Yes/No - Dialog, ADD, no currentRelated");
                            ListManagerDialogs.this.displayMainDialog();
                            return;
                        }
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        newRelated = ListManagerDialogs.this.processYesNoAnswer(false, ListManagerDialogs.this.currentYesNoRelated);
                        break;
                    }
                    default: {
                        Log.w(TAG, "DialogListener.onClick(dialogYesMo, " + which + ") called - but not yet handled");
                        return;
                    }
                }
                // Negative answers take the same path, so what they lead to is decided by
                // processYesNoAnswer's result.
                if (newRelated == null) {
                    ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, ListManagerDialogs.this.currentRelated, false);
                    ListManagerDialogs.this.resetCurrent();
                } else if (newRelated.equals(ListManagerDialogs.this.currentRelated)) {
                    // don't tell this caller, but return to the main-dialog
                    ListManagerDialogs.this.displayMainDialog();
                } else {
                    // A different entry ends the flow as a change.
                    ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, newRelated, true);
                    ListManagerDialogs.this.resetCurrent();
                }
                return;
            }
            // Clicks arriving after a reset are logged with a stack trace and ignored.
            if (ListManagerDialogs.this.currentType == null) {
                String msg = "DialogListener.onClick(dialogMain, " + which + ") called, but no current type is set, dialog = " + dInterface
                        + " (dialogMain = " + ListManagerDialogs.this.dialogMain;
                Log.e(TAG, msg, new Throwable("just to get stacktrace"));
                return;
            }

            // type is ADD, EDIT or DELETE, not the yes/not dialog
            E newRelated = null;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    handled = true;
                    switch (ListManagerDialogs.this.currentType) {
                        case ADD: {
                            // The trimmed input is stored before perform. A later
                            // displayMainDialog, for example after a yes/no question asked from
                            // perform, then shows what the user typed instead of the starting
                            // values. If perform returns null, the flow and currentType stay set
                            // and the main dialog is shown again unless perform opened another one.
                            ListManagerDialogs.this.currentName = ListManagerDialogs.this.txeName.getText().toString().trim();
                            ListManagerDialogs.this.currentDetail = ListManagerDialogs.this.txeDetail.getText().toString().trim();
                            // A null result leaves currentType set, so the dismiss listener
                            // re-shows the dialog with the typed input.
                            newRelated = ListManagerDialogs.this.perform(ListManagerDialogs.this.currentType, ListManagerDialogs.this.currentName,
                                    ListManagerDialogs.this.currentDetail, ListManagerDialogs.this.currentRelated);
                            if (newRelated != null) {
                                ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, newRelated, true);
                                ListManagerDialogs.this.resetCurrent();
                            }
                            break;
                        }
                        case EDIT: {
                            // An EDIT flow needs an entry, since equals is called on it below.
                            if (ListManagerDialogs.this.currentRelated == null) {
                                throw new IllegalStateException("no current entity to edit");
                            }
                            ListManagerDialogs.this.currentName = ListManagerDialogs.this.txeName.getText().toString().trim();
                            ListManagerDialogs.this.currentDetail = ListManagerDialogs.this.txeDetail.getText().toString().trim();
                            newRelated = ListManagerDialogs.this.perform(ListManagerDialogs.this.currentType, ListManagerDialogs.this.currentName,
                                    ListManagerDialogs.this.currentDetail, ListManagerDialogs.this.currentRelated);
                            // e.g. perform returns an entry equal to currentRelated: no report,
                            // the flow stays open and the dialog reappears; returning null reports
                            // EDIT with a null entry and changed false.
                            if (!ListManagerDialogs.this.currentRelated.equals(newRelated)) {
                                boolean changed = newRelated != null;
                                ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, newRelated, changed);
                                ListManagerDialogs.this.resetCurrent();
                            }
                            break;
                        }
                        case DELETE: {
                            // Runs for the positive answer of the yes/no question that
                            // displayMainDialog shows for DELETE.
                            newRelated = ListManagerDialogs.this.perform(ListManagerDialogs.this.currentType, null, null,
                                    ListManagerDialogs.this.currentRelated);
                            // Null from perform means the entry is gone, so the list changed.
                            boolean changed = newRelated == null;
                            ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, newRelated, changed);
                            ListManagerDialogs.this.resetCurrent();
                            break;
                        }
                        // Not reached for the three dialog types; kept so an unmatched type ends
                        // the flow with an alert.
                        default: {
                            handled = false;
                            break;
                        }
                    }
                    if (!handled) {
                        this.resetAndDisplayAlert("positive button");
                        return;
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    // With swapped buttons the negative slot of the main dialog carries the neutral
                    // action; in a DELETE flow the yes/no dialog's negative button stays Cancel. The
                    // state is copied into locals and reset first, because resetCurrent clears it.
                    // Resetting first also lets handleNeutralButton open a new dialog, which
                    // displayDialog would otherwise ignore while currentType is set.
                    if (ListManagerDialogs.this.changedButtonNegativeNeutral && dInterface != ListManagerDialogs.this.dialogYesNo) {
                        // text for Neutral would be Negative
                        handled = true;
                        DialogType type = ListManagerDialogs.this.currentType;
                        String name = ListManagerDialogs.this.currentName;
                        String detail = ListManagerDialogs.this.currentDetail;
                        E related = ListManagerDialogs.this.currentRelated;
                        ListManagerDialogs.this.resetCurrent();
                        ListManagerDialogs.this.handleNeutralButton(type, name, detail, related);
                    } else {
                        // text for Negative would be Cancel
                        switch (ListManagerDialogs.this.currentType) {
                            case ADD:
                            case EDIT:
                            case DELETE: {
                                handled = true;
                                ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, ListManagerDialogs.this.currentRelated, false);
                                ListManagerDialogs.this.resetCurrent();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (!handled) {
                        this.resetAndDisplayAlert("negative button");
                        return;
                    }
                    break;
                }
                // Mirrors the negative case with the roles of the two slots swapped.
                case DialogInterface.BUTTON_NEUTRAL: {
                    if (ListManagerDialogs.this.changedButtonNegativeNeutral) {
                        // text for negative would be cancel
                        switch (ListManagerDialogs.this.currentType) {
                            case ADD:
                            case EDIT:
                            case DELETE: {
                                handled = true;
                                ListManagerDialogs.this.caller.dialogResult(ListManagerDialogs.this.currentType, ListManagerDialogs.this.currentRelated, false);
                                ListManagerDialogs.this.resetCurrent();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        // text for neutral would be text for negative
                        handled = true;
                        // Same copy-then-reset order as in the negative case, so
                        // handleNeutralButton gets the texts and may start a new dialog.
                        DialogType type = ListManagerDialogs.this.currentType;
                        String name = ListManagerDialogs.this.currentName;
                        String detail = ListManagerDialogs.this.currentDetail;
                        E related = ListManagerDialogs.this.currentRelated;
                        ListManagerDialogs.this.resetCurrent();
                        ListManagerDialogs.this.handleNeutralButton(type, name, detail, related);
                    }
                    if (!handled) {
                        this.resetAndDisplayAlert("negative button");
                        return;
                    }
                    break;
                }
                // Any other button index ends the flow and shows an alert naming the index.
                default: {
                    this.resetAndDisplayAlert(which + ". entry");
                }
            }
        }

        /**
         * Builds both texts from currentType before resetting, since resetCurrent clears it.
         */
        private void resetAndDisplayAlert(String msg) {
            String dTitle = ListManagerDialogs.this.currentType + " - Dialog: " + msg;
            if (ListManagerDialogs.this.txtNotSupported == null) {
                ListManagerDialogs.this.txtNotSupported = "currently not supported";
            }
            String logMsg = dTitle + " " + ListManagerDialogs.this.txtNotSupported;
            Log.w(TAG, "DialogListener.onClick() - " + logMsg, new Throwable("just to get the stacktrace"));
            String alertMsg = ListManagerDialogs.this.currentType + " " + ListManagerDialogs.this.txtNotSupported;
            // The flow is cleared first so the alert is not blocked by the open state.
            ListManagerDialogs.this.resetCurrent();
            ListManagerDialogs.this.displayAlertDialog(dTitle, alertMsg);
        }
    }
}

package de.evtevo.and.general.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import de.evtevo.and.general.R;
import de.evtevo.jm.common.text.TextUtil;

/**
 * Some common dialogs.
 **/
public class CommonDialogs
{
    private static final Class<CommonDialogs> CL = CommonDialogs.class;
    private static final String TAG = CL.getSimpleName();

    /**
     * Text of the title if no title is set.
     */
    private static final String NO_TITLE = "(no title)";

    /**
     * The context to use referencing application resources.
     */
    private final Context context;
    /**
     * Dialog with title and up to two buttons.
     **/
    private AlertDialog alert;
    /**
     * Toast for small messages that should disappear automatically.
     **/
    private Toast toast;
    /**
     * Title for info dialogs.
     */
    private String txtTitleInfo;
    /**
     * Title for error dialogs.
     */
    private String txtTitleError;
    /**
     * Title of the settings dialog in case of a missing permission.
     */
    private String txtMissingPermission;
    /**
     * Title of the settings dialog asking to check the app settings.
     */
    private String txtCheckAppSettings;
    /**
     * Text for settings button.
     */
    private String txtSettings;
    /**
     * The intent to the settings used by the negative button of the alert dialog.
     */
    private Intent intentToSettings;
    /**
     * Title of the dialog currently displayed.
     */
    private String currentTitle;

    /**
     * Create dialog provider bound to context.
     *
     * @param context the context to use
     */
    public CommonDialogs(Context context)
    {
        super();
        // Fails at construction instead of on the first dialog that needs resources.
        if (context == null)
        {
            throw new NullPointerException("context");
        }
        this.context = context;
        // currentTitle is NO_TITLE whenever no dialog is shown; reset() restores it.
        currentTitle = NO_TITLE;
    }

    /**
     * Try to convert exception to a useful message.
     *
     * @param throwable the exception to convert
     * @return either the message of the exception or the class name (if no message)
     */
    public static String exceptionToShortString(Throwable throwable)
    {
        String msg = throwable.getMessage();
        // A message that is null, blank or the literal text "null" (any case) counts as absent, so
        // the class description is shown instead.
        if (msg == null || msg.trim().length() == 0 || msg.equalsIgnoreCase("null"))
        {
            return descriptionFor(throwable);
        }
        return msg;
    }

    /**
     * Try to convert exception to a useful message with extra detail.
     *
     * @param throwable the exception to convert
     * @return the message of the exception followed by a line feed and the description, or only the description (if no message)
     */
    public static String exceptionToString(Throwable throwable)
    {
        String msg = throwable.getMessage();
        if (msg == null || msg.trim().length() == 0 || msg.equalsIgnoreCase("null"))
        {
            return descriptionFor(throwable);
        }
        // For example, an IOException with message "disk full" gives "disk full\nIOException".
        return msg + "\n" + descriptionFor(throwable);
    }

    /**
     * Get a short description of the probable cause.<br>
     * Valid for {@link NullPointerException}s.
     *
     * @param t the exception
     * @return either the name of the exceptions class or the name of the exceptions class and the stacktrace (for NPEs)
     */
    private static String descriptionFor(Throwable t)
    {
        Class cl = t.getClass();
        if (cl == NullPointerException.class)
        {
            // NullPointerExceptions usually carry no useful message, so the first stack frames are
            // listed instead.
            StringBuilder builder = new StringBuilder("'null' at ...");
            StackTraceElement[] elements = t.getStackTrace();
            // At most five frames are listed. A shorter stack lists all its frames, and an empty
            // one leaves only the header line.
            int max = Math.min(elements.length, 5);
            for (int i = 0; i < max; i++)
            {
                builder.append("\n- ").append(elements[i]);
            }
            return builder.toString();
        }
        return cl.getSimpleName();
    }

    /**
     * display a simple toast that will disappear after normal time.<br>
     * Note: If a toast is already displayed it's text will be changed.
     *
     * @param msg the text to display
     */
    public void displayToast(String msg)
    {
        // A single toast is reused, so repeated calls replace the text instead of queueing new
        // toasts.
        if (toast == null)
        {
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        }
        else
        {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * error dialog with extra text.
     *
     * @param text the message to display
     * @param t    trigger of message
     **/
    public void displayError(String text, Throwable t)
    {
        // Here the caller's text becomes the dialog title and the cause becomes the message,
        // unlike displayError(String), which uses the error title.
        displayAlertDialog(text, "Cause: " + exceptionToShortString(t));
    }

    /**
     * error dialog with message.
     *
     * @param msg the message to display
     */
    public void displayError(String msg)
    {
        if (txtTitleError == null)
        {
            // Titles are read from resources on first use and cached for later calls.
            txtTitleError = context.getString(R.string.common_dialogs_title_error);
        }
        displayAlertDialog(txtTitleError, msg);
    }

    /**
     * info dialog.
     *
     * @param msg the message to display
     */
    public void displayInfo(String msg)
    {
        if (txtTitleInfo == null)
        {
            txtTitleInfo = context.getString(R.string.common_text_info);
        }

        displayAlertDialog(txtTitleInfo, msg);
    }

    /**
     * Custom alert dialog.
     *
     * @param title the title to show
     * @param msg   the message to show
     */
    public void displayAlertDialog(String title, String msg)
    {
        displayDialog(title, msg, null);
    }

    /**
     * Settings dialog to ask if settings should be called.

     * @param msg  the message to show
     * @param miss should be set to {@code true} if lack is missing permission.
     */
    public void displaySettingsInfoDialog(String msg, boolean miss)
    {
        displaySettingsInfoDialog(msg, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, miss);
    }

    /**
     * Settings dialog to ask if settings should be called.
     *
     * @param msg      the message to show
     * @param settings settings to call
     * @param miss     should be set to {@code true} if lack is missing permission.
     */
    public void displaySettingsInfoDialog(String msg, String settings, boolean miss)
    {
        if (txtCheckAppSettings == null)
        {
            txtCheckAppSettings = context.getString(R.string.common_dialogs_check_app_settings);
        }
        if (txtMissingPermission == null)
        {
            txtMissingPermission = context.getString(R.string.common_dialogs_missing_permission);
        }

        String cause = miss ? txtMissingPermission : txtCheckAppSettings;

        StringBuilder builder = new StringBuilder();
        // The caption is derived from the action name. For "android.settings.WIFI_SETTINGS" the
        // first letter 'W' is kept and "IFI" is lowercased, which gives "Wifi".
        boolean ok = settings.startsWith("android.settings.") & settings.endsWith("_SETTINGS");
        if (ok)
        {
            builder.append(settings.charAt("android.settings.".length()));
            String midPart = settings.substring(
                    "android.settings.".length() + 1,
                    settings.length() - "_SETTINGS".length()
            ).toLowerCase();
            builder.append(midPart);
        }

        // An empty builder means the action did not match the pattern. The warning is logged with
        // a stack trace, and the empty caption leaves out the settings button.
        if (builder.length() == 0)
        {
            builder.append("displaySettingsInfoDialog(..., ").append(settings).append(", missing permission = ").append(miss)
                    .append(") - settings doesn't start with '").append("android.settings.").append("' and/or doesn't end with '").append("_SETTINGS").append("'");
            Throwable t = new Throwable("just to get the stacktrace");
            Log.w(TAG, builder.toString(), t);
            intentToSettings = null;
            builder.delete(0, builder.length());
        }
        else
        {
            // Replaced on every call. callSettings() uses whichever intent the last dialog set.
            intentToSettings = new Intent(settings);
            if (txtSettings == null)
            {
                txtSettings = context.getString(R.string.common_dialogs_settings);
            }
            switch (settings)
            {
                case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
                    // The application details screen needs this app's package as data, for example
                    // "package:" followed by the package name.
                    intentToSettings.setData(Uri.parse("package:"+context.getPackageName()));
                    // The derived "Application_details" is replaced by the fixed caption "App".
                    builder.delete(0, builder.length());
                    builder.append("App");
                    break;
                default:
                    // Underscores become spaces, so "Application_development" turns into
                    // "Application development".
                    int ndx = builder.indexOf("_");
                    while (ndx >= 0)
                    {
                        builder.replace(ndx, ndx + 1, " ");
                        ndx = builder.indexOf("_", ndx+1);
                    }
                    // "Application development" is shortened to "App development" by removing
                    // "lication" after "App".
                    if (builder.indexOf("Application") == 0)
                    {
                        builder.delete("App".length(), "App".length() + "lication".length());
                    }
                    break;
            }
            builder.append(" - ").append(txtSettings);
            // If no activity handles the action, the intent is dropped and the caption is cleared,
            // so no settings button is shown.
            if (intentToSettings.resolveActivity(context.getPackageManager()) == null)
            {
                builder.delete(0, builder.length());
                builder.append("displaySettingsInfoDialog(..., ").append(settings).append(", missing permission = ").append(miss)
                        .append(") - no app for ").append(intentToSettings.getAction());
                Throwable t = new Throwable("just to get the stacktrace");
                Log.w(TAG, builder.toString(), t);
                intentToSettings = null;
                builder.delete(0, builder.length());
            }
        }

        // an empty caption hides the settings button
        displayDialog(cause, msg, builder.toString());
    }

    /**
     * Display a dialog.
     *
     * @param title         the dialog title
     * @param msg           the message
     * @param buttonCaption optional caption for second button
     */
    private void displayDialog(String title, String msg, String buttonCaption)
    {
        // Only one dialog may be shown at a time. Otherwise an IllegalStateException names the
        // title of the visible dialog.
        String where = displayedDialog();
        if (where != null)
        {
            throw new IllegalStateException("Currently displaying dialog: " + where);
        }
        currentTitle = title;
        boolean secondButton = TextUtil.hasContent(buttonCaption);

        if (alert == null || !alert.isShowing())
        {
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
            dBuilder.setTitle(title);
            dBuilder.setMessage(msg);
            // OK and cancel both call reset(), so the next call builds a fresh dialog with its own
            // buttons.
            dBuilder.setPositiveButton(R.string.common_text_ok, (di, which) -> CommonDialogs.this.reset());
            if (secondButton)
            {
                dBuilder.setNegativeButton(buttonCaption, (di, which) -> CommonDialogs.this.callSettings());
            }
            dBuilder.setOnCancelListener(di -> CommonDialogs.this.reset());
            alert = dBuilder.create();
        }
        else
        {
            alert.setTitle(title);
            alert.setMessage(msg);
            Button btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btn != null)
            {
                if (secondButton)
                {
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(buttonCaption);
                }
                else
                {
                    btn.setVisibility(View.GONE);
                }
            }
        }

        alert.show();
    }

    /**
     * Call intent to settings for requested permission.
     */
    private void callSettings()
    {
        // The intent is resolved again when the button is clicked. If nothing handles it, a toast
        // is shown instead of starting an activity.
        if (intentToSettings != null)
        {
            if (intentToSettings.resolveActivity(context.getPackageManager()) == null)
            {
                displayToast("no app for " + intentToSettings.getAction());
            }
            else
            {
                context.startActivity(intentToSettings);
            }
        }
        // Runs even when no settings intent exists, so the dialog state is always cleared.
        reset();
    }

    /**
     * Reset after using dialog.
     */
    private void reset()
    {
        alert.dismiss();
        // With alert cleared, displayedDialog() returns null and the next display call builds a
        // new dialog.
        alert = null;
        currentTitle = NO_TITLE;
    }

    /**
     * Get title of dialog currently displayed.
     *
     * @return {@code null} iff no dialog displayed
     */
    public String displayedDialog()
    {
        // Reports the title only while the dialog is actually showing. A dismissed but uncleared
        // alert counts as no dialog.
        if (alert != null && alert.isShowing())
        {
            return currentTitle;
        }
        return null;
    }

}

/*
 * Runs a TV guided-step screen that creates or edits one stored connection: alias, IP address and
 * UDP port. onCreateActions reads a GENERATEDID extra from the host activity's intent and loads
 * the matching connection from ConnectionStore, or starts a blank one. It edits a copy in
 * editedConnection, so originalConnection stays as loaded. Clicking a field opens a dialog from
 * createEditDialog whose Ok handler validates the text, updates editedConnection and calls
 * refreshActions to rewrite the action descriptions. Save checks alias uniqueness, IP and port
 * before storing, then finishes the activity as Cancel does; activity is set in onAttach and must
 * be non-null for all of this.
 */
package app.tv.guided;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Logger;

import app.main.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

public class ConnectionStepFragment extends GuidedStepSupportFragment
{
    // ~Fields
    // ----------------------------------------------------------
    public static final String TAG = ConnectionStepFragment.class.getSimpleName();

    /**
     * Pairs a dialog builder with its input field so the Ok handler can read the entered text
     * after the dialog is shown.
     */
    public class EditDialog
    {

        public AlertDialog.Builder builder;
        public EditText            input;

        public EditDialog(AlertDialog.Builder b, EditText i)
        {
            builder = b;
            input   = i;
        }
    }

    /**
     * Connection as loaded, or a blank one; whether its uniqueId is empty decides in
     * onCreateActions if fields start filled, and in Save which alias check applies.
     */
    public Connection originalConnection;
    /**
     * Working copy that the dialogs change and Save stores; originalConnection is only read after
     * loading.
     */
    public Connection editedConnection;
    /**
     * These flags pick between the real IP and port and the placeholder text, independent of what
     * the address holds; both become true for a connection with a non-empty uniqueId.
     */
    public boolean    ipEdited   = false;
    public boolean    portEdited = false;
    /**
     * Assigned in onAttach when attached to an Activity and cleared in onDetach. The action, dialog
     * and save code expects it to be non-null.
     */
    public Activity   activity   = null;


    // ~Public methods
    // ----------------------------------------------------------


    // Builds the list of guided actions.
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState)
    {
        GuidedAction action;

        // Needs activity, so onAttach must already have run.
        final Intent aData = activity.getIntent();
        // Reads extras from the host activity's launch intent.
        Bundle anExtras      = aData.getExtras();
        XCXID  aConectionId = new XCXID();
        // Without extras, or without a GENERATEDID entry, the lookup below uses a freshly built
        // XCXID.
        if (anExtras != null)
        {
            aConectionId = (XCXID)anExtras.get("GENERATEDID");
            if (aConectionId == null)
            {
                aConectionId = new XCXID();
            }
        }

        // Falls back to a new Connection when the store has nothing for this id.
        originalConnection = ConnectionStore.getConnectionByUniqueId(activity, aConectionId);
        if (originalConnection == null)
        {
            originalConnection = new Connection();
            originalConnection.uniqueId = new XCXID(new XCXID());
        }

        ipEdited   = false;
        portEdited = false;
        editedConnection = new Connection();


        // A non-empty uniqueId marks an existing connection: its values are copied into
        // editedConnection and the IP and port fields show them; otherwise editing starts from an
        // empty Connection with the placeholders.
        if (!originalConnection.uniqueId.isEmpty())
        {
            ipEdited         = true;
            portEdited       = true;
            editedConnection = new Connection(originalConnection);
        }

        // Create action list.
        final String aliasTitle = editedConnection.alias.isEmpty() ? "Press to edit value" : editedConnection.alias;
        action = new GuidedAction.Builder(activity)
                // onGuidedActionClicked switches on this value and findActionById compares against
                // it, so ids 0 to 4 here must stay aligned with both.
                .id(0)
                .title("Connection Alias")
                .description(aliasTitle)
                .build();
        actions.add(action);


        // IP and port descriptions depend on the edited flags, so an unset field shows the
        // placeholder rather than whatever an empty address prints.
        final String ipTitle = ipEdited ? editedConnection.address.buildStringIP() : "Press to edit value";
        action = new GuidedAction.Builder(activity)
                .id(1)
                .title("IP Address")
                .description(ipTitle)
                .build();
        actions.add(action);

        final String portTitle = portEdited ? editedConnection.address.buildStringPort() : "Press to edit value";
        action = new GuidedAction.Builder(activity)
                .id(2)
                .title("UDP Port")
                .description(portTitle)
                .build();
        actions.add(action);

        // Save and Cancel keep fixed descriptions, so refreshActions leaves ids 3 and 4 alone.
        action = new GuidedAction.Builder(activity)
                .id(3)
                .title("Save")
                .description("Save Connection")
                .build();
        actions.add(action);

        action = new GuidedAction.Builder(activity)
                .id(4)
                .title("Cancel")
                .description("Return Back")
                .build();
        actions.add(action);
    }


    // Opens an edit dialog for the clicked field, or saves / cancels the connection.
    @Override
    public void onGuidedActionClicked(GuidedAction action)
    {
        // Stays null for Save, Cancel and unknown ids, all of which return before the show call at
        // the end.
        EditDialog    aDialog = null;
        SparseArray<Object> params;
        // Ids are the ones set in onCreateActions.
        switch ((int)action.getId())
        {
            case 0:
                aDialog =
                    createEditDialog("Please enter connection alias",
                        "* Unique name of connection",
                        editedConnection.alias,
                        InputType.TYPE_CLASS_TEXT);
                // Final copy so the anonymous Ok handler can reach this dialog's input.
                final EditDialog dialogCaptured = aDialog;
                aDialog.builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which)
                        {
                            String text = dialogCaptured.input.getText().toString();
                            // Accepts 1 to 255 characters; an empty or 256+ character alias logs
                            // which case it was and shows a toast naming the field.
                            if (text.length() < 256 && text.length() != 0)
                            {
                                editedConnection.alias = text;
                                refreshActions();
                            }
                            else
                            {

                                SparseArray<Object> params = new SparseArray<Object>();
                                if (text.length() >= 256)
                                {
                                    Logger.error(TAG, "invalid alias");
                                }
                                else
                                {
                                    Logger.error(TAG, "alias empty");
                                }

                                // Each invalid-field toast passes these same pairs, with only the
                                // field name under key 8 changing.
                                params.put(32, 19);
                                params.put(8, "connection alias");
                                ToastFactory.createToast(activity, params);
                            }
                        }
                    });

                // Cancel only closes the dialog; editedConnection and the actions are left
                // unchanged.
                aDialog.builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int id)
                        {
                            dialog.cancel();
                        }
                    });
                break;
            case 1:
                // Prefills the current IP only when one is set, so a new connection opens with an
                // empty field.
                aDialog =
                    createEditDialog("Please enter IP address of streamer",
                        "* Please provide correct IPv4 address",
                        editedConnection.address.isEmptyIP() ? "" : editedConnection.address.buildStringIP(),
                        InputType.TYPE_CLASS_TEXT);

                final EditDialog dialogCapturedIP = aDialog;
                aDialog.builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which)
                        {
                            String text = dialogCapturedIP.input.getText().toString();
                            // The typed IP is joined with the current port and parsed; it's
                            // accepted only if the parsed address prints back exactly the typed
                            // text.
                            XCAddress addr = new XCAddress(text + ":" + editedConnection.address.buildStringPort());
                            if (addr.buildStringIP().compareTo(text) == 0)
                            {
                                ipEdited         = true;
                                editedConnection.address = addr;
                                refreshActions();
                            }
                            else
                            {
                                SparseArray<Object> params = new SparseArray<Object>();
                                Logger.error(TAG, "invalid IP");
                                params.put(32, 19);
                                params.put(8, "IP address");
                                ToastFactory.createToast(activity, params);
                            }
                        }
                    });
                aDialog.builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int id)
                        {
                            dialog.cancel();
                        }
                    });
                break;
            case 2:
                // Uses a numeric input type; the prefill follows the same rule as the IP field.
                aDialog =
                    createEditDialog("Please enter UDP port of streamer",
                        "* Correct UDP port values from 1024 to 65535",
                        editedConnection.address.isEmptyPort() ? "" : editedConnection.address.buildStringPort(),
                        InputType.TYPE_CLASS_NUMBER);


                final EditDialog dialogCapturedPort = aDialog;
                aDialog.builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which)
                        {
                            String text = dialogCapturedPort.input.getText().toString();
                            // Same print-back check for the port, plus isUserSpacePort; the hint
                            // gives the accepted range as 1024 to 65535.
                            XCAddress addr = new XCAddress(editedConnection.address.buildStringIP() + ":" + text);
                            if (addr.buildStringPort().compareTo(text) == 0 &&
                                addr.isUserSpacePort())
                            {
                                portEdited = true;
                                editedConnection.address = addr;
                                refreshActions();
                            }
                            else
                            {

                                SparseArray<Object> params = new SparseArray<Object>();
                                Logger.error(TAG, "invalid port");
                                params.put(32, 19);
                                params.put(8, "UDP port");
                                ToastFactory.createToast(activity, params);
                            }
                        }
                    });
                aDialog.builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int id)
                        {
                            dialog.cancel();
                        }
                    });
                break;
            case 3:
                // Alias must be 1 to 255 characters, the same limit the alias dialog applies.
                if (editedConnection.alias.compareTo("") != 0 &&
                    editedConnection.alias.length() < 256)
                {
                    // A new connection is rejected if any stored connection has this alias; an
                    // existing one is rejected only if the alias belongs to a connection with a
                    // different uniqueId, so keeping its own alias passes.
                    if (originalConnection.uniqueId.isEmpty())
                    {
                        if (ConnectionStore.hasConnectionAlias(activity, editedConnection.alias))
                        {
                            params = new SparseArray<Object>();
                            Logger.error(TAG, "invalid alias");
                            params.put(32, 20);
                            params.put(9, "Connection alias already exists. Please provide other connection alias value");
                            ToastFactory.createToast(activity, params);
                            return;
                        }
                    }
                    else
                    {
                        Connection another = ConnectionStore.getConnectionByAlias(activity, editedConnection.alias);
                        if (another != null)
                        {
                            if (!another.uniqueId.equals(originalConnection.uniqueId))
                            {
                                params = new SparseArray<Object>();
                                Logger.error(TAG, "alias empty");
                                params.put(32, 20);
                                params.put(9, "Connection alias already exists. Please provide other connection alias value");
                                ToastFactory.createToast(activity, params);
                                return;
                            }
                        }
                    }
                    // The IP is checked before the port, so only the first failing field gets a
                    // toast and nothing is stored.
                    if (editedConnection.address.isEmptyIP())
                    {
                        params = new SparseArray<Object>();
                        Logger.error(TAG, "invalid IP");
                        params.put(32, 19);
                        params.put(8, "IP address");
                        ToastFactory.createToast(activity, params);
                        return;
                    }
                    else if (editedConnection.address.isEmptyPort() || !editedConnection.address.isUserSpacePort())
                    {
                        params = new SparseArray<Object>();
                        Logger.error(TAG, "invalid port");
                        params.put(32, 19);
                        params.put(8, "UDP port");
                        ToastFactory.createToast(activity, params);
                        return;
                    }

                    // Stores the edited copy, then calls resetConnection with its uniqueId; any
                    // early return above skips both calls.
                    ConnectionStore.saveConnection(activity, editedConnection);
                    ConnectionStore.resetConnection(activity, editedConnection.uniqueId);
                }
                else
                {
                    params = new SparseArray<Object>();
                    Logger.error(TAG, "invalid alias");
                    params.put(32, 19);
                    params.put(8, "connection alias");
                    ToastFactory.createToast(activity, params);
                    return;
                }
                // a saved connection closes the screen like cancel does
            case 4:
                // Reached from Cancel and, by falling through, from a successful Save.
                activity.finish();
                return;
            default:
                return;
        }

        // Only the three field cases reach here, and each has built aDialog and attached its
        // buttons.
        aDialog.builder.show();
    }


    // Describes the guidance shown beside the actions.
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState)
    {
        // Uses activity, so the guidance also needs onAttach to have run.
        Drawable anImage =
            activity.getDrawable(net.drarera.R.drawable.add);
        String      title       = "Connection";
        String      description = "Please fill all fields";
        String      breadcrumb  = null;
        return new GuidanceStylist.Guidance(title, description, breadcrumb, anImage);
    }


    // Theme of the guided step screen.
    @Override
    public int onProvideTheme()
    {
        return net.drarera.R.style.AppTVTheme_Leanback_GuidedStep;
    }


    // Detaches from the host activity.
    @Override
    public void onDetach()
    {
        super.onDetach();
        // activity is set again only by the next onAttach.
        activity = null;
    }


    public final GuidedAction findActionById(int id)
    {
        // Searches a copy of the current actions and returns null when no action has this id.
        List<GuidedAction> actions = new ArrayList<>(getActions());

        for (GuidedAction action: actions)
        {
            if (action.getId() == id)
            {
                return action;
            }
        }
        return null;
    }


    /**
     * Returns the list position that notifyActionChanged expects; an id that isn't found yields 0.
     */
    public final int indexOfActionById(int id)
    {
        List<GuidedAction> actions = new ArrayList<>(getActions());

        int idx = 0;
        for (GuidedAction action: actions)
        {
            if (action.getId() == id)
            {
                return idx;
            }
            idx++;
        }
        return 0;
    }


    /**
     * Rewrites the descriptions of ids 0 to 2 from editedConnection and the edited flags, then
     * notifies each changed row so it redraws; it runs after each accepted dialog edit and on
     * resume.
     */
    public final void refreshActions()
    {
        String s = "Press to edit value";

        GuidedAction aN   = findActionById(0);
        // Update description to be new name. Tell the UI to refresh this item.
        if (aN != null)
        {
            // Descriptions follow the same rules as when the actions were built in onCreateActions.
            aN.setDescription(editedConnection.alias.isEmpty() ? s : editedConnection.alias);

            int anIdx = indexOfActionById(0);
            notifyActionChanged(anIdx);
        }

        GuidedAction  aNIP = findActionById(1);
        if (aNIP != null)
        {
            aNIP.setDescription(ipEdited ? editedConnection.address.buildStringIP() : s);

            int aIdx = indexOfActionById(1);
            notifyActionChanged(aIdx);
        }

        GuidedAction aNPort = findActionById(2);
        if (aNPort != null)
        {
            aNPort.setDescription(portEdited ? editedConnection.address.buildStringPort() : s);

            int aIdx = indexOfActionById(2);
            notifyActionChanged(aIdx);
        }
    }


    /**
     * Called during {@link Activity#onResume() } to cause Fragments to begin
     * running.
     *
     * <p>Must call up to the superclass.</p>
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.debug(TAG, "onResume");

        // Brings the descriptions in line with editedConnection each time the screen comes back.
        refreshActions();
    }


    /**
     * Builds but doesn't show a dialog with a single-line input, prefilled with edit and the
     * cursor at its end, above a small grey italic hint; the caller adds buttons and calls show.
     */
    public final EditDialog createEditDialog(String title, String hint, String edit, int inputType)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);

        final EditText input = new EditText(activity);
        input.setInputType(inputType);
        input.setText(edit);
        input.setSelection(input.getText().length());
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.requestFocus();


        final TextView avalue = new TextView(activity);
        avalue.setText(hint);
        avalue.setTypeface(null, Typeface.ITALIC);

        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER_HORIZONTAL);
        lay.setPadding(40, 0, 40, 0);
        lay.addView(input);

        int aColor = getResources().getColor(net.drarera.R.color.colorLightGray);
        avalue.setTextColor(aColor);
        float aOldSize = avalue.getTextSize();
        // Halves the hint's default size in pixels, so it reads as secondary to the input.
        avalue.setTextSize(TypedValue.COMPLEX_UNIT_PX, aOldSize / 2);
        avalue.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        lay.addView(avalue);

        alertDialog.setView(lay);
        return new EditDialog(alertDialog, input);
    }


    @Override
    public void onAttach(Context context)
    {
        // If the context is not an Activity, activity keeps its previous value, which is null
        // after onDetach.
        super.onAttach(context);


        // After getting context from super, check if it's an instance of Activity.
        if (context instanceof Activity)
        {
            activity = (Activity)context;
        }
    }
}

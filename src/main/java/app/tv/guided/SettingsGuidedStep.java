/*
 * Leanback guided-step screen that lists seven settings actions and edits them. The user name and
 * UDP port are edited in inline AlertDialogs; audio capture, streamer resolution and playback
 * method are picked in IndexSelectionTVActivity; the avatar and cancel actions open a screen or
 * close one. onCreateActions loads AppSettings from SettingsManager, builds the option lists and
 * adds the actions with ids equal to their positions. Dialog buttons call saveUserName or
 * saveUdpPort, which validate the text, save settings, update AppConfig and refresh one action's
 * description. Selection screens answer in onActivityResult, which maps SELECTION_RESULT back
 * through the same option lists, saves, and refreshes the action at its fixed position.
 */
package app.tv.guided;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.Logger;
import app.billing.PlaybackMode;
import app.billing.ResolutionPreset;
import app.billing.ScreenCaptureHelper;
import app.main.AppSettings;
import app.main.SettingsManager;
import app.main.SkuProvider;
import app.main.ToastFactory;
import app.ui.TextTriple;

import app.util.MessageFormat;
import app.imaging.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import net.drarera.R;
import net.drarera.tv.AvatarTVActivity;
import net.drarera.tv.IndexSelectionTVActivity;
import net.drarera.tv.PayTVActivity;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCXID;

public class SettingsGuidedStep
        extends GuidedStepSupportFragment {
    public static final String TAG = SettingsGuidedStep.class.getSimpleName();
    /**
     * Host activity, set in onAttach only when the context is an Activity and cleared in onDetach.
     * Settings loads, dialogs, toasts, action building and the guidance banner all go through it,
     * so they work only while the fragment is attached.
     */
    public Activity activity = null;
    /**
     * Index-to-value tables filled in onCreateActions and read in onActivityResult. Their order
     * must match the order of the items sent to IndexSelectionTVActivity, because the returned
     * index is looked up here directly.
     */
    public ArrayList<Boolean> audioOptions = null;
    public ArrayList<PlaybackMode> playbackMethods = null;
    public ArrayList<ResolutionPreset> resolutions = null;

    /**
     * Called from the user name dialog's Ok and Reset buttons. Typed text and the generated
     * default both pass through the same AppUtils.isValidName check before anything is stored.
     */
    public void saveUserName(String new_user_name){
        if(!AppUtils.isValidName(new_user_name)){
            SparseArray<Object> data = new SparseArray<>();
            // Rejected names change nothing: no settings are saved, the action is not updated, and
            // only an error toast naming the field is shown.
            Logger.error(TAG,"invalid user name");
            // notifier type: error toast, text: invalid field name
            data.put(32, 19);
            data.put(8, getResources().getString(R.string.login_name_lower));
            ToastFactory.createToast(activity,data);
        }else {
            // Settings are loaded fresh here rather than cached, so the other stored values are
            // written back unchanged by the save below.
            SettingsManager settings_manager = SettingsManager.getInstance();
            AppSettings app_settings = settings_manager.load(activity);
            app_settings.userId.setFromString(new_user_name);
            //change user name through all application
            AppConfig.getInstance().userId = new XCXID(app_settings.userId);
            XCCenterAction.getInstance().nodeField(new XCXID().setFromString("node.userid.field"), new XCXID(app_settings.userId).getBytes());
            //save settings
            settings_manager.save(activity, app_settings);
            // update GuidedStep
            GuidedAction action = findActionById(1);
            // Action 1 exists whenever onCreateActions has run; the null check only guards a call
            // made before the actions are built.
            if (action != null) {
                action.setDescription(app_settings.userId.getString());
                notifyActionChanged(indexOfActionById(1));
            }
        }
    }

    /**
     * Called from the UDP port dialog's Ok and Default buttons. On success it saves the port,
     * refreshes action 2, tears down screen capture, restarts the service and posts a
     * notification; on failure it only shows an error toast.
     */
    public void saveUdpPort(String new_port_value){
        // The text is parsed as the port of a loopback address. Acceptance requires that the port
        // string XCAddress rebuilds equals the typed text exactly, and that isUserSpacePort holds;
        // input the parser alters or drops fails the first test.
        XCAddress new_port_address = new XCAddress(MessageFormat.concat("127.0.0.1:",new_port_value));
        // correct value between 1024 to 65535
        if(new_port_address.buildStringPort().compareTo(new_port_value) == 0 &&
           new_port_address.isUserSpacePort()){
            SettingsManager settings_manager = SettingsManager.getInstance();
            AppSettings app_settings = settings_manager.load(activity);
            app_settings.udpPort = new_port_address.port;
            // AppConfig.mainPort is set before capture is torn down and the service is switched,
            // so the new port is already in place when the service is switched off and then on
            // again.
            AppConfig.getInstance().mainPort = app_settings.udpPort;
            settings_manager.save(activity, app_settings);
            // update GuidedStep
            GuidedAction action = findActionById(2);
            if (action != null) {
                action.setDescription(app_settings.udpPort.toString());
                notifyActionChanged(indexOfActionById(2));
            }
            // stop capture of the virtual displays, restart service and notify
            Logger.debug(TAG,"stop capture");
            ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
            Logger.debug(TAG,"restart service");
            // State 0 and then 1, in this order, stops the service and starts it again.
            XCCenterAction.getInstance().changeServiceState(0);
            XCCenterAction.getInstance().changeServiceState(1);
            Logger.debug(TAG,"notify");
            SparseArray<Object> msg_data = new SparseArray<>();
            msg_data.put(32, 11);
            BitmapUtils.sendNotification(activity, msg_data);
        }else{
            // A failed check leaves the stored port, AppConfig and the service untouched.
            SparseArray<Object> data = new SparseArray<>();
            Logger.error(TAG,"invalid UDP port");
            // notifier type: error toast, text: invalid field name
            data.put(32, 19);
            data.put(8, "UDP port");
            ToastFactory.createToast(activity,data);
        }
    }

    /**
     * Only an Activity context is kept; any other context leaves the activity field null.
     */
    @Override
    public void onAttach(Context act) {
        super.onAttach(act);

        if(act instanceof Activity) {
            activity = (Activity) act;
        }
    }
    /**
     * Clearing the field drops the reference to the host activity once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public int onProvideTheme() {
        return R.style.AppTVTheme_Leanback_GuidedStep;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = "Settings";
        String description = "Please choose your action";
        // Uses the activity field, so guidance can only be built after onAttach has stored an
        // Activity.
        Drawable banner = activity.getDrawable(R.drawable.settings);
        return new GuidanceStylist.Guidance(title, description, null, banner);
    }

    /**
     * Searches a copy of getActions() for the first action whose id matches; null if none does.
     * The int id is widened to compare with the long action id.
     */
    public final GuidedAction findActionById(int id){
        List<GuidedAction> actions = new ArrayList<>(getActions());
        for(GuidedAction action : actions){
            if(action.getId() == id) return action;
        }
        return null;
    }

    /**
     * Same linear search as findActionById but returns the position. If no action matches it
     * returns 0, which is also the position of the first action; in this code it is only called
     * after findActionById has found the same id.
     */
    public final int indexOfActionById(int id){
        List<GuidedAction> actions = new ArrayList<>(getActions());
        int index = 0;
        for(GuidedAction action : actions){
            if(action.getId() == id) return index;
            index = index + 1;
        }
        return 0;
    }

    /**
     * Request codes for IndexSelectionTVActivity. onActivityResult uses them to decide which list
     * the returned SELECTION_RESULT indexes.
     */
    private static final int RESULT_ID_AUDIO_MODE = 2002;
    private static final int RESULT_ID_RESOLUTION = 2003;
    private static final int RESULT_ID_PLAYBACK_MODE = 2004;

    // non-editable text action with the default input types and flags
    private GuidedAction newAction(long id, String title, String description) {
        GuidedAction action = new GuidedAction.Builder(activity)
                .id(id)
                .title(title)
                .description(description)
                .build();
        return action;
    }

    /**
     * Runs when the step builds its action list. It also initialises the option tables, so
     * onActivityResult can only map indices correctly after this has run.
     */
    @Override
    public void onCreateActions(
            List<GuidedAction> actions, Bundle savedInstanceState) {
        // initialization of audio, resolution and playback method options
        audioOptions = new ArrayList<Boolean>();
        // Index 0 means enabled and index 1 disabled, matching the order of the "Enabled" and
        // "Disabled" items sent for the audio selection and the 0 or 1 preselection chosen from
        // the stored value.
        audioOptions.add(true);
        audioOptions.add(false);

        // The resolution items sent for selection are built from this list in this order, and
        // onActivityResult maps the returned index back into it.
        resolutions = new ArrayList<ResolutionPreset>();
        resolutions.add(new ResolutionPreset("automatic"));
        resolutions.add(new ResolutionPreset("maximum"));
        resolutions.add(new ResolutionPreset("super"));
        resolutions.add(new ResolutionPreset("high"));
        resolutions.add(new ResolutionPreset("medium"));
        resolutions.add(new ResolutionPreset("classic"));
        resolutions.add(new ResolutionPreset("low"));

        // Index 0 is smooth and index 1 is minlatency, matching the two items sent for the
        // playback selection and its preselection rule.
        playbackMethods = new ArrayList<PlaybackMode>();
        playbackMethods.add(new PlaybackMode("smooth"));
        playbackMethods.add(new PlaybackMode("minlatency"));

        SettingsManager settings_manager = SettingsManager.getInstance();
        // Descriptions are read once here; afterwards they change only through setDescription in
        // the save paths and onActivityResult.
        AppSettings app_settings = settings_manager.load(activity);

        String resolution_description = app_settings.resolution.toString();
        String method_description = app_settings.playbackMethod.toString();
        String port_description = app_settings.udpPort.toString();
        String audio_description = app_settings.audioCapture ? "Enabled" : "Disabled";

        // Ids are added as 0 to 6 in order, so each action's id equals its position.
        // onActivityResult relies on this when it fetches positions 3, 4 and 5 directly, and
        // onGuidedActionClicked switches on the same ids.
        actions.add(newAction(0, "Avatar Image", "Profile Picture"));
        actions.add(newAction(1, getResources().getString(R.string.login_name_upper), app_settings.userId.getString()));
        actions.add(newAction(2, "UDP Port", port_description));
        actions.add(newAction(3, "Audio Capture", audio_description));
        actions.add(newAction(4, "Streamer Video Resolution", resolution_description));
        actions.add(newAction(5, "Viewer Playback Method", method_description));
        actions.add(newAction(6, "Cancel", "Return Back"));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The long id is narrowed to int for the switch; ids 0 to 6 come from onCreateActions.
        switch ((int) action.getId()) {
            // change avatar
            case 0: {
                Intent avatar_intent = new Intent(activity, AvatarTVActivity.class);
                // With FLAG_ACTIVITY_REORDER_TO_FRONT, an existing instance in the task is brought
                // forward instead of a second one being started.
                avatar_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(avatar_intent);
                break;
            }
            // change user name
            case 1: {
                AlertDialog.Builder change_user_name = new AlertDialog.Builder(activity);
                SettingsManager settings_manager = SettingsManager.getInstance();
                AppSettings app_settings = settings_manager.load(activity);
                // These limits only shape the hint text below; the actual check is
                // AppUtils.isValidName in saveUserName.
                int min_name_length = 6;
                int max_name_length = 32;

                change_user_name.setTitle(MessageFormat.builder("Please enter new ")
                        .append(getResources().getString(R.string.login_name_lower))
                        .toString());
                final EditText editText = new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                // The field starts with the stored name and the cursor at its end, so the user can
                // edit it without retyping.
                editText.setText(app_settings.userId.getString());
                editText.setSelection(editText.getText().length());
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // needed for keyboard appears
                editText.requestFocus();

                TextView textView = new TextView(activity);
                textView.setText(MessageFormat.builder("* Allowed symbols for ")
                        .append(getResources().getString(R.string.login_name_lower))
                        .append(" (from ")
                        .append(min_name_length)
                        .append(" to ")
                        .append(max_name_length)
                        .append(" chars): 'A-Z' 'a-z' '0-9' '_+-(){}[]<>!@#$^&*=.,:;|' and space ' ' also")
                        .toString());
                textView.setTypeface(null, Typeface.ITALIC);
                textView.setTextColor(getResources().getColor(R.color.colorLightGray));
                textView.setTextSize(textView.getTextSize() / 2);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.setPadding(40, 0, 40, 0);
                linearLayout.addView(editText);
                linearLayout.addView(textView);
                change_user_name.setView(linearLayout);

                // Each button reads the field when it is pressed, so the text passed on is
                // whatever is in the field at that moment.
                change_user_name.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveUserName(editText.getText().toString());
                    }
                });
                change_user_name.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset builds a name from the device brand and model joined by a space,
                        // and it is still checked by isValidName like typed input.
                        String new_user_name = android.os.Build.BRAND + " " + android.os.Build.MODEL;
                        saveUserName(new_user_name);
                    }
                });
                // Cancel closes the dialog without saving anything.
                change_user_name.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                change_user_name.show();
                break;
            }
            // set UDP port
            case 2: {
                // Same dialog layout as the user name case, but with numeric input and the stored
                // UDP port as the starting text.
                AlertDialog.Builder change_user_name = new AlertDialog.Builder(activity);
                SettingsManager settings_manager = SettingsManager.getInstance();
                AppSettings app_settings = settings_manager.load(activity);

                change_user_name.setTitle("Please enter UDP port");
                final EditText editText = new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText(app_settings.udpPort.toString());
                editText.setSelection(editText.getText().length());
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // needed for keyboard appears
                editText.requestFocus();

                TextView textView = new TextView(activity);
                textView.setText("* Correct UDP port values from 1024 to 65535");
                textView.setTypeface(null, Typeface.ITALIC);
                textView.setTextColor(getResources().getColor(R.color.colorLightGray));
                textView.setTextSize(textView.getTextSize() / 2);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.setPadding(40, 0, 40, 0);
                linearLayout.addView(editText);
                linearLayout.addView(textView);
                change_user_name.setView(linearLayout);

                // Ok passes the raw field text, so an empty or edited value is judged only by
                // saveUdpPort's validation.
                change_user_name.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveUdpPort(editText.getText().toString());
                    }
                });
                change_user_name.setNeutralButton("Default", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // default configuration values
                        new XCXID();
                        // The default goes through saveUdpPort as a string, so it gets the same
                        // validation, save and service restart as a typed port.
                        Integer default_port = 58149;
                        new PlaybackMode("minlatency");
                        saveUdpPort(default_port.toString());
                    }
                });
                change_user_name.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                change_user_name.show();
                break;
            }
            // choose audio capturing mode
            case 3: {
                SettingsManager settings_manager = SettingsManager.getInstance();
                AppSettings app_settings = settings_manager.load(activity);

                Intent selection_index_intent = new Intent(activity, IndexSelectionTVActivity.class);
                selection_index_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                selection_index_intent.putExtra("SELECTION_TITLE", "Audio Capture");
                selection_index_intent.putExtra("SELECTION_SUBTITLE", "please choose audio capture availability");
                ArrayList<TextTriple> items_array = new ArrayList<TextTriple>();
                items_array.add(new TextTriple("Enabled", "Turn on audio capture", ""));
                items_array.add(new TextTriple("Disabled", "Turn off audio capture", ""));
                // Preselects item 0 when capture is on and item 1 when it is off, mirroring the
                // audioOptions order used to read the result.
                selection_index_intent.putExtra("SELECTION_INDEX", (app_settings.audioCapture) ? 0 : 1);
                selection_index_intent.putExtra("SELECTION_ITEMS_ARRAY", items_array);
                Logger.debug(TAG,"audio capture");
                startActivityForResult(selection_index_intent, RESULT_ID_AUDIO_MODE);

                break;
            }
            // choose streamer resolution
            case 4: {
                SettingsManager settings_manager = SettingsManager.getInstance();
                AppSettings app_settings = settings_manager.load(activity);

                Intent selection_index_intent = new Intent(activity, IndexSelectionTVActivity.class);
                selection_index_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                selection_index_intent.putExtra("SELECTION_TITLE", "Video Resolution");
                selection_index_intent.putExtra("SELECTION_SUBTITLE", "Please choose desirable streamer video resolution");
                ArrayList<TextTriple> items_array = new ArrayList<TextTriple>();
                ResolutionPreset current_item;
                // current_index starts at the last entry, so if the stored preset matches none of
                // the list, the last one ("low") is preselected. For example, a stored "high"
                // matches at i = 3 and sends index 3, while an unknown preset sends index 6.
                int    current_index = 0;
                if(resolutions.size() != 0) {
                    current_index = resolutions.size() - 1;
                    for (int i = 0; i < resolutions.size(); i++) {
                        current_item = resolutions.get(i);
                        TextTriple current_triple = new TextTriple();
                        current_triple.first = current_item.toString();
                        // Presets are compared as strings; each list entry is distinct, so at most
                        // one match sets current_index.
                        if (app_settings.resolution.preset.compareTo(current_item.preset) == 0)
                            current_index = i;
                        // Checked once per item with a new SkuProvider. When it holds, every entry
                        // gets a plain description; "automatic" and "maximum" get their own text
                        // and the rest read as downscaled.
                        if (AppUtils.isProductConfigured(activity, new SkuProvider(), 0)) {
                            String triple_third_description = "Downscaled resolution";
                            if (current_item.preset.compareTo("automatic") == 0) {
                                triple_third_description = "Automatically selection";
                            } else if(current_item.preset.compareTo("maximum") == 0){
                                triple_third_description = "Original display resolution";
                            }
                            current_triple.second = triple_third_description;
                        } else {
                            // When it does not hold, every entry except "low" gets the
                            // full-version text and carries the PayTVActivity class name as its
                            // third field, while "low" says it is the only one allowed.
                            if (current_item.preset.compareTo("low") != 0) {
                                current_triple.second = "This feature is available in full app version";
                                current_triple.third = PayTVActivity.class.getName();
                            } else {
                                current_triple.second = "Only one resolution allowed";
                            }
                        }
                        items_array.add(current_triple);
                    }
                }
                // Sent even when the list is empty, in which case it stays 0 and no items are
                // attached.
                selection_index_intent.putExtra("SELECTION_INDEX", current_index);
                selection_index_intent.putExtra("SELECTION_ITEMS_ARRAY", items_array);
                Logger.debug(TAG,"streamer resolution");
                startActivityForResult(selection_index_intent, RESULT_ID_RESOLUTION);
                break;
            }
            // choose playback method
            case 5: {
                SettingsManager settings_manager = SettingsManager.getInstance();
                AppSettings app_settings = settings_manager.load(activity);

                Intent selection_index_intent = new Intent(activity, IndexSelectionTVActivity.class);
                selection_index_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                selection_index_intent.putExtra("SELECTION_TITLE", "Playback Method");
                selection_index_intent.putExtra("SELECTION_SUBTITLE", "Please choose desirable viewer playback method");
                ArrayList<TextTriple> items_array = new ArrayList<TextTriple>();
                // Smooth is always offered plainly, while minlatency carries the PayTVActivity
                // class name and the full-version text unless AppUtils.isProductConfigured holds.
                items_array.add(new TextTriple(
                        PlaybackMode.getModeTitle("smooth"),
                        PlaybackMode.getModeDescription("smooth"), ""));
                if (AppUtils.isProductConfigured(activity, new SkuProvider(), 0)) {
                    items_array.add(new TextTriple(
                            PlaybackMode.getModeTitle("minlatency"),
                            PlaybackMode.getModeDescription("minlatency"), ""));
                } else{
                    items_array.add(new TextTriple(
                                    PlaybackMode.getModeTitle("minlatency"),
                                    "This feature is available in full app version",
                                    PayTVActivity.class.getName()));
                }
                // Index 1 only when the stored mode is exactly "minlatency"; any other mode
                // preselects smooth at index 0.
                selection_index_intent.putExtra("SELECTION_INDEX", (app_settings.playbackMethod.mode.compareTo("minlatency") == 0) ? 1 : 0);
                selection_index_intent.putExtra("SELECTION_ITEMS_ARRAY", items_array);
                Logger.debug(TAG,"playback method");
                startActivityForResult(selection_index_intent, RESULT_ID_PLAYBACK_MODE);
                break;
            }
            // cancel
            case 6: {
                // close activity
                activity.finish();
                // Finishing the host activity closes this settings screen.
                break;
            }

            // Ids outside 0 to 6 are ignored.
            default:
        }
    }

    /**
     * Handles results from the three IndexSelectionTVActivity requests. A null intent, a non-OK
     * result code or missing extras leave the settings unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bundle extras = data.getExtras();
        if(extras == null) return;
        SettingsManager settings_manager = SettingsManager.getInstance();
        // Loaded once before branching; for an unknown request code it is loaded but never saved.
        AppSettings app_settings = settings_manager.load(activity);
        if(requestCode == RESULT_ID_AUDIO_MODE){
            // Bundle.getInt returns 0 when the key is absent, so a result without SELECTION_RESULT
            // selects the first option.
            int selected_index = extras.getInt("SELECTION_RESULT");
            // An index past the end of the table is ignored, leaving the stored value and the
            // action unchanged.
            if(selected_index >= audioOptions.size()) return;
            // Index 0 stores true and index 1 stores false, following the order built in
            // onCreateActions.
            app_settings.audioCapture = audioOptions.get(selected_index);
            settings_manager.save(activity, app_settings);
            String action_description = (app_settings.audioCapture) ? "Enabled" : "Disabled";
            {
                GuidedAction action;
                // Position 3 is the audio capture action only because onCreateActions adds the
                // actions in id order. The same holds for positions 4 and 5 below.
                action = new ArrayList<GuidedAction>(getActions()).get(3);
                action.setDescription(action_description);
            }
            notifyActionChanged(3);
        } else if(requestCode == RESULT_ID_RESOLUTION) {
            int selected_index = extras.getInt("SELECTION_RESULT");
            if(selected_index >= resolutions.size()) return;
            // The stored resolution is the ResolutionPreset object from the table, so its toString
            // becomes the new description of action 4.
            app_settings.resolution = resolutions.get(selected_index);
            settings_manager.save(activity, app_settings);
            String action_description = app_settings.resolution.toString();
            {
                GuidedAction action;
                action = new ArrayList<GuidedAction>(getActions()).get(4);
                action.setDescription(action_description);
            }
            notifyActionChanged(4);
        } else if(requestCode == RESULT_ID_PLAYBACK_MODE) {
            int selected_index = extras.getInt("SELECTION_RESULT");
            // Same bounds rule as above: an index that is not below the table size ends the call
            // before anything is saved.
            if(selected_index >= playbackMethods.size()) return;
            app_settings.playbackMethod = playbackMethods.get(selected_index);
            settings_manager.save(activity, app_settings);
            String action_description = app_settings.playbackMethod.toString();
            // mediaSetSyncPreview receives true only when the chosen mode is "smooth", and false
            // for "minlatency".
            XCCenterAction.getInstance().mediaSetSyncPreview(
                    app_settings.playbackMethod.mode.compareTo("smooth") == 0);
            {
                GuidedAction action;
                action = new ArrayList<GuidedAction>(getActions()).get(5);
                action.setDescription(action_description);
            }
            // Position 5 is refreshed here, which is also id 5, because the actions were added in
            // id order.
            notifyActionChanged(5);
        }
    }
}

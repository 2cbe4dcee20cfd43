/*
 * Shadows Activity's managed dialogs so that showDialog creates each dialog once through
 * onCreateDialog(int, Bundle) and prepares it through onPrepareDialog(int, Dialog, Bundle) before
 * every show. Each shadow keeps its own map of dialogs by id, shared by showDialog, dismissDialog
 * and removeDialog. dismissDialog only hides a dialog and keeps it in the map, while removeDialog
 * drops it, so the next showDialog with that id creates it anew.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Managed dialogs as Android runs them: showDialog(id, args) calls onCreateDialog(id, args) and
 * onPrepareDialog(id, dialog, args). Robolectric's own shadow calls the one-argument forms, which
 * UIScreens does not override, so its progress dialogs would never exist.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    /**
     * Lives in the shadow instance, so each activity has its own id-to-dialog map.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            // Reflection reaches the protected two-argument form, whatever subclass overrides it.
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // A null is not cached, so the next showDialog with this id tries to create it again.
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        // Prepare runs on every show, for cached dialogs too, so the activity can refresh them
        // with the new args.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    protected void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            // Dismissing an id that was never shown is an error, not a silent no-op.
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    protected void removeDialog(int id) {
        // An unknown id is ignored, and a known one is both dismissed and forgotten.
        Dialog dialog = dialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

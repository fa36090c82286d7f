/*
 * A folder picker built as a dialog fragment over java.io.File. It opens at the builder's path, or
 * at the saved one after recreation, and lists ".." and the sorted subfolders. Each tap opens a
 * new instance of the dialog for the entered folder, carrying over the builder's arguments. The
 * positive button reports the current folder to the hosting activity as a file: Uri, and closing
 * without a choice or a tap calls onFolderChooserDismissed instead. getNativePath turns such a
 * Uri, or an external-storage tree Uri, back into a path.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses the file system folder by folder ("..", then the subfolders) and hands
 * the chosen folder to the activity, which implements {@link FolderCallback}.
 */
public class FolderChooserDialog extends DialogFragment {

    public interface FolderCallback {
        void onFolderSelection(FolderChooserDialog dialog, Uri folder);

        void onFolderChooserDismissed(FolderChooserDialog dialog);
    }

    private static final String ARG_CHOOSE = "choose";
    private static final String ARG_CANCEL = "cancel";
    private static final String ARG_PATH = "path";
    private static final String ARG_TAG = "tag";

    /**
     * The folder being shown. It is null until the first onCreateDialog and is kept if the dialog
     * is rebuilt.
     */
    private File current;
    /**
     * Set before this dialog closes through a folder tap or the positive button, so onDismiss
     * reports a dismissal only for Cancel, Back or a touch outside.
     */
    private boolean selected = false;

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(Context context) {
            // Fills in a default for every argument, so a builder used without setters still
            // yields a dialog that opens at the root with OK and Cancel buttons.
            args.putInt(ARG_CHOOSE, android.R.string.ok);
            args.putInt(ARG_CANCEL, android.R.string.cancel);
            args.putString(ARG_PATH, "/");
            args.putString(ARG_TAG, "[default]");
        }

        public Builder chooseButton(int textRes) {
            args.putInt(ARG_CHOOSE, textRes);
            return this;
        }

        public Builder cancelButton(int textRes) {
            args.putInt(ARG_CANCEL, textRes);
            return this;
        }

        public Builder initialPath(String path) {
            // Null keeps the previous value, so initialPath(null) leaves the root default in
            // place.
            if (path != null)
                args.putString(ARG_PATH, path);
            return this;
        }

        public Builder tag(String tag) {
            if (tag != null)
                args.putString(ARG_TAG, tag);
            return this;
        }

        public FolderChooserDialog build() {
            FolderChooserDialog dialog = new FolderChooserDialog();
            dialog.setArguments(args);
            return dialog;
        }

        public FolderChooserDialog show(FragmentManager fragmentManager) {
            FolderChooserDialog dialog = build();
            dialog.show(fragmentManager, args.getString(ARG_TAG));
            return dialog;
        }
    }

    /** The file system path of a folder Uri (a file: Uri, or an external storage document). */
    public static String getNativePath(Context context, Uri folder) {
        if (folder == null)
            return "";
        if ("file".equals(folder.getScheme()))
            return folder.getPath();
        try {
            if (DocumentsContract.isTreeUri(folder)) {
                String docId = DocumentsContract.getTreeDocumentId(folder);
                String[] parts = docId.split(":", 2);
                // A primary-storage tree maps onto the external storage directory; a document id
                // "primary:Download/Reports" gives that directory plus "/Download/Reports". Other
                // volumes fall through to the Uri's raw path.
                if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0]))
                    return android.os.Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
        } catch (Exception ignored) {
        }
        String path = folder.getPath();
        return path == null ? "" : path;
    }

    private String[] listEntries() {
        List<String> names = new ArrayList<>();
        // ".." is offered everywhere except at the file system root, where getParentFile is null.
        if (current.getParentFile() != null)
            names.add("..");
        // listFiles returns null when the folder cannot be read, which leaves only "..".
        File[] dirs = current.listFiles(File::isDirectory);
        if (dirs != null) {
            List<String> sub = new ArrayList<>();
            for (File d : dirs)
                sub.add(d.getName());
            String[] sorted = sub.toArray(new String[0]);
            // Sorts case-insensitively, so "data" comes before "Music".
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(sorted));
        }
        return names.toArray(new String[0]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if (current == null) {
            String path = savedInstanceState != null ? savedInstanceState.getString(ARG_PATH) : null;
            // A path that is missing or is not a folder falls back to the root.
            current = new File(path != null ? path : args.getString(ARG_PATH, "/"));
            if (!current.isDirectory())
                current = new File("/");
        }
        final String[] entries = listEntries();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(current.getAbsolutePath())
                .setItems(entries, (dialog, which) -> {
                    String name = entries[which];
                    File next = "..".equals(name) ? current.getParentFile() : new File(current, name);
                    if (next != null)
                        current = next;
                    // The dialog is shown again for the new folder.
                    FolderChooserDialog again = new FolderChooserDialog();
                    // The new dialog reuses the tag and button texts and differs only in its
                    // starting path; selected is set so that this dialog's own closing is not
                    // reported as a dismissal.
                    Bundle a = new Bundle(args);
                    a.putString(ARG_PATH, current.getAbsolutePath());
                    again.setArguments(a);
                    selected = true;
                    again.show(getParentFragmentManager(), args.getString(ARG_TAG));
                })
                .setPositiveButton(args.getInt(ARG_CHOOSE, android.R.string.ok), (dialog, which) -> {
                    selected = true;
                    if (getActivity() instanceof FolderCallback)
                        ((FolderCallback) getActivity()).onFolderSelection(this, Uri.fromFile(current));
                })
                .setNegativeButton(args.getInt(ARG_CANCEL, android.R.string.cancel), null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path saved here takes precedence over the builder's path when the dialog is
        // recreated.
        if (current != null)
            outState.putString(ARG_PATH, current.getAbsolutePath());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!selected && getActivity() instanceof FolderCallback)
            ((FolderCallback) getActivity()).onFolderChooserDismissed(this);
    }
}

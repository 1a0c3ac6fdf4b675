/*
 * show wraps the shared names list in an adapter and a dialog. fill rewrites names for currentDir,
 * and the click handler either moves currentDir and refills the list or finishes through the
 * callback. The adapter reads names directly, so each refill after the dialog is shown must be
 * followed by notifyDataSetChanged. setFilelistFilter affects the first listing only if it is
 * called before show.
 */
package ro.pellenex.pelleNex.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.pellenex.pelleNex.R;

/**
 * A plain dialog that lists a folder: ".." goes up, a folder ("name/") is opened in place, and a
 * file is handed to the callback and closes the dialog. With a filter set, only files with one of
 * its extensions are listed; folders are always listed.
 */
public class FileChooser {

    public enum DialogType {SELECT_FILE}

    public interface FileSelectionCallback {
        void onSelect(File file);
    }

    private static final String PARENT = "..";

    private final Activity activity;
    private final String title;
    private File currentDir;
    /**
     * Null means no filter, so every file is listed.
     */
    private List<String> extensions;
    private boolean caseSensitive;
    /**
     * Backs the adapter; folder entries end in "/" so the click handler can tell them from files.
     */
    private final ArrayList<String> names = new ArrayList<>();

    public FileChooser(Activity activity, String title, DialogType type, File startDir) {
        this.activity = activity;
        this.title = title;
        this.currentDir = startDir;
    }

    /**
     * @param filter extensions separated by commas, for example "mp3, m4a"
     */
    public void setFilelistFilter(String filter, boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        // Each call replaces the earlier filter. For example, " MP3, ,m4a" without case
        // sensitivity gives [mp3, m4a], because blank parts are dropped. A filter that is empty or
        // all blanks leaves an empty list, which hides every file.
        extensions = new ArrayList<>();
        for (String ext : filter.split(",")) {
            ext = ext.trim();
            if (ext.length() > 0)
                extensions.add(caseSensitive ? ext : ext.toLowerCase());
        }
    }

    public void show(final FileSelectionCallback callback) {
        final ListView listView = new ListView(activity);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        // names is filled before the dialog is shown, so the first listing needs no notify.
        fill();
        // Cancel has no listener of its own; the button only dismisses the dialog, and the
        // callback is not called.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(listView)
                .setNegativeButton(R.string.cancel, null)
                .create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // The trailing "/" is cut before the File is built, so "docs/" opens
                // currentDir/docs. ".." is only offered when a parent exists.
                File chosen = name.equals(PARENT) ? currentDir.getParentFile()
                        : new File(currentDir, name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
                // Any entry that is not an existing folder at click time goes to the callback as
                // the chosen file.
                if (chosen.isDirectory()) {
                    currentDir = chosen;
                    fill();
                    adapter.notifyDataSetChanged();
                } else {
                    dialog.dismiss();
                    callback.onSelect(chosen);
                }
            }
        });
        dialog.show();
    }

    private void fill() {
        names.clear();
        // ".." is left out at the filesystem root, where getParentFile returns null.
        if (currentDir.getParentFile() != null)
            names.add(PARENT);
        File[] files = currentDir.listFiles();
        // listFiles gives null for an unreadable folder or an I/O error; names then holds at most
        // "..".
        if (files == null)
            return;
        // Sorted by path, and accepted files are collected apart and appended afterwards. The list
        // therefore shows folders first in name order, then files in name order.
        Arrays.sort(files);
        ArrayList<String> fileNames = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory())
                names.add(file.getName() + "/");
            else if (accepts(file.getName()))
                fileNames.add(file.getName());
        }
        names.addAll(fileNames);
    }

    private boolean accepts(String name) {
        if (extensions == null)
            return true;
        // Uses the text after the last dot, so "a.tar.gz" is checked as "gz". With a filter set, a
        // name without a dot is refused. A trailing dot gives "", which never matches because
        // blank extensions are dropped.
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return false;
        String ext = name.substring(dot + 1);
        return extensions.contains(caseSensitive ? ext : ext.toLowerCase());
    }
}

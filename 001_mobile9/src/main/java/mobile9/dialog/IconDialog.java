package mobile9.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.io.File;

import mobile9.adapter.AppAdapter;
import mobile9.adapter.model.AppItem;
import mobile9.core.App;

/**
 * Gives an installed app an icon of an icon pack: the user picks the app from the list (AppAdapter
 * writes the pick into this dialog), may change the label, and OK puts a shortcut with the pack
 * icon on the home screen that starts the app.
 */
public class IconDialog extends AppCompatDialogFragment implements AppAdapter.Listener, View.OnClickListener {

    public String fileId;
    public String path;
    public AppAdapter adapter;
    public AppItem selectedApp;
    public View placeholderView;
    public TextView appNameView;
    public EditText nameInput;
    public ImageView iconView;
    public EditText searchInput;
    public Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments fileId and path stay null; a null path skips the thumbnail below.
        Bundle args = getArguments();
        if (args != null) {
            fileId = args.getString("file_id");
            path = args.getString("path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_icon, container, false);
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        placeholderView = view.findViewById(R.id.placeholder);
        appNameView = (TextView) view.findViewById(R.id.app_name);
        iconView = (ImageView) view.findViewById(R.id.icon);
        nameInput = (EditText) view.findViewById(R.id.name);
        searchInput = (EditText) view.findViewById(R.id.search);
        okButton = (Button) view.findViewById(R.id.ok);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);

        // The thumbnail is the pack icon file itself, the same file OK later decodes for the
        // shortcut.
        if (path != null) {
            App.getPicasso().load(new File(path)).into(thumb, null);
        }

        // The adapter exists before loadApps runs on the pool thread, since that runnable reads
        // this field.
        adapter = new AppAdapter(getContext(), this);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters the list by the whole current text, not by the changed part.
                adapter.filter(s.toString());
            }
        });

        // OK starts disabled; onClick also checks selectedApp, so OK without a picked app only
        // closes the dialog.
        okButton.setEnabled(false);
        okButton.setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // Reading the installed apps and writing their icons is slow, so it runs off the main
        // thread; the adapter refreshes itself on the main thread when done.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                adapter.loadApps();
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        // Cancel, and OK without a picked app, fall through to dismiss.
        if (v.getId() == R.id.ok && selectedApp != null) {
            Context context = getContext();
            // The icon file is decoded only now. If it can't be decoded or the fragment has no
            // context any more, no shortcut is requested, but the dialog still closes.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (context != null && bitmap != null) {
                // An explicit launcher intent for the picked activity, so the shortcut opens that
                // entry of the app and not just its package.
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setClassName(selectedApp.getPackageName(), selectedApp.mCache.className);

                // A blank or whitespace-only label falls back to the app's own name.
                String label = nameInput.getText().toString().trim();
                if (label.isEmpty()) {
                    label = selectedApp.getAppName();
                }

                // The id joins pack file id and activity class, e.g. file 42 with class com.x.Main
                // gives 42_com.x.Main, so each pack icon and app activity pair has one id.
                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, fileId + "_" + selectedApp.mCache.className)
                        .setShortLabel(label)
                        .setIcon(IconCompat.createWithBitmap(bitmap))
                        .setIntent(launchIntent)
                        .build();
                // Only a request: the launcher may ask the user, refuse, or not support pinning,
                // and with no callback the result isn't seen here.
                ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
            }
        }
        dismiss();
    }
}

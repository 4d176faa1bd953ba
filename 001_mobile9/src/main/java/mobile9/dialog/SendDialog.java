/*
 * Shows a file's thumbnail above a list of share targets and sends the file to the chosen one.
 * onCreate reads the file details from the arguments, onCreateView builds the adapter and progress
 * bar, and onActivityCreated creates the worker. onResume then loads the options in the background
 * whenever the list is empty. Picking a target leads to shareToComponent, which sends an
 * ACTION_SEND intent with the file's URI and closes the dialog.
 */
package mobile9.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.io.File;
import java.util.LinkedHashMap;

import mobile9.adapter.SendAdapter;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;

public class SendDialog extends AppCompatDialogFragment implements BackgroundWorker.Callbacks, SendAdapter.Listener {
	public String path;
	public String thumb;
	public int fileType;
	public String fileId;
	public String familyId;

	public ProgressBar progressBar;
	public BackgroundWorker worker;
	public SendAdapter adapter;

	@Override
	public void onBackgroundTaskCompleted(String name, Result result) {
		if (name.equals("send_dialog.populate_options")) {
			// The task returns no result, so the progress bar is hidden whatever happened inside
			// loadOptions.
			progressBar.setVisibility(ProgressBar.GONE);
		}
	}

	@Override
	public Result executeTaskInBackground(String name, Bundle data) {
		if (name.equals("send_dialog.populate_options")) {
			// loadOptions runs on the worker, away from the main thread.
			adapter.loadOptions();
		}

		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		worker = new BackgroundWorker(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the title while keeping the current theme.
		int style = STYLE_NO_TITLE, theme = getTheme();
		setStyle(style, theme);

		Bundle args = getArguments();
		// Without arguments, the string fields stay null and fileType stays 0.
		if (args != null) {
			path = args.getString("path");
			thumb = args.getString("thumb");
			fileType = args.getInt("file_type");
			fileId = args.getString("file_id");
			familyId = args.getString("family_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_send, container, false);

		ImageView thumbView = (ImageView) view.findViewById(R.id.thumb);
		// A remote thumbnail is preferred; otherwise the local file at path is shown, so path must
		// be set whenever thumb is null or empty.
		if (thumb != null && !thumb.isEmpty()) {
			App.getPicasso().load(thumb).into(thumbView, null);
		} else {
			App.getPicasso().load(new File(path)).into(thumbView, null);
		}

		progressBar = (ProgressBar) view.findViewById(com.torvito.sdk.R.id.loading_indicator);

		RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new SendAdapter(getContext(), this, fileType);
		list.setAdapter(adapter);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the options and the listener stops the adapter from holding or calling back
		// into a destroyed dialog.
		if (adapter != null) {
			adapter.options.clear();
			adapter.listener = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LinkedHashMap<String, String> trackParams = new LinkedHashMap<>();
		trackParams.put("file_id", fileId);
		trackParams.put("family_id", familyId);
		ScreenSize.trackScreen(getActivity(), SendDialog.class.getSimpleName(), trackParams);

		// Options load only while the list is empty, so resuming a dialog whose list is already
		// filled does not reload it.
		if (adapter.options.size() == 0) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			worker.executeTask("send_dialog.populate_options", null, this);
		}
	}

	/**
	 * A null component leaves the intent implicit, so any app handling the type can receive it;
	 * otherwise the intent goes to that component only. The dialog is dismissed after the activity
	 * starts.
	 */
	public void shareToComponent(ComponentName pkg, String type) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(type);
		i.putExtra(Intent.EXTRA_STREAM, ScreenSize.getFileUri(getContext(), new File(path)));
		if (pkg != null) {
			i.setComponent(pkg);
		}

		getContext().startActivity(i);
		getDialog().dismiss();
	}
}

/*
 * Shows one image preview. The PreviewItem is parsed from the "preview_item" JSON argument in
 * onCreate, and each onResume loads images through the shared Picasso instance. A local file goes
 * straight into the full-size view; otherwise the low-resolution preview is loaded into its own
 * view while the full preview loads. The indicator is hidden when the full image finishes either
 * way, and the low image is hidden half a second after the full image succeeds.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.mobile9.market.ggs.R;
import com.squareup.picasso.Callback;

import java.io.File;

import mobile9.adapter.model.PreviewItem;
import mobile9.core.App;

public class PreviewFragment extends Fragment {

  /**
   * Null when no arguments were supplied, yet onResume uses it without a check.
   */
  public PreviewItem previewItem;
  private ImageView fullImage;
  private ImageView lowImage;
  private ProgressBar loadingIndicator;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments != null) {
      previewItem =
          App.getGson().fromJson(arguments.getString("preview_item"), PreviewItem.class);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_preview, container, false);
    fullImage = (ImageView) view.findViewById(R.id.image);
    lowImage = (ImageView) view.findViewById(R.id.low_image);
    loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Shown on every resume, because the images are requested again each time.
    loadingIndicator.setVisibility(View.VISIBLE);

    File previewTarget = previewItem.getFile();

    Callback callback = new Callback() {
      @Override
      public void onSuccess() {
        loadingIndicator.setVisibility(View.GONE);
        // The low-resolution view is hidden after a 500 ms delay rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            lowImage.setVisibility(View.GONE);
          }
        }, 500);
      }

      @Override
      public void onError(Exception ex) {
        loadingIndicator.setVisibility(View.GONE);
      }
    };

    // A non-null file means the full image is already on disk, so no low-resolution preview is
    // requested.
    if (previewTarget != null) {
      App.getPicasso().load(previewTarget).into(fullImage, callback);
    } else {
      // Success of the low preview does nothing, and its error hides the indicator. The full
      // image's callback also hides the indicator when it finishes.
      App.getPicasso().load(previewItem.getPreview()).into(lowImage, new Callback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Exception ex) {
          loadingIndicator.setVisibility(View.GONE);
        }
      });
      App.getPicasso().load(previewItem.getFullPreview()).into(fullImage, callback);
    }
  }
}

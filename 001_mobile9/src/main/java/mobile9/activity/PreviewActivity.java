package mobile9.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mobile9.market.ggs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PreviewItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.FileManager;
import mobile9.core.App;
import mobile9.fragment.PreviewFragment;

/**
 * Full-screen previews of a file, one PreviewFragment page each, opened at the page given as
 * "position". A downloaded file shows its local copy; otherwise the file's preview images are
 * shown, the low-quality one first.
 */
public class PreviewActivity extends AppCompatActivity {

    public GalleryFile file;
    public List<PreviewItem> items = new ArrayList<>();
    public ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        int position = getIntent().getIntExtra("position", 0);
        // The intent must carry "file_info". Gson returns null for a null string, and the lines
        // below dereference file.
        file = App.getGson().fromJson(getIntent().getStringExtra("file_info"), GalleryFile.class);

        File localFile = FileManager.getLocalFile(file);
        // A downloaded copy wins over the online previews and yields a single page.
        if (localFile.exists()) {
            items.add(new PreviewItem(localFile));
        } else if (file.previews != null) {
            for (int i = 0; i < file.previews.length; i++) {
                // A missing or shorter low or full array falls back to the plain preview at the
                // same index. E.g. with 3 previews and 1 low preview, pages 2 and 3 use
                // previews[1] and previews[2] as low.
                String low = file.low_previews != null && i < file.low_previews.length ? file.low_previews[i] : file.previews[i];
                String full = file.full_previews != null && i < file.full_previews.length ? file.full_previews[i] : file.previews[i];
                items.add(new PreviewItem(low, full));
            }
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                Bundle args = new Bundle();
                // Each page gets its item as JSON in the fragment's arguments, so the fragment can
                // be recreated from them.
                args.putString("preview_item", App.getGson().toJson(items.get(i), PreviewItem.class));
                Fragment fragment = new PreviewFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        // ViewPager clamps an out-of-range position to the available pages.
        pager.setCurrentItem(position);
    }
}

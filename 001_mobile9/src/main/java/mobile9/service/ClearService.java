/*
 * Background job that prunes cached rows from six database tables once their timestamp is more
 * than a day old; start enqueues the work and onHandleWork runs the deletions in turn.
 */
package mobile9.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.orm.SugarRecord;

import mobile9.common.ScreenSize;
import mobile9.database.CollectionTable;
import mobile9.database.FeedTable;
import mobile9.database.FileTable;
import mobile9.database.GalleryTable;
import mobile9.database.SectionTable;
import mobile9.database.TopicTable;

public class ClearService extends JobIntentService {

    public static void start(Context context, Intent intent) {
        // Job id 1 must stay the same for every enqueue of this service.
        JobIntentService.enqueueWork(context, ClearService.class, 1, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        // The cutoff is 86400 before now; with now at 1,000,000 it is 913,600, so a row at 913,599
        // is deleted and one at exactly 913,600 is kept.
        int earliest = ScreenSize.getCurrentTimeSeconds() - 24 * 3600;
        SugarRecord.deleteAll(FeedTable.class, "timestamp < ?", String.valueOf(earliest));
        SugarRecord.deleteAll(GalleryTable.class, "timestamp < ?", String.valueOf(earliest));
        SugarRecord.deleteAll(TopicTable.class, "timestamp < ?", String.valueOf(earliest));
        SugarRecord.deleteAll(CollectionTable.class, "timestamp < ?", String.valueOf(earliest));
        SugarRecord.deleteAll(FileTable.class, "timestamp < ?", String.valueOf(earliest));
        SugarRecord.deleteAll(SectionTable.class, "timestamp < ?", String.valueOf(earliest));
    }
}

/*
 * Extends File with detail-page data and accessors for the UI that tolerate missing values. Each
 * getter turns a missing value into an empty string, except the preview, which falls back to the
 * inherited thumb.
 */
package mobile9.backend.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobile9.common.ScreenSize;

public class GalleryFile extends File {
    
    public int favorites;
    public String source;
    public String[] previews;
    public String[] low_previews;
    public String[] full_previews;
    public int category_id;
    public String category;

    public int timestamp;
    public String description;
    public String content;
    
    public File[] related_files;
    public Collection[] related_collections;
    public MangaVolume[] volumes;

    public String getAuthor() {
        return author != null && author.name != null? author.name: "";
    }

    public String getDescription() {
        return description != null? description.trim(): "";
    }

    public String getPreviewImg() {
        return previews != null && previews.length > 0? previews[0]: thumb;
    }

    /**
     * The timestamp counts seconds, and zero gives an empty string. Within the current year only
     * the day and full month name are shown; otherwise a four-digit year is added, always in the
     * default locale.
     */
    public String getTimestamp() {
        if (timestamp == 0) {
            return "";
        }

        Calendar calendar = ScreenSize.getCalendarFromSeconds(timestamp);

        SimpleDateFormat fullDateFormat = new SimpleDateFormat("d MMMM yyyy",
                Locale.getDefault());
        SimpleDateFormat dateFormat = calendar.get(Calendar.YEAR)
                == Calendar.getInstance().get(Calendar.YEAR)?
                new SimpleDateFormat("d MMMM", Locale.getDefault()):
                fullDateFormat;
        return dateFormat.format(calendar.getTime());
    }

    public boolean hasRelatedFiles() {
        return related_files != null && related_files.length > 0;
    }

    public boolean hasVolumes() {
        return volumes != null && volumes.length > 0;
    }

    /**
     * This check needs at least two previews, unlike getPreviewImg, which uses the first one.
     */
    public boolean isMultiplePreview() {
        return previews != null && previews.length > 1;
    }
}

/*
 * Holds one RecyclerView row for a file list by building twelve nested view holders, for row
 * models such as previews, info, details, chapters, file cards and loading, all wrapping the same
 * item view. Adapters bind through the field that matches the row's model.
 */
package mobile9.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobile9.adapter.model.CollectionCardItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileChapter;
import mobile9.adapter.model.FileDetail;
import mobile9.adapter.model.FileInfo;
import mobile9.adapter.model.FileLoading;
import mobile9.adapter.model.FilePreview;
import mobile9.adapter.model.FilePreviewFonts;
import mobile9.adapter.model.FilePreviewMulti;
import mobile9.adapter.model.FileRelated;
import mobile9.adapter.model.FileRingtones;
import mobile9.adapter.model.FileVolume;

public class FileViewHolder extends RecyclerView.ViewHolder {
  public FilePreview.ViewHolder filePreviewHolder;
  public FilePreviewMulti.ViewHolder filePreviewMultiHolder;
  public FilePreviewFonts.ViewHolder filePreviewFontsHolder;
  public FileRingtones.ViewHolder fileRingtonesHolder;
  public FileInfo.ViewHolder fileInfoHolder;
  public FileDetail.ViewHolder fileDetailHolder;
  public FileVolume.ViewHolder fileVolumeHolder;
  public FileChapter.ViewHolder fileChapterHolder;
  public FileCardItem.ViewHolder fileCardHolder;
  public FileLoading.ViewHolder fileLoadingHolder;
  public CollectionCardItem.ViewHolder collectionCardHolder;
  public FileRelated.ViewHolder fileRelatedHolder;

  /**
   * Every nested holder is built for every row, whatever layout was inflated, so each constructor
   * below runs over the same itemView; adding a row type means adding a field and one line here.
   */
  public FileViewHolder(View itemView) {
    super(itemView);

    filePreviewHolder = new FilePreview.ViewHolder(itemView);
    filePreviewMultiHolder = new FilePreviewMulti.ViewHolder(itemView);
    filePreviewFontsHolder = new FilePreviewFonts.ViewHolder(itemView);
    fileRingtonesHolder = new FileRingtones.ViewHolder(itemView);
    fileInfoHolder = new FileInfo.ViewHolder(itemView);
    fileDetailHolder = new FileDetail.ViewHolder(itemView);
    fileVolumeHolder = new FileVolume.ViewHolder(itemView);
    fileChapterHolder = new FileChapter.ViewHolder(itemView);
    fileCardHolder = new FileCardItem.ViewHolder(itemView);
    fileLoadingHolder = new FileLoading.ViewHolder(itemView);
    collectionCardHolder = new CollectionCardItem.ViewHolder(itemView);
    fileRelatedHolder = new FileRelated.ViewHolder(itemView);
  }
}

/*
 * Finds how many pages a manga chapter has by requesting numbered page URLs and checking whether
 * each one serves an image. Pages are numbered from 0. findPage searches for the highest such
 * number with recursive calls whose step state travels in nextOp. buildPageList records that count
 * in a MangaChapterTable row and expands it into page URLs. file must be set before getTag or
 * buildPageList runs, since both read its id.
 */
package mobile9.backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.MangaChapter;
import mobile9.common.ScreenSize;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MangaBackend {

    public GalleryFile file;
    public Map<String, Integer> pageIndex = new HashMap<>();
    public Map<Integer, MangaChapter> chapters = new HashMap<>();
    public String baseUrl;
    /**
     * Allows up to 120 seconds to connect and 120 to read for each probe.
     */
    public OkHttpClient client;

    public MangaBackend(String baseUrl) {
        this.baseUrl = baseUrl;
        client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    // Probes page urls and returns the number of the last existing page
    public final Result findPage(String baseUrl, int pageNum, int nextOp) {
        // Each probe is tagged with the file id, so all probes for one manga share a tag.
        Request request = new Request.Builder()
                .url(baseUrl + String.valueOf(pageNum))
                .tag(getTag())
                .build();

        Call cl = client.newCall(request);
        String fileType = null;
        try {
            // A failed call leaves fileType null and yields a NETWORK error. A missing
            // Content-Type header yields "", which counts as "not an image".
            fileType = cl.execute().header("Content-Type", "");
        } catch (IOException e) {
        }

        cl.cancel();

        if (fileType == null) {
            return new Result(mobile9.core.Error.NETWORK, null, null);
        }

        // Starting from findPage(base, 0, 0) with last page 23: 0, 10 and 20 are images, so the
        // search jumps by 10 with op 6. 30 is missing, so it steps back 5 to 25 with op 3. 25 is
        // missing, so it tries 24 with op 1. 24 is missing and does not end in 1, so it tries 23
        // with op 1. 23 is an image with op 1, so 23 is returned.
        if (fileType.startsWith("image/")) {
            if (nextOp % 2 == 1) {
                if (nextOp > 1) {
                    int pageStep = 1;
                    int op = 2;
                    if (nextOp == 5) {
                        pageStep = 5;
                        op = 4;
                    }
                    return findPage(baseUrl, pageNum + pageStep, op);
                }
                return new Result(null, pageNum);
            }

            // With op 2 and a number ending in 9, the next page would be a multiple of ten that
            // was already probed and found missing, so this page is the last.
            if (nextOp == 2 && pageNum % 10 == 9) {
                return new Result(null, pageNum);
            }

            int pageStep = 6;
            if (pageNum % 10 == 0 || nextOp == 6) {
                pageNum += 10;
            } else {
                pageNum += 1;
                pageStep = 2;
            }

            return findPage(baseUrl, pageNum, pageStep);
        }
        // A missing page 0 means the chapter has no pages, which is reported as a DATA error.
        if (pageNum == 0) {
            return new Result(mobile9.core.Error.DATA, null, null);
        } else if (nextOp % 2 == 0 && nextOp != 0) {
            if (nextOp > 2) {
                int pageStep = 1;
                int op = 1;
                if (nextOp == 6) {
                    pageStep = 5;
                    op = 3;
                }
                return findPage(baseUrl, pageNum - pageStep, op);
            } else {
                return new Result(null, pageNum - 1);
            }
        }

        if (nextOp == 1 && pageNum % 10 == 1) {
            return new Result(null, pageNum - 1);
        }
        int pageStep = 5;
        if (pageNum % 10 == 0 || nextOp == 5) {
            pageNum -= 10;
        } else {
            pageNum -= 1;
            pageStep = 1;
        }
        return findPage(baseUrl, pageNum, pageStep);
    }

    /**
     * Skips the database write when isCached is true. The loop runs from 0 to numPages inclusive,
     * matching findPage's last-page index; for example, numPages 23 gives 24 URLs, prefix0 through
     * prefix23.
     */
    public final Result buildPageList(String chapterId, String prefix, int numPages, boolean isCached, MangaChapterTable cached) {
        if (!isCached) {
            if (cached == null) {
                cached = new MangaChapterTable();
                cached.setMangaId(file.getFileId());
                cached.setChapterId(chapterId);
            }

            cached.setMaxPage(numPages);
            cached.setTimestamp(ScreenSize.getCurrentTimeSeconds());
            cached.save();
        }

        List<String> images = new ArrayList<>();
        for (int pageNum = 0; pageNum <= numPages; pageNum++) {
            images.add(prefix + String.valueOf(pageNum));
        }

        return new Result(null, images);
    }

    public final String getTag() {
        return String.format("manga_backend.%s", file.getFileId());
    }
}

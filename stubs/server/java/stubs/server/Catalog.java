/*
 * Stand-in for the app's content servers, for tests and local runs: the data set.
 * Reads stubs/server/data/catalog.json and files.json and answers the look-ups the endpoints need
 * (files of a family, category, folder, collection or tag, sorted and paged).
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Catalog {

    public static class Section {
        public String id;
        public String[] families;
        public String[] premium_families;
        public boolean premium_search;
    }

    public static class Family {
        public String id;
        public String name;
    }

    public static class Category {
        public int id;
        public String family;
        public String name;
    }

    public static class Folder {
        public int id;
        public String family;
        public int category;
        public String name;
        public boolean ff;
    }

    public static class Collection {
        public int id;
        public String name;
        public String family;
        public String section;
        public int[] files;
    }

    public static class Member {
        public int id;
        public String name;
        public String password;
        public int credits;
        public boolean premium;
        public int[] favorites;
    }

    public static class Notice {
        public String latest_version;
        public boolean force_upgrade;
        public String migrate;
        public Boolean force_migrate;
        public String[] uninstall;
        public String[] store_packages;
        /** Notice settings of their own for an app that asks with one of these versions. */
        public java.util.Map<String, Notice> versions;
    }

    public static class Chapter {
        public String id;
        public String name;
        public int pages;
    }

    public static class Volume {
        public String name;
        public Chapter[] chapters;
    }

    public static class Landing {
        public String type;
        public int id;
    }

    public static class FileRec {
        public int id;
        public String family;
        public int folder;
        public String name;
        public String author;
        public String ext;
        public String app_id;
        public String asf_id;
        public String price;
        public int duration;
        public int timestamp;
        public int downloads;
        public int favorites;
        public boolean featured;
        public boolean premium;
        public int items;
        public String[] tags;
        public String description;
        public Volume[] volumes;

        public boolean isManga() {
            return "manga".equals(family);
        }

        /** The manga id the app addresses a series by (its file id is 0). */
        public String mangaId() {
            return "mg" + id;
        }

        public boolean hasTag(String tag) {
            if (tags == null || tag == null) {
                return false;
            }
            for (String t : tags) {
                if (t.equalsIgnoreCase(tag.trim())) {
                    return true;
                }
            }
            return false;
        }

        public Chapter latestChapter() {
            Chapter last = null;
            if (volumes != null) {
                for (Volume v : volumes) {
                    for (Chapter c : v.chapters) {
                        last = c;
                    }
                }
            }
            return last;
        }

        public Chapter chapter(String chapterId) {
            if (volumes != null) {
                for (Volume v : volumes) {
                    for (Chapter c : v.chapters) {
                        if (c.id.equals(chapterId)) {
                            return c;
                        }
                    }
                }
            }
            return null;
        }

        public int chapterCount() {
            int n = 0;
            if (volumes != null) {
                for (Volume v : volumes) {
                    n += v.chapters.length;
                }
            }
            return n;
        }
    }

    // catalog.json
    public Section[] sections;
    public Family[] families;
    public Category[] categories;
    public Folder[] folders;
    public Collection[] collections;
    public Member[] members;
    public Notice notice;
    public int[] refused_downloads;
    public Landing landing;
    public int section_page_size;
    public int gallery_page_size;
    public int feed_size;
    // files.json
    public transient List<FileRec> files = new ArrayList<>();

    private static class FilesDoc {
        FileRec[] files;
    }

    /** The data folder: the system property stubs.data, else stubs/server/data under the working dir. */
    public static Path dataDir() {
        String prop = System.getProperty("stubs.data");
        if (prop != null && !prop.isEmpty()) {
            return Paths.get(prop);
        }
        return Paths.get("stubs", "server", "data");
    }

    public static Catalog load(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            throw new IOException("No data folder at " + dir.toAbsolutePath()
                    + ": run from the repo root or set -Dstubs.data=<folder>");
        }
        Gson gson = new Gson();
        Catalog catalog;
        try (Reader r = Files.newBufferedReader(dir.resolve("catalog.json"), StandardCharsets.UTF_8)) {
            catalog = gson.fromJson(r, Catalog.class);
        }
        try (Reader r = Files.newBufferedReader(dir.resolve("files.json"), StandardCharsets.UTF_8)) {
            FilesDoc doc = gson.fromJson(r, FilesDoc.class);
            catalog.files = new ArrayList<>();
            for (FileRec f : doc.files) {
                catalog.files.add(f);
            }
        }
        return catalog;
    }

    // ---- look-ups

    public Section section(String id) {
        for (Section s : sections) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public Family family(String id) {
        for (Family f : families) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    public String familyName(String id) {
        Family f = family(id);
        return f != null ? f.name : id;
    }

    public Category category(int id) {
        for (Category c : categories) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public Folder folder(int id) {
        for (Folder f : folders) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    public Collection collection(int id) {
        for (Collection c : collections) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public Member member(String name) {
        for (Member m : members) {
            if (m.name.equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    public FileRec file(int id) {
        for (FileRec f : files) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    /** A file by any id the app may send: the numeric id, a manga id (mgN) or an asf id. */
    public FileRec fileByAnyId(String id) {
        if (id == null) {
            return null;
        }
        for (FileRec f : files) {
            if (String.valueOf(f.id).equals(id) || f.mangaId().equals(id) || id.equals(f.asf_id)) {
                return f;
            }
        }
        return null;
    }

    public boolean isRefused(FileRec f) {
        if (refused_downloads != null) {
            for (int id : refused_downloads) {
                if (id == f.id) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Category> categoriesOf(String family) {
        List<Category> out = new ArrayList<>();
        for (Category c : categories) {
            if (c.family.equals(family)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Folders of a family, or of one of its categories when category > 0. */
    public List<Folder> foldersOf(String family, int category) {
        List<Folder> out = new ArrayList<>();
        for (Folder f : folders) {
            if (f.family.equals(family) && (category <= 0 || f.category == category)) {
                out.add(f);
            }
        }
        return out;
    }

    public List<FileRec> filesOfFamily(String family) {
        List<FileRec> out = new ArrayList<>();
        for (FileRec f : files) {
            if (f.family.equals(family)) {
                out.add(f);
            }
        }
        return out;
    }

    public List<FileRec> filesOfFolder(int folderId) {
        List<FileRec> out = new ArrayList<>();
        for (FileRec f : files) {
            if (f.folder == folderId) {
                out.add(f);
            }
        }
        return out;
    }

    public List<FileRec> filesOfCategory(int categoryId) {
        List<FileRec> out = new ArrayList<>();
        for (FileRec f : files) {
            Folder folder = folder(f.folder);
            if (folder != null && folder.category == categoryId) {
                out.add(f);
            }
        }
        return out;
    }

    public List<FileRec> filesOfCollection(Collection c) {
        List<FileRec> out = new ArrayList<>();
        for (int id : c.files) {
            FileRec f = file(id);
            if (f != null) {
                out.add(f);
            }
        }
        return out;
    }

    public List<FileRec> filesByAuthor(String author) {
        List<FileRec> out = new ArrayList<>();
        for (FileRec f : files) {
            if (f.author.equalsIgnoreCase(author)) {
                out.add(f);
            }
        }
        return out;
    }

    /** Files carrying the tag, within the given families (all families when null or empty). */
    public List<FileRec> filesWithTag(String tag, Set<String> families) {
        List<FileRec> out = new ArrayList<>();
        for (FileRec f : files) {
            if ((families == null || families.isEmpty() || families.contains(f.family)) && f.hasTag(tag)) {
                out.add(f);
            }
        }
        return out;
    }

    /** All tags of the files in the given families, most downloaded files first. */
    public Set<String> tags(Set<String> families) {
        List<FileRec> list = new ArrayList<>();
        for (FileRec f : files) {
            if (families == null || families.isEmpty() || families.contains(f.family)) {
                list.add(f);
            }
        }
        sort(list, "popular");
        Set<String> tags = new LinkedHashSet<>();
        for (FileRec f : list) {
            if (f.tags != null) {
                for (String t : f.tags) {
                    tags.add(t.toLowerCase(Locale.ROOT));
                }
            }
        }
        return tags;
    }

    /**
     * Sorts in place and filters: popular = most downloads first, newest = latest timestamp first,
     * featured = featured files only (latest first), premium = premium files only.
     */
    public static List<FileRec> sort(List<FileRec> list, String sort) {
        Comparator<FileRec> byDownloads = Comparator.comparingInt((FileRec f) -> f.downloads).reversed();
        Comparator<FileRec> byTime = Comparator.comparingInt((FileRec f) -> f.timestamp).reversed();
        if ("newest".equals(sort)) {
            list.sort(byTime);
        } else if ("featured".equals(sort)) {
            list.removeIf(f -> !f.featured);
            list.sort(byTime);
        } else if ("premium".equals(sort)) {
            list.removeIf(f -> !f.premium);
            list.sort(byDownloads);
        } else {
            list.sort(byDownloads);
        }
        return list;
    }

    /** Page pg (from 1) of size n. */
    public static <T> List<T> page(List<T> list, int pg, int n) {
        int from = Math.max(0, (Math.max(pg, 1) - 1) * n);
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + n)));
    }

    public static boolean hasMore(List<?> list, int pg, int n) {
        return Math.max(pg, 1) * n < list.size();
    }
}

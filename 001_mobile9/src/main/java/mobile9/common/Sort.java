package mobile9.common;

public class Sort {

    public static String getSortName(int sort) {
        switch (sort) {
            case 1:
                return "popular";
            case 2:
                return "newest";
            case 3:
                return "featured";
        }

        return "";
    }
}

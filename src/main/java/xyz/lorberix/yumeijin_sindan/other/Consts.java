package xyz.lorberix.yumeijin_sindan.other;

public class Consts {
    /**
     * Entries ending in "/" are bases with a path appended; the others name one resource.
     */
    public static final String URL_REVIEW_JSON = "http://content.example/review_android.json";
    public static final String URL_FACE_IMAGE_BASE = "http://content.example/image/";
    public static final String URL_PARSONS_BASE_JSON = "http://content.example/";
    public static final String URL_PRIVACY_POLICY = "http://content.example/privacy_policy.html";
    public static final String URL_CATEGORY_JSON = "http://content.example/category.json";

}

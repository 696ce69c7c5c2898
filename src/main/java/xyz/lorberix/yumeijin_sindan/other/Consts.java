/*
 * Holds, as string constants, the fixed server addresses from which the app loads its review,
 * category and person data, its face images and its privacy policy page.
 */
package xyz.lorberix.yumeijin_sindan.other;

public class Consts {
    public static final String URL_REVIEW_JSON = "https://content.example/review_android.json";
    /**
     * Both base values end in a slash, so file names are appended directly.
     */
    public static final String URL_FACE_IMAGE_BASE = "https://content.example/image/";
    public static final String URL_PERSONS_BASE_JSON = "https://content.example/";
    public static final String URL_PRIVACY_POLICY = "https://content.example/privacy_policy.html";
    public static final String URL_CATEGORY_JSON = "https://content.example/category.json";

}

package partner.api;

/**
 * The partner server's addresses. The code holds no value for them: they come from the setting
 * (Java system property) "partner.baseUrl".
 */
public class ApiUrls {
    public static String baseUrl = System.getProperty("partner.baseUrl", "");
    public static String activateUrl = baseUrl + "/partner/activate";
    public static String stateUrl = baseUrl + "/partner/state";
    public static String antiCrackingUrl = baseUrl + "/partner/antiCracking";
    public static String configUrl = baseUrl + "/partner/config";
}

/*
 * Parses a hotspot portal's HTTP response to drive a WISPr login. The constructor cuts the first
 * WISPAccessGatewayParam block out of the body once and keeps it. Every tag getter then reads from
 * that block with plain string searches, not an XML parser, and URL values are resolved against
 * the visited URI. isTextFound searches the whole body instead, and getNextUriOutOfWISPr follows a
 * Location header or, failing that, an HTML meta or script redirect in the body. All state is set
 * in the constructor and never changed afterwards.
 */
package com.ixtetor.wifi.wispr;

import android.text.TextUtils;

import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNUtility;
import com.ixtetor.wifi.wispr.net.ACNHttpResponseHeader;
import com.ixtetor.wifi.wispr.util.ACNXMLDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ACNHttpResponseParser {
    private static final String TAG = ACNHttpResponseParser.class.getSimpleName();

    // WISPR elements
    public static final String TAG_WISPR_ROOT = "WISPAccessGatewayParam";
    public static final String TAG_NEXT_URL = "NextURL";
    public static final String TAG_LOGIN_URL = "LoginURL";
    public static final String TAG_LOGOFF_URL = "LogoffURL";
    public static final String TAG_LOGIN_RESULTS_URL = "LoginResultsURL";
    public static final String TAG_ABORT_URL = "AbortLoginURL";

    public static final String TAG_MSG_TYPE = "MessageType";
    public static final String TAG_RES_CODE = "ResponseCode";
    public static final String TAG_REPLY_MSG = "ReplyMessage";
    public static final String TAG_DELAY = "Delay";
    public static final String TAG_LOCATION_NAME = "LocationName";
    public static final String TAG_ACCESS_PROCEDURE = "AccessProcedure";
    public static final String TAG_ACCESS_LOCATION = "AccessLocation";

    private URI mVisitUri;
    private ACNHttpResponseHeader mResponse;
    private String mResponseMessage;
    /**
     * Holds the extracted WISPr block, or an empty string when the body has none; hasWispr and
     * every tag getter depend on it.
     */
    private String mWisprMessage;

    /**
     * Constructor
     *
     * @param visitUri
     * @param responseMsg Response string from portal
     */
    public ACNHttpResponseParser(URI visitUri, ACNHttpResponseHeader response, String responseMsg) {
        // Both checks run before any field is set; an empty body is rejected the same way as a
        // null one.
        if (visitUri == null) {
            throw new InvalidParameterException("The parameter visitUri must not be null!");
        }
        if (TextUtils.isEmpty(responseMsg)) {
            throw new InvalidParameterException("The parameter responseMsg must not be null!");
        }

        mResponseMessage = responseMsg;
        mVisitUri = visitUri;
        mResponse = response;
        mWisprMessage = getXmlFormatData(mResponseMessage);
    }

    public boolean hasWispr() {
        return (TextUtils.isEmpty(mWisprMessage) == false);
    }

    /**
     * Searches the full body, not only the WISPr block; empty or null text throws.
     */
    public boolean isTextFound(String text, boolean isCaseInSensitive) {
        if (TextUtils.isEmpty(text)) {
            throw new InvalidParameterException("Parameter text must not be null!");
        }

        boolean found = false;

        if (!isCaseInSensitive) {
            found = (mResponseMessage.indexOf(text) != -1);
        } else {
            // Pattern.quote makes characters such as '.' or '?' in text match literally, so only
            // case handling differs from the indexOf branch.
            Pattern pattern = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(mResponseMessage);
            found = matcher.find();
        }

        return found;
    }

    /**
     * Extract XML format data from the input string.  If can't find <WISPAccessGatewayParam>,
     * return an empty string.
     *
     * @param content
     * @return extracted string
     */
    private String getXmlFormatData(String content) {
        String wisprData = "";

        if (TextUtils.isEmpty(content)) {
            return wisprData;
        }

        // The opening tag is left unclosed so that a root element carrying attributes still
        // matches.
        String begin_tag = "<" + TAG_WISPR_ROOT;
        String end_tag = "</" + TAG_WISPR_ROOT + ">";
        int pos1 = content.indexOf(begin_tag);
        int pos2 = content.indexOf(end_tag);
        if (pos1 != -1 && pos2 != -1) {
            // Adding the end tag's length keeps the closing tag. For
            // "x<WISPAccessGatewayParam>...</WISPAccessGatewayParam>y" the result starts at the
            // '<' after x and stops just before y.
            wisprData = content.substring(pos1, end_tag.length() + pos2);
        }

        return wisprData;
    }

    /**
     * Get WISPr URI element <NextURL>
     *
     * @return
     * @throws URISyntaxException
     */
    public URI getNextUriInWISPr() throws URISyntaxException {
        return getUriInWispr(TAG_NEXT_URL);
    }

    /**
     * Get out of WISPr URI
     *
     * @return
     * @throws URISyntaxException
     */
    public URI getNextUriOutOfWISPr() throws URISyntaxException {
        // Checks three sources in order and uses the first non-empty one: the Location header,
        // then a meta refresh or location tag, then a window.location assignment in script.
        String redirectUrl = null;
        if (mResponse != null) {
            redirectUrl = mResponse.getFirstHeaderValue("Location");
        }

        if (TextUtils.isEmpty(redirectUrl)) {
            String htmlRedirectStr = diggRedirectUrl(mResponseMessage);
            if (TextUtils.isEmpty(htmlRedirectStr) == false) {
                // Only the URL taken from the body is decoded, because it comes from HTML text
                // that may hold entities such as &amp;; the header value is used as sent.
                redirectUrl = ACNXMLDecoder.decode(htmlRedirectStr);
            }
        }

        return TextUtils.isEmpty(redirectUrl) ? null : mVisitUri.resolve(new URI(redirectUrl.replaceAll(" ", "+")));
    }

    /**
     * Get WISPr URI element <LoginURL>
     *
     * @return
     * @throws URISyntaxException
     */
    public URI getLoginUri() throws URISyntaxException {
        return getUriInWispr(TAG_LOGIN_URL);
    }

    /**
     * Get WISPr URI element <LogoffURL>
     *
     * @return
     * @throws URISyntaxException
     */
    public URI getLogoffUri() throws URISyntaxException {
        return getUriInWispr(TAG_LOGOFF_URL);
    }

    /**
     * Get WISPr URI element <LoginResultsURL>
     *
     * @return
     * @throws URISyntaxException
     */
    public URI getLoginResultsUri() throws URISyntaxException {
        return getUriInWispr(TAG_LOGIN_RESULTS_URL);
    }

    /**
     * Get WISPr URI element <AbortLoginURL>
     *
     * @return
     * @throws URISyntaxException
     */
    public URI getAbortUri() throws URISyntaxException {
        return getUriInWispr(TAG_ABORT_URL);
    }

    /**
     * Returns null when there is no WISPr block or the tag is absent or empty. A malformed value
     * throws URISyntaxException, and relative values resolve against the visited URI.
     */
    private URI getUriInWispr(String urlName) throws URISyntaxException {
        String urlStr = getTagValue(mWisprMessage, urlName);
        return TextUtils.isEmpty(urlStr) ? null : mVisitUri.resolve(new URI(urlStr.replaceAll(" ", "+")));
    }

    /**
     * Get WISPr element <MessageType>
     */
    // TODO: Is convert as int the best way?
    public int getMessageType() {
        String tempStr = getTagValue(mWisprMessage, TAG_MSG_TYPE);

        // -1 is returned when the tag is missing, empty or not an integer; a parse failure is
        // logged, not thrown.
        int type = -1;
        if (TextUtils.isEmpty(tempStr) == false) {
            try {
                type = Integer.valueOf(tempStr);
            } catch (NumberFormatException e) {
                ACNLog.e(TAG, "The message type returned by hotspot can\'t be parsed");
            }
        }

        return type;
    }

    /**
     * Get WISPr element <ResponseCode>
     */
    // TODO: Is convert as int the best way?
    public int getResponseCode() {
        String tempStr = getTagValue(mWisprMessage, TAG_RES_CODE);

        // Same rules as getMessageType: -1 for a missing, empty or non-integer code.
        int code = -1;
        if (TextUtils.isEmpty(tempStr) == false) {
            try {
                code = Integer.valueOf(tempStr);
            } catch (NumberFormatException e) {
                ACNLog.e(TAG, "The response code returned by hotspot can\'t be parsed");
            }
        }

        return code;
    }

    /**
     * Get WISPr element <Delay>
     */
    // TODO: Is convert as int the best way?
    public int getDelaySec() {
        String tempStr = getTagValue(mWisprMessage, TAG_DELAY);

        // Unlike the other numeric getters, the fallback is 0 rather than -1.
        int delay = 0;  // Default is 0
        if (TextUtils.isEmpty(tempStr) == false) {
            try {
                delay = Integer.valueOf(tempStr);
            } catch (NumberFormatException e) {
                ACNLog.e(TAG, "The message type returned by hotspot can\'t be parsed");
            }
        }

        return delay;
    }

    public String getLocationName() {
        return getTagValue(mWisprMessage, TAG_LOCATION_NAME);
    }

    /**
     * Get WISPr element <ReplyMessage>; null when there is no WISPr block.
     */
    public String getReplyMessage() {
        return getTagValue(mWisprMessage, TAG_REPLY_MSG);
    }

    /**
     * Matches only the bare opening tag, so an element written with attributes, such as <Delay
     * unit="s">, is not found by this form.
     */
    private String getTagValue(String xml, String tag) {
        return getTagValue(xml, tag, "");
    }

    /**
     * Get element content from a xml string
     *
     * @param xml
     * @param tag
     * @return
     */
    private String getTagValue(String xml, String tag, String attribute_string) {
        // Traced for tag ResponseCode on "<ResponseCode>50</ResponseCode>": begin_tag is
        // "<ResponseCode>", and the value runs from just after it to the end tag, giving "50".
        // Both searches take the first occurrence, so only the first of a repeated tag is read.
        String value = null;

        if (TextUtils.isEmpty(xml)) {
            return value;
        }

        String begin_tag = "<" + tag;
        if (TextUtils.isEmpty(attribute_string) == false) begin_tag += " " + attribute_string;
        begin_tag += ">";

        String end_tag = "</" + tag + ">";

        int pos1 = xml.indexOf(begin_tag);
        int pos2 = xml.indexOf(end_tag);

        // From here the result is an empty string rather than null, so null means only that there
        // was no XML to search.
        value = "";
        if (pos1 != -1 && pos2 != -1) {
            String val = xml.substring(pos1 + begin_tag.length(), pos2);

            // Decoding runs before CDATA trimming, so an entity-encoded CDATA wrapper is also
            // removed.
            val = ACNXMLDecoder.decode(val);

            // trim <![CDATA[ and ]]>
            value = trimCData(val);
        }

        return value;
    }

    /**
     * Returns the url part of the first matching meta tag, or an empty string when none matches.
     * Null or empty input is returned unchanged.
     */
    private String diggRedirectUrlByREFRESH(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Remove the comment content
            String newContent = content.replaceAll("(?s)<!--.*?-->", "");

            if (TextUtils.isEmpty(newContent)) {
                content = null;
            } else {
                // Group 4 is the optional delay and group 5 the URL: for content="5; url=/portal",
                // group 4 is "5;" and group 5 is "/portal". Attributes must come in this order and
                // use double quotes.
                Pattern pattern = Pattern.compile(
                        "<meta\\s+http-equiv\\s*=\\s*\"((refresh)|(location))\"\\s*content\\s*=\\s*\"(\\d+;)?\\s*url\\s*=\\s*([^\"]+)\"",
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(newContent);
                String url = "";
                if (matcher != null && matcher.find()) {
                    url = matcher.group(5);
                }
                content = url;
            }
        }

        return content;
    }

    /**
     * Handles window.location = "u", window.location.href = "u" and window.location.replace("u".
     * Group 5 is the double-quoted URL, which is trimmed; returns null for empty input or no
     * match.
     */
    private String diggRedirectUrlByScript(String content) {
        String url = null;
        if (ACNUtility.isStringEmptyOrNull(content)) {
            url = null;
        } else {
            Pattern pattern = Pattern.compile(
                    "window\\.location((\\s*=)|(\\.href\\s*=)|(\\.replace\\(\\s*))\\s*\"([^\"]+)\"",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                url = matcher.group(5);
            }
            if (url != null) {
                url = url.trim();
            }
        }
        return url;
    }

    private String diggRedirectUrl(String content) {
        String url = diggRedirectUrlByREFRESH(content);

        // The script pattern is tried only when the meta search gave null or empty, so a meta
        // redirect wins when both are present.
        if (ACNUtility.isStringEmptyOrNull(url)) {
            url = diggRedirectUrlByScript(content);
        }

        return url;
    }

    private String trimCData(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        String result = data.trim();

        String CDataStart = "<![CDATA[";
        String CDataEnd = "]]>";

        if (result.startsWith(CDataStart) && result.endsWith(CDataEnd)) {
            result = result.substring(CDataStart.length(), result.length() - CDataEnd.length());
        }

        return result;
    }

}

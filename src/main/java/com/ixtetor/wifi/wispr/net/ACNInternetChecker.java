package com.ixtetor.wifi.wispr.net;

import com.ixtetor.wifi.database.ACNConfigDb;
import com.ixtetor.wifi.database.ACNPbInfo;
import com.ixtetor.wifi.database.ACNPhoneBookDb;
import com.ixtetor.wifi.database.ACNPhoneBookDbRecord;
import com.ixtetor.wifi.roaming.data.ACNCheckingPage;
import com.ixtetor.wifi.utility.ACNLog;
import com.ixtetor.wifi.utility.ACNTimeoutChecker;
import com.ixtetor.wifi.wispr.ACNHttpResponseParser;
import com.ixtetor.wifi.wispr.PageResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ACNInternetChecker {
    private static final String TAG = ACNInternetChecker.class.getSimpleName();

    public static class Result {
        public static final int ONLINE = 0;
        public static final int OFFLINE = 1;
        public static final int FAILED = 2;
        private int resultCode = FAILED;
        private PageResult mPageResult;

        Result(int resultCode, PageResult pageResult) {
            this.resultCode = resultCode;
            mPageResult = pageResult;
        }

        public PageResult getPageResult() {
            return mPageResult;
        }

        public int getCheckInetResultCode() {
            return resultCode;
        }
    }

    /**
     * Walks the candidate checking pages in order: the first page that answers decides the result
     * (ONLINE if its content key is found, otherwise OFFLINE). FAILED means no page answered.
     */
    public static Result checkInternet(String ssid, boolean isAutoHttpRedirect, int timeoutMilliSec) {
        // One deadline is shared by all pages, so each later request only gets the time left over
        // from the earlier ones.
        ACNTimeoutChecker timeoutChecker = new ACNTimeoutChecker(new Date(), timeoutMilliSec);

        List<ACNCheckingPage> checkingPageList = new ArrayList<ACNCheckingPage>();

        String userAgent = "ixtetor";  // default user agent
        // first get the phone book record using ssid
        ACNPhoneBookDbRecord pbRecord = ACNPhoneBookDb.getInstance().getRecord("SSID", ssid);

        // if pbRecord == null, default setting will be used
        if (pbRecord == null) {
            // With no phone book record for the SSID, only the config default page is tried, and
            // the "ixtetor" user agent is kept.
            ACNCheckingPage page = ACNConfigDb.getInstance().getDefaultCheckingPage();
            if (page == null) {
                ACNLog.e(TAG, "Cannot get default checking page in config db!");
            } else {
                checkingPageList.add(page);
            }
        } else {
            // else we can get the specific setting for this ssid
            // the user agent
            userAgent = pbRecord.getUserAgent();
            // add the checking page defined in pb record;
            try {
                String url = pbRecord.getCheckingPage();
                String key = pbRecord.getCheckingPageContent();
                // A malformed URL only drops this page. The optional pages or the phone book
                // default below are still tried.
                URI uri = new URI(url);
                ACNCheckingPage page = new ACNCheckingPage(uri, key);
                checkingPageList.add(page);
            } catch (URISyntaxException e) {
                ACNLog.e(TAG, "The checking page in phonebook is invalid!");
            }

            // if the optional checking page setting is not empty, those pages are added,
            // else, the default checking page setting is used
            List<ACNCheckingPage> pages = pbRecord.getOptionalCheckingPages();
            // Optional pages replace the phone book default rather than adding to it. The default
            // is used only when the list is null or empty.
            if (pages != null && pages.size() > 0) {
                checkingPageList.addAll(pages);
            } else {
                ACNPbInfo pbInfo = ACNPhoneBookDb.getInstance().getPhoneBookInfo();
                if (pbInfo == null) {
                    ACNLog.w(TAG, "Cannot get default checking page in config table of pb database");
                } else {
                    ACNCheckingPage page = pbInfo.getDefaultCheckingPage();
                    if (page != null) {
                        checkingPageList.add(page);
                    }
                }
            }
        }

        // The order matters: the record's own page first, then the optional or default pages.
        for (ACNCheckingPage page : checkingPageList) {
            VisitPage vp = new VisitPage(page.getCheckingPageURI(), userAgent);
            PageResult pgResult = null;
            try {
                // Auto redirect is off, so a captive portal's redirect reply is parsed here as the
                // page content.
                pgResult = vp.get(timeoutChecker.getRemainTime(), false, false, null);
                if (pgResult == null) {
                    // A null result or an IOException moves on to the next page, so one
                    // unreachable page does not decide the result.
                    continue;
                }
            } catch (IOException e) {
                continue;
            }
            ACNHttpResponseParser parser = pgResult.getParser();
            if (parser.isTextFound(page.getCheckingPageContentKey(), false)) {
                return new Result(Result.ONLINE, pgResult);
            }
            // Any page that answers ends the loop, even without the key, and later pages are not
            // tried.
            return new Result(Result.OFFLINE, pgResult);
        }
        return new Result(Result.FAILED, null);
    }
}

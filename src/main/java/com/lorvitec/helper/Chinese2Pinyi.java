/*
 * Maps the non-ASCII characters of a string to pinyin strings through a table loaded from the
 * Uni2Pinyin asset. createTable puts an empty map in place at once and fills it on
 * Helper.dbHandler, where readFile feeds each asset line to a tab-splitting callback. The volatile
 * tableReady flag is raised once reading ends, even if an IOException cut it short.
 * translate2Pinyi returns null until the map exists and the flag is set. closeTable drops the map
 * so createTable can build it again.
 */
package com.lorvitec.helper;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Chinese2Pinyi {

    /**
     * Set on the handler's thread after every put; because it is volatile, a thread that reads
     * true also sees all entries stored before that write.
     */
    public static volatile boolean tableReady = false;
    public static HashMap<String, String> pinyiTable = null;

    /**
     * Hands each line to whileReading in file order, with line terminators stripped; an
     * IOException ends reading and is logged, and the reader is closed either way.
     */
    public static void readFile(final Callback<String> whileReading){
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(Helper.resources.getAssets().open("Uni2Pinyin")));

            String mline = br.readLine();
            while (mline != null) {
                whileReading.execute(mline);
                mline = br.readLine();
            }

        } catch (IOException e) {
            Helper.logE(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {/**ignore**/}
            }
        }
    }

    // builds the unicode-to-pinyin lookup table on the db handler; call this method before getting any data from this class
    public static synchronized void createTable() {
        if(pinyiTable != null){
            Helper.logE("TABLE ALREADY CREATE");
            return;
        }

        pinyiTable  = new HashMap<>();

        Runnable mJob = new Runnable() {
            @Override
            public void run() {

                readFile(new Callback<String>() {
                    @Override
                    public void execute(String data) {
                        // Each line is expected as key, tab, value; lines with fewer than two
                        // fields are skipped and any fields after the second are ignored.
                        String[] s = data.split("\t");
                        if(s.length >= 2){
                            String unicode = s[0];
                            if(unicode != null){
                                String pinyi = s[1];
                                if(pinyi != null){
                                    pinyiTable.put(unicode,pinyi);
                                }
                            }

                        }
                    }
                });

                tableReady = true;

            }
        };

        Helper.dbHandler.post(mJob);

    }

    public static void closeTable(){
        tableReady = false;
        pinyiTable.clear();
        pinyiTable = null;
    }

    public static String[] translate2Pinyi(String chineseString){

        // Null means the table is missing or still loading, so callers must treat it as "not
        // available yet" rather than as an empty result.
        if(pinyiTable == null){
            Helper.logE("TABLE HAVN'T CREATE YET");
            return null;
        }

        if(!tableReady){
            Helper.logE("TABLE HAVN'T READY");
            return null;
        }

        // Change all Chinese words in String object to Java Unicode escape characters. ASCII is
        // dropped first, as it would run into the hex codes split below.
        String temp = escapeNonAscii(chineseString.replaceAll("\\p{ASCII}", ""));

        //removing unwanted characters
        temp = temp.replace("\\","");

        //split characters in every unicode tag
        String[] codes = temp.split("u");

        // loop through all unicode and find its data
        String[] pinyis  = new String[codes.length - 1];
        // With code points 0x4e00 and 0x5f00, temp is "u4e00u5f00" and split gives ["", "4e00",
        // "5f00"]; the empty leading piece is why the array is one shorter and slot i reads
        // codes[i+1]. An all-ASCII input gives an empty array.
        for (int i = 0;i < pinyis.length;i++){

            String code = codes[i+1].toUpperCase();
            Helper.logD("code " + code);

            // Keys are looked up in uppercase hex, so "4e00" is matched as "4E00"; a code point
            // absent from the table leaves null in its slot instead of shrinking the result.
            String pinyi = pinyiTable.get(code);

            Helper.logD("pinyi " + pinyi);
            pinyis[i] = pinyi;
        }

        return pinyis;
    }

    //converse non-ascii symbols to Unicode String
    private static String escapeNonAscii(String str)  {

        StringBuilder retStr = new StringBuilder();
        for(int i=0; i<str.length(); i++) {
            int cp = Character.codePointAt(str, i);
            int charCount = Character.charCount(cp);
            if (charCount > 1) {
                i += charCount - 1;
                if (i >= str.length()) {
                    throw new IllegalArgumentException("truncated unexpectedly");
                }
            }

            if (cp < 128) {
                retStr.appendCodePoint(cp);
            } else {
                // No zero padding is applied, so a code point above 0xFFFF yields five hex digits
                // and matches only a five-digit key.
                retStr.append(String.format("\\u%x", cp));
            }
        }
        return retStr.toString();
    }

}
